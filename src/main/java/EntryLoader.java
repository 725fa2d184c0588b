import java.io.DataInputStream;
import java.io.IOException;

public final class EntryLoader {
    public ResourceTable[] entries;

    /**
     * Format per entry: short version, byte total count, byte index count, index shorts, then
     * total minus index name indexes into array.
     */
    public final void load(final DataInputStream inputStream, final int n, final String[] array) throws IOException {
        final short count;
        this.entries = new ResourceTable[count = inputStream.readShort()];

        for(int i = 0; i < count; ++i) {
            this.entries[i] = new ResourceTable();
            ResourceTable resourceTable = this.entries[i];

            try {
                ResourceTable entry = resourceTable;

                entry.version = inputStream.readShort();
                // Counts are signed bytes, so values over 127 read as negative and fail the array
                // allocation below.
                byte totalCount = inputStream.readByte();
                byte indexCount = inputStream.readByte();
                entry.indices = new short[indexCount];

                for(int j = 0; j < indexCount; ++j) {
                    entry.indices[j] = inputStream.readShort();
                }

                // With array null the name indexes are not read, so the stream stays aligned only
                // if entries have no names.
                if (array != null) {
                    entry.names = new String[totalCount - indexCount];

                    for(int j = 0; j < entry.names.length; ++j) {
                        short nameIndex = inputStream.readShort();
                        entry.names[j] = array[nameIndex];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
