/*
 * Stand-in for the JDK 8 internal sun.misc.BASE64Decoder, which JDK 17 no longer ships.
 * Skips line breaks and decodes each group of four characters on its own, so padding inside a value is accepted.
 * Loaded on JDK 17 with --patch-module jdk.unsupported=<folder holding sun/misc>.
 */
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        String chars = text.replaceAll("[\\r\\n]", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int start = 0; start < chars.length(); start += 4) {
                out.write(Base64.getDecoder().decode(chars.substring(start, Math.min(start + 4, chars.length()))));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        return out.toByteArray();
    }
}
