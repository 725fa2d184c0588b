import java.io.ByteArrayOutputStream;

/**
 * The save store: one RMS record store holding a fixed number of records. Records 0-2 are the
 * save slots and record 3 the slot index; select picks the record that write and delete use.
 */
public final class RecordStore {
	private String name;
	private int count;
	private int selected = 0;

	/** Opens (creating if needed) the store with count records, all empty at first. */
	public RecordStore(String name, int count) {
		this.name = name;
		this.count = count;
		javax.microedition.rms.RecordStore store = open();
		if (store == null) {
			return;
		}
		try {
			// RMS record ids start at 1, so record i is id i + 1. Empty records are added until
			// ids 1..count exist; a store that already has them adds nothing.
			while (store.getNextRecordID() <= count) {
				store.addRecord(new byte[0], 0, 0);
			}
		} catch (Exception e) {
		}
		// Every operation opens and closes the store, so no handle is held between calls.
		close(store);
	}

	/** Selects the record for write and delete. */
	public void select(int index) {
		// Not range-checked: an out-of-range index makes write throw and delete do nothing.
		selected = index;
	}

	/** Stores the stream's bytes in the selected record; throws when the store refuses them. */
	public void write(ByteArrayOutputStream stream) {
		if (!put(selected, stream.toByteArray())) {
			throw new RuntimeException("record " + selected + " not written");
		}
	}

	/** True when the record holds data. */
	public boolean exists(int index) {
		byte[] data = read(index);
		return data != null && data.length > 0;
	}

	/** The bytes of the record, empty when it cannot be read; null for an index out of range or a store that won't open. */
	public byte[] read(int index) {
		if (index < 0 || index >= count) {
			return null;
		}
		javax.microedition.rms.RecordStore store = open();
		if (store == null) {
			return null;
		}
		byte[] data = null;
		try {
			data = store.getRecord(index + 1);
		} catch (Exception e) {
			data = null;
		}
		close(store);
		// A failed read returns empty bytes, like an empty record, so exists reports false.
		return data == null ? new byte[0] : data;
	}

	/** Empties the selected record. */
	public void delete() {
		// Unlike write, a failed delete is ignored.
		put(selected, new byte[0]);
	}

	private boolean put(int index, byte[] data) {
		if (index < 0 || index >= count) {
			return false;
		}
		javax.microedition.rms.RecordStore store = open();
		if (store == null) {
			return false;
		}
		boolean done = true;
		try {
			store.setRecord(index + 1, data, 0, data.length);
		} catch (Exception e) {
			done = false;
		}
		close(store);
		return done;
	}

	private javax.microedition.rms.RecordStore open() {
		try {
			return javax.microedition.rms.RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			return null;
		}
	}

	private static void close(javax.microedition.rms.RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
