/*
 * Shows a word of the day from a bundled JSON array. The word is picked as the local epoch day
 * modulo the array length, so the list repeats in a fixed cycle. onCreate loads the words once and
 * then calls render, which rebuilds every view from the words field and dayOffset. dayOffset is
 * the only mutable state: the toggle button flips it and re-renders, and copy and share recompute
 * the same word.
 */
package com.welvitix.kalima;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;

/** كلمة اليوم - أرشيف. محلي بلا إنترنت. */
public class MainActivity extends Activity implements SelfCheck.ImageExpecting {
    @Override public boolean expectsImages() { return false; }
    private static final int BG = Color.parseColor("#0b1512");
    private static final int CARD = Color.parseColor("#12211c");
    private static final int GOLD = Color.parseColor("#f5c542");
    private static final int TXT = Color.parseColor("#e7f0ea");
    private static final int DIM = Color.parseColor("#9fb8ac");
    private static final int LINE = Color.parseColor("#1f3a2f");

    /**
     * Set once in onCreate. loadWords returns an empty array rather than null on failure, so
     * render then shows dashes.
     */
    private JSONArray words;
    /**
     * Only the toggle button changes this, and only to 0 or -1. render adds it to today's epoch
     * day.
     */
    private int dayOffset = 0;   // 0=اليوم، -1=أمس
    /**
     * Root layout that render empties and refills, so it must exist before the first render call.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before render, which reads the words through wordAt.
        words = loadWords();
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG); sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); body.setPadding(dp(16), dp(18), dp(16), dp(28));
        sv.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
        render();
        // Runs after the first render. Any Throwable is swallowed, so a failed check never keeps
        // the screen from showing.
        try { SelfCheck.start(this, new Class[]{MainActivity.class}, new String[]{"words.json"}); } catch (Throwable ignored) {}
        // A screen opened by the sweep checks itself against manual.json and closes.
        try { if (SelfCheck.isProbe(this)) SelfCheck.probeShown(this); } catch (Throwable ignored) {}
    }

    /**
     * Reads the whole asset into memory in 4 KB chunks, decodes it as UTF-8 and parses it. A
     * missing asset or malformed JSON yields an empty array.
     */
    private JSONArray loadWords() {
        try {
            InputStream in = getAssets().open("words.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new JSONArray(new String(bo.toByteArray(), "UTF-8"));
        } catch (Throwable e) { return new JSONArray(); }
    }

    private int count() { return words == null ? 0 : words.length(); }

    // الكلمة الخاصة بيوم معيّن. الـmodulo يبقي الفهرس ضمن المدى حتى للقيم السالبة.
    private String wordAt(long delta) {
        int n = count();
        if (n == 0) return "—";
        // Java's % keeps the sign, so the result is shifted back into range: with n = 5 and delta
        // = -7, -7 % 5 = -2, then (-2 + 5) % 5 = 3.
        long idx = ((delta % n) + n) % n;
        // An element that can't be read as a string falls back to the same dash as an empty list.
        try { return words.getString((int) idx); } catch (Throwable e) { return "—"; }
    }

    private String today() {
        LocalDate d = LocalDate.now();
        // The Arabic locale gives full weekday and month names, and the date comes from the
        // device's default time zone.
        return d.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", new Locale("ar")));
    }

    private void render() {
        // Clearing first lets render run repeatedly without stacking duplicate sections.
        body.removeAllViews();
        body.addView(text("كلمة اليوم", GOLD, 24, true));
        body.addView(text(today(), DIM, 13, false));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setBackground(round(CARD, 18, LINE));
        card.setPadding(dp(16), dp(28), dp(16), dp(28));
        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lpC.topMargin = dp(16);
        body.addView(card, lpC);

        // Example: epoch day 20000 with dayOffset -1 passes 19999, which is the word the card
        // showed the day before.
        long offset = LocalDate.now().toEpochDay() + dayOffset;
        String w = wordAt(offset);
        TextView wt = text(w, TXT, 40, true); wt.setGravity(Gravity.CENTER); card.addView(wt);
        String lbl = (dayOffset == 0) ? "كلمة النهاردة" : ((dayOffset < 0) ? "قبل " + Math.abs(dayOffset) + " يوم" : "بعد " + dayOffset + " يوم");
        TextView lt = text(lbl, DIM, 13, false); lt.setGravity(Gravity.CENTER); card.addView(lt);
        TextView li = text(letterInfo(w), GOLD, 13, false); li.setGravity(Gravity.CENTER); card.addView(li);

        // أزرار
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lpR.topMargin = dp(16);
        body.addView(row, lpR);
        // The listeners recompute the word from the clock at click time instead of reusing w, so
        // after midnight they follow the new day.
        row.addView(btn("انسخ", new View.OnClickListener(){public void onClick(View v){ copy(wordAt(LocalDate.now().toEpochDay()+dayOffset)); }}));
        row.addView(btn("شارك", new View.OnClickListener(){public void onClick(View v){ share(wordAt(LocalDate.now().toEpochDay()+dayOffset)); }}));
        // Flips between today and yesterday. The full re-render also relabels this button for the
        // next press.
        row.addView(btn(dayOffset==0?"أمس":"النهاردة", new View.OnClickListener(){public void onClick(View v){ dayOffset = (dayOffset==0) ? -1 : 0; render(); }}));

        body.addView(text("أرشيف الأسبوع", GOLD, 16, true));
        long today = LocalDate.now().toEpochDay();
        // Seven rows, from today back to six days ago. They ignore dayOffset, so they stay put
        // when the card toggles.
        for (int i = 0; i < 7; i++) {
            long d = today - i;
            LinearLayout it = new LinearLayout(this); it.setOrientation(LinearLayout.HORIZONTAL);
            it.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); it.setBackground(round(CARD, 12, LINE));
            it.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams lpI = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lpI.topMargin = dp(8);
            body.addView(it, lpI);
            // Zero width with weight 1 lets the word take the free space and pushes the date to
            // the row's far end.
            TextView wd = text(wordAt(d), TXT, 16, true); wd.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); it.addView(wd);
            TextView td = text(LocalDate.ofEpochDay(d).format(DateTimeFormatter.ofPattern("d/M", Locale.US)), DIM, 13, false);
            it.addView(td);
        }

        // If the package lookup throws, "?" stands in for the version.
        String vn = "?"; try { PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0); vn = p.versionName + " (" + p.versionCode + ")"; } catch (Throwable ignored) {}
        String built = null;
        try { built = BuildInfo.BUILT; } catch (Throwable ignored) {}
        TextView foot = text("كلمة اليوم · الإصدار " + vn + (((built!=null&&built.length()>0)?(" · بناء \u202A"+built+"\u202C"):"")), DIM, 12, false);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lpF.topMargin = dp(20);
        body.addView(foot, lpF);
    }

    private String letterInfo(String w) {
        if (w == null || w.length() == 0) return "";
        // Counts characters with spaces removed and takes the first UTF-16 char. For the fallback
        // dash this gives 1 and the dash itself.
        return "عدد الحروف: " + w.replace(" ", "").length() + " · أول حرف: " + w.charAt(0);
    }

    /**
     * Any clipboard or toast failure is silently ignored.
     */
    private void copy(String w) { try { ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("كلمة اليوم", w)); Toast.makeText(this, "اتنسخت: " + w, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }
    /**
     * Wraps the word in a fixed message and opens the system chooser; any exception is ignored.
     */
    private void share(String w) { try { Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain"); s.putExtra(Intent.EXTRA_TEXT, "كلمة اليوم من مرسال: " + w + "\nhttps://mirsal.example/games/kalima-al-yawm/"); startActivity(Intent.createChooser(s, "شارك كلمة اليوم")); } catch (Throwable ignored) {} }

    // ===== مساعدات واجهة =====
    private TextView text(String s, int color, int sp, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(sp); t.setGravity(Gravity.RIGHT);
        if (bold) t.setTypeface(null, Typeface.BOLD); return t;
    }
    private TextView btn(String s, View.OnClickListener c) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(GOLD); t.setTextSize(15); t.setGravity(Gravity.CENTER);
        t.setBackground(round(CARD, 12, GOLD)); t.setPadding(dp(14), dp(12), dp(14), dp(12)); t.setOnClickListener(c);
        // Zero width with weight 1 splits the row equally among the three buttons, with 4 dp on
        // each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(4), 0, dp(4), 0); t.setLayoutParams(lp); return t;
    }
    private GradientDrawable round(int bg, int radiusDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable(); g.setColor(bg); g.setCornerRadius(dp(radiusDp)); g.setStroke(dp(1), strokeColor); return g;
    }
    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(16) is 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
