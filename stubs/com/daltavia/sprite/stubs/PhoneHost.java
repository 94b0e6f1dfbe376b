/*
 * Stand-in for the phone that hosts the app (Android itself), on Robolectric at SDK 35. It does the
 * host's part and no more: registers the stand-in system providers and mount service, reports
 * storage as a phone does, installs the user apps of the phone's starting state, creates
 * CoreService and the launcher activity, hands the service's binder to the activity's bind,
 * delivers every intent the app passes to startService to the running service, and keeps the
 * main looper turning while the TCP server listens on loopback. The start (README):
 *
 *   mvn -q test-compile exec:exec -Dphone.args="[--pc VERSION] [--app PKG:APK:DATADIR]...
 *       [--seconds N] [--stop FILE]"
 *
 * While it runs, lines on standard input act as the package installer: "install PKG:APK:DATADIR"
 * (an update when PKG is installed) and "remove PKG" change the installed apps and send the
 * package broadcasts.
 */
package com.daltavia.sprite.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.IMountService;


import com.daltavia.sprite.app.DaltaviaSprite;
import com.daltavia.sprite.server.TcpServer;
import com.daltavia.sprite.services.CoreService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public final class PhoneHost {
    /** The running service and activity; the tests read them. */
    public CoreService service;
    public ActivityController<DaltaviaSprite> activity;
    private int startId = 0;
    /** Runs the app's AsyncTasks, so that a stop ends them before the next test's phone. */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(PhoneHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Brings the phone up: providers, mount service, storage, then the service and the activity
     * launched with launchIntent's extras.
     */
    public static PhoneHost start(Intent launch) {
        PhoneProviders.register();
        ShadowServiceManager.addBinderService("mount", IMountService.class, new IMountService.Stub());
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getCacheDir(), 262144, 131072, 131072);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
        PhoneHost host = new PhoneHost();
        ShadowPausedAsyncTask.overrideExecutor(host.tasks);
        host.service = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                host.service.onBind(new Intent(app, CoreService.class)));
        host.activity = Robolectric.buildActivity(DaltaviaSprite.class, launch).setup();
        host.turn();
        return host;
    }

    /** One turn of the phone: started-service intents go to the service, the main looper runs. */
    public void turn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The UI leaves and USB is unplugged, so the service stops its listeners; returns once the
     * port is closed.
     */
    public void stop() throws Exception {
        tasks.shutdownNow(); // a task's wait is cut short; its onPostExecute still runs in a turn below
        tasks.awaitTermination(5, TimeUnit.SECONDS);
        activity.pause().stop();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.UMS_DISCONNECTED"));
        for (int i = 0; i < 100; i++) {
            turn();
            try (Socket probe = new Socket("localhost", TcpServer.PORT)) {
                Thread.sleep(50);
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Installs a user app as the package installer does, with the broadcasts when added later: an
     * installed package is updated, as on the phone.
     */
    public static void install(String pkg, String apk, String dataDir, boolean broadcast) {
        Context app = RuntimeEnvironment.getApplication();
        boolean replacing = app.getPackageManager().getInstalledPackages(0).stream().anyMatch(p -> p.packageName.equals(pkg));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.dataDir = dataDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        Uri uri = Uri.fromParts("package", pkg, null);
        if (broadcast && replacing) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, uri).putExtra(Intent.EXTRA_REPLACING, true));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, uri).putExtra(Intent.EXTRA_REPLACING, true));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, uri));
        } else if (broadcast) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, uri));
        }
    }

    public static void remove(String pkg) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("phone.args", "").split("\n");
        Intent launch = new Intent(Intent.ACTION_MAIN);
        long seconds = Integer.MAX_VALUE;
        File stop = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pc")) {
                launch.putExtra("daltavia_pc", args[++i]);
            } else if (args[i].equals("--app")) {
                String[] app = args[++i].split(":");
                install(app[0], app[1], app[2], false);
            } else if (args[i].equals("--seconds")) {
                seconds = Long.parseLong(args[++i]);
            } else if (args[i].equals("--stop")) {
                stop = new File(args[++i]);
            }
        }
        final ConcurrentLinkedQueue<String> installer = new ConcurrentLinkedQueue<String>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    installer.offer(line.trim());
                }
            } catch (Exception e) {
                // no standard input: nothing to install
            }
        });
        stdin.setDaemon(true);
        stdin.start();
        PhoneHost host = start(launch);
        System.out.println("Phone app listening on 127.0.0.1:" + TcpServer.PORT);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && (stop == null || !stop.exists())) {
            String line;
            while ((line = installer.poll()) != null) {
                String[] words = line.split("\\s+");
                if (words[0].equals("install")) {
                    String[] app = words[1].split(":");
                    install(app[0], app[1], app[2], true);
                } else if (words[0].equals("remove")) {
                    remove(words[1]);
                }
                System.out.println("done: " + line);
            }
            host.turn();
            Thread.sleep(50);
        }
        System.out.println("Phone stopped");
    }
}
