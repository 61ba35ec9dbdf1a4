package unnamed;

import java.nio.charset.Charset;

/**
 * Fixed-layout packet fields of the KMS protocol. Numbers are big-endian (network order) on both
 * sides; strings are NUL-padded byte fields.
 */
public class PacketCodec {

    public static void putShort(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value >> 8);
        buf[offset + 1] = (byte) value;
    }

    public static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    public static short getShort(byte[] buf, int offset) {
        return (short) (((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff));
    }

    public static int getInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }

    // The string's bytes in the default charset are copied from offset on, cut at the end of the
    // buffer.
    public static void putString(String value, byte[] buf, int offset) {
        byte[] bytes = value.getBytes(Charset.defaultCharset());
        System.arraycopy(bytes, 0, buf, offset, Math.min(bytes.length, buf.length - offset));
    }

    // length bytes at offset, up to the first NUL, in the default charset.
    public static String getString(byte[] buf, int offset, int length) {
        return getEncodedString(buf, offset, length, Charset.defaultCharset().name());
    }

    public static String getEncodedString(byte[] buf, int offset, int length, String charsetName) {
        int end = offset;
        int limit = Math.min(offset + length, buf.length);
        while (end < limit && buf[end] != 0) {
            end++;
        }
        return new String(buf, offset, end - offset, Charset.forName(charsetName));
    }

    // Bytes to megabytes.
    public static long convertSize(long size) {
        return size / (1024L * 1024L);
    }
}
