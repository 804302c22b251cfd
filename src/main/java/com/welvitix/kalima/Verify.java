/*
 * Static checks that return an empty string on success or a short code naming the failed check.
 * parse turns fixed-position date or date-time text into UTC milliseconds, using toEpoch for the
 * calendar arithmetic; value and isDate build on it. fp, manual, found and updatedAtOf work on
 * plain text using indexOf or a rolling hash, with no JSON parser.
 */
package com.welvitix.kalima;

/**
 * حُرّاس مشتركة لمنطق التاريخ والتحقق من النصوص.
 */
public final class Verify {
    public static final String MARK = "WELVITIX_VERIFY_V1";

    // هامش التسامح لساعة الجهاز: دقيقة واحدة.
    public static final long SKEW_MS = 60_000L;

    private Verify() {}

    /**
     * يطابق القيمتين بعد التشذيب، ويرفض تاريخاً يتجاوز الوقت الحالي بأكثر
     * من هامش التسامح.
     */
    public static String value(String observed, String baseline, long nowMs) {
        // Null and blank compare equal after trimming. Equality is checked before the date, so a
        // mismatch is reported first.
        String o = observed == null ? "" : observed.trim();
        String b = baseline == null ? "" : baseline.trim();
        if (!o.equals(b)) return "ValueMismatch";
        long t = parse(o);
        // Non-dates parse to -1 and skip this check. Example: with nowMs 1,000,000, t = 1,060,001
        // is rejected but 1,060,000 passes.
        if (t > 0 && t > nowMs + SKEW_MS) return "FutureDate";
        return "";
    }

    public static String count(int observed, int expected) {
        return observed == expected ? "" : "CountMismatch";
    }

    /** يقبل التاريخ وحده أو تاريخاً ووقتاً. */
    public static boolean isDate(String s) {
        return parse(s) > 0;
    }

    /**
     * يفكك "AAAA-MM-DD" أو "AAAA-MM-DDTHH:MM:SS+02:00" ويحوّله لميلي ثانية UTC.
     * يقبل مسافة بدل الـT ويفهم Z والمنطقة الزمنية. -1 عند أي شذوذ.
     */
    public static long parse(String s) {
        try {
            if (s == null) return -1;
            s = s.trim();
            // Fields sit at fixed positions: year 0-3, month 5-6, day 8-9, and an optional time
            // from index 11 after a T or a space.
            if (s.length() < 10 || s.charAt(4) != '-' || s.charAt(7) != '-') return -1;
            int y = Integer.parseInt(s.substring(0, 4));
            int mo = Integer.parseInt(s.substring(5, 7));
            int d = Integer.parseInt(s.substring(8, 10));
            int h = 0, mi = 0, se = 0;
            if (s.length() >= 13 && (s.charAt(10) == 'T' || s.charAt(10) == ' ')) {
                h = Integer.parseInt(s.substring(11, 13));
                mi = s.length() >= 16 ? Integer.parseInt(s.substring(14, 16)) : 0;
                se = s.length() >= 19 ? Integer.parseInt(s.substring(17, 19)) : 0;
            }
            // Out-of-range fields give -1, so every accepted result is positive, which isDate and
            // value rely on.
            if (y < 2000 || y > 2100 || mo < 1 || mo > 12 || d < 1 || d > 31
                    || h > 23 || mi > 59 || se > 59) return -1;
            long t = toEpoch(y, mo, d, h, mi, se);
            if (s.endsWith("Z")) return t;
            int sign = -1;
            // The search starts at index 19, past the date's own dashes, so it only finds a sign
            // after the seconds.
            for (int i = 19; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '+' || c == '-') { sign = i; break; }
            }
            if (sign > 0 && s.length() >= sign + 6 && s.charAt(sign + 3) == ':') {
                long off = (Integer.parseInt(s.substring(sign + 1, sign + 3)) * 60L
                        + Integer.parseInt(s.substring(sign + 4, sign + 6))) * 60_000L;
                // Local time minus the offset gives UTC: 12:00+02:00 becomes 10:00 by subtracting
                // 7,200,000 ms.
                t += s.charAt(sign) == '+' ? -off : off;
            }
            return t;
        } catch (Throwable ignore) {
            return -1;
        }
    }

    // يحوّل التاريخ المدني لعدد الأيام منذ 1970-01-01 ثم لميلي ثانية.
    private static long toEpoch(int y, int mo, int d, int h, int mi, int se) {
        // Counts years from March so the leap day falls at year end. For 1970-01-01: y2 1969, era
        // 4, yoe 369, doy 306, doe 135080, and 4*146097 + 135080 - 719468 = 0.
        int y2 = y - (mo <= 2 ? 1 : 0);
        long era = (y2 >= 0 ? y2 : y2 - 399) / 400;
        long yoe = y2 - era * 400;
        long doy = (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        long days = era * 146097 + doe - 719468;
        return ((days * 24 + h) * 60 + mi) * 60_000L + se * 1000L;
    }

    /**
     * بصمة نصية: تجزئة سداسية من 12 خانة على الأقل متبوعة بطول النص.
     */
    public static String fp(String s) {
        if (s == null) return "0-0";
        long h = 1125899906842597L;
        // Rolling hash with multiplier 31 that wraps on overflow. Negative values print as 16 hex
        // digits, and shorter ones are zero-padded to 12.
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        String hex = Long.toHexString(h);
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < 12; i++) sb.append('0');
        return sb.append(hex).append('-').append(s.length()).toString();
    }

    /**
     * يتحقق من وجود كل نص مطلوب في النص، ثم من كل بطاقة ما لم يكن ignoreCards.
     */
    public static String manual(String text, String[] required, String[] cards, boolean ignoreCards) {
        String t = text == null ? "" : text;
        if (required != null)
            for (int i = 0; i < required.length; i++) {
                String n = required[i];
                // Null or empty entries are skipped, and the first missing one returns at once.
                if (n != null && n.length() != 0 && t.indexOf(n) < 0) return "MissingText";
            }
        if (!ignoreCards && cards != null)
            for (int i = 0; i < cards.length; i++) {
                String c = cards[i];
                if (c != null && c.length() != 0 && t.indexOf(c) < 0) return "CardMissing";
            }
        return "";
    }

    /** عدد البطاقات الموجودة في النص. */
    public static int found(String text, String[] cards) {
        int n = 0;
        if (cards != null)
            for (int i = 0; i < cards.length; i++)
                if (cards[i] != null && cards[i].length() > 0 && text != null
                        && text.indexOf(cards[i]) >= 0) n++;
        return n;
    }

    /**
     * استخراج قيمة updated_at ببحث خطي دون تحليل JSON.
     */
    public static String updatedAtOf(String json) {
        if (json == null) return "";
        int k = json.indexOf("\"updated_at\"");
        if (k < 0) return "";
        int colon = json.indexOf(':', k);
        if (colon < 0) return "";
        // Takes the quoted string that follows the key's colon; any other value gives "".
        int q1 = colon + 1;
        while (q1 < json.length() && Character.isWhitespace(json.charAt(q1))) q1++;
        if (q1 >= json.length() || json.charAt(q1) != '"') return "";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "";
        return json.substring(q1 + 1, q2);
    }
}
