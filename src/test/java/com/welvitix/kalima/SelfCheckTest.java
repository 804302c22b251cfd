/*
 * Tests SelfCheck's run on launch: the rows it reports, what it keeps from one process to the
 * next, the sweep that opens each screen as a probe, the owner's summary line and the image check.
 * Each test begins with newProcess, which resets SelfCheck's per-process fields while files and
 * prefs stay. It then launches MainActivity through Host and drives the run to its end before
 * reading the newest report Host's collector took. rerun with SCREENS and ASSETS sweeps
 * MainActivity again. The Consumer passed to Host.drive receives each probe activity the sweep
 * starts, and that is how the tests alter or break a probe before it is checked.
 */
package com.welvitix.kalima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest {
    /**
     * The screen and asset lists that rerun checks in these tests.
     */
    private static final Class<?>[] SCREENS = {MainActivity.class};
    private static final String[] ASSETS = {"words.json"};

    @Before
    public void newProcess() throws Exception {
        Host.serve();
        Host.newProcess();
    }

    /**
     * screens_vc in the selfcheck prefs holds the versionCode whose screens passed the sweep. -1
     * is this helper's default when no value is stored, which is what a failed sweep leaves, as
     * the later tests show.
     */
    private static int rememberedVersion(Activity a) {
        return a.getSharedPreferences("selfcheck", Activity.MODE_PRIVATE).getInt("screens_vc", -1);
    }

    /**
     * optString gives "" when a row has no c, so a passing row without a code reads as "".
     */
    private static String code(JSONObject row) { return row.optString("c"); }

    @Test
    public void launchRunsTheChecksAndTheNextLaunchFindsWhatItKept() throws Exception {
        // The first launch has nothing stored yet, so persist reports first_run. After newProcess
        // the files and prefs from that run remain, so the second launch's persist passes with no
        // code.
        MainActivity screen = Host.launch();
        Host.drive(null);
        JSONObject rep = Host.lastReport();
        assertTrue(Host.row(rep, "storage").getBoolean("ok"));
        assertTrue(Host.row(rep, "assets").getBoolean("ok"));
        assertEquals("first_run", code(Host.row(rep, "persist")));
        assertTrue(Host.row(rep, "open_time").getBoolean("ok"));
        assertEquals("none_expected", code(Host.row(rep, "images:MainActivity")));
        assertEquals("NoClaims", code(Host.row(rep, "values")));
        assertTrue(SelfCheck.tail(screen, 20).contains("OK الحفظ والملفات"));
        assertFalse(SelfCheck.hasFailures());

        Host.newProcess();
        Host.launch();
        Host.drive(null);
        JSONObject persist = Host.row(Host.lastReport(), "persist");
        assertTrue(persist.getBoolean("ok"));
        assertEquals("", code(persist));
    }

    @Test
    public void sweepChecksEachScreenOnceAVersion() throws Exception {
        List<Activity> probes = new ArrayList<>();
        MainActivity screen = Host.launch();
        Host.drive(probes::add);
        assertEquals(1, probes.size());
        assertTrue(probes.get(0).isFinishing());
        JSONObject rep = Host.lastReport();
        assertEquals("3texts", code(Host.row(rep, "manual:MainActivity")));
        assertTrue(Host.row(rep, "screen:MainActivity").getBoolean("ok"));
        assertEquals("الفحص الذاتي: تمام (1 شاشات)", SelfCheck.summary());
        assertEquals(1, rememberedVersion(screen));

        Host.newProcess();
        Host.launch();
        Host.drive(probes::add);
        assertEquals(1, probes.size());
        assertEquals("cached", code(Host.row(Host.lastReport(), "screens")));

        SelfCheck.rerun(screen, SCREENS, ASSETS);
        Host.drive(probes::add);
        assertEquals(2, probes.size());
        assertTrue(Host.row(Host.lastReport(), "screen:MainActivity").getBoolean("ok"));
    }

    /** Sweeps again with the probe changed as given, and returns its manual row's code. */
    private static String manualCode(Activity screen, Consumer<Activity> change) throws Exception {
        SelfCheck.rerun(screen, SCREENS, ASSETS);
        Host.drive(change);
        return code(Host.row(Host.lastReport(), "manual:MainActivity"));
    }

    @Test
    public void manualFlagsAMissingTitleOrTextAndAnUnmarkedDate() throws Exception {
        MainActivity screen = Host.launch();
        Host.drive(null);
        // Three changes to the probe each fail the manual row. An empty title with no views gives
        // MissingTitle, and an empty copy button gives MissingText. A footer whose build stamp
        // lacks the direction marks gives DateDirection. After these failures the stored version
        // is -1 and the summary names the manual row first.
        assertEquals("MissingTitle", manualCode(screen, p -> {
            p.setTitle("");
            ((ViewGroup) p.findViewById(android.R.id.content)).removeAllViews();
        }));
        assertEquals("MissingText", manualCode(screen, p -> Host.view(p, "انسخ").setText("")));
        assertEquals("DateDirection", manualCode(screen, p -> {
            List<String> t = Host.texts(p);
            Host.view(p, t.get(t.size() - 1)).setText("بناء " + BuildInfo.BUILT);
        }));
        assertEquals(-1, rememberedVersion(screen));
        assertTrue(SelfCheck.summary().startsWith("⚠ فشل فحص ذاتي: manual:MainActivity"));
    }

    @Test
    public void ownerSeesTheSummaryAndScreenErrorsReachTheSweep() throws Exception {
        MainActivity screen = Host.launch();
        // paint writes nothing for a screen that isn't the owner's. Once setOwner is set, it shows
        // the summary in 0xFF9FB8AC while all checks pass, and detail(1) shows that the argument
        // caps the number of lines.
        Host.drive(null);
        TextView tv = new TextView(screen);
        SelfCheck.paint(tv);
        assertEquals("", tv.getText().toString());
        SelfCheck.setOwner(screen, true);
        assertTrue(SelfCheck.owner(screen));
        SelfCheck.paint(tv);
        assertEquals("الفحص الذاتي: تمام (1 شاشات)", tv.getText().toString());
        assertEquals(0xFF9FB8AC, tv.getCurrentTextColor());
        assertTrue(SelfCheck.detail(60).contains("manual:MainActivity · تمام · 3texts\n"));
        assertEquals(1, SelfCheck.detail(1).split("\n").length);

        SelfCheck.rerun(screen, SCREENS, ASSETS);
        // A screenError raised from the probe fails the screen row. The row's code is the
        // exception's simple class name, while the summary carries the full class name and
        // message, and paint turns to 0xFFFF5555.
        Host.drive(p -> SelfCheck.screenError(p, new IllegalStateException("broken")));
        JSONObject row = Host.row(Host.lastReport(), "screen:MainActivity");
        assertFalse(row.getBoolean("ok"));
        assertEquals("IllegalStateException", code(row));
        assertTrue(SelfCheck.hasFailures());
        SelfCheck.paint(tv);
        assertEquals(SelfCheck.summary(), tv.getText().toString());
        assertTrue(SelfCheck.summary().contains("شاشة MainActivity: java.lang.IllegalStateException: broken"));
        assertEquals(0xFFFF5555, tv.getCurrentTextColor());
        assertTrue(SelfCheck.tail(screen, 50).contains("FAIL شاشة MainActivity"));
        assertEquals(-1, rememberedVersion(screen));
    }

    @Test
    public void imagesCountOnlyABitmapShownOnScreen() throws Exception {
        MainActivity screen = Host.launch();
        Host.drive(null);
        Host.newProcess();
        // This is an array so the lambdas below can set it.
        boolean[] done = new boolean[1];
        // The screen shows no image yet: imagesShown answers true when its flag is false and false
        // when its flag is true.
        assertTrue(SelfCheck.imagesShown(screen, false));
        assertFalse(SelfCheck.imagesShown(screen, true));

        // The body is the first child of the content view's first child. An 80x80 ImageView
        // holding a 40x40 bitmap is added there, and the idle lets layout run so that the image
        // counts as shown.
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ImageView image = new ImageView(screen);
        image.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        body.addView(image, new LinearLayout.LayoutParams(80, 80));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SelfCheck.imagesShown(screen, true));
        SelfCheck.imagesWhenReady(screen, true, 2, true, () -> done[0] = true);
        // 1300 ms on the looper is enough for imagesWhenReady to call back. With the image in
        // place no failure is recorded; once it is removed, the callback still runs and the
        // summary reports NoImageShown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(done[0]);
        assertFalse(SelfCheck.hasFailures());

        body.removeView(image);
        done[0] = false;
        SelfCheck.imagesWhenReady(screen, true, 2, true, () -> done[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(done[0]);
        assertEquals("⚠ فشل فحص ذاتي: شاشة MainActivity: NoImageShown", SelfCheck.summary());
    }
}
