/*
 * Robolectric tests that drive LuminaMenu through a plain Activity. Each test builds a tree from
 * JSON bytes, shows it, and then works the resulting AlertDialog through Robolectric shadows.
 * After every step the test idles the main looper so that posted work runs before the assertions
 * read the newest dialog. LuminaMenu keeps static state, so setUp makes a fresh Activity and
 * tearDown returns the menu to closed, drained and unchecked.
 */
package com.jaltevia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuminaMenuTest {

    /**
     * Nodes use "t" for the title, "a" for the action id, "k" for children and "s" as a flag. The
     * first test expects the root to show only Windowed, Save, A&B and Game: View and Skip are
     * gone, the tab suffix and "(&2)" are dropped, single & markers vanish and "&&" becomes "&".
     */
    private static final String TREE = "{\"k\":["
        + "{\"t\":\"&View\",\"k\":[{\"t\":\"x2\",\"a\":\"screen.size.x2\"},{\"t\":\"W\",\"a\":\"screen.window\"}]},"
        + "{\"t\":\"Windowed\\tAlt+W\",\"a\":\"screen.windowed\"},"
        + "{\"t\":\"Skip\",\"a\":\"a.skip\",\"s\":1},"
        + "{\"t\":\"Save (&2)\",\"a\":\"file.save\"},"
        + "{\"t\":\"A&&B\",\"a\":\"\"},"
        + "{\"t\":\"&Game\",\"k\":[{\"t\":\"E&xit\",\"a\":\"game.exit\"},"
        + "{\"t\":\"&Options\",\"k\":[{\"t\":\"Sound\",\"a\":\"opt.sound\"}]}]}]}";

    /**
     * The controller is kept so the warm-up test can pause and resume the same Activity.
     */
    private ActivityController<Activity> mController;
    private Activity mActivity;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mController.get();
    }

    // LuminaMenu's state is static and outlives each test: leave it closed and empty.
    @After
    public void tearDown() {
        LuminaMenu.close(mActivity);
        idle();
        // Draining the queue here lets the next test's first take() start from null.
        LuminaMenu.take();
        LuminaMenu.setChecks(bytes("{}"));
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Each helper that acts on the dialog ends with this call, so whatever LuminaMenu posted has
     * run before the next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * This is the most recently shown dialog, so once a submenu opens, every helper reads that
     * level rather than the root.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    private static List<String> rows() {
        List<String> out = new ArrayList<String>();
        for (CharSequence c : shadowOf(dialog()).getItems()) out.add(c.toString());
        return out;
    }

    /**
     * The tests expect the negative button to read "Close" at the root and "Back" in a submenu.
     */
    private static String button() {
        return dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
    }

    private static void pressButton() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void tap(int row) {
        shadowOf(dialog()).clickOnItem(row);
        idle();
    }

    /**
     * The key is sent as a down event followed by an up event, which together make one Back press.
     */
    private static void backKey() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * This fails early unless show() accepts the tree and the menu reports open once posted work
     * has run.
     */
    private void open(String tree) {
        LuminaMenu.build(bytes(tree));
        assertTrue(LuminaMenu.show(mActivity));
        idle();
        assertTrue(LuminaMenu.isOpen());
    }

    @Test
    public void showOpensRootWithPrunedAndCleanedRows() {
        open(TREE);
        assertEquals("Menu", title());
        assertEquals("Close", button());
        assertEquals(Arrays.asList("Windowed", "Save", "A&B", "Game  ›"), rows());
    }

    @Test
    public void showRefuses() throws Exception {
        // Clearing the private field by reflection makes show() face a missing tree.
        java.lang.reflect.Field tree = LuminaMenu.class.getDeclaredField("sTree");
        tree.setAccessible(true);
        tree.set(null, null);
        assertFalse(LuminaMenu.show(mActivity));
        LuminaMenu.build(bytes(TREE));
        assertFalse(LuminaMenu.show(null));
        // The second tree holds only entries of the kinds TREE loses (a screen.window row, an
        // "s":1 row) plus a submenu with no children, and show() must refuse it as well.
        for (String bad : new String[] { "{not json", "{\"k\":[{\"t\":\"W\",\"a\":\"screen.window\"},"
                + "{\"t\":\"S\",\"a\":\"x\",\"s\":1},{\"t\":\"E\",\"k\":[]}]}" }) {
            LuminaMenu.build(bytes(bad));
            assertFalse(bad, LuminaMenu.show(mActivity));
        }
        assertFalse(LuminaMenu.isOpen());
        open(TREE);
        // A second show() while the menu is already open is also refused.
        assertFalse(LuminaMenu.show(mActivity));
    }

    @Test
    public void submenusOpenAndGoBackByButtonAndKey() {
        open(TREE);
        // Index 3 is Game, because the rows are counted after pruning.
        tap(3);
        assertEquals("Game", title());
        assertEquals("Back", button());
        assertEquals(Arrays.asList("Exit", "Options  ›"), rows());
        pressButton();
        assertEquals("Menu", title());
        assertTrue(LuminaMenu.isOpen());
        tap(3);
        // Inside Game, index 1 is Options.
        tap(1);
        assertEquals("Options", title());
        backKey();
        assertEquals("Game", title());
        backKey();
        assertEquals("Menu", title());
        assertTrue(LuminaMenu.isOpen());
        backKey();
        assertFalse(LuminaMenu.isOpen());
    }

    @Test
    public void pickQueuesTheActionOnceAndCloses() {
        open(TREE);
        tap(3);
        tap(0);
        assertFalse(LuminaMenu.isOpen());
        assertEquals("game.exit", LuminaMenu.take());
        assertNull(LuminaMenu.take());
        open(TREE);
        tap(2);   // A&B has an empty action id
        assertFalse(LuminaMenu.isOpen());
        assertNull(LuminaMenu.take());
    }

    @Test
    public void checkMarksFollowTheLatestMap() {
        // A value of 1 marks a row with ● and 0 with ○, while ids missing from the map stay
        // unmarked. The later map gives 2 for game.exit and still expects ●.
        LuminaMenu.setChecks(bytes("{\"screen.windowed\":1,\"file.save\":0}"));
        open(TREE);
        assertEquals(Arrays.asList("●  Windowed", "○  Save", "A&B", "Game  ›"), rows());
        // The new map only shows up when the next level is drawn.
        LuminaMenu.setChecks(bytes("{\"game.exit\":2}"));
        tap(3);
        assertEquals("●  Exit", rows().get(0));
        // Going back after a malformed map redraws the root with no marks at all.
        LuminaMenu.setChecks(bytes("{bad"));
        backKey();
        assertEquals(Arrays.asList("Windowed", "Save", "A&B", "Game  ›"), rows());
    }

    @Test
    public void closeButtonCancelAndCloseEndTheWholeMenu() {
        open(TREE);
        AlertDialog root = dialog();
        // A close() from outside the dialog dismisses the root dialog itself, not only the open
        // flag.
        LuminaMenu.close(mActivity);
        idle();
        assertFalse(LuminaMenu.isOpen());
        assertTrue(shadowOf(root).hasBeenDismissed());
        open(TREE);
        pressButton();
        assertFalse(LuminaMenu.isOpen());
        open(TREE);
        tap(3);
        // Cancelling a submenu ends the whole menu instead of stepping back one level.
        dialog().cancel();
        idle();
        assertFalse(LuminaMenu.isOpen());
    }

    @Test
    public void japaneseLocaleTitlesAndButtons() {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            open(TREE);
            assertEquals("メニュー", title());
            assertEquals("閉じる", button());
            tap(3);
            assertEquals("戻る", button());
        } finally {
            // Restoring the old default keeps the other tests on the English strings they assert.
            Locale.setDefault(old);
        }
    }

    private static List<String> warmLog() throws InterruptedException {
        // The wait allows up to 10 s on each thread with the warm-up name, then idles so that the
        // dialog build it posted can run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("LuminaMenuWarm".equals(t.getName())) t.join(10000);
        }
        idle();
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LuminaMenu")) {
            // The trailing timing is stripped so the messages compare exactly. The log builds up
            // across a test, so later calls return the earlier lines too.
            out.add(item.msg.replaceAll(" ms=\\d+$", ""));
        }
        return out;
    }

    @Test
    public void warmUpDrawsBuildsTheDialogOnceAndRepeatsOnResume() throws Exception {
        // Between them, these two calls are expected to log one gpu line and one dialog line.
        LuminaMenu.warmUp(null, 0);
        LuminaMenu.warmUp(mActivity, 0);
        assertEquals(Arrays.asList("warm-up gpu ok", "warm-up dialog"), warmLog());
        // Pausing and resuming adds another gpu line but not a second dialog build.
        mController.pause().resume();
        assertEquals(Arrays.asList("warm-up gpu ok", "warm-up dialog", "warm-up gpu ok"), warmLog());
    }
}
