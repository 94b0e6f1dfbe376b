/*
 * Tests the welcome screen against the service behind it: layout sizes, USB connected state,
 * sprite animation, dialogs, notifications and the service lifecycle. The tests drive it through
 * PhoneHost launches, app-wide broadcasts, activity lifecycle calls and Pc sessions. animates
 * reads the sprite's private currentFrame before and after idling the main looper. waitAnimating
 * and portCloses poll up to 100 rounds, calling host.turn between rounds. connected checks two USB
 * text views together. Each test must call start first, because every helper uses the host and
 * activity fields that start sets.
 */
package com.daltavia.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.daltavia.sprite.app.DaltaviaSprite;
import com.daltavia.sprite.server.TcpServer;
import com.daltavia.sprite.state.AppState;
import com.daltavia.sprite.state.ScreenInfo;
import com.daltavia.sprite.stubs.PhoneHost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    PhoneHost host;
    DaltaviaSprite activity;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void start(Intent launch) {
        host = PhoneHost.start(launch);
        activity = host.activity.get();
    }

    /** Whether the sprite's FrameHandler moves it on within a frame delay (150 ms). */
    private boolean animates() throws Exception {
        // currentFrame is read by reflection before and after idling the looper. Idling for 200 ms
        // covers the 150 ms delay with a margin.
        View sprite = activity.findViewById(R.id.iv_daltavia);
        Field frame = sprite.getClass().getDeclaredField("currentFrame");
        frame.setAccessible(true);
        int before = frame.getInt(sprite);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return frame.getInt(sprite) != before;
    }

    /** Turns the phone until the sprite's animation is as expected. */
    private boolean waitAnimating(boolean expected) throws Exception {
        // Up to 100 rounds. Each round calls animates once, so each check idles the main looper
        // for another 200 ms.
        for (int i = 0; i < 100; i++) {
            host.turn();
            if (animates() == expected) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Turns the phone until the TCP port refuses a connection: true when it does in time. */
    private boolean portCloses() throws Exception {
        for (int i = 0; i < 100; i++) {
            host.turn();
            // An accepted connection means the port is still open, and the probe is closed after a
            // 50 ms sleep. Any IOException, including one thrown on close, counts as closed.
            try (Socket probe = new Socket("localhost", TcpServer.PORT)) {
                Thread.sleep(50);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    private boolean connected() {
        // Both conditions must hold, so a disconnected view that is GONE rather than INVISIBLE
        // gives false.
        return activity.findViewById(R.id.tv_usb_connected).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.tv_usb_disconnected).getVisibility() == View.INVISIBLE;
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        host.turn();
        host.turn();
    }

    @Test
    public void welcomeOpensSizedBoundAndAnimating() throws Exception {
        // Resets the static width to 0 so that the loop below can tell when this launch sets it.
        ScreenInfo.screenWidth = 0;
        start(new Intent(Intent.ACTION_MAIN));
        // the blue area ends at TYPE_MEDIUM's 272 of the 320x480 background, mapped to the screen
        DisplayMetrics metric = activity.getResources().getDisplayMetrics();
        // The height is the screen height minus 25 dp. For example, 800 px at density 1.5 gives
        // 762.5, and the blue area is then (int)(272 × 762.5 / 480) = 432.
        float height = metric.heightPixels - 25 * metric.density;
        View blue = (View) activity.findViewById(R.id.iv_paste_word).getParent().getParent();
        assertEquals((int) (272 * height / 480), blue.getLayoutParams().height);
        assertEquals(metric.widthPixels, activity.findViewById(R.id.iv_paste_word).getLayoutParams().width);
        // no USB state file here: counted as plugged
        assertTrue(connected());
        for (int i = 0; i < 100 && ScreenInfo.screenWidth == 0; i++) {
            Thread.sleep(50);
            host.turn();
        }
        assertEquals(metric.widthPixels, ScreenInfo.screenWidth);
        // Exactly one service connection must be bound after launch.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(animates());
    }

    @Test
    public void spriteTapOpensAboutAndOkCloses() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.iv_daltavia).performClick();
        host.turn();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog has only an OK button, while the disconnect dialog below also has a
        // cancel button.
        assertNull(about.findViewById(R.id.btn_cancel));
        about.findViewById(R.id.btn_ok).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void disconnectDialogCancelClosesOkDisablesConnecting() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.tv_usb_connected).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling the disconnect dialog leaves the sprite animating.
        assertTrue(animates());
        // the about dialog between: OK still closes the dialog that shows
        activity.findViewById(R.id.iv_daltavia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        activity.findViewById(R.id.tv_usb_connected).performClick();
        host.turn();
        // The assertion is on the first dialog object, so tapping the connected text again must
        // show that same dialog, even after the about dialog opened and closed in between.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // Confirming with OK stops the animation and closes the TCP port.
        assertTrue(waitAnimating(false));
        assertTrue(portCloses());
    }

    @Test
    public void screenFollowsPcSessionAndCommand() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = new Pc(host)) {
            // a PC connected and idle stops the sprite, a command running plays it
            assertTrue(waitAnimating(false));
            pc.send("<cmd name=\"Restore\"><smses restore=\"true\"/></cmd>");
            // A Restore of SMS data followed by a 1-byte upload keeps a command running, which
            // must set the sprite moving.
            pc.send("<cmd name=\"TranseferFile\"><file size=\"1\" md5sum=\"0\"/></cmd>");
            assertTrue(waitAnimating(true));
            // The single byte completes the upload. The test expects a reply containing the md5
            // failure text, after which the sprite stops again.
            pc.sendRaw(new byte[] {'x'});
            assertNotNull(pc.readUntil("Md5 check failue"));
            assertTrue(waitAnimating(false));
        }
        // Once the session closes, the sprite must animate again.
        assertTrue(waitAnimating(true));
    }

    @Test
    public void usbBroadcastsSwitchTheScreenAndUnplugClosesDialog() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        Pc pc = new Pc(host);
        assertTrue(waitAnimating(false));
        activity.findViewById(R.id.iv_daltavia).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // Unplugging must switch the views, close the open about dialog, stop the animation and
        // close the port, even while a PC is connected.
        broadcast("android.intent.action.UMS_DISCONNECTED");
        assertFalse(connected());
        assertFalse(about.isShowing());
        assertFalse(animates());
        assertTrue(portCloses());
        // Plugging back in restores the views and the animation. A new Pc is then created and
        // closed before the first one is closed.
        broadcast("android.intent.action.UMS_CONNECTED");
        assertTrue(connected());
        assertTrue(animates());
        new Pc(host).close();
        pc.close();
    }

    @Test
    public void pcExtraRecordsStartByPcAtLaunchAndOnNewIntent() throws Exception {
        // The pc extra on the launch intent is stored in AppState as the PC version, and the extra
        // on a later intent replaces it.
        start(new Intent(Intent.ACTION_MAIN).putExtra("daltavia_pc", "2.1"));
        assertEquals("2.1", AppState.getInstance().getPcVersion());
        host.activity.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("daltavia_pc", "2.2"));
        assertEquals("2.2", AppState.getInstance().getPcVersion());
    }

    @Test
    public void leavingWithPcPostsNotificationAndComingBackCancelsIt() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Pc pc = new Pc(host)) {
            assertTrue(waitAnimating(false));
            // Leaving the activity while a PC is connected must post notification 1. Its title is
            // the app name, and its content intent reopens this activity.
            host.activity.pause().stop();
            Notification notification = shadowOf(manager).getNotification(1);
            assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
            assertEquals(activity.getString(R.string.text_notifycation_bar), shadowOf(notification).getContentText());
            assertEquals(DaltaviaSprite.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            // Restarting and resuming, followed by one turn, must cancel notification 1.
            host.activity.restart().resume();
            host.turn();
            assertNull(shadowOf(manager).getNotification(1));
        }
    }

    @Test
    public void lastUiLeavingWithoutPcStopsListenersAndService() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        host.activity.pause().stop();
        // With no PC connected, stopping the activity must unbind the one connection, close the
        // port and make the service stop itself. That last step is polled for up to 100 rounds of
        // 50 ms.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(portCloses());
        for (int i = 0; i < 100 && !shadowOf(host.service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        // the system restarts the sticky service with no intent: the listeners come up again
        host.service.onStartCommand(null, 0, 1);
        new Pc(host).close();
    }

    @Test
    public void restartReadsUsbAndBindsAgain() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // The unplugged state comes from the earlier broadcast. After stop and restart the USB
        // state is read again, so the screen shows connected, one connection is bound and the
        // sprite animates.
        broadcast("android.intent.action.UMS_DISCONNECTED");
        host.activity.pause().stop();
        host.activity.restart().resume();
        host.turn();
        assertTrue(connected());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(animates());
    }
}
