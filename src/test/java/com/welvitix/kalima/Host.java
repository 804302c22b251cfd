/*
 * The host's part under Robolectric, shared by the Launch and the tests: launches MainActivity as
 * Android does, and lets SelfCheck run to its end (idles the main looper, gives its threads real
 * time, and builds each probe screen that the sweep asks for with startActivity). It also serves a
 * collector and data pages on this machine, and points SelfCheck's report at it.
 */
package com.welvitix.kalima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    /** Bodies served at a path with 200. Any other path answers 404. */
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Bodies POSTed to the collector, oldest first; postStatus answers them in turn, else 201. */
    static final List<String> reports = new CopyOnWriteArrayList<>();
    static final ConcurrentLinkedQueue<Integer> postStatus = new ConcurrentLinkedQueue<>();
    static String base;

    /** Starts the server once and points SelfCheck's report at it; returns its address. */
    static synchronized String serve() throws Exception {
        if (base != null) return base;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes(), out = new byte[0];
            int code = 404;
            if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/api/selfcheck")) {
                reports.add(new String(in, StandardCharsets.UTF_8));
                Integer c = postStatus.poll();
                code = c == null ? 201 : c;
            } else if (pages.containsKey(ex.getRequestURI().getPath())) {
                code = 200;
                out = pages.get(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty("selfcheck.endpoint", base + "/api/selfcheck");
        return base;
    }

    private Host() {}

    /** Builds MainActivity from the launcher's intent, through create, start, resume and visible. */
    static MainActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * A new process of the app: SelfCheck's per-process state as it is before the first start.
     * Files and prefs stay, as they do on a device.
     */
    static void newProcess() throws Exception {
        for (String f : new String[]{"started", "hostDown"}) field(f).set(null, false);
        field("lastSummary").set(null, "");
        for (String f : new String[]{"failures", "results", "detailLines"}) ((List<?>) field(f).get(null)).clear();
    }

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = SelfCheck.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Every text the screen shows, in view-tree order. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The TextView on screen that shows exactly this text. */
    static TextView view(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("no view shows " + text);
    }

    /**
     * Runs the main looper and waits until SelfCheck is done: no thread of its alive and nothing
     * left on the looper. Each probe that the sweep starts is built as Android would, then handed
     * to onProbe (may be null).
     */
    static void drive(Consumer<Activity> onProbe) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 3; i++) {
            main.idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getBooleanExtra(SelfCheck.EXTRA, false)) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity probe = Robolectric.buildActivity(c, next).setup().get();
                if (onProbe != null) onProbe.accept(probe);
            }
            Thread.sleep(20);
            quiet = busy() || !main.getNextScheduledTaskTime().isZero() ? 0 : quiet + 1;
        }
        if (quiet < 3) throw new AssertionError("the self-check did not end");
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t.getName().startsWith("selfcheck") || t.getName().startsWith("sc-"))) return true;
        return false;
    }

    /** The newest report the collector took. */
    static JSONObject lastReport() throws Exception {
        return new JSONObject(reports.get(reports.size() - 1));
    }

    /** A report's row for one check, or null. */
    static JSONObject row(JSONObject report, String check) throws Exception {
        JSONArray rows = report.getJSONArray("checks");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("n").equals(check)) return rows.getJSONObject(i);
        return null;
    }
}
