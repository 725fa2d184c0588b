/*
 * Converts ints, strings and lists of byte arrays to bytes and back. Ints are four big-endian
 * bytes, strings use writeUTF/readUTF, and lists are length-prefixed. Each encode method pairs
 * with a decode method so values round-trip, and any IOException is rethrown as a RuntimeException
 * that carries only its message text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 字节工具: ints, strings and lists of byte arrays to bytes and back. A null string becomes an
 * empty array; a packed list is its part count followed by each part's length and bytes.
 */
public final class ByteUtil {
	private ByteUtil() {
	}

	public static byte[] intToBytes(int value) {
		// Most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int bytesToInt(byte[] data) {
		// Masking with 0xFF stops sign extension, so byte -1 adds 255, not all ones. Needs at
		// least four bytes.
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	public static byte[] stringToBytes(String value) {
		if (value == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			// writeUTF fails with an IOException when the encoded text exceeds 65535 bytes, which
			// surfaces here as a RuntimeException.
			dos.writeUTF(value);
			dos.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static String bytesToString(byte[] data) {
		if (data == null || data.length == 0) {
			// Pairs with stringToBytes, so a null string survives the round trip.
			return null;
		}
		try {
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static byte[] pack(byte[][] parts) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			// For two parts of 3 and 0 bytes this writes 4 + 4 + 3 + 4 = 15 bytes. A null part
			// throws NullPointerException.
			dos.writeInt(parts.length);
			for (int i = 0; i < parts.length; i++) {
				dos.writeInt(parts[i].length);
				dos.write(parts[i]);
			}
			dos.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static byte[][] unpack(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			byte[][] parts = new byte[in.readInt()][];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new byte[in.readInt()];
				// readFully insists on the full declared length, so truncated input ends in a
				// RuntimeException instead of a short part.
				in.readFully(parts[i]);
			}
			return parts;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
