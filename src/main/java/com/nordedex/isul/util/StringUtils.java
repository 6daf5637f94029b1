/*
 * Null-tolerant string checks, whole-Reader reading and base64url conversion used by the token
 * code.
 */
package com.nordedex.isul.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtils {
    /**
     * Whitespace-only text counts as blank, so "  " is blank here but not empty under isEmpty.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().equals("");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean contains(String text, String part) {
        // Only text may be null; a null part still throws from String.contains.
        if (text != null) return text.contains(part);
        else return false;
    }


    /**
     * Reads in 4096-char chunks until read returns -1. When close is true, the reader is closed in
     * finally, even if reading fails.
     */
    public static String readAll(Reader input, boolean close) throws IOException {
        try {
            StringBuilder output = new StringBuilder();

            char[] buffer = new char[4096];
            boolean complete;

            do {
                int size = input.read(buffer);
                complete = (size == -1);
                if ( !complete )
                {
                    try {
                        if ( size == 4096 )
                            output.append( buffer );
                        else
                            output.append( new String( buffer, 0, size ) );
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new IOException("Stream too long", e);
                    }
                }

            } while ( !complete );

            return output.toString();
        }
        finally
        {
            if ( close )
            {
                input.close();
            }
        }
    }

    /**
     * Uses the URL-safe alphabet with - and _. Padding is optional, and malformed input throws
     * IllegalArgumentException.
     */
    public static byte[] base64UrlDecode(String input) {
        return Base64.getUrlDecoder().decode(input);
    }

    public static String base64UrlDecodeToString(String input) {
        return new String(Base64.getUrlDecoder().decode(input), StandardCharsets.UTF_8);
    }

    /**
     * Omits padding: bytes 0xFB 0xFF encode to -_8 here, where standard base64 gives +/8=.
     */
    public static String  base64UrlEncode(byte[] input) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(input);
    }
}
