package com.melnovio.cherosdk.tool;

public class CrMathUtils {

    /**
     * The two bytes as a signed 16-bit value, high byte first: (0x0E, 0x42) gives 0x0E42 = 3650,
     * and (0xFF, 0xFE) gives -2. Device packets are little-endian, so callers pass data[i+1] as
     * high and data[i] as low.
     */
    public static int getComplementValue(byte high, byte low) {
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }

    /**
     * Hex dump for the logs: {0xAA, 0x03} gives "AA 03".
     */
    public static String getStringFromBytes(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < data.length; index++) {
            if (index > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[index] & 0xff));
        }
        return builder.toString();
    }
}
