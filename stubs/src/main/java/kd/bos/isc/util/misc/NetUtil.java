/*
 * Stand-in for the integration platform's network utilities: reads a stream as UTF-8 text.
 */
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class NetUtil {

    private NetUtil() {
    }

    public static String readText(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
