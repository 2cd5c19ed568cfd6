// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reply helpers: the JSON object {"Status","Message","content":[...]} and an HTML page. */
final class Reply {
    private Reply() {
    }

    /** An ordered JSON object from key/value pairs. */
    static Map<String, Object> of(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(String message) {
        return ok(message, new ArrayList<>());
    }

    static Map<String, Object> ok(String message, List<?> content) {
        return status("1", message, content);
    }

    static Map<String, Object> fail(String message) {
        return status("0", message, new ArrayList<>());
    }

    static Map<String, Object> status(String status, String message, List<?> content) {
        return of("Status", status, "Message", message == null ? "" : message, "content", content);
    }

    /** Ends a handler with a reply (by default a failure {"Status":"0","Message":…,"content":[]}). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Object body;

        Fail(String message) {
            this(fail(message));
        }

        Fail(Object body) {
            super(null, null, false, false);
            this.body = body;
        }
    }

    /** An HTML page reply. */
    static final class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    /** A small HTML page: title, an optional subtitle, and the text with one paragraph per line. */
    static Html page(String title, String subtitle, String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(Fmt.html(title)).append("</title>")
                .append("<style>body{font-family:sans-serif;margin:16px;line-height:1.6}h2{color:#2d6a9f}</style>")
                .append("</head><body><h2>").append(Fmt.html(title)).append("</h2>");
        if (subtitle != null && !subtitle.isEmpty()) {
            sb.append("<p><b>").append(Fmt.html(subtitle)).append("</b></p>");
        }
        if (text != null) {
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    sb.append("<p>").append(Fmt.html(line)).append("</p>");
                }
            }
        }
        sb.append("</body></html>");
        return new Html(sb.toString());
    }
}
