package com.galvedex.print;

import android.os.Looper;

import com.MineLia.screen.host.PrinterStandIn;
import com.galvedex.print.thread.PortManager;
import com.galvedex.printerlib.IminPrintUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Connects the library to the printer stand-in, with the default text settings, and waits for
 * what the library's threads do.
 */
public class PrinterHarness {

    public static IminPrintUtils connect(String model) {
        // The model is set before anything of the library starts.
        ShadowBuild.setModel(model);
        // Clears the queues and drops the PortManager singleton, so nothing from an earlier test
        // carries over.
        PortManager.pendingPrints.clear();
        PortManager.pendingStatus.clear();
        PortManager.instance = null;
        PrinterStandIn.plugIn();
        IminPrintUtils utils = IminPrintUtils.getInstance(RuntimeEnvironment.getApplication());
        utils.initPrinter(IminPrintUtils.PrintConnectType.USB);
        return utils;
    }

    /**
     * Waits up to ms for the condition, running what the threads post to the main thread.
     */
    public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // Wall-clock deadline; for ms of 0 or less, the condition is never checked and false is
        // returned.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Under Robolectric, tasks posted to the main thread wait until the looper is idled,
            // so this runs before every check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * What the printer received, queries left out.
     */
    public static List<String> received() {
        List<String> words = new ArrayList<>();
        // Iterates a copy, and drops every word that ends in "query", such as "status query".
        for (String word : new ArrayList<>(PrinterStandIn.commands)) {
            if (!word.endsWith("query")) {
                words.add(word);
            }
        }
        return words;
    }
}
