/**
 * 存档记录
 */
public final class SaveRecord {
	private String name = null;
	private int count = 0;
	private int total = 0;

	protected SaveRecord() {
	}

	protected final String getName() {
		return name;
	}

	protected final void setName(String value) {
		name = value;
	}

	protected final int getTotal() {
		return total;
	}

	protected final void setTotal(int value) {
		total = value;
	}

	protected final int getCount() {
		return count;
	}

	protected final void setCount(int value) {
		count = value;
	}

	/**
	 * Uses only the name, matching equals; a null name gives 291.
	 */
	public final int hashCode() {
		return 291 + (name != null ? name.hashCode() : 0);
	}

	/**
	 * Equal only when the classes have the same name and the non-null names match; count and total
	 * are ignored, and a record with a null name equals nothing, not even itself.
	 */
	public final boolean equals(Object other) {
		return name != null && other != null
				&& other.getClass().getName().equals(getClass().getName()) ? name
				.equals(((SaveRecord) other).name)
				: false;
	}

	protected final void copyFrom(SaveRecord other) {
		name = other.name;
		count = other.count;
		total = other.total;
	}

	/**
	 * The field order name, count, total must match fromBytes, which reads entries 0, 1 and 2 of
	 * the unpacked array.
	 */
	protected final byte[] toBytes() {
		byte[] nameBytes = ByteUtil.stringToBytes(name);
		byte[] countBytes = ByteUtil.intToBytes(count);
		byte[] totalBytes = ByteUtil.intToBytes(total);
		return ByteUtil.pack(new byte[][] { nameBytes, countBytes, totalBytes });
	}

	protected final void fromBytes(byte[] data) {
		byte[][] array = ByteUtil.unpack(data);
		byte[] bName = array[0];
		byte[] bCount = array[1];
		byte[] bTotal = array[2];
		name = ByteUtil.bytesToString(bName);
		count = ByteUtil.bytesToInt(bCount);
		total = ByteUtil.bytesToInt(bTotal);
	}
}
