// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Time formats of the contract (server.md "Time formats") and small text helpers. */
final class Fmt {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private Fmt() {
    }

    /** Now as stored everywhere: {@code yyyy-MM-dd HH:mm:ss}. */
    static String now() {
        return LocalDateTime.now().withNano(0).format(DATE_TIME);
    }

    static String today() {
        return LocalDate.now().format(DATE);
    }

    /** A stored {@code yyyy-MM-dd HH:mm:ss} time in the {@code yyyy-MM-dd HH:mm:ss.S} form (board, replies, repairs). */
    static String withTenths(String time) {
        if (time == null) {
            return "";
        }
        return time.length() == 19 ? time + ".0" : time;
    }

    /** The {@code yyyy-MM-dd} part of a date or date-time text, or "" when it has none. */
    static String datePart(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        if (t.length() < 10) {
            return "";
        }
        String d = t.substring(0, 10);
        try {
            LocalDate.parse(d, DATE);
            return d;
        } catch (Exception e) {
            return "";
        }
    }

    /** Hour of {@code H:mm}, {@code HH:mm} or {@code HH:mm:ss}; -1 when it does not parse. */
    static int hourOf(String time) {
        int[] hm = hourMinute(time);
        return hm == null ? -1 : hm[0];
    }

    /** {hour, minute} of {@code H:mm[:ss]}, or null. Hour 24 is allowed (end of day). */
    static int[] hourMinute(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = Integer.parseInt(parts[1].trim());
            if (h < 0 || h > 24 || m < 0 || m > 59) {
                return null;
            }
            return new int[]{h, m};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@code yyyy-MM} of a {@code yyyy-MM-dd...} text. */
    static String monthOf(String date) {
        return date != null && date.length() >= 7 ? date.substring(0, 7) : "";
    }

    static String hh(int hour) {
        return String.format("%02d:00", hour);
    }

    /**
     * Resolves the seed's relative dates: {@code @today}, {@code @today+N}, {@code @today-N} followed by any text (e.g.
     * {@code "@today-2 13:20:00"}) become {@code yyyy-MM-dd} plus that text; {@code @month[+-N]} becomes {@code yyyy-MM}.
     * Other texts are returned unchanged.
     */
    static String resolveRelative(String text) {
        if (text.startsWith("@today")) {
            int[] end = new int[1];
            int days = offset(text, 6, end);
            return LocalDate.now().plusDays(days).format(DATE) + text.substring(end[0]);
        }
        if (text.startsWith("@month")) {
            int[] end = new int[1];
            int months = offset(text, 6, end);
            return YearMonth.now().plusMonths(months).toString() + text.substring(end[0]);
        }
        return text;
    }

    private static int offset(String text, int from, int[] end) {
        int i = from;
        if (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
            int j = i + 1;
            while (j < text.length() && Character.isDigit(text.charAt(j))) {
                j++;
            }
            if (j > i + 1) {
                end[0] = j;
                int n = Integer.parseInt(text.substring(i + 1, j));
                return text.charAt(i) == '-' ? -n : n;
            }
        }
        end[0] = i;
        return 0;
    }

    /** Comma separated integers; blanks and non-numbers are skipped. */
    static List<Integer> ints(String csv) {
        List<Integer> list = new ArrayList<>();
        if (csv == null) {
            return list;
        }
        for (String part : csv.split(",")) {
            try {
                int n = Integer.parseInt(part.trim());
                if (!list.contains(n)) {
                    list.add(n);
                }
            } catch (NumberFormatException ignored) {
                // skipped
            }
        }
        return list;
    }

    static int toInt(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String html(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
