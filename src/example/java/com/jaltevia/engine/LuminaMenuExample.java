/*
 * The library's example: plays the calling game's part under Robolectric, the Android host here.
 * It starts a plain Activity, warms up, builds the menu tree from -Dmenu (the sample beside this
 * folder when none is named), sets the check map from -Dchecks when one is given and shows the
 * menu. While a level is open it prints its title and rows and taps the next row of -Dpicks; at
 * the end it prints what take() and isOpen() return.
 *   mvn -q test -Dtest=LuminaMenuExample -Dmenu=FILE -Dchecks=FILE -Dpicks=0,2
 */
package com.jaltevia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuminaMenuExample {

    private int mLogged = 0;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LuminaMenu.warmUp(activity, 0);
        // The warm-up draws on its own thread, then posts its dialog build to the UI thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("LuminaMenuWarm".equals(t.getName())) t.join(10000);
        }
        idle();

        String menu = System.getProperty("menu", "src/example/sample-menu.json");
        LuminaMenu.build(Files.readAllBytes(new File(menu).toPath()));
        String checks = System.getProperty("checks", "");
        if (!checks.isEmpty()) LuminaMenu.setChecks(Files.readAllBytes(new File(checks).toPath()));
        System.out.println("show: " + LuminaMenu.show(activity));
        idle();

        String[] picks = System.getProperty("picks", "").split(",");
        for (int p = 0; LuminaMenu.isOpen(); p++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("[" + shadowOf(dialog).getTitle() + "]");
            CharSequence[] rows = shadowOf(dialog).getItems();
            for (int i = 0; i < rows.length; i++) System.out.println("  " + i + ": " + rows[i]);
            String pick = p < picks.length ? picks[p].trim() : "";
            if (pick.isEmpty()) break;
            System.out.println("tap " + pick);
            shadowOf(dialog).clickOnItem(Integer.parseInt(pick));
            idle();
        }
        System.out.println("take: " + LuminaMenu.take());
        System.out.println("isOpen: " + LuminaMenu.isOpen());
    }

    // Runs what was posted to the UI thread, then prints LuminaMenu's new log lines.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("LuminaMenu");
        for (; mLogged < log.size(); mLogged++) System.out.println("log: " + log.get(mLogged).msg);
    }
}
