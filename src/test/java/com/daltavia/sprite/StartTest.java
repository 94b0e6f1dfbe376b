/*
 * Checks the plain launch path: starting with a MAIN intent must show the USB-connected text on
 * the activity, and a Pc connection must get the exact Ping reply. tearDown stops the host that
 * the test started.
 */
package com.daltavia.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.daltavia.sprite.app.DaltaviaSprite;
import com.daltavia.sprite.stubs.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    PhoneHost host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void welcomeOpensAndServiceAnswersPing() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        DaltaviaSprite activity = host.activity.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_usb_connected).getVisibility());
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"Ping\"></cmd>");
            assertEquals("<cmdresult name=\"Ping\" result=\"true\"></cmdresult>", pc.read());
        }
    }
}
