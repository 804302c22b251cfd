/*
 * Checks what MainActivity shows and does: the day's word from the words.json asset, its Arabic
 * date line, the seven-day archive, the today/yesterday toggle, copy, share and the footer. Before
 * each test, launch starts Host's collector, launches the screen and drives its self-check to the
 * end. It then loads the same asset, so wordOf can work out the expected word independently. The
 * assertions read Host.texts, which lists the non-empty TextView texts in view-tree order, so they
 * depend on the order of views in the layout.
 */
package com.welvitix.kalima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** MainActivity in a package that carries no words.json. */
    public static class NoWords extends MainActivity {
        /**
         * Handing back the system's asset manager in place of the app's is what takes words.json
         * away from this screen.
         */
        @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
    }

    private MainActivity screen;
    private JSONArray words;

    @Before
    public void launch() throws Exception {
        Host.serve();
        screen = Host.launch();
        Host.drive(null);
        try (InputStream in = screen.getAssets().open("words.json")) {
            words = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * This is the index rule the screen must match: epoch day modulo the number of words. For
     * example, day 20000 with 7 words gives 20000 % 7 = 1. The cast is made after the modulo, so
     * the value always fits in an int.
     */
    private String wordOf(long epochDay) throws Exception {
        return words.getString((int) (epochDay % words.length()));
    }

    @Test
    public void showsTodaysWord() throws Exception {
        // The first five texts are, in order: the heading, the long date, the word, the label for
        // today and the line with the letter count and first letter.
        List<String> t = Host.texts(screen);
        String w = wordOf(LocalDate.now().toEpochDay());
        assertEquals("كلمة اليوم", t.get(0));
        // The date uses an Arabic locale with the weekday, day, month name and year, so it has to
        // be formatted the same way here to compare equal.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", new Locale("ar"))), t.get(1));
        assertEquals(w, t.get(2));
        assertEquals("كلمة النهاردة", t.get(3));
        assertEquals("عدد الحروف: " + w.length() + " · أول حرف: " + w.charAt(0), t.get(4));
    }

    @Test
    public void showsADashWithoutWords() {
        // This screen is built without Host.drive. Both the word slot and the first entry after
        // the archive heading fall back to a dash.
        List<String> t = Host.texts(Robolectric.buildActivity(NoWords.class).setup().get());
        assertEquals("—", t.get(2));
        assertEquals("—", t.get(t.indexOf("أرشيف الأسبوع") + 1));
    }

    @Test
    public void archiveShowsTheLastSevenDays() throws Exception {
        List<String> t = Host.texts(screen);
        // The archive follows its heading as word/date pairs, starting with today. Day i's word is
        // at at+1+2i and its day/month at at+2+2i, so the seventh pair ends at at+14 and the
        // footer is at at+15.
        int at = t.indexOf("أرشيف الأسبوع");
        for (int i = 0; i < 7; i++) {
            LocalDate d = LocalDate.now().minusDays(i);
            assertEquals(wordOf(d.toEpochDay()), t.get(at + 1 + 2 * i));
            assertEquals(d.getDayOfMonth() + "/" + d.getMonthValue(), t.get(at + 2 + 2 * i));
        }
        assertTrue(t.get(at + 15).startsWith("كلمة اليوم · الإصدار"));
    }

    @Test
    public void toggleShowsYesterdayAndBack() throws Exception {
        long today = LocalDate.now().toEpochDay();
        // After "yesterday" is clicked, the word is today-1 with a one-day-ago label, and copy
        // takes the word shown, not today's. The last view call throws AssertionError if, after
        // switching back, the toggle no longer offers "yesterday".
        Host.view(screen, "أمس").performClick();
        List<String> t = Host.texts(screen);
        assertEquals(wordOf(today - 1), t.get(2));
        assertEquals("قبل 1 يوم", t.get(3));
        Host.view(screen, "انسخ").performClick();
        assertEquals(wordOf(today - 1), clip());
        Host.view(screen, "النهاردة").performClick();
        assertEquals(wordOf(today), Host.texts(screen).get(2));
        assertEquals("كلمة النهاردة", Host.texts(screen).get(3));
        Host.view(screen, "أمس");
    }

    @Test
    public void copyPutsTheWordOnTheClipboard() throws Exception {
        String w = wordOf(LocalDate.now().toEpochDay());
        Host.view(screen, "انسخ").performClick();
        assertEquals(w, clip());
        // The toast repeats the copied word after its prefix.
        assertEquals("اتنسخت: " + w, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheWord() throws Exception {
        // Share is tested after switching to yesterday, so the text it sends has to carry the word
        // on screen. The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Host.view(screen, "أمس").performClick();
        Host.view(screen, "شارك").performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(wordOf(LocalDate.now().toEpochDay() - 1)));
    }

    @Test
    public void footerShowsTheVersionAndBuild() {
        List<String> t = Host.texts(screen);
        // The build stamp sits between U+202A and U+202C (left-to-right embedding and pop
        // directional formatting), so it reads left to right inside the Arabic line. SelfCheck's
        // DateDirection check looks for these marks.
        assertEquals("كلمة اليوم · الإصدار 1.0 (1) · بناء \u202A" + BuildInfo.BUILT + "\u202C", t.get(t.size() - 1));
    }

    /**
     * Reads the first item of the primary clip; it throws if nothing was copied.
     */
    private String clip() {
        ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
