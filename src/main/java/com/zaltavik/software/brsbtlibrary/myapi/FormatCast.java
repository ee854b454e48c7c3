/*
 * Converts between byte arrays and upper-case hex strings, and formats the current local time
 * either as six hex-encoded date bytes or as a 14-digit timestamp.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormatCast {

    /**
     * 字节数组转十六进制字符串（大写）
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps each byte in 0..255, so it always prints as exactly two digits; for
            // example, -1 becomes FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] getHexBytes(String hex) {
        // Reads two characters per byte, so an odd-length string loses its last digit; a pair that
        // is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 当前时间：年月日时分秒6字节的十六进制
     */
    public static String getDate(boolean hex) {
        Calendar c = Calendar.getInstance();
        // Each field is one raw byte: the year keeps only its last two digits, the zero-based
        // month gets 1 added, and an hour of 14 encodes as 0E.
        return bytesToHexString(new byte[]{(byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
    }

    /**
     * 当前时间 yyyyMMddHHmmss
     */
    public static String getFullDate() {
        // Gives 14 digits, year first, in the default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }
}
