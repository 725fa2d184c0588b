/**
 * 脚本条目: one entry of a script/scene table read by EntryLoader: the command id (version), its
 * numeric operands (indices) and its string operands (names).
 */
public final class ResourceTable {
	/**
	 * Plain public fields with no constructor or checks; the reader fills them in.
	 */
	public int version;
	public short[] indices;
	public String[] names;
}
