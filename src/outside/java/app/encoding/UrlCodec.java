/*
 * Percent-encodes and percent-decodes the range pos to limit of a URL component string, with
 * $default entry points whose mask bits select default values. Both scan the range first and
 * return the plain substring when nothing needs changing. At the first character that needs work
 * they create a Buffer, copy the untouched prefix into it, and process the rest of the range into
 * it. The encoder calls isEncodedTriplet to decide whether an existing '%' already starts a valid
 * escape.
 */
package app.encoding;

import internal.Intrinsics;

import app.service.KotlinStrings;

import io.Buffer;

import util.Hex;

public abstract class UrlCodec {
    public static final char[] HEX_DIGITS;

    static {
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    /**
     * A set mask bit picks the default: bit 1 sets pos to 0 and bit 2 sets limit to the input
     * length, while for the flags the default is true, so bit 8 makes alreadyEncoded false.
     */
    public static String percentEncode$default(String input, int pos, int limit, String encodeSet, int mask) {
        if((mask & 1) != 0) {
            pos = 0;
        }
        if((mask & 2) != 0) {
            limit = input.length();
        }
        boolean alreadyEncoded = (mask & 8) == 0;
        boolean strict = (mask & 16) == 0;
        boolean plusIsSpace = (mask & 0x20) == 0;
        boolean unicodeAllowed = (mask & 0x40) == 0;
        Intrinsics.checkNotNullParameter(input, "<this>");
        int i = pos;
        while(i < limit) {
            int codePoint = Character.codePointAt(input, i);
            // A code point is kept when it is not a control character, is ASCII or unicodeAllowed
            // is on, and is absent from encodeSet; a '%' is kept only in already-encoded input
            // that is either non-strict or starts a valid triplet, and a '+' only when plusIsSpace
            // is off.
            if(codePoint >= 0x20 && codePoint != 0x7F && (codePoint < 0x80 || unicodeAllowed) && !KotlinStrings.contains(encodeSet, (char)codePoint) && (codePoint != 37 || alreadyEncoded && (!strict || UrlCodec.isEncodedTriplet(input, i, limit))) && (codePoint != 43 || !plusIsSpace)) {
                i += Character.charCount(codePoint);
                continue;
            }
            Buffer out = new Buffer();
            out.appendRange(input, pos, i);
            Buffer utf8 = null;
            while(i < limit) {
                int current = Character.codePointAt(input, i);
                // For already-encoded input, tab, LF, FF and CR produce no output at all; the
                // index just moves past them.
                if(!alreadyEncoded || current != 9 && current != 10 && current != 12 && current != 13) {
                    // identity comparison with the form encode set constant
                    if(current == 0x20 && encodeSet == " !\"#$&'()+,/:;<=>?@[\\]^`{|}~") {
                        out.appendString("+");
                    }
                    else if(current == 43 && plusIsSpace) {
                        // When the input is not already encoded, a literal plus is escaped as %2B
                        // so that it is not later read as a space.
                        out.appendString((alreadyEncoded ? "+" : "%2B"));
                    }
                    else if(current < 0x20 || current == 0x7F || (current >= 0x80 && !unicodeAllowed) || KotlinStrings.contains(encodeSet, (char)current) || current == 37 && (!alreadyEncoded || strict && !UrlCodec.isEncodedTriplet(input, i, limit))) {
                        // The UTF-8 buffer is created once and drained for each code point; every
                        // byte becomes %XY, so U+00E9 becomes %C3%A9.
                        if(utf8 == null) {
                            utf8 = new Buffer();
                        }
                        utf8.appendCodePoint(current);
                        while(!utf8.exhausted()) {
                            byte encodedByte = utf8.readByte();
                            out.writeByte(0x25);
                            // The masking undoes sign extension: byte 0xC3 is -61 in Java, -61 >>
                            // 4 is -4, and -4 & 15 is 12, which gives 'C'.
                            out.writeByte(UrlCodec.HEX_DIGITS[encodedByte >> 4 & 15 & 15]);
                            out.writeByte(UrlCodec.HEX_DIGITS[encodedByte & 15]);
                        }
                    }
                    else {
                        out.appendCodePoint(current);
                    }
                }
                i += Character.charCount(current);
            }
            return out.readUtf8();
        }
        String unchanged = input.substring(pos, limit);
        Intrinsics.checkNotNullExpressionValue(unchanged, "substring(...)");
        return unchanged;
    }

    public static final boolean isEncodedTriplet(String input, int pos, int limit) {
        Intrinsics.checkNotNullParameter(input, "<this>");
        // Needs both hex digits to lie before limit; for "%2F" with pos 0 and limit 3, 0 + 2 < 3
        // holds.
        return pos + 2 < limit && input.charAt(pos) == 37 && Hex.digitValue(input.charAt(pos + 1)) != -1 && Hex.digitValue(input.charAt(pos + 2)) != -1;
    }

    public static String percentDecode$default(String input, int pos, int limit, int mask) {
        if((mask & 1) != 0) {
            pos = 0;
        }
        if((mask & 2) != 0) {
            limit = input.length();
        }
        boolean plusIsSpace = (mask & 4) == 0;
        Intrinsics.checkNotNullParameter(input, "<this>");
        for(int i = pos; true; ++i) {
            if(i < limit) {
                char ch = input.charAt(i);
                if(ch != 37 && (ch != 43 || !plusIsSpace)) {
                    continue;
                }
                Buffer out = new Buffer();
                out.appendRange(input, pos, i);
                while(i < limit) {
                    int codePoint = Character.codePointAt(input, i);
                    // A '%' followed by two hex digits becomes one byte, so "%41" gives 0x41; a
                    // '%' with bad digits, or one closer than three characters to limit, is copied
                    // unchanged.
                    if(codePoint == 37 && i + 2 < limit) {
                        int high = Hex.digitValue(input.charAt(i + 1));
                        int low = Hex.digitValue(input.charAt(i + 2));
                        if(high != -1 && low != -1) {
                            out.writeByte(low + (high << 4));
                            // Moves past the whole triplet: charCount of '%' is 1, so i becomes i
                            // + 3.
                            i = Character.charCount(codePoint) + (i + 2);
                            continue;
                        }
                    }
                    else if(codePoint == 43 && plusIsSpace) {
                        out.writeByte(32);
                        ++i;
                        continue;
                    }
                    out.appendCodePoint(codePoint);
                    i += Character.charCount(codePoint);
                }
                // The collected bytes are read as UTF-8, so "%C3%A9" decodes to 'é'.
                return out.readUtf8();
            }
            break;
        }
        String unchanged = input.substring(pos, limit);
        Intrinsics.checkNotNullExpressionValue(unchanged, "substring(...)");
        return unchanged;
    }
}
