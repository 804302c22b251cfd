/*
 * Unit tests of Verify's helpers, run without Robolectric. parse turns a date or date-time into
 * epoch millis, or -1 for anything it rejects. value and count compare a shown value with its
 * source, and fp fingerprints text. manual checks a screen's text for required strings, found
 * counts them, and updatedAtOf pulls updated_at out of JSON.
 */
package com.welvitix.kalima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

public class VerifyTest {
    private static long utc(String iso) { return Instant.parse(iso).toEpochMilli(); }

    @Test
    public void parsesDatesAndDateTimes() {
        // A bare date means midnight UTC, a space may stand in for T, and surrounding spaces are
        // trimmed. No zone means UTC, while an offset is subtracted, so 12:30:45+02:00 becomes
        // 10:30:45Z; a time without seconds also parses.
        assertEquals(utc("2026-12-10T00:00:00Z"), Verify.parse("2026-12-10"));
        assertEquals(utc("2026-12-10T12:30:45Z"), Verify.parse("2026-12-10T12:30:45Z"));
        assertEquals(utc("2026-12-10T12:30:45Z"), Verify.parse(" 2026-12-10 12:30:45 "));
        assertEquals(utc("2026-12-10T10:30:45Z"), Verify.parse("2026-12-10T12:30:45+02:00"));
        assertEquals(utc("2026-12-10T14:30:45Z"), Verify.parse("2026-12-10T12:30:45-02:00"));
        assertEquals(utc("2024-02-29T21:18:00Z"), Verify.parse("2024-02-29 21:18"));
        assertTrue(Verify.isDate("2026-12-10"));
    }

    @Test
    public void rejectsWhatIsNoDate() {
        // Each string fails both parse and isDate: a slash separator, years 1999 and 2101, month
        // 13, day 32, hour 24, minute or second 60, and a letter in a digit's place.
        for (String s : new String[]{null, "", "2026/12/10", "1999-12-31", "2101-01-01", "2026-13-01",
                "2026-12-32", "2026-12-10T24:00:00", "2026-12-10T12:60:00", "2026-12-10T12:00:60", "2026-1x-10"}) {
            assertEquals(s, -1, Verify.parse(s));
            assertFalse(s, Verify.isDate(s));
        }
    }

    @Test
    public void valueAndCountCompare() {
        // value trims both sides and treats null like blank. A date-time 60 s after t passes,
        // while 61 s after t fails with FutureDate.
        long t = utc("2026-12-10T12:00:00Z");
        assertEquals("", Verify.value(" 42 ", "42", t));
        assertEquals("", Verify.value(null, " ", t));
        assertEquals("ValueMismatch", Verify.value("42", "43", t));
        assertEquals("", Verify.value("2026-12-10T12:01:00Z", "2026-12-10T12:01:00Z", t));
        assertEquals("FutureDate", Verify.value("2026-12-10T12:01:01Z", "2026-12-10T12:01:01Z", t));
        assertEquals("", Verify.count(3, 3));
        assertEquals("CountMismatch", Verify.count(2, 3));
    }

    @Test
    public void textChecks() {
        // The fingerprint is 12 to 16 lowercase hex digits, a dash and the text's length, which is
        // 10 for this heading. Changing one character changes it, and null gives 0-0.
        String fp = Verify.fp("كلمة اليوم");
        assertTrue(fp, fp.matches("[0-9a-f]{12,16}-10"));
        assertEquals(fp, Verify.fp("كلمة اليوم"));
        assertNotEquals(fp, Verify.fp("كلمة اليوn"));
        assertEquals("0-0", Verify.fp(null));
        String screen = "كلمة اليوم\nانسخ\nشارك\nأرشيف الأسبوع";
        assertEquals("", Verify.manual(screen, new String[]{"انسخ", "شارك"}, new String[]{"أرشيف"}, false));
        // found skips the empty and null entries and the absent yesterday label, so it counts 2.
        assertEquals(2, Verify.found(screen, new String[]{"انسخ", "أمس", "شارك", "", null}));
        assertEquals("2026-12-10T21:18:00Z", Verify.updatedAtOf("{\"id\": 1, \"updated_at\" : \"2026-12-10T21:18:00Z\"}"));
    }

    @Test
    public void manualAndUpdatedAtRules() {
        String screen = "كلمة اليوم\nانسخ";
        // The required string شارك is absent, which gives MissingText. A missing card word gives
        // CardMissing, unless the last flag is true, and all-null input passes.
        assertEquals("MissingText", Verify.manual(screen, new String[]{"", null, "شارك"}, new String[]{"x"}, false));
        assertEquals("CardMissing", Verify.manual(screen, new String[]{"انسخ"}, new String[]{"أرشيف"}, false));
        assertEquals("", Verify.manual(screen, new String[]{"انسخ"}, new String[]{"أرشيف"}, true));
        assertEquals("", Verify.manual(null, null, null, false));
        // updatedAtOf gives "" when the key is missing, when the value is not a string, or when
        // the input is null.
        assertEquals("", Verify.updatedAtOf("{\"created_at\": \"2026-12-10\"}"));
        assertEquals("", Verify.updatedAtOf("{\"updated_at\": 5}"));
        assertEquals("", Verify.updatedAtOf(null));
    }
}
