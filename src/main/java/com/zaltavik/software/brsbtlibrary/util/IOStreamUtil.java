/*
 * Drains an input stream into memory in 4 KB chunks and decodes the whole content as UTF-8.
 */
package com.zaltavik.software.brsbtlibrary.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOStreamUtil {

    /**
     * 读出输入流的全部文本（UTF-8）并关闭流
     */
    public static String readText(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding runs only after every byte has been read, so a multi-byte character split
            // across two chunks stays intact.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
