// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: its parameters (query or form body, decoded as UTF-8 form data) and this server's base URL. */
final class Req {
    /** Parameters; the first value of a repeated name wins; tokens without '=' (e.g. push_list's {@code &1234}) are dropped. */
    final Map<String, String> params;
    /** {@code http://<Host header>}: absolute URLs in replies are built from it. */
    final String base;

    Req(String rawQuery, String base) {
        this.params = parseForm(rawQuery);
        this.base = base;
    }

    /** The value, or "" when absent. */
    String s(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    int i(String name, int def) {
        return Fmt.toInt(params.get(name), def);
    }

    List<Integer> ints(String name) {
        return Fmt.ints(params.get(name));
    }

    /** Absolute URL on this server for a path starting with '/'; other texts (e.g. rtsp://…) are returned as they are. */
    String url(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) {
            return "";
        }
        return pathOrUrl.startsWith("/") ? base + pathOrUrl : pathOrUrl;
    }

    /** URL of the generated image file {@code name}. */
    String img(String name) {
        return base + "/Wisdomoflife_app_Web/img/" + name + ".png";
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = decode(pair.substring(0, eq));
            if (!map.containsKey(key)) {
                map.put(key, decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /** Form decoding that keeps a '%' not followed by two hex digits as it is (raw values are not escaped). */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '+') {
                out.write(' ');
            } else if (b == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
                out.write(hex(bytes[i + 1]) * 16 + hex(bytes[i + 2]));
                i += 2;
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }
}
