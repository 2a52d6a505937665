/*
 * Stand-in for the JDK 8 internal sun.misc.BASE64Encoder, which JDK 17 no longer ships.
 * Standard alphabet with '=' padding, a line break after every 57 input bytes.
 * Loaded on JDK 17 with --patch-module jdk.unsupported=<folder holding sun/misc>.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int start = 0; start < data.length; start += 57) {
            int end = Math.min(start + 57, data.length);
            byte[] line = new byte[end - start];
            System.arraycopy(data, start, line, 0, line.length);
            out.append(Base64.getEncoder().encodeToString(line));
            if (end - start == 57) {
                out.append('\n');
            }
        }
        return out.toString();
    }
}
