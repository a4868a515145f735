/*
 * Counts the UTF-8 bytes of a string without encoding it.
 */
package com.dortaria.diffusion.utils;

/**
 * String encoding helpers.
 */
public final class FastEncoder {

    private FastEncoder() {
    }

    /**
     * @return the number of bytes of the string in UTF-8
     */
    public static int utf8Length(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Below 0x80 a char takes one byte and below 0x800 two: "aé€" counts 1 + 2 + 3 = 6.
            if (c < 0x80) {
                length++;
            }
            else if (c < 0x800) {
                length += 2;
            }
            else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                // A high surrogate followed by a low one is a single 4-byte code point, so both
                // chars are consumed; an unpaired surrogate counts 3, like any other char from
                // 0x800 up.
                length += 4;
                i++;
            }
            else {
                length += 3;
            }
        }
        return length;
    }
}
