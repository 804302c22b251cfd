/*
 * Tests SelfCheck's host checks and its report queue against Host's server on this machine. Each
 * case calls run, which resets SelfCheck's per-process state, sets the server, catalog, image,
 * claim and link inputs, starts a check on the screen that launch opened, drives it to its end and
 * returns the detail lines. The tests choose the outcomes in three ways: Host.pages sets what each
 * path serves, Host.postStatus sets how the collector answers each POST, and a port with nothing
 * listening stands for an offline host. The queue helpers read and seed the selfcheck.queue file
 * in the app's files directory directly.
 */
package com.welvitix.kalima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostChecksTest {
    /**
     * A catalog body that lists this app with the versionCode given for %d. The tests serve it
     * with 2, 1 and 0 and get update_available, current and ahead_of_catalog, which matches the
     * installed versionCode of 1 that MainActivityTest's footer test shows.
     */
    private static final String APP = "{\"apps\": {\"com.welvitix.kalima\": {\"versionCode\": %d}}}";
    private MainActivity screen;
    private String base;

    /**
     * Starts or reuses the server, which also points the selfcheck.endpoint property at it. It
     * then clears SelfCheck's per-process state, launches MainActivity and drives its own
     * self-check to the end, so every test begins after a finished run whose report is already in
     * Host.reports.
     */
    @Before
    public void launch() throws Exception {
        base = Host.serve();
        Host.newProcess();
        screen = Host.launch();
        Host.drive(null);
    }

    /** A start in a new process with the host's settings; returns its detail lines. */
    private String run(String server, String catalog, String[] images, String[][] claims, String... links) throws Exception {
        // The state is cleared again so that this start counts as the first in its process and not
        // as a follow-up to launch's finished run; configure, claims and links are all set before
        // start so the run uses them.
        Host.newProcess();
        SelfCheck.configure(server, catalog, images);
        SelfCheck.claims(() -> claims);
        SelfCheck.links(links);
        SelfCheck.start(screen, null, null);
        Host.drive(null);
        // detail(60) returns at most 60 lines of the form "name · status · code"; the assertions
        // look for those lines with contains.
        return SelfCheck.detail(60);
    }

    @Test
    public void hostChecksServerCatalogImagesValuesAndLinks() throws Exception {
        // /data serves words 30, which agrees with the claim row {words, 30, 30}, so values
        // passes. The catalog's versionCode of 2 is above the app's 1, so update_path reports
        // update_available, and /about answers 200.
        Host.pages.put("/data", "{\"words\": 30}");
        Host.pages.put("/catalog", String.format(APP, 2));
        Host.pages.put("/about", "ok");
        String d = run(base + "/data", base + "/catalog", null, new String[][]{{"words", "30", "30"}}, base + "/about");
        assertTrue(d, d.contains("server · تمام"));
        assertTrue(d, d.contains("update_path · تمام · update_available"));
        assertTrue(d, d.contains("values · تمام"));
        assertTrue(d, d.contains("links · تمام"));

        // A rerun in the same process reports only once its host checks are in, a slow one too.
        SelfCheck.claims(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            return new String[][]{{"words", "30", "30"}};
        });
        SelfCheck.rerun(screen, null, null);
        Host.drive(null);
        JSONObject rep = Host.lastReport();
        for (String n : new String[]{"server", "update_path", "values", "links"})
            assertTrue(n, Host.row(rep, n) != null && Host.row(rep, n).getBoolean("ok"));
    }

    @Test
    public void hostChecksRules() throws Exception {
        // /bad serves text that isn't JSON, so server fails with BadJson. versionCode 1 equals the
        // app's own, which gives current, and /gone has no page, so the link check gets a 404.
        Host.pages.put("/bad", "not json");
        Host.pages.put("/catalog", String.format(APP, 1));
        // Robolectric's bitmaps decode from any stream, so the asset that can't be decoded is one
        // that can't be opened.
        String d = run(base + "/bad", base + "/catalog", new String[]{"missing.png"},
                new String[][]{{"price", "10", "11"}, {"updated", "2099-01-01", "2099-01-01"}}, base + "/gone");
        assertTrue(d, d.contains("server · فشل · BadJson"));
        assertTrue(d, d.contains("update_path · تمام · current"));
        assertTrue(d, d.contains("image_assets · فشل · FileNotFoundException"));
        assertTrue(d, d.contains("values · فشل · ValueMismatch_price"));
        assertTrue(d, d.contains("links · فشل · LinkDead_HTTP404"));

        Host.pages.put("/catalog", String.format(APP, 0));
        // There is no server URL here, but the catalog and claims are still checked. versionCode 0
        // is below the app's 1, which gives ahead_of_catalog, and a date in 2099 lies after now,
        // so values fails with FutureDate.
        d = run(null, base + "/catalog", null, new String[][]{{"updated", "2099-01-01", "2099-01-01"}, {"x", "1", ""}});
        assertTrue(d, d.contains("update_path · تمام · ahead_of_catalog"));
        assertTrue(d, d.contains("values · فشل · FutureDate_updated"));

        // The catalog has no entry for this app, so update_path warns no_entry. The claim x has an
        // empty third value, so values warns NoSource_x.
        Host.pages.put("/catalog", "{\"apps\": {}}");
        d = run(null, base + "/catalog", null, new String[][]{{"x", "1", ""}, {"y", "2", "2"}});
        assertTrue(d, d.contains("update_path · تحذير · no_entry"));
        assertTrue(d, d.contains("values · تحذير · NoSource_x"));

        // Every check after the first offline one stays offline in this run.
        String down = "http://127.0.0.1:" + closedPort();
        // The server, catalog and link URLs all point at a port with no listener, so each warns
        // offline; with null claims, values warns NoClaims.
        d = run(down + "/data", down + "/catalog", null, null, down + "/about");
        assertTrue(d, d.contains("server · تحذير · offline"));
        assertTrue(d, d.contains("update_path · تحذير · offline"));
        assertTrue(d, d.contains("values · تحذير · NoClaims"));
        assertTrue(d, d.contains("links · تحذير · offline"));
    }

    /**
     * Binds any free port and closes it at once, which returns a port that has no listener
     * afterwards.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * One queued report per line; when the file is missing the queue counts as empty.
     */
    private List<String> queue() throws Exception {
        File f = new File(screen.getFilesDir(), "selfcheck.queue");
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
    }

    /**
     * Overwrites the queue file with the given lines, which lets a test seed reports for flush to
     * send.
     */
    private void queue(List<String> lines) throws Exception {
        Files.write(new File(screen.getFilesDir(), "selfcheck.queue").toPath(), lines);
    }

    @Test
    public void reportsAreQueuedAndSent() throws Exception {
        // The report posted by launch names this app, and because the collector answered 201
        // nothing is left in the queue.
        assertEquals("com.welvitix.kalima", Host.lastReport().getString("app"));
        assertEquals(0, queue().size());

        // Four queued reports meet the answers 201, 404 and 503. r1 and r2 leave the queue, even
        // with the 404, while r3 gets the 503 and stays with r4; r4 is never sent, so sending
        // stops at the 503.
        queue(Arrays.asList("r1", "r2", "r3", "r4"));
        Host.postStatus.addAll(Arrays.asList(201, 404, 503));
        int sent = Host.reports.size();
        SelfCheck.flush(screen);
        Host.drive(null);
        assertEquals(Arrays.asList("r1", "r2", "r3"), Host.reports.subList(sent, Host.reports.size()));
        assertEquals(Arrays.asList("r3", "r4"), queue());

        String collector = System.getProperty("selfcheck.endpoint");
        // With the endpoint on a closed port every send fails to connect and the queue stays r3,
        // r4. The property is then restored so that later runs post to Host again.
        System.setProperty("selfcheck.endpoint", "http://127.0.0.1:" + closedPort() + "/api/selfcheck");
        SelfCheck.flush(screen);
        Host.drive(null);
        System.setProperty("selfcheck.endpoint", collector);
        assertEquals(Arrays.asList("r3", "r4"), queue());

        // The queue is full with 20 reports and the collector answers 503. After the run there are
        // still 20 lines: q1, the oldest, has dropped out and the run's own report is last.
        List<String> full = new ArrayList<>();
        for (int i = 1; i <= 20; i++) full.add("q" + i);
        queue(full);
        Host.postStatus.add(503);
        run(null, null, null, null);
        List<String> q = queue();
        assertEquals(20, q.size());
        assertEquals("q2", q.get(0));
        assertTrue(q.get(19).startsWith("{\"app\":\"com.welvitix.kalima\""));
    }
}
