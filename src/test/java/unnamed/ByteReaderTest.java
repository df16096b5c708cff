/*
 * Checks ByteReader's little-endian codec by writing shorts and ints at odd offsets of one
 * seven-byte buffer, asserting the exact bytes, then reading values back, including negatives and
 * type limits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte codec every binary reader, the resource pack and SaveData share (little-endian). */
public class ByteReaderTest {
    @Test
    public void shortsAndIntsRoundTripLittleEndian() {
        byte[] b = new byte[7];
        ByteReader.writeShort((short) 0x1234, b, 1);
        // 0x1234 at offset 1 puts the low byte 0x34 first and 0x12 second, and every other byte
        // stays zero.
        assertArrayEquals(new byte[] {0, 0x34, 0x12, 0, 0, 0, 0}, b);
        ByteReader.writeInt(0x12345678, b, 3);
        // The int at offset 3 fills bytes 3 to 6 as 0x78 0x56 0x34 0x12 and leaves the short at 1
        // and 2 as it was.
        assertArrayEquals(new byte[] {0, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12}, b);
        assertEquals(0x1234, ByteReader.readShort(b, 1));
        assertEquals(0x12345678, ByteReader.readInt(b, 3));
        // Negative values check that readShort sign-extends; for example, -256 is stored as 0x00
        // then 0xFF.
        short[] shorts = {-2, Short.MIN_VALUE, Short.MAX_VALUE, 255, -256};
        for (int i = 0; i < shorts.length; i++) {
            ByteReader.writeShort(shorts[i], b, 2);
            assertEquals(shorts[i], ByteReader.readShort(b, 2));
        }
        int[] ints = {-123456789, Integer.MIN_VALUE, Integer.MAX_VALUE, 0xFF, -1};
        for (int i = 0; i < ints.length; i++) {
            ByteReader.writeInt(ints[i], b, 1);
            assertEquals(ints[i], ByteReader.readInt(b, 1));
        }
        ByteReader.writeByte((byte) -7, b, 0);
        assertEquals(-7, ByteReader.readByte(b, 0));
    }
}
