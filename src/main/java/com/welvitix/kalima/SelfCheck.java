/*
 * Runs an in-app self-test and reports the results. start() checks storage and assets on a worker
 * thread, then runs the server, catalog, value and link checks on their own threads, and waits on
 * a shared latch for those plus the launch-timing and image checks. Each verdict becomes a row in
 * the shared results list via record() or addRow(); hard failures also go to the failures list, the
 * summary text, a local log file and, for owner installs, a toast. If screen classes were given
 * and not yet verified for this versionCode, the sweep opens each one as a probe activity whose
 * probeShown checks it. sendReport drains the rows into one JSON line in a bounded file queue, and
 * flush POSTs queued lines on a background thread.
 */
package com.welvitix.kalima;

/**
 * Self-check framework. start(): storage+assets+scans on a worker, then
 * (if the host gives us a screen list) one sweep that opens every screen.
 * Screens opened by the sweep are probes and call probeShown().
 * Results are queued and POSTed; the screen sweep is skipped once every
 * screen has been verified for the current build (the sweep remembers that in prefs).
 */
public final class SelfCheck {
  /**
   * Boolean intent extra that the sweep sets on every activity it launches; isProbe reads it so a
   * probe screen never starts a second run.
   */
  public static final String EXTRA = "welvitix_selfcheck";
  public static final String MARK = "WELVITIX_SELFCHECK_V4";
  public static final String ENDPOINT = "https://selfcheck.example/api/selfcheck";
  private static final String LOG = "selfcheck.log";
  private static final String QUEUE = "selfcheck.queue";
  /**
   * Launch time above 3000 ms is recorded as a warn row with code "slow" instead of ok.
   */
  private static final long OPEN_WARN_MS = 3000;

  /**
   * Set once by start() under the class lock so a second call does nothing; only rerun() clears
   * it.
   */
  private static boolean started = false;
  private static volatile String lastSummary = "";
  /**
   * Failure messages in arrival order; screen failures carry the screen prefix plus the class's
   * simple name and a colon, which lastFor matches with startsWith for the end of the sweep.
   */
  private static final java.util.List<String> failures = new java.util.ArrayList<String>();
  // results are buffered until sendReport(). Each row is
  // {check, ok, code, ms, warn}; warn marks a warning, not a fail.
  private static final java.util.List<String[]> results = new java.util.ArrayList<String[]>();
  /**
   * These three are set by configure() before start(); a null dataUrl, catalogUrl or imageAssets
   * makes the matching check return without writing any row.
   */
  private static String dataUrl = null;
  private static String catalogUrl = null;
  private static String[] imageAssets = null;
  /**
   * Usable MB in the files dir, or -1 when it could not be read; attached to every non-ok log line
   * and to the report.
   */
  private static long freeMb = -1;
  private static String androidRel = "";
  /**
   * Six count-downs end the wait in the worker thread: launch timing, the launcher's image check,
   * and the server, catalog, values and links threads. start() makes a fresh one for each run.
   */
  private static java.util.concurrent.CountDownLatch pending;
  /**
   * Main-thread handler; every view inspection, activity launch and toast is posted here, because
   * Android views may only be touched on the main thread.
   */
  private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Human-readable copy of each row from record() for detail(); trimmed to the newest 60 lines.
   */
  private static final java.util.List<String> detailLines = new java.util.ArrayList<String>();

  /**
   * Supplied by the host through claims(); each row must have at least three entries or
   * checkValues skips it.
   */
  public interface Claims { String[][] pairs(); }  // [name, value, source]
  private static Claims claimsSrc = null;
  private static String[] linkUrls = null;
  private static org.json.JSONObject manual = null;
  private static boolean manualTried = false;
  /**
   * Loads manual.json from assets on the first call only: manualTried stays true even when loading
   * fails, so a missing or invalid file yields null for the rest of the process.
   */
  private static synchronized org.json.JSONObject manual(android.content.Context c) {
    if (manualTried) return manual;
    manualTried = true;
    try {
      java.io.InputStream in = c.getAssets().open("manual.json");
      java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = in.read(b)) > 0) o.write(b, 0, n);
      in.close();
      manual = new org.json.JSONObject(new String(o.toByteArray(), "UTF-8"));
    } catch (Throwable t) { manual = null; }
    return manual;
  }
  /**
   * Depth-first walk that gathers every non-empty TextView text under v, in view-tree order.
   */
  private static void texts(android.view.View v, java.util.List<String> out) {
    if (v instanceof android.widget.TextView) {
      CharSequence t = ((android.widget.TextView) v).getText();
      if (t != null && t.length() > 0) out.add(t.toString());
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
    }
  }

  // Any date-like text that is neither LTR-marked nor set to LTR direction is collected.
  private static void collectBadDirection(android.view.View v, java.util.List<String> out) {
    // Flags a TextView whose text looks like a date but is not forced left-to-right, since an
    // unforced date in a right-to-left layout can be shown with its parts reordered.
    if (v instanceof android.widget.TextView) {
      CharSequence t = ((android.widget.TextView) v).getText();
      String s = t == null ? "" : t.toString();
      // Besides Verify.isDate, any text of at least 10 chars containing a 20xx-xx-xx pattern
      // counts, e.g. "Due 2024-05-01 noon".
      boolean dateish = Verify.isDate(s)
          || (s.length() >= 10 && s.matches(".*20\\d\\d-\\d\\d-\\d\\d.*"));
      // U+202A is the Unicode left-to-right embedding mark; either that mark in the text or an
      // explicit LTR text direction on the view is enough.
      boolean ltr = s.indexOf('\u202A') >= 0
          || ((android.widget.TextView) v).getTextDirection()
              == android.view.View.TEXT_DIRECTION_LTR;
      // Only the first 30 characters of an offending text are kept, for the log line.
      if (dateish && !ltr) out.add(s.length() > 30 ? s.substring(0, 30) : s);
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collectBadDirection(g.getChildAt(i), out);
    }
  }

  // Verify the current activity against its own manual.json entry: title,
  // required texts, card titles and date direction.
  private static void checkManual(android.app.Activity act) {
    // Matches the screens[] entry whose "activity" equals the activity's simple name; the first
    // match wins and a screen without an entry only gets a warn row.
    String name = act.getClass().getSimpleName();
    org.json.JSONObject m = manual(act.getApplicationContext());
    // Missing manual.json gives a warn row, not a fail, so builds without the file still report
    // cleanly.
    if (m == null) { record("manual:" + name, "warn", "NoManual", 0); return; }
    long t0 = android.os.SystemClock.elapsedRealtime();
    org.json.JSONArray screens = m.optJSONArray("screens");
    org.json.JSONObject sc = null;
    for (int i = 0; screens != null && i < screens.length(); i++) {
      org.json.JSONObject e = screens.optJSONObject(i);
      if (e != null && name.equals(e.optString("activity"))) { sc = e; break; }
    }
    if (sc == null) { record("manual:" + name, "warn", "NotInManual", 0); return; }
    java.util.List<String> seen = new java.util.ArrayList<String>();
    // All visible texts are joined with newlines into one blob, and every expected string is
    // checked by plain substring search against it.
    texts(act.getWindow().getDecorView(), seen);
    StringBuilder blob = new StringBuilder();
    for (int j = 0; j < seen.size(); j++) blob.append(seen.get(j)).append("\n");
    String all = blob.toString();
    String expectedTitle = sc.optString("title", "");
    // A missing title fails the screen at once and skips the text, card and direction checks.
    if (expectedTitle.length() > 0 && !all.contains(expectedTitle)) {
      record("manual:" + name, "fail", "MissingTitle", 0);
      return;
    }
    org.json.JSONArray exp = sc.optJSONArray("expected_texts");
    org.json.JSONArray cards = sc.optJSONArray("card_titles");
    boolean volatileScr = sc.optBoolean("volatile", false);
    // Required texts default to required=true when the flag is absent; empty strings are skipped,
    // so the array is sized to exp.length() and trimmed to ri by the copyOf below.
    String[] reqList = new String[exp == null ? 0 : exp.length()];
    int ri = 0;
    for (int i = 0; exp != null && i < exp.length(); i++) {
      org.json.JSONObject e = exp.optJSONObject(i);
      if (e != null && e.optBoolean("required", true)) {
        String t = e.optString("text", "");
        if (t.length() > 0) reqList[ri++] = t;
      }
    }
    String[] reqStr = java.util.Arrays.copyOf(reqList, ri);
    String[] cardStr = new String[cards == null ? 0 : cards.length()];
    int ci = 0;
    for (int i = 0; cards != null && i < cards.length(); i++) {
      String c = cards.optString(i, "");
      if (c.length() > 0) cardStr[ci++] = c;
    }
    // Card titles get the same treatment: empty entries are dropped and the array is trimmed to
    // the ci real titles.
    cardStr = java.util.Arrays.copyOf(cardStr, ci);
    java.util.List<String> bad = new java.util.ArrayList<String>();
    collectBadDirection(act.getWindow().getDecorView(), bad);
    // Date direction is checked before Verify.manual, so a screen with a bad date reports
    // DateDirection even if texts are also missing.
    if (!bad.isEmpty()) {
      record("manual:" + name, "fail", "DateDirection", 0);
      log(ctxRef, "DIR " + name + " " + bad.get(0)); return;
    }
    // Verify.manual returns an empty string on success and an error code otherwise; Verify.found
    // counts how many card titles appear in the blob.
    String err = Verify.manual(all, reqStr, cardStr, volatileScr);
    int found = Verify.found(all, cardStr);
    long ms = android.os.SystemClock.elapsedRealtime() - t0;
    // On success the code reads like "5texts+3cards", which record() stores as "5texts3cards" after
    // stripping '+'; screens marked volatile omit the card part.
    if (err.length() > 0) {
      record("manual:" + name, "fail", err, ms);
      log(ctxRef, "MANUAL " + name + " " + err);
    } else record("manual:" + name, "ok", reqStr.length + "texts" + (volatileScr ? "" : "+" + found + "cards"), ms);
  }
  /**
   * Application context kept for log() calls made from static checks that have no context
   * parameter.
   */
  private static android.content.Context ctxRef = null;

  private SelfCheck() {}
  /**
   * True only for activities launched by the sweep; a null intent counts as not a probe.
   */
  public static boolean isProbe(android.app.Activity a) {
    android.content.Intent i = a.getIntent();
    return i != null && i.getBooleanExtra(EXTRA, false);
  }

  /**
   * Synchronized, so concurrent calls cannot both pass the started check; probe launches return
   * immediately so a swept screen never restarts the run.
   */
  public static synchronized void start(final android.app.Activity act,
                                        Class<?>[] screens, String[] assetList) {
    if (started || isProbe(act)) return;
    started = true;
    pending = new java.util.concurrent.CountDownLatch(6);
    final android.content.Context ctx = act.getApplicationContext();
    ctxRef = ctx;
    androidRel = android.os.Build.VERSION.RELEASE == null ? "" :
        android.os.Build.VERSION.RELEASE.replaceAll("[^0-9A-Za-z.]", "");
    // Integer MB, e.g. 52,428,800 usable bytes gives 50; below 50 a warn row "low" is recorded.
    try { freeMb = ctx.getFilesDir().getUsableSpace() / (1024L * 1024); } catch (Throwable z) { freeMb = -1; }
    if (freeMb >= 0 && freeMb < 50) record("free_space", "warn", "low", 0);
    // process start to first draw of the launcher activity (includes app init before it)
    act.getWindow().getDecorView().post(new Runnable() { public void run() {
      // Time since process start, measured when the decor view's queued runnable runs, so app
      // initialisation before the launcher is included.
      long ms = (android.os.SystemClock.elapsedRealtime() -
          android.os.Process.getStartElapsedRealtime());
      record("open_time", ms > OPEN_WARN_MS ? "warn" : "ok",
           ms > OPEN_WARN_MS ? "slow" : "", ms);
      pending.countDown();
    }});
    // at least one image must render (bitmap drawable, non-zero size, on screen);
    // the report waits for this check
    if (act instanceof ImageExpecting) {
      // Three retries of 400 ms each, so the launcher gets up to about 1.6 s for an image to
      // appear before imagesShown records the verdict.
      imagesWhenReady(act, ((ImageExpecting) act).expectsImages(), 3, false,
          new Runnable() { public void run() { pending.countDown(); } });
    } else pending.countDown();
    // Everything below runs off the main thread, so the blocking file and network checks never
    // stall the UI.
    new Thread(new Runnable() { public void run() {
      java.util.List<String> f = new java.util.ArrayList<String>();
      // Each group's failures are added to the shared list f; mk marks where the group starts, so
      // recordGroup turns only the new entries into that group's row.
      int mk = f.size(); checkStorage(ctx, f); recordGroup("storage", f, mk);
      mk = f.size(); checkAssets(ctx, assetList, f); recordGroup("assets", f, mk);
      finish(act, ctx, f, "الحفظ والملفات");
      ctxRef = ctx;
      // Persistence and image-asset checks run on this worker before the network threads start,
      // and they are not counted by the latch.
      checkPersist(ctx);
      checkImageAssets(ctx);
      new Thread(new Runnable() { public void run() {
        checkServer(ctx); pending.countDown();
      }}, "sc-server").start();
      new Thread(new Runnable() { public void run() {
        checkCatalog(ctx); pending.countDown();
      }}, "sc-catalog").start();
      new Thread(new Runnable() { public void run() {
        checkValues(ctx); pending.countDown();
      }}, "sc-values").start();
      new Thread(new Runnable() { public void run() {
        checkLinks(); pending.countDown();
      }}, "sc-links").start();
      // Waits at most 12 seconds; a slow check that misses this still lands in results but goes
      // out with a later report.
      try { pending.await(12, java.util.concurrent.TimeUnit.SECONDS); }
      catch (InterruptedException ie) {}
      int vc = versionCode(ctx);
      android.content.SharedPreferences p = ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE);
      // The report is sent now when there is no sweep, or when this versionCode already passed a
      // full sweep, in which case a single "screens" row marks the cached result.
      if (screens == null || p.getInt("screens_vc", -1) == vc) {
        if (screens != null) addRow("screens", true, "cached");
        sendReport(ctx);
      }  // else the sweep sends once it has verified every screen
      // Activities may only be started from the main thread, so the sweep is posted to UI.
      if (screens != null && p.getInt("screens_vc", -1) != vc) {
        UI.post(new Runnable() { public void run() { sweep(act, ctx, screens, 0, vc); } });
      }
    }}, "selfcheck").start();
  }

  /**
   * Opens one screen every 2100 ms, chained through delayed posts; each probe finishes itself at
   * 1500 ms, so the next launch comes after the previous screen has closed.
   */
  private static void sweep(final android.app.Activity act, final android.content.Context ctx,
                            final Class<?>[] screens, final int idx, final int vc) {
    // After the last screen the versionCode is stored as verified only if no failure at all was
    // recorded, so any failure makes the next launch sweep again.
    if (idx >= screens.length) {
      synchronized (SelfCheck.class) {
        if (failures.isEmpty()) ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE)
            .edit().putInt("screens_vc", vc).commit();
      }
      lastSummary = failures.isEmpty() ? ("الفحص الذاتي: تمام (" + screens.length + " شاشات)") : lastSummary;
      for (int i = 0; i < screens.length; i++) {
        String n = screens[i].getSimpleName();
        String last = lastFor(n);
        boolean bad = last.length() > 0;
        // One row per screen: a failure whose message starts with the screen prefix, its name and a
        // colon marks it bad, using the reason code of the newest such failure.
        addRow("screen:" + n, !bad, bad ? code(last) : "");
      }
      sendReport(ctx);
      return;
    }
    try {
      // The extra marks the launch as a probe, and the flag skips the transition animation.
      android.content.Intent it = new android.content.Intent(act, screens[idx]);
      it.putExtra(EXTRA, true);
      it.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
      act.startActivity(it);
    } catch (Throwable t) { fail(act, ctx, "شاشة " + screens[idx].getSimpleName() + ": " + t); }
    // The next step is scheduled even when the launch threw, so one broken screen does not stop
    // the sweep.
    UI.postDelayed(new Runnable() { public void run() {
      sweep(act, ctx, screens, idx + 1, vc); }}, 2100);
  }

  /**
   * Called by a probe screen once it is shown; the manual check at 700 ms and the image check both
   * finish before the activity closes itself at 1500 ms.
   */
  public static void probeShown(final android.app.Activity act) {
    final boolean needImg = act instanceof ImageExpecting
        && ((ImageExpecting) act).expectsImages();
    // verify the screen against manual.json once content has settled
    UI.postDelayed(new Runnable() { public void run() {
      // Any exception from the manual check becomes a fail row for that screen, so one bad layout
      // cannot break the sweep.
      try { checkManual(act); }
      catch (Throwable t) { record("manual:" + act.getClass().getSimpleName(), "fail", code(t.toString()), 0); }
    }}, 700);
    // Two retries of 400 ms finish by about 1200 ms, before finish() at 1500 ms; probeFail=true
    // adds a screen failure when no image shows.
    imagesWhenReady(act, needImg, 2, true, null);
    UI.postDelayed(new Runnable() { public void run() { act.finish(); }}, 1500);
  }

  // images load asynchronously; wait (bounded) before declaring none shown
  private static boolean anyShown(android.app.Activity act) {
    // Counts bitmap images that are really on screen; any exception is treated as none shown.
    try { int[] c = new int[2]; count(act.getWindow().getDecorView(), c); return c[0] > 0; }
    catch (Throwable t) { return false; }
  }
  /**
   * Each attempt runs 400 ms after the previous one; with expect=false the first attempt decides
   * at once, and then runs last whatever the verdict, so the latch is always counted down.
   */
  public static void imagesWhenReady(final android.app.Activity act, final boolean expect,
                                     final int tries, final boolean probeFail, final Runnable then) {
    UI.postDelayed(new Runnable() { public void run() {
      // Retries only while images are expected, none is visible yet and tries remain; tries=2
      // means up to three looks.
      if (expect && tries > 0 && !anyShown(act)) {
        imagesWhenReady(act, expect, tries - 1, probeFail, then); return;
      }
      // imagesShown always writes the images row; probeFail decides whether a missing image also
      // becomes a hard failure.
      if (!imagesShown(act, expect) && probeFail) {
        fail(act, act.getApplicationContext(), "شاشة " + act.getClass().getSimpleName() + ": NoImageShown");
      }
      if (then != null) then.run();
    }}, 400);
  }

  /**
   * Lets a screen report its own exception as a screen failure, in the same format the sweep and
   * lastFor use.
   */
  public static void screenError(android.app.Activity act, Throwable t) {
    fail(act, act.getApplicationContext(), "شاشة " + act.getClass().getSimpleName() + ": " + t);
  }

  /**
   * Writes a fresh random hex value through SharedPreferences with commit() and reads it back,
   * then does the same round trip with a synced file in the files dir.
   */
  private static void checkStorage(android.content.Context ctx, java.util.List<String> f) {
    try {
      String v = Long.toHexString(System.nanoTime())
          + Long.toHexString(Double.doubleToLongBits(Math.random()));
      android.content.SharedPreferences p = ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE);
      // commit() writes synchronously and returns false on failure, which is why it is used
      // instead of apply().
      if (!p.edit().putString("probe", v).commit()) {
        f.add("الحفظ: SharedPreferences رفض الكتابة");
      }
      String back = ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE).getString("probe", "");
      if (!v.equals(back)) f.add("الحفظ: القيمة اللي اتقرأت مش اللي اتكتبت");
    } catch (Throwable t) { f.add("الحفظ: " + t); }
    try {
      java.io.File df = new java.io.File(ctx.getFilesDir(), ".probe");
      byte[] b = ("p" + System.nanoTime()).getBytes("UTF-8");
      java.io.FileOutputStream o = new java.io.FileOutputStream(df);
      o.write(b); o.getFD().sync(); o.close();
      byte[] r = new byte[b.length];
      java.io.FileInputStream is = new java.io.FileInputStream(df);
      // Loops because a single read may return fewer bytes than asked; a short read shows up as a
      // length mismatch.
      int n = 0; while (n < r.length) { int x = is.read(r, n, r.length - n); if (x <= 0) break; n += x; }
      is.close();
      if (n != b.length || !new String(r, "UTF-8").equals(new String(b, "UTF-8")))
        f.add("الحفظ: ملف الاختبار مش مطابق");
      df.delete();
    } catch (Throwable t) { f.add("الحفظ: ملف داخلي " + t); }
  }

  /**
   * With no list given, only checks that the assets root is not empty; otherwise every listed
   * asset must open, be non-empty and, for .json names, parse as a JSON object or array.
   */
  private static void checkAssets(android.content.Context ctx, String[] list, java.util.List<String> f) {
    try {
      if (list == null || list.length == 0) {
        String[] a = ctx.getAssets().list("");
        if (a == null || a.length == 0) f.add("الملفات: مفيش ولا ملف في assets");
        return;
      }
      for (int i = 0; i < list.length; i++) {
        java.io.InputStream in = ctx.getAssets().open(list[i]);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        in.close();
        // An empty asset is reported and the JSON check is skipped for it.
        if (o.size() == 0) { f.add("الملفات: " + list[i] + " فاضي"); continue; }
        if (list[i].endsWith(".json")) {
          try { Object v = new org.json.JSONTokener(new String(o.toByteArray(), "UTF-8")).nextValue();
            if (!(v instanceof org.json.JSONObject || v instanceof org.json.JSONArray)) throw new org.json.JSONException("" + v); }
          catch (Throwable t) { f.add("الملفات: " + list[i] + " مش JSON سليم"); }
        }
      }
    } catch (Throwable t) { f.add("الملفات: " + t); }
  }
  /**
   * Scans from the end, so the newest failure for the screen wins; returns empty when there is
   * none.
   */
  private static String lastFor(String name) {
    synchronized (SelfCheck.class) {
      for (int i = failures.size() - 1; i >= 0; i--)
        if (failures.get(i).startsWith("شاشة " + name + ":")) return failures.get(i);
    }
    return "";
  }
  // reason code: a bare exception class name, "failed", or empty —
  // never arbitrary error text
  private static String code(String msg) {
    // E.g. "java.io.IOException: HTTP404" gives "IOException", while plain "HTTP404" gives
    // "failed" and null or empty gives "".
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("([A-Za-z]+(?:Exception|Error))\\b").matcher(msg == null ? "" : msg);
    if (m.find()) return m.group(1);
    return msg == null || msg.length() == 0 ? "" : "failed";
  }
  /**
   * Synchronized with the rest of the shared state; a check recorded twice keeps its first row, so
   * later retries cannot overwrite it.
   */
  private static synchronized void record(String check, String state, String code, long ms) {
    for (String[] r : results) if (r[0].equals(check)) return;  // first verdict wins
    // The code is stripped to letters, digits, '_' and '-' and cut to 40 chars before it is
    // stored, so free error text cannot reach the report.
    String clean = code == null ? "" : code.replaceAll("[^A-Za-z0-9_\\-]", "");
    if (clean.length() > 40) clean = clean.substring(0, 40);
    // Row layout: name, "0" only for fail, cleaned code, ms or "" when ms is 0 or less, and "1"
    // for warn; warn rows therefore still count as ok.
    results.add(new String[]{check, "fail".equals(state) ? "0" : "1", clean,
        ms > 0 ? String.valueOf(ms) : "", "warn".equals(state) ? "1" : "0"});
    // The detail line shows the state word, the cleaned code and the time.
    detailLines.add(check + " · " + ("fail".equals(state) ? "فشل" :
        "warn".equals(state) ? "تحذير" : "تمام") + (clean.length() > 0 ? " · " + clean : "") +
        (ms > 0 ? " · " + ms + "ms" : ""));
    while (detailLines.size() > 60) detailLines.remove(0);
    // Warn and fail rows are also logged with the raw code and the Android release and free space.
    if (!"ok".equals(state)) log(ctxRef, state.toUpperCase(java.util.Locale.US) + " " + check +
         " " + (code == null ? "" : code) + " [android " + androidRel + ", free " + freeMb + "MB]");
    // Only fail rows reach the failures list and the summary; warn rows do not.
    if ("fail".equals(state)) { synchronized (SelfCheck.class) {
      failures.add(check + ": " + code);
      lastSummary = "⚠ فشل فحص ذاتي: " + check + " " + code;
    }}
  }
  /**
   * Any null argument disables the matching check.
   */
  public static void configure(String server, String catalog, String[] images) {
    dataUrl = server; catalogUrl = catalog; imageAssets = images;
  }
  public static void claims(Claims c) { claimsSrc = c; }
  public static void links(String... urls) { linkUrls = urls; }
  public static String detail(int last) {
    StringBuilder sb = new StringBuilder();
    synchronized (SelfCheck.class) {
      int s = Math.max(0, detailLines.size() - last);
      for (int i = s; i < detailLines.size(); i++) sb.append(detailLines.get(i)).append("\n");
    }
    return sb.toString();
  }
  /**
   * Adds a row without the first-verdict check record() does, with no time and no warn flag.
   */
  private static synchronized void addRow(String check, boolean ok, String code) {
    results.add(new String[]{check, ok ? "1" : "0", code, "", "0"});
  }
  /**
   * The group passed only if nothing was added since mark; otherwise its code comes from the first
   * new failure.
   */
  private static void recordGroup(String check, java.util.List<String> f, int mark) {
    boolean ok = f.size() == mark;
    addRow(check, ok, ok ? "" : code(f.get(mark)));
  }

  // one stable random id per install
  private static String installId(android.content.Context ctx) {
    // Random UUID created on first use and kept in prefs until app data is cleared.
    android.content.SharedPreferences p = ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE);
    String id = p.getString("install", "");
    if (id.length() == 0) {
      id = java.util.UUID.randomUUID().toString();
      p.edit().putString("install", id).commit();
    }
    return id;
  }

  /**
   * Drains every buffered row into one JSON object together with app, version and device fields,
   * appends it to the queue, then starts a flush.
   */
  private static void sendReport(android.content.Context ctx) {
    try {
      org.json.JSONObject rep = new org.json.JSONObject();
      rep.put("app", ctx.getPackageName());
      android.content.pm.PackageInfo pi = ctx.getPackageManager()
          .getPackageInfo(ctx.getPackageName(), 0);
      rep.put("version", pi.versionName);
      rep.put("vc", pi.versionCode);
      rep.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
      rep.put("sdk", android.os.Build.VERSION.SDK_INT);
      rep.put("t", System.currentTimeMillis());
      rep.put("install", installId(ctx));
      rep.put("android", androidRel);
      rep.put("free_mb", freeMb);
      org.json.JSONArray arr = new org.json.JSONArray();
      // Copying and clearing happen under one lock, so a row recorded meanwhile goes into either
      // this report or the next one.
      synchronized (SelfCheck.class) {
        for (String[] r : results) {
          org.json.JSONObject o = new org.json.JSONObject();
          o.put("n", r[0]);
          o.put("ok", "1".equals(r[1]));
          if (r[2].length() > 0) o.put("c", r[2]);
          if (r[3].length() > 0) o.put("ms", Long.parseLong(r[3]));
          if ("1".equals(r[4])) o.put("w", true);
          arr.put(o);
        }
        results.clear();
      }
      rep.put("checks", arr);
      enqueue(ctx, rep.toString());
    } catch (Throwable t) { android.util.Log.e("SelfCheck", "report " + t); }
    // Called even when building the report failed, so older queued lines are still sent.
    flush(ctx);
  }

  // one endpoint POST, at-least-once: the bounded queue survives crashes, and
  // only a success status (or a definitive 4xx reject) removes a line
  private static synchronized void enqueue(android.content.Context ctx, String line) {
    try {
      java.util.List<String> q = readQueue(ctx);
      // Keeps at most 20 lines; adding a 21st drops the oldest.
      q.add(line);
      while (q.size() > 20) q.remove(0);
      writeQueue(ctx, q);
    } catch (Throwable z) {}
  }
  /**
   * One report per line; empty lines are skipped, and a missing or unreadable file yields an empty
   * list.
   */
  private static java.util.List<String> readQueue(android.content.Context ctx) {
    java.util.List<String> q = new java.util.ArrayList<String>();
    try {
      java.io.File f = new java.io.File(ctx.getFilesDir(), QUEUE);
      if (!f.exists()) return q;
      java.io.BufferedReader r = new java.io.BufferedReader(
          new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"));
      String ln; while ((ln = r.readLine()) != null) if (ln.length() > 0) q.add(ln);
      r.close();
    } catch (Throwable z) {}
    return q;
  }
  /**
   * Replaces the whole queue file, not appending: the lines go to a temporary file that is then
   * renamed over it, so a failed write leaves the old queue whole.
   */
  private static void writeQueue(android.content.Context ctx, java.util.List<String> q) throws Exception {
    java.io.File tmp = new java.io.File(ctx.getFilesDir(), QUEUE + ".tmp");
    java.io.FileOutputStream o = new java.io.FileOutputStream(tmp, false);
    for (String ln : q) o.write((ln + "\n").getBytes("UTF-8"));
    o.close();
    if (!tmp.renameTo(new java.io.File(ctx.getFilesDir(), QUEUE))) throw new java.io.IOException("rename");
  }
  /**
   * Sends each queued line as its own POST on a background thread; the results decide which lines
   * are written back.
   */
  public static void flush(final android.content.Context ctx) {
    final android.content.Context c = ctx.getApplicationContext();
    new Thread(new Runnable() { public void run() {
      java.util.List<String> q = readQueue(c);
      java.util.List<String> keep = new java.util.ArrayList<String>();
      boolean abort = false;
      for (String line : q) {
        // After a transient error or network failure, the remaining lines are kept without being
        // sent.
        if (abort) { keep.add(line); continue; }
        try {
          java.net.HttpURLConnection hc = (java.net.HttpURLConnection)
              new java.net.URL(System.getProperty("selfcheck.endpoint", ENDPOINT)).openConnection();
          hc.setConnectTimeout(8000); hc.setReadTimeout(8000);
          hc.setRequestMethod("POST");
          hc.setDoOutput(true);
          hc.setRequestProperty("Content-Type", "application/json");
          java.io.OutputStream o = hc.getOutputStream();
          o.write(line.getBytes("UTF-8")); o.close();
          // E.g. 503 keeps the line and stops, 429 does the same, 404 drops it, and 201 drops it
          // as sent.
          int code = hc.getResponseCode();
          hc.disconnect();
          if (code >= 200 && code < 300) continue;  // accepted -> dropped from queue
          keep.add(line);
          if (code >= 500 || code == 429) abort = true;  // transient: try again later
          if (code >= 400 && code < 500 && code != 429) keep.remove(keep.size() - 1);  // definitive reject
        } catch (Throwable t) { keep.add(line); abort = true; }  // network down: keep and stop
      }
      // Lines enqueued while this flush ran are added to keep before the rewrite, so they are not
      // lost.
      synchronized (SelfCheck.class) {
        for (String l : readQueue(c)) if (!q.contains(l)) keep.add(l);  // enqueued mid-flush
        try { writeQueue(c, keep); } catch (Throwable z) {}
      }
    }}, "selfcheck-flush").start();
  }

  // ---- image proof: at least one bitmap drawable actually laid out+visible
  public interface ImageExpecting { boolean expectsImages(); }

  /**
   * Writes the images row for the screen: no expectation is always ok, otherwise at least one
   * bitmap must be visible.
   */
  public static boolean imagesShown(android.app.Activity act, boolean expect) {
    try {
      int[] s = new int[2];
      count(act.getWindow().getDecorView(), s);
      String name = "images:" + act.getClass().getSimpleName();
      if (!expect) { record(name, "ok", "none_expected", 0); return true; }
      if (s[0] == 0) { record(name, "fail", "NoImageShown", 0); return false; }
      record(name, "ok", "", 0); return true;
    } catch (Throwable t) {
      record("images:" + act.getClass().getSimpleName(), "fail", code(t.toString()), 0); return false; }
  }
  // [0]=images actually on screen / [1]=ImageViews that simply exist
  private static void count(android.view.View v, int[] s) {
    // A bitmap counts only if the bitmap has width, the view has been laid out with width and it
    // is shown; vector or other drawables never count.
    if (v instanceof android.widget.ImageView) {
      android.widget.ImageView iv = (android.widget.ImageView) v;
      android.graphics.drawable.Drawable d = iv.getDrawable();
      s[1]++;
      if (d instanceof android.graphics.drawable.BitmapDrawable) {
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        if (b != null && b.getWidth() > 0 && iv.getWidth() > 0 && iv.isShown()) s[0]++;
      }
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) count(g.getChildAt(i), s);
    }
  }

  // the value written on the previous run must still be in prefs and on disk
  private static void checkPersist(android.content.Context ctx) {
    // Checks that the value written on the previous launch is still the same in prefs and in the
    // .persist file, then writes a new one to both.
    try {
      android.content.SharedPreferences p = ctx.getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE);
      String prev = p.getString("persist", "");
      boolean had = p.getBoolean("persist_set", false);
      java.io.File f = new java.io.File(ctx.getFilesDir(), ".persist");
      String onDisk = "";
      if (f.exists()) {
        java.io.FileInputStream is = new java.io.FileInputStream(f);
        // One read of up to 64 bytes is enough: the stored value is two hex longs, at most 32
        // characters.
        byte[] b = new byte[64]; int n = is.read(b); is.close();
        if (n > 0) onDisk = new String(b, 0, n, "UTF-8");
      }
      // Without a previous run there is nothing to compare, so the first launch is recorded as ok
      // with "first_run".
      if (!had) record("persist", "ok", "first_run", 0);
      else record("persist", prev.length() > 0 && prev.equals(onDisk) ?
          "ok" : "fail", prev.length() > 0 && prev.equals(onDisk) ?
          "" : "LostAfterRestart", 0);
      // The new value goes to the file with fsync first, then to prefs, for the next launch to
      // compare.
      String now = Long.toHexString(System.nanoTime()) +
          Long.toHexString(Double.doubleToLongBits(Math.random()));
      java.io.FileOutputStream o = new java.io.FileOutputStream(f, false);
      o.write(now.getBytes("UTF-8")); o.getFD().sync(); o.close();
      p.edit().putString("persist", now).putBoolean("persist_set", true).commit();
    } catch (Throwable t) { record("persist", "fail", code(t.toString()), 0); }
  }

  // every bundled image asset must decode to a non-zero bitmap
  private static void checkImageAssets(android.content.Context ctx) {
    // Each listed image asset must decode to a bitmap with width; all failures go into one row,
    // coded by the first reason seen.
    if (imageAssets == null) return;
    int bad = 0; String why = "";
    for (int i = 0; i < imageAssets.length; i++) {
      try {
        java.io.InputStream in = ctx.getAssets().open(imageAssets[i]);
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
        in.close();
        if (b == null || b.getWidth() <= 0) { bad++; if (why.length() == 0) why = "DecodeFailed"; }
      } catch (Throwable t) { bad++; if (why.length() == 0) why = code(t.toString()); }
    }
    record("image_assets", bad == 0 ? "ok" : "fail", bad == 0 ? "" : why, 0);
  }

  // a service being offline is a warn row, not a hard fail — once a timeout,
  // refused connection or unknown host is seen, every later request fails
  // instantly instead of timing out one by one
  private static volatile boolean hostDown = false;
  /**
   * GET that throws on any non-2xx status and stops reading once 2,000,000 bytes are buffered;
   * once hostDown is set it fails at once without connecting.
   */
  private static String httpGet(String url) throws Exception {
    if (hostDown) throw new java.net.SocketTimeoutException("host_down");
    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
        new java.net.URL(url).openConnection();
    c.setConnectTimeout(3000); c.setReadTimeout(5000);
    int code = c.getResponseCode();
    // The status code is checked before the body is read, and is carried in the exception message.
    if (code < 200 || code >= 300) { c.disconnect(); throw new java.io.IOException("HTTP" + code); }
    java.io.InputStream in = c.getInputStream();
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[8192]; int n;
    try { while ((n = in.read(b)) > 0 && o.size() < 2_000_000) o.write(b, 0, n); }
    finally { in.close(); c.disconnect(); }
    return new String(o.toByteArray(), "UTF-8");
  }
  /**
   * Timeouts, refused connections and unknown hosts set hostDown for all later requests until
   * rerun(); no-route errors count as offline but do not set it.
   */
  private static boolean offline(Throwable t) {
    if (t instanceof java.net.SocketTimeoutException || t instanceof java.net.ConnectException
        || t instanceof java.net.UnknownHostException) hostDown = true;
    return t instanceof java.net.UnknownHostException || t instanceof java.net.ConnectException
        || t instanceof java.net.SocketTimeoutException || t instanceof java.net.NoRouteToHostException;
  }

  /**
   * The data URL must answer with a non-blank JSON object; offline errors give a warn row, any
   * other error a fail row.
   */
  private static void checkServer(android.content.Context ctx) {
    if (dataUrl == null) return;
    long t0 = android.os.SystemClock.elapsedRealtime();
    try {
      String body = httpGet(dataUrl);
      long ms = android.os.SystemClock.elapsedRealtime() - t0;
      if (body.trim().length() == 0) { record("server", "fail", "EmptyResponse", ms); return; }
      try { new org.json.JSONObject(body); } catch (Throwable j) {
        record("server", "fail", "BadJson", ms); return; }
      record("server", "ok", "", ms);
    } catch (Throwable t) { record("server", offline(t) ? "warn" : "fail",
        offline(t) ? "offline" : code(t.toString()), android.os.SystemClock.elapsedRealtime() - t0); }
  }

  // compare the installed versionCode with this package's catalog entry
  private static void checkCatalog(android.content.Context ctx) {
    // Reads apps.<package name>.versionCode from the catalog; a missing apps object throws and
    // becomes a fail row, while a missing entry for this package is only a warn.
    if (catalogUrl == null) return;
    try {
      org.json.JSONObject cat = new org.json.JSONObject(httpGet(catalogUrl));
      org.json.JSONObject mine = cat.getJSONObject("apps").optJSONObject(ctx.getPackageName());
      if (mine == null) { record("update_path", "warn", "no_entry", 0); return; }
      int latest = mine.getInt("versionCode");
      int local = versionCode(ctx);
      // E.g. catalog 12 and local 10 gives update_available, 10 gives current, and 9 gives
      // ahead_of_catalog; all are ok rows.
      record("update_path", "ok", latest > local ? "update_available" :
          (latest == local ? "current" : "ahead_of_catalog"), 0);
    } catch (Throwable t) { record("update_path", offline(t) ? "warn" : "fail",
        offline(t) ? "offline" : code(t.toString()), 0); }
  }

  /**
   * Each claim row is [name, value, source]; Verify.value checks the value against its source at
   * the current time and returns an error code or "".
   */
  private static void checkValues(android.content.Context ctx) {
    long t0 = android.os.SystemClock.elapsedRealtime();
    String[][] rows = null;
    try { if (claimsSrc != null) rows = claimsSrc.pairs(); } catch (Throwable t) {}
    if (rows == null || rows.length == 0) {
      record("values", "warn", "NoClaims", android.os.SystemClock.elapsedRealtime() - t0); return;
    }
    long now = System.currentTimeMillis();
    int fails = 0, srcMissing = 0; String first = "", srcFirst = "";
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] == null || rows[i].length < 3) continue;
      String name = rows[i][0] == null ? "?" : rows[i][0].replaceAll("[^A-Za-z0-9_\\-]", "");
      // A claim without a source is not verified; it only leads to a warn row when no claim failed
      // outright.
      if (rows[i][2] == null || rows[i][2].length() == 0) {
        srcMissing++; if (srcFirst.length() == 0) srcFirst = "NoSource_" + name; continue;
      }
      String e = Verify.value(rows[i][1], rows[i][2], now);
      if (e.length() > 0) { fails++; if (first.length() == 0) first = e + "_" + name;
        log(ctxRef, "VALUE " + name + " " + e); }
    }
    long ms = android.os.SystemClock.elapsedRealtime() - t0;
    // Precedence: any failed value makes the row fail, else a missing source makes it warn, else
    // ok; the code names the first offending claim.
    if (fails > 0) record("values", "fail", first, ms);
    else if (srcMissing > 0) record("values", "warn", srcFirst, ms);
    else record("values", "ok", "", ms);
  }

  // every link in links(...) must answer with a 2xx status; one shared UA for all
  private static void checkLinks() {
    // Every non-empty link is requested once; a non-2xx status or a non-network error is a fail,
    // while offline hosts only give a warn.
    if (linkUrls == null || linkUrls.length == 0) return;
    long t0 = android.os.SystemClock.elapsedRealtime();
    int bad = 0, off = 0; String worst = "";
    for (int i = 0; i < linkUrls.length; i++) {
      String u = linkUrls[i];
      if (u == null || u.length() == 0) continue;
      // After any offline error, shared across threads through hostDown, the remaining links are
      // counted offline without a request.
      if (hostDown) { off++; if (worst.length() == 0) worst = "offline"; continue; }
      try {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL(u).openConnection();
        c.setConnectTimeout(3000); c.setReadTimeout(5000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        int code = c.getResponseCode();
        c.disconnect();
        if (code < 200 || code >= 300) { bad++; if (worst.length() == 0) worst = "LinkDead_HTTP" + code; }
      } catch (Throwable t) {
        if (offline(t)) { off++; if (worst.length() == 0) worst = "offline"; }
        else { bad++; if (worst.length() == 0) worst = code(t.toString()); }
      }
    }
    if (bad > 0) record("links", "fail", worst, android.os.SystemClock.elapsedRealtime() - t0);
    else if (off > 0) record("links", "warn", "offline", android.os.SystemClock.elapsedRealtime() - t0);
    else record("links", "ok", "", android.os.SystemClock.elapsedRealtime() - t0);
  }

  /**
   * Returns -1 when package info cannot be read, which never equals a stored versionCode.
   */
  private static int versionCode(android.content.Context ctx) {
    try { return ctx.getPackageManager()
        .getPackageInfo(ctx.getPackageName(), 0).versionCode; }
    catch (Throwable t) { return -1; }
  }

  /**
   * Marks a phase as passed in the summary and log when it recorded no failures; otherwise each
   * failure goes through fail().
   */
  private static void finish(android.app.Activity act, android.content.Context ctx,
                             java.util.List<String> f, String phase) {
    if (f.isEmpty()) {
      lastSummary = "الفحص الذاتي: تمام (" + phase + ")";
      log(ctx, "OK " + phase); return;
    }
    for (int i = 0; i < f.size(); i++) fail(act, ctx, f.get(i));
  }
  /**
   * Records a hard failure in the list, the summary, logcat and the log file; the toast is posted
   * to the main thread and shows only on devices marked as owner.
   */
  private static synchronized void fail(final android.app.Activity act, final android.content.Context app,
                                        final String msg) {
    failures.add(msg);
    lastSummary = "⚠ فشل فحص ذاتي: " + msg;
    android.util.Log.e("SelfCheck", msg);
    log(app, "FAIL " + msg);
    UI.post(new Runnable() { public void run() {
      try { if (owner(app)) android.widget.Toast.makeText(app, "⚠ " + msg, android.widget.Toast.LENGTH_LONG).show(); }
      catch (Throwable t) {}
    }});
  }

  /**
   * Appends one timestamped line, with the current versionCode, to the log file; any I/O error is
   * ignored.
   */
  private static void log(android.content.Context ctx, String line) {
    try {
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
      sdf.setTimeZone(java.util.TimeZone.getTimeZone("Africa/Cairo"));
      java.io.FileOutputStream o = new java.io.FileOutputStream(
          new java.io.File(ctx.getFilesDir(), LOG), true);
      o.write((sdf.format(new java.util.Date()) + " v" + versionCode(ctx) + " " + line + "\n")
          .getBytes("UTF-8"));
      o.close();
    } catch (Throwable t) {}
  }

  /**
   * Owner flag stored in prefs; it gates the toast and paint(), and reads false on any error.
   */
  public static boolean owner(android.content.Context ctx) {
    try {
      return ctx.getApplicationContext().getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE)
          .getBoolean("owner", false);
    } catch (Throwable t) { return false; }
  }
  public static void setOwner(android.content.Context ctx, boolean on) {
    try {
      ctx.getApplicationContext().getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE)
          .edit().putBoolean("owner", on).commit();
    } catch (Throwable t) {}
  }
  /**
   * Shows a placeholder until the first summary is set.
   */
  public static String summary() {
    return lastSummary.length() == 0 ? "الفحص الذاتي: شغّال…" : lastSummary;
  }
  public static boolean hasFailures() { return !failures.isEmpty(); }
  /**
   * Non-owners see an empty view; owners see the summary in red when any failure exists.
   */
  public static void paint(android.widget.TextView tv) {
    if (!owner(tv.getContext())) { tv.setText(""); return; }
    tv.setText(summary());
    tv.setTextColor(hasFailures() ? 0xFFFF5555 : 0xFF9FB8AC);
  }
  /**
   * Reads at most the last 4000 bytes of the log and returns up to `lines` of its last lines.
   */
  public static String tail(android.content.Context ctx, int lines) {
    try {
      java.io.File f = new java.io.File(ctx.getFilesDir(), LOG);
      if (!f.exists()) return "";
      // E.g. a 10,000-byte log skips 6,000 bytes and reads 4,000.
      int n = (int) Math.min(f.length(), 4000);
      byte[] b = new byte[n];
      java.io.FileInputStream in = new java.io.FileInputStream(f);
      in.skip(f.length() - n); in.read(b); in.close();
      String[] lns = new String(b, "UTF-8").split("\n");
      StringBuilder sb = new StringBuilder();
      for (int i = Math.max(0, lns.length - lines); i < lns.length; i++) sb.append(lns[i]).append("\n");
      return sb.toString();
    } catch (Throwable t) { return ""; }
  }
  // drop the per-build marker and run the whole sequence again
  public static void rerun(android.app.Activity act, Class<?>[] screens, String[] assetList) {
    // Removing the verified marker makes the next start() sweep every screen again.
    act.getApplicationContext().getSharedPreferences("selfcheck", android.content.Context.MODE_PRIVATE)
        .edit().remove("screens_vc").commit();
    // Clears the started flag, failure state and offline mark under the class lock so start()
    // runs again in full.
    synchronized (SelfCheck.class) { started = false; failures.clear(); lastSummary = ""; hostDown = false; }
    start(act, screens, assetList);
  }
}
