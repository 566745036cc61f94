/*
 * Drives the app end to end from a command line by running one Robolectric test and printing each
 * step on standard output. main hands its words to Host through a system property. Host sets the
 * printer's state and the device model, walks SplashScreen to MainMenu and taps the tiles in
 * order. After each tap it waits for the print queue to drain and prints only the printer commands
 * it has not yet reported. It ends by saving the printout as a PNG and closing the menu.
 */
package com.MineLia.screen;

import android.content.Intent;
import android.os.Looper;

import com.MineLia.screen.host.PrinterStandIn;
import com.galvedex.printerlib.IminPrintUtils;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host: plugs the printer stand-in in, launches SplashScreen,
 * follows it to MainMenu, taps the tiles named on the command line in their order (print, cut,
 * status) and tells what happened. "-state=paper_out" sets the printer's state (ready, paper_low,
 * paper_out, cover_open, no_power, overheated, unplugged) and "-model=S1" the device model.
 */
public class Start {

    public static void main(String[] args) {
        // JUnitCore runs Host without arguments, so the words travel in the start.args property,
        // joined by single spaces.
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the run passed, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Robolectric draw bitmaps for real rather than through its legacy
     * shadows.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        @Test
        public void start() throws Exception {
            List<String> tiles = new ArrayList<>();
            String state = "ready";
            // Both prefixes are seven characters long, hence substring(7); with no arguments at
            // all the split yields one empty word, which is skipped.
            for (String word : System.getProperty("start.args").trim().split("\\s+")) {
                if (word.startsWith("-state=")) {
                    state = word.substring(7);
                } else if (word.startsWith("-model=")) {
                    ShadowBuild.setModel(word.substring(7));
                } else if (!word.isEmpty()) {
                    tiles.add(word);
                }
            }
            Robolectric.setupContentProvider(TedPermissionProvider.class);
            if (!state.equals("unplugged")) {
                // The word is upper-cased to the enum's name, paper_out becoming PAPER_OUT; a word
                // that names no state throws and fails the run.
                PrinterStandIn.state = PrinterStandIn.State.valueOf(state.toUpperCase());
                PrinterStandIn.plugIn();
            }
            System.out.println("printer: " + state + ", device model: " + android.os.Build.MODEL);

            ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
            System.out.println("SplashScreen started");
            Intent next = null;
            // Polls up to 100 times, 50 ms apart, about five seconds in all, for the activity the
            // splash starts on its own.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                next = shadowOf(splash.get()).getNextStartedActivity();
            }
            System.out.println("SplashScreen finished: " + splash.get().isFinishing() + ", starts " + next.getComponent().getShortClassName());

            // MainMenu is built from the very intent the splash started.
            ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class, next).setup();
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("MainMenu started; permission request started: "
                    + (request != null ? request.getComponent().getShortClassName() : "no"));

            int heard = 0;
            for (String tile : tiles) {
                // print and cut pick their tiles; any other word, status included, taps the status
                // tile.
                int id = tile.equals("print") ? R.id.linlaycol01 : tile.equals("cut") ? R.id.linlaycol11 : R.id.linlayhazirbhav;
                menu.get().findViewById(id).performClick();
                // Waits up to five seconds for the print queue to empty, then 300 ms more and a
                // main-looper idle, so posted work such as a toast has run before the report.
                for (int i = 0; i < 100 && !IminPrintUtils.printQueueListNor.isEmpty(); i++) {
                    Thread.sleep(50);
                }
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("tapped " + tile + (tile.equals("status") ? ", toast: \"" + ShadowToast.getTextOfLatestToast() + "\"" : ""));
                // A snapshot of everything received so far; only the part after heard, the count
                // already reported, is new for this tile.
                List<String> words = new ArrayList<>(PrinterStandIn.commands);
                int queries = 0;
                for (String word : words.subList(heard, words.size())) {
                    // Status queries repeat, so they are counted rather than listed one by one.
                    if (word.equals("status query")) {
                        queries++;
                    } else {
                        System.out.println("  printer received: " + word);
                    }
                }
                if (queries > 0) {
                    System.out.println("  printer received: " + queries + " status queries");
                }
                // Moves the mark so the next tile reports only its own commands.
                heard = words.size();
            }

            File out = new File("target/printout.png");
            try (FileOutputStream png = new FileOutputStream(out)) {
                PrinterStandIn.printout().writeTo(png);
            }
            System.out.println("printout: " + out.getPath());

            // Leaves the menu as a user would, then takes it through the rest of its lifecycle, so
            // the line below shows whether the printer is still connected.
            menu.get().onBackPressed();
            menu.pause().stop().destroy();
            System.out.println("MainMenu finishing: " + menu.get().isFinishing() + "; printer connected: "
                    + com.galvedex.print.usb.DeviceConfig.enabled);
        }
    }
}
