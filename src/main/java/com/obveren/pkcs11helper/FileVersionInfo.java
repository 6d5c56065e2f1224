package com.obveren.pkcs11helper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the file version from the version resource of a Windows DLL.
 */
public class FileVersionInfo {

    /**
     * Finds the VS_FIXEDFILEINFO block by its signature BD 04 EF FE and returns its file version as
     * "a.b.c.d", or null when the file holds no such block.
     */
    public static String FileVersion(String path) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        // The block is signature, structure version, then the two version words, high word first.
        for (int i = 0; i + 16 <= buffer.limit(); i += 4) {
            if (buffer.getInt(i) == 0xFEEF04BD) {
                int ms = buffer.getInt(i + 8);
                int ls = buffer.getInt(i + 12);
                return (ms >>> 16) + "." + (ms & 0xFFFF) + "." + (ls >>> 16) + "." + (ls & 0xFFFF);
            }
        }
        return null;
    }
}
