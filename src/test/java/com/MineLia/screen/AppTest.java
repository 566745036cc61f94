/*
 * Checks the app's screens under Robolectric against PrinterStandIn: the splash hands over to
 * MainMenu on a timer or a touch, MainMenu asks for permissions only when they are missing and
 * connects the printer, its tiles print, cut and show status, and leaving it disconnects. setUp
 * resets PrinterStandIn before each test, so each test plugs it in or sets its state itself. Waits
 * on the library's threads go through PrinterHarness.await.
 */
package com.MineLia.screen;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import com.MineLia.screen.host.PrinterStandIn;
import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.printerlib.IminPrintUtils;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.galvedex.print.PrinterHarness.await;
import static com.galvedex.print.PrinterHarness.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        PrinterStandIn.reset();
    }

    /**
     * Waits up to ms for the splash to start an activity and returns its intent, or null when none
     * started in time; the one-element array lets the lambda store the intent it finds.
     */
    private Intent startedBy(SplashScreen splash, long ms) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    @Test
    public void splashStartsTheMenuAfterAboutThreeSeconds() throws Exception {
        // Nothing may start within 2.5 s, yet the menu must start in the following 1.5 s, so the
        // handover falls between 2.5 s and 4 s.
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertNull(startedBy(splash, 2500));
        Intent next = startedBy(splash, 1500);
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTouchEndsTheSplashAtOnce() throws Exception {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // A single ACTION_DOWN is enough; the menu then starts within 400 ms instead of after the
        // timer.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(MainMenu.class.getName(), startedBy(splash, 400).getComponent().getClassName());
    }

    @Test
    public void menuWithThePermissionsAsksNothingAndConnectsThePrinter() {
        // All seven permissions are granted up front; the next test, with none granted, sees the
        // request activity start instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        PrinterStandIn.plugIn();
        Robolectric.setupActivity(MainMenu.class);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(DeviceConfig.enabled);
    }

    @Test
    public void menuWithoutThePermissionsStartsTheRequest() {
        Robolectric.setupActivity(MainMenu.class);
        assertEquals(TedPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printTileSendsTheReceiptAndCutTileCuts() throws Exception {
        PrinterStandIn.plugIn();
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.linlaycol01).performClick();
        menu.findViewById(R.id.linlaycol11).performClick();
        // The taps hand work to the library's threads, so the test waits up to ten seconds for the
        // cut, the last command, before comparing the whole list.
        assertTrue(await(() -> received().contains("partial cut"), 10000));
        // The receipt goes out as 576-dot-wide images, four 36 dots high and one 66, with feeds of
        // 20 and 100 dots; received() leaves the status queries out.
        assertEquals(Arrays.asList("image 576x36", "image 576x36", "image 576x36", "feed 20 dots", "image 576x66",
                "image 576x36", "feed 100 dots", "partial cut"), received());
        assertEquals(7, PrinterStandIn.paper.size());
    }

    @Test
    public void statusTileShowsThePrintersState() throws Exception {
        // With model S1 and the printer out of paper, the status tile's toast spells the state out
        // in words.
        ShadowBuild.setModel("S1");
        PrinterStandIn.state = PrinterStandIn.State.PAPER_OUT;
        PrinterStandIn.plugIn();
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.linlayhazirbhav).performClick();
        assertEquals("Status = Out of paper, the printer cannot continue printing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusTileWithNoPrinterShowsAnEmptyToast() {
        ShadowBuild.setModel("S1");
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.linlayhazirbhav).performClick();
        // Without plugIn no printer is connected, and the toast text is empty.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingFinishesTheMenuAndDisconnects() {
        PrinterStandIn.plugIn();
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        assertTrue(DeviceConfig.enabled);
        menu.get().onBackPressed();
        assertTrue(menu.get().isFinishing());
        // Destroying the menu clears DeviceConfig.enabled, after which the USB status reads -1.
        menu.pause().stop().destroy();
        assertFalse(DeviceConfig.enabled);
        assertEquals(-1, IminPrintUtils.getInstance(app).getPrinterStatus(IminPrintUtils.PrintConnectType.USB));
    }
}
