/*
 * Keeps a JSON action tree and a JSON map of check states, and shows the tree as nested
 * AlertDialog lists on the activity's UI thread. build and setChecks store raw text; show prunes
 * the tree, sets the open flag and posts the first level; each level swaps out the previous
 * dialog. Picking a leaf queues its action id for take() and closes the menu. Separately, warmUp
 * starts a Warmer that does a small offscreen GPU draw and builds one dialog, and it repeats the
 * draw on every later activity resume.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LuminaMenu {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Action ids that are never offered in this menu
    private static final Pattern[] HIDE = {
        Pattern.compile("^screen\\.size\\."),
        Pattern.compile("^screen\\.window$"),
        Pattern.compile("^screen\\.fullscreen"),
        Pattern.compile("^screen\\.split\\."),
        Pattern.compile("^screen\\.topmost\\."),
        Pattern.compile("^file\\.openSaveFolder$"),
        Pattern.compile("^debug\\.showlog$"),
        Pattern.compile("^font_settings$"),
    };

    /**
     * Raw JSON of the menu tree; null until build is called, and show refuses to open while it is
     * null.
     */
    private static volatile String sTree = null;
    /**
     * JSON object mapping action ids to ints; it is parsed again on every level, so a setChecks
     * call shows up the next time a level opens.
     */
    private static volatile String sChecks = "{}";
    /**
     * True from the moment show accepts until finish runs; it blocks a second show and any close
     * while no menu is open.
     */
    private static volatile boolean sOpen = false;
    /**
     * Action ids picked by the user, in order; any thread may add or poll without locking.
     */
    private static final ConcurrentLinkedQueue<String> sPicked =
        new ConcurrentLinkedQueue<String>();

    private LuminaMenu() {}

    public static void build(byte[] json) { sTree = new String(json, UTF8); }

    public static void setChecks(byte[] json) { sChecks = new String(json, UTF8); }

    // Warm the GPU rendering path and the dialog framework on a background thread
    // so the first real open is faster.
    public static void warmUp(final Activity activity, final long delayMs) {
        if (activity == null) return;
        Warmer.get().start(activity, delayMs);
    }

    /**
     * Also true during the short gap between show returning and the first dialog appearing.
     */
    public static boolean isOpen() { return sOpen; }

    // the selected action id, consumed once by the poller
    public static String take() { return sPicked.poll(); }

    /**
     * Returns false without touching state when there is no activity, no tree, a menu already
     * open, unparsable JSON or nothing visible after pruning.
     */
    public static boolean show(final Activity activity) {
        final String tree = sTree;
        if (activity == null || tree == null || sOpen) return false;
        final JSONObject root;
        try {
            // Pruning happens on the caller's thread, so a bad tree is rejected before sOpen is
            // set.
            root = filter(new JSONObject(tree));
        } catch (Exception e) {
            return false;
        }
        JSONArray top = root.optJSONArray("k");
        if (top == null || top.length() == 0) return false;
        // Set before posting so a second show that arrives before the UI thread runs is already
        // refused.
        sOpen = true;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    openLevel(activity, root, new ArrayList<JSONObject>());
                } catch (Exception e) {
                    finish();   // unwind the open flag on any dialog failure
                }
            }
        });
        return true;
    }

    public static void close(Activity activity) {
        // Only posts when a menu is open; finish on the UI thread then dismisses the dialog and
        // clears the flag.
        if (activity == null || !sOpen) return;
        activity.runOnUiThread(new Runnable() {
            public void run() { finish(); }
        });
    }

    private static boolean ja() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /**
     * find() on patterns anchored with ^ matches prefixes; for example "screen.size.x2" is hidden
     * by the first pattern, while "screen.windowed" is not hidden by the $-anchored one.
     */
    private static boolean hidden(String key) {
        for (Pattern p : HIDE) {
            if (p.matcher(key).find()) return true;
        }
        return false;
    }

    // Prune hidden items and items with a nonzero "s"; drop submenus that end up empty
    private static JSONObject filter(JSONObject src) throws Exception {
        // Example: an item {"t":"View","k":[{"a":"screen.window"}]} loses its only child to HIDE
        // and is then dropped, and any item with "s":1 is skipped before its children are seen.
        JSONArray out = new JSONArray();
        JSONArray in = src.optJSONArray("k");
        if (in != null) {
            for (int i = 0; i < in.length(); i++) {
                JSONObject it = in.optJSONObject(i);
                if (it == null || it.optInt("s", 0) != 0) continue;
                // Leaves are copied with only "t" and "a", so any other fields of an action never
                // reach the dialog.
                if (it.has("a")) {
                    if (hidden(it.optString("a", ""))) continue;
                    JSONObject keep = new JSONObject();
                    keep.put("t", it.optString("t", ""));
                    keep.put("a", it.optString("a", ""));
                    out.put(keep);
                } else {
                    // An item with neither "a" nor "k" goes this way too, yields an empty "k", and
                    // is dropped.
                    JSONObject sub = filter(it);
                    JSONArray sk = sub.optJSONArray("k");
                    if (sk != null && sk.length() > 0) out.put(sub);
                }
            }
        }
        JSONObject node = new JSONObject();
        node.put("t", src.optString("t", ""));
        node.put("k", out);
        return node;
    }

    /**
     * Read and written only from the UI thread: inside openLevel, dismissCurrent, finish and the
     * dialog listeners, all of which run there.
     */
    private static AlertDialog sDialog = null;

    // "&Pause\tPause" -> "Pause", "&1. cart" -> "1. cart", "E&xit" -> "Exit"
    private static String label(String t) {
        // Text after a tab is dropped first, so "&Save\tCtrl+S" becomes "&Save" before the
        // ampersand rule runs.
        int tab = t.indexOf('\t');
        String s = tab >= 0 ? t.substring(0, tab) : t;
        // "Save (&2)" loses " (&2)" apart from the leading space, which trim then removes, giving
        // "Save"; "A&&B" becomes "A&B" because each "&" consumes the character after it.
        return s.replaceAll("\\(&[^)]\\)", "")   // parenthesized accelerators, e.g. (&2)
                .replaceAll("&(.)", "$1")        // "&&" collapses to a literal "&"
                .trim();
    }

    /**
     * path holds the ancestors of node from the root down and is empty at the root; the root gets
     * the fixed localized title, deeper levels get their own cleaned label.
     */
    private static void openLevel(final Activity activity, final JSONObject node,
                                  final ArrayList<JSONObject> path) {
        // The previous level is dismissed with its cancel listener removed, so moving between
        // levels never runs finish and never clears sOpen.
        dismissCurrent();

        JSONObject checks;
        try {
            // A malformed check map falls back to an empty one, which just shows no check marks.
            checks = new JSONObject(sChecks);
        } catch (Exception e) {
            checks = new JSONObject();
        }

        JSONArray arr = node.optJSONArray("k");
        final ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        final ArrayList<String> labels = new ArrayList<String>();
        // rows and labels stay index-aligned, so the click index 'which' selects the same JSON
        // item whose label was drawn.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            String text = label(it.optString("t", ""));
            // Submenus get a trailing arrow. Actions listed in the check map get a filled dot for
            // a nonzero value and a hollow one for 0. Actions missing from the map get no marker.
            if (it.has("k")) {
                text = text + "  ›";
            } else if (checks.has(it.optString("a", ""))) {
                text = (checks.optInt(it.optString("a", ""), 0) != 0 ? "●  " : "○  ") + text;
            }
            rows.add(it);
            labels.add(text);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle(path.isEmpty() ? (ja() ? "メニュー" : "Menu") : label(node.optString("t", "")));
        builder.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (which < 0 || which >= rows.size()) return;
                JSONObject it = rows.get(which);
                if (it.has("k")) {
                    // A copy of the path is extended so that this level's listeners keep their own
                    // path unchanged.
                    ArrayList<JSONObject> np = new ArrayList<JSONObject>(path);
                    np.add(node);
                    openLevel(activity, it, np);
                } else {
                    String a = it.optString("a", "");
                    // An empty action id is not queued, but the menu still closes.
                    if (a.length() > 0) sPicked.add(a);
                    finish();
                }
            }
        });
        // Root level: Close. Submenu: a level back (never the whole thing).
        if (path.isEmpty()) {
            builder.setNegativeButton(ja() ? "閉じる" : "Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { finish(); }
            });
        } else {
            builder.setNegativeButton(ja() ? "戻る" : "Back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    goUp(activity, path);
                }
            });
        }
        // Any cancel (e.g. touch outside) closes the whole menu.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) { finish(); }
        });
        // Hardware Back: return in submenus and close at the root. Both key phases are
        // consumed; only an uncanceled key-up acts.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int code, KeyEvent e) {
                if (code != KeyEvent.KEYCODE_BACK) return false;
                if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
                    if (path.isEmpty()) finish();
                    else goUp(activity, path);
                }
                return true;
            }
        });
        sDialog = builder.create();
        // Touching outside cancels the dialog, and the cancel listener then closes the whole menu,
        // not just this level.
        sDialog.setCanceledOnTouchOutside(true);
        sDialog.show();
    }

    // go back to the parent level (used by the Back button and the Back key)
    private static void goUp(Activity activity, ArrayList<JSONObject> path) {
        // Only called with a non-empty path; the last ancestor is removed and reopened with the
        // remaining list as its path.
        ArrayList<JSONObject> np = new ArrayList<JSONObject>(path);
        JSONObject prev = np.remove(np.size() - 1);
        openLevel(activity, prev, np);
    }

    // dismiss the current dialog without triggering its cancel listener
    private static void dismissCurrent() {
        if (sDialog != null) {
            AlertDialog d = sDialog;
            // The field is cleared before dismissing, so a dismiss that fails or re-enters still
            // leaves no stale dialog behind.
            sDialog = null;
            try {
                d.setOnCancelListener(null);
                d.dismiss();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Dismisses first, then clears the flag, so show cannot open a new menu while the old dialog
     * is still on screen.
     */
    private static void finish() {
        dismissCurrent();
        sOpen = false;
    }

    // Background warm-up: one offscreen GPU draw, then a dialog built once but never shown.
    private static final class Warmer implements Application.ActivityLifecycleCallbacks {
        /**
         * One shared instance, so the lifecycle callback and warmUp share the same running flag
         * and dialog-built flag.
         */
        private static final Warmer INSTANCE = new Warmer();

        private static final long RESUME_DELAY_MS = 1500L;

        /**
         * Claimed by compareAndSet in start and released in the thread's finally block; at most
         * one warm-up thread runs at a time.
         */
        private final AtomicBoolean mRunning = new AtomicBoolean(false);
        /**
         * Written only by buildDialogOnce on the UI thread and read by the warm thread, which
         * skips posting once it is true.
         */
        private volatile boolean mDialogBuilt = false;
        private boolean mCallbacksAdded = false; // touched only under synchronized(this)

        static Warmer get() { return INSTANCE; }

        // Registers for resume callbacks once, then runs a single warm-up thread at a time:
        // optional delay, GPU draw, and (once) a dialog build posted to the activity's UI thread.
        synchronized void start(final Activity activity, final long delayMs) {
            // Registration failure is ignored and retried on the next start, because the flag only
            // turns true after a successful call.
            if (!mCallbacksAdded) {
                try {
                    activity.getApplication().registerActivityLifecycleCallbacks(INSTANCE);
                    mCallbacksAdded = true;
                } catch (Exception e) { /* best effort */ }
            }
            // A start while a warm-up is running is dropped entirely, including its delay.
            if (!mRunning.compareAndSet(false, true)) return;
            Thread warm = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The resume path passes 1500 ms, so after a resume the GPU draw runs a
                        // second and a half later, on this thread.
                        if (delayMs > 0) {
                            Thread.sleep(delayMs);
                        }
                        long t0, t;
                        // API 29 and up uses Gpu29 and API 26 to 28 uses Gpu26. Below 26 the GPU
                        // step is skipped and only the dialog build is posted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            t0 = SystemClock.uptimeMillis();
                            boolean ok = Gpu29.drawOnce();
                            t = SystemClock.uptimeMillis();
                            Log.i("LuminaMenu", "warm-up gpu " + (ok ? "ok" : "failed") + " ms=" + (t - t0));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            t0 = SystemClock.uptimeMillis();
                            boolean ok = Gpu26.drawOnce();
                            t = SystemClock.uptimeMillis();
                            Log.i("LuminaMenu", "warm-up gpu26 " + (ok ? "ok" : "failed") + " ms=" + (t - t0));
                        }
                        // The GPU draw repeats on every run; the dialog is posted only until one
                        // build succeeds in setting the flag.
                        if (!mDialogBuilt) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() { buildDialogOnce(activity); }
                            });
                        }
                    } catch (Throwable swallow) {
                        Log.i("LuminaMenu", "warm-up skipped: " + swallow);
                    } finally {
                        // Released even after an exception or an interrupted sleep, so the next
                        // resume can warm up again.
                        mRunning.set(false);
                    }
                }
            }, "LuminaMenuWarm");
            // Being a daemon, this thread never keeps the process alive, and minimum priority
            // keeps it behind UI work.
            warm.setDaemon(true);
            warm.setPriority(Thread.MIN_PRIORITY);
            warm.start();
        }

        // Builds and creates one dialog on the activity but never shows it.
        private void buildDialogOnce(final Activity a) {
            // Skipped while a real menu is open or the activity is finishing, and in those cases
            // the flag stays false so a later resume tries again.
            if (mDialogBuilt || sOpen || a.isFinishing()) return;
            mDialogBuilt = true; // set first (main thread) so a second resume can't re-queue
            try {
                long t0 = SystemClock.uptimeMillis();
                AlertDialog.Builder b = new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                b.setTitle(ja() ? "\u30e1\u30cb\u30e5\u30fc" : "Menu");
                // A single placeholder row with no listener is enough to build the list view.
                b.setItems(new String[] { "-" }, null);
                b.setNegativeButton(ja() ? "\u9589\u3058\u308b" : "Close", null);
                AlertDialog d = b.create();
                d.create();  // forces the dialog's views to be built without showing it
                long t1 = SystemClock.uptimeMillis();
                Log.i("LuminaMenu", "warm-up dialog ms=" + (t1 - t0));
            } catch (Throwable swallow) { // a theme/dialog failure is not fatal
                Log.i("LuminaMenu", "warm-up dialog skipped: " + swallow);
            }
        }

        // Re-warm on every resume, but off this method's callback thread after a fixed delay.
        @Override public void onActivityResumed(Activity a) { start(a, RESUME_DELAY_MS); }

        /**
         * Only resume matters; every other lifecycle event is ignored.
         */
        @Override public void onActivityCreated(Activity a, Bundle s) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }

    // API 29+: draws once through a private HardwareRenderer into a private ImageReader;
    // the renderer, node and reader are reused across calls.
    private static final class Gpu29 {
        private static final int SIZE = 64;
        private static android.graphics.HardwareRenderer sRenderer;
        private static android.graphics.RenderNode sNode;
        private static android.media.ImageReader sReader;

        static boolean drawOnce() {
            // The reader, node and renderer are built together on the first call, so one null
            // check guards all three.
            if (sRenderer == null) {
                sReader = android.media.ImageReader.newInstance(SIZE, SIZE,
                        android.graphics.PixelFormat.RGBA_8888, 2,
                        android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
                        | android.hardware.HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
                sNode = new android.graphics.RenderNode("LuminaMenuWarm");
                sNode.setPosition(0, 0, SIZE, SIZE);
                sRenderer = new android.graphics.HardwareRenderer();
                sRenderer.setContentRoot(sNode);
                sRenderer.setSurface(sReader.getSurface());
            }
            // endRecording in finally closes the recording even if a draw call throws.
            android.graphics.RecordingCanvas rc = sNode.beginRecording();
            try {
                rc.drawColor(0xFF202020);
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFFFFFFFF);
                rc.drawRoundRect(4f, 4f, SIZE - 4f, SIZE - 4f, 8f, 8f, p);
                p.setColor(0xFF000000);
                p.setTextSize(14f);
                rc.drawText("Menu メニュー", 6f, SIZE - 28f, p);   // glyph/text path too
            } finally {
                sNode.endRecording();
            }
            // setWaitForPresent(true) makes syncAndDraw wait until the frame is presented;
            // acquireLatestImage then frees the buffer, so the two-image reader never fills up.
            int r = sRenderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            android.media.Image img = sReader.acquireLatestImage();
            if (img != null) img.close();
            // Success means neither the lost-surface bit nor the stopped-context bit is set in the
            // sync result.
            return (r & (android.graphics.HardwareRenderer.SYNC_LOST_SURFACE_REWARD_IF_FOUND
                    | android.graphics.HardwareRenderer.SYNC_CONTEXT_IS_STOPPED)) == 0;
        }
    }

    // API 26-28: draws once through a hardware Canvas on a private ImageReader and waits
    // up to about two seconds for the frame.
    private static final class Gpu26 {
        private static final int SIZE = 64;
        private static android.media.ImageReader sReader;

        static boolean drawOnce() {
            // Unlike Gpu29, only the reader is cached; a hardware canvas is locked on its surface
            // on every call.
            if (sReader == null) {
                sReader = android.media.ImageReader.newInstance(SIZE, SIZE,
                        android.graphics.PixelFormat.RGBA_8888, 2);
            }
            android.view.Surface s = sReader.getSurface();
            android.graphics.Canvas c = s.lockHardwareCanvas();
            try {
                c.drawColor(0xFF202020);
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFFFFFFFF);
                c.drawRoundRect(4f, 4f, SIZE - 4f, SIZE - 4f, 8f, 8f, p);
                p.setColor(0xFF000000);
                p.setTextSize(14f);
                c.drawText("Menu メニュー", 6f, SIZE - 28f, p);
            } finally {
                // Posting in finally always releases the lock on the canvas, even if a draw call
                // throws.
                s.unlockCanvasAndPost(c);
            }
            // 40 polls spaced 50 ms apart make the two-second limit; the first image that arrives
            // counts as success and is closed at once.
            for (int i = 0; i < 40; i++) {
                android.media.Image img = sReader.acquireLatestImage();
                if (img != null) {
                    img.close();
                    return true;
                }
                // An interrupt ends the wait with failure, and the warm thread then moves on to
                // the dialog step.
                try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
            }
            return false;
        }
    }
}
