/*
 * Runs session and device commands against the app that PhoneHost.start launches, reaching the
 * service both through Pc connections and through the CoreServiceApi that its onBind returns. Each
 * test sends commands with pc.send or pc.sendRaw and compares what pc.read returns with exact
 * reply strings, so any change to reply text breaks these tests. Effects that arrive later are
 * checked with waitFor, which calls host.turn between polls. The field helper reads private state
 * by reflection, such as the service's clientCount and the activity's pcConnected. setUp runs
 * before each test and tearDown after it, so every test gets its own started host.
 */
package com.daltavia.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ServiceManager;
import android.os.storage.IMountService;

import com.daltavia.sprite.server.TcpServer;
import com.daltavia.sprite.services.CoreServiceApi;
import com.daltavia.sprite.state.AppState;
import com.daltavia.sprite.stubs.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** Session and device commands through a socket to the started app's TcpServer. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Expected reply to a Ping; tests send a Ping to prove a session still answers after errors or
     * within a batch of commands.
     */
    static final String PING = "<cmdresult name=\"Ping\" result=\"true\"></cmdresult>";

    PhoneHost host;
    CoreServiceApi api;

    @Before
    public void setUp() {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        // The binder from onBind(null) is cast to the API, which the tests query for
        // isPcClientConnected and isCommandRunning.
        api = (CoreServiceApi) host.service.onBind(null);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, including one whose assertion failed, so the host is
        // always stopped.
        host.stop();
    }

    /** Polls the condition for up to 10 s, turning the phone. */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of a 50 ms sleep, about 10 s. The condition is evaluated once more
        // after the loop, so one that turns true during the last sleep still counts. An exception
        // thrown by the condition ends the wait.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            host.turn();
            Thread.sleep(50);
        }
        return condition.call();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Restore, then a TranseferFile announcing 100 bytes of which only 10 arrive. */
    private static void sendStalledUpload(Pc pc) throws Exception {
        pc.send("<cmd name=\"Restore\"></cmd>");
        // The header announces 100 bytes, but only 10 zero bytes follow, so the upload never
        // completes and the command stays running.
        pc.send("<cmd name=\"TranseferFile\"><file size=\"100\" md5sum=\"0\"/></cmd>");
        pc.sendRaw(new byte[10]);
    }

    @Test
    public void getVersionGivesManifestVersionOrNoVersionInfo() throws Exception {
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"GetVersion\"></cmd>");
            // The expected text keeps the two spaces before versioncode, because the comparison is
            // exact.
            assertEquals("<cmdresult name=\"GetVersion\" result=\"true\"><data name=\"AppVersion\">"
                    + "<app versionname=\"1.0\"  versioncode=\"1\" ></app></data></cmdresult>", pc.read());
            // Clearing the version name on the AppState singleton turns the next GetVersion reply
            // into a failure with an error element.
            AppState.getInstance().setVersionName(null);
            pc.send("<cmd name=\"GetVersion\"></cmd>");
            assertEquals("<cmdresult name=\"GetVersion\" result=\"false\"><error type=\"No version info\">"
                    + "没有版本信息</error></cmdresult>", pc.read());
        }
    }

    @Test
    public void mountAndUnmountUsbSwitchTheMountService() throws Exception {
        // The mount service comes from ServiceManager, so the test can read the mass storage state
        // directly. The assertions below expect UnmountUsb to enable it and MountUsb to disable
        // it.
        IMountService mount = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"UnmountUsb\"></cmd>");
            assertEquals("<cmdresult name=\"UnmountUsb\" result=\"true\"></cmdresult>", pc.read());
            assertTrue(mount.isUsbMassStorageEnabled());
            pc.send("<cmd name=\"MountUsb\"></cmd>");
            assertEquals("<cmdresult name=\"MountUsb\" result=\"true\"></cmdresult>", pc.read());
            assertFalse(mount.isUsbMassStorageEnabled());

            // Once the mount service is unavailable, the commands are expected to fail with a
            // RemoteException error. For UnmountUsb only that prefix is checked.
            ShadowServiceManager.setServiceAvailability("mount", false);
            pc.send("<cmd name=\"MountUsb\"></cmd>");
            assertEquals("<cmdresult name=\"MountUsb\" result=\"false\"><error type=\"RemoteException\">"
                    + "Execute cmd MountUsb meet error null</error></cmdresult>", pc.read());
            pc.send("<cmd name=\"UnmountUsb\"></cmd>");
            assertTrue(pc.read().contains("result=\"false\"><error type=\"RemoteException\">"));
        }
    }

    @Test
    public void rootRequestIsGranted() throws Exception {
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"RootRequest\"></cmd>");
            assertEquals("<cmdresult name=\"RootRequest\" result=\"true\"></cmdresult>", pc.read());
        }
    }

    @Test
    public void badCommandsGetErrorsAndTheSessionGoesOn() throws Exception {
        try (Pc pc = new Pc(host)) {
            // Three malformed inputs: a cmd with no name, an unknown name, and an element that is
            // not a cmd. Each gets a code 20 error, and the connection stays open for the next
            // command.
            pc.send("<cmd></cmd>");
            assertEquals("<error code=\"20\" description=\"Command argument don't have name property\"></error>", pc.read());
            pc.send("<cmd name=\"Fly\"></cmd>");
            assertEquals("<error code=\"20\" description=\"Command is unknown\"></error>", pc.read());
            pc.send("<smses restore=\"true\"/>");
            assertEquals("<error code=\"20\" description=\"The command name error\"></error>", pc.read());
            String header = "<cmd name=\"TranseferFile\"><file size=\"3\" md5sum=\"abc\"/></cmd>";
            String refused = "<error code=\"20\" description=\"Don't forget to set temp file for transefer file \"></error>";
            // With no temp file set, the upload header is refused. Its 3 announced bytes are then
            // sent in two writes, and a following Ping must still get its normal reply.
            pc.send(header);
            assertEquals(refused, pc.read());
            pc.sendRaw(new byte[] { 1, 2 });
            pc.sendRaw(new byte[] { 3 });
            pc.send("<cmd name=\"Ping\"></cmd>");
            assertEquals(PING, pc.read());
            // The same sequence packed into one write: header, 3 raw bytes, Ping. The test expects
            // the refusal first and the Ping reply second.
            ByteArrayOutputStream write = new ByteArrayOutputStream();
            write.write(Pc.encrypt(header));
            write.write(new byte[] { 1, 2, 3 });
            write.write(Pc.encrypt("<cmd name=\"Ping\"></cmd>"));
            pc.sendRaw(write.toByteArray());
            assertEquals(refused, pc.read());
            assertEquals(PING, pc.read());
        }
    }

    @Test
    public void halfACommandWaitsForTheRest() throws Exception {
        try (Pc pc = new Pc(host)) {
            byte[] ping = Pc.encrypt("<cmd name=\"Ping\"></cmd>");
            // Only the first 10 bytes of the encrypted Ping are sent, so the test depends on that
            // output being longer than 10 bytes.
            pc.sendRaw(Arrays.copyOf(ping, 10));
            Thread.sleep(300);
            // After 300 ms nothing is readable, which shows that no reply is sent for a partial
            // command.
            assertEquals(0, pc.socket.getInputStream().available());
            pc.sendRaw(Arrays.copyOfRange(ping, 10, ping.length));
            assertEquals(PING, pc.read());
        }
    }

    @Test
    public void commandsInOneWriteAreAnsweredInOrder() throws Exception {
        try (Pc pc = new Pc(host)) {
            ByteArrayOutputStream write = new ByteArrayOutputStream();
            write.write(Pc.encrypt("<cmd name=\"RootRequest\"></cmd>"));
            write.write(Pc.encrypt("<cmd name=\"Ping\"></cmd>"));
            write.write(Pc.encrypt("<cmd name=\"UnmountUsb\"></cmd>"));
            // Three commands in a single buffer must be answered one by one, in the order they
            // were sent.
            pc.sendRaw(write.toByteArray());
            assertTrue(pc.read().startsWith("<cmdresult name=\"RootRequest\""));
            assertEquals(PING, pc.read());
            assertTrue(pc.read().startsWith("<cmdresult name=\"UnmountUsb\""));
        }
    }

    @Test
    public void pcConnectAndDisconnectReachServiceAndUi() throws Exception {
        Object activity = host.activity.get();
        Pc pc = new Pc(host);
        // Connecting must show up in three places: clientCount reads 1, the API reports a PC, and
        // the activity's pcConnected is true.
        assertTrue(waitFor(() -> field(host.service, "clientCount").toString().equals("1")
                && api.isPcClientConnected() && (Boolean) field(activity, "pcConnected")));
        pc.close();
        assertTrue(waitFor(() -> field(host.service, "clientCount").toString().equals("0")
                && !api.isPcClientConnected() && !(Boolean) field(activity, "pcConnected")));
        Pc reset = new Pc(host);
        assertTrue(waitFor(() -> api.isPcClientConnected()));
        // SO_LINGER enabled with a 0 timeout makes close abort the connection with a TCP reset
        // instead of a normal close, and the disconnect must be noticed in that case too.
        reset.socket.setSoLinger(true, 0);
        reset.close();
        assertTrue(waitFor(() -> field(host.service, "clientCount").toString().equals("0")
                && !api.isPcClientConnected()));
    }

    @Test
    public void receiverErrorLeavesTheServerFreeToStop() throws Exception {
        try (Pc pc = new Pc(host); Pc other = new Pc(host)) {
            // A non-numeric size makes this session's receiver fail. A Ping is then sent on the
            // other session, and no reply is read on either.
            pc.send("<cmd name=\"TranseferFile\"><file size=\"many\" md5sum=\"0\"/></cmd>");
            Thread.sleep(300);
            other.send("<cmd name=\"Ping\"></cmd>");
            Thread.sleep(300);
        }
        host.stop();
        // After the explicit stop, a new connection to TcpServer.PORT must throw IOException,
        // which shows the server stopped even after the receiver failed.
        assertThrows(IOException.class, () -> new Socket("localhost", TcpServer.PORT).close());
    }

    @Test
    public void closedSessionsQueueIsClearedWhileAnotherStays() throws Exception {
        try (Pc stays = new Pc(host)) {
            Pc leaves = new Pc(host);
            // The stalled upload on the leaving session holds isCommandRunning true until that
            // session closes. The remaining session must then still answer a Ping.
            sendStalledUpload(leaves);
            assertTrue(waitFor(() -> api.isCommandRunning()));
            leaves.close();
            assertTrue(waitFor(() -> !api.isCommandRunning()));
            stays.send("<cmd name=\"Ping\"></cmd>");
            assertEquals(PING, stays.read());
        }
    }

    @Test
    public void stalledCommandIsStoppedByItsWatchdog() throws Exception {
        try (Pc pc = new Pc(host)) {
            sendStalledUpload(pc);
            String reply = null;
            // Tries up to three reads until one gives a non-null reply. The reply must be the
            // timeout error, and the running flag must clear afterwards.
            for (int i = 0; i < 3 && reply == null; i++) {
                reply = pc.read(); // the default watchdog is 30 s
            }
            assertEquals("<error code=\"20\" description=\"TranseferFile timed out\"></error>", reply);
            assertTrue(waitFor(() -> !api.isCommandRunning()));
        }
    }
}
