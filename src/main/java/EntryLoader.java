/*
 * Reads a table of resource entries from a binary stream into ResourceTable objects. Each entry
 * gets a version, a list of short indices and, when a name array is supplied, names looked up by
 * index in that array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EntryLoader {
    public ResourceTable[] entries;

    public final void load(final DataInputStream inputStream, final int n, final String[] array) throws IOException {
        final short count;
        // The count is read outside the try, so a negative count fails with the array error rather
        // than an IOException.
        this.entries = new ResourceTable[count = inputStream.readShort()];

        for(int i = 0; i < count; ++i) {
            this.entries[i] = new ResourceTable();
            ResourceTable entry = this.entries[i];

            try {
                entry.version = inputStream.readShort();
                // Counts are unsigned bytes, 0 to 255.
                int totalCount = inputStream.readUnsignedByte();
                int indexCount = inputStream.readUnsignedByte();
                entry.indices = new short[indexCount];

                for(int j = 0; j < indexCount; ++j) {
                    entry.indices[j] = inputStream.readShort();
                }

                // Names follow the indices, totalCount - indexCount of them, as short positions
                // into array. totalCount below indexCount makes a negative size, which the catch
                // turns into an IOException. With array null, no name indices are read, so the
                // stream must not contain them.
                if (array != null) {
                    entry.names = new String[totalCount - indexCount];

                    for(int j = 0; j < entry.names.length; ++j) {
                        short nameIndex = inputStream.readShort();
                        entry.names[j] = array[nameIndex];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The stream is misaligned past a bad entry, so the table fails, not only the entry.
                throw new IOException(e.toString());
            }
        }
    }
}
