/*
 * Makes random identifiers and MD5 digests, both as 32-character lower-case hex strings without
 * separators.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UUIDFactory {

    /**
     * 32位十六进制的随机ID
     */
    public static String userUUID() {
        // A UUID string has 36 characters including four hyphens, so removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 字符串的MD5（32位小写十六进制）
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The shared encoder writes upper case, so the result is lowered here.
            return FormatCast.bytesToHexString(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
