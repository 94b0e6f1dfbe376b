/*
 * Drives the app commands end to end: a phone host is started in Robolectric, a Pc connects to the
 * TCP server, sends command XML and compares the decrypted replies with exact strings. Each test
 * installs packages whose names carry this process's id, so its apk under /tmp and data dir under
 * /data/data belong to this run only. The installed list ties install to tearDown, which stops the
 * host and then deletes those files. Static helpers build the expected app element, read and write
 * the data file, and read its permissions for others; md5 and unzip come from PimTest.
 */
package com.daltavia.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.daltavia.sprite.stubs.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Apps: GetAppList following the package broadcasts, BackupAppData, RestoreAppData. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * A fresh host for each test, started in setUp and stopped in tearDown.
     */
    PhoneHost host;
    /**
     * Every package that install made in this test, in install order; tearDown deletes their
     * files.
     */
    final List<String> installed = new ArrayList<String>();

    @Before
    public void setUp() {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() throws Exception {
        // The host is stopped first; only then are the packages' files removed.
        host.stop();
        for (String pkg : installed) {
            // An apk that was never written (readable false) makes delete return false, which is
            // ignored.
            new File("/tmp/" + pkg + ".apk").delete();
            // Files.walk needs the data dir to exist; install always creates it by writing
            // files/a.txt.
            try (Stream<Path> files = Files.walk(new File("/data/data/" + pkg).toPath())) {
                // Reverse order puts children before their parents, e.g. .../files/a.txt, then
                // .../files, then the data dir, so each directory is empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * Installs a user app of this run, with the package broadcast: its apk under /tmp (not written
     * when readable is false), its data dir /data/data/PKG holding files/a.txt = "old".
     */
    String install(String name, boolean readable) throws Exception {
        // With pid 4242 and name "notes" this gives com.example.p4242.notes.
        String pkg = "com.example.p" + ProcessHandle.current().pid() + "." + name;
        installed.add(pkg);
        // When readable is false no apk is written, so the package points at a path with no file;
        // GetAppList is expected to leave such a package out.
        if (readable) {
            Files.write(new File("/tmp/" + pkg + ".apk").toPath(), new byte[] { 'P', 'K' });
        }
        // The data file is written before the package is announced, so its data dir already exists
        // when the host learns of it.
        write(pkg, "old");
        PhoneHost.install(pkg, "/tmp/" + pkg + ".apk", "/data/data/" + pkg, true);
        // Called after each package change, as the tests also do, before GetAppList is asked
        // again.
        host.turn();
        return pkg;
    }

    static void write(String pkg, String text) throws Exception {
        File a = new File("/data/data/" + pkg + "/files/a.txt");
        // Creates the data dir and files dir on the first write; on later writes they already
        // exist and nothing changes.
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String pkg) throws Exception {
        return new String(Files.readAllBytes(new File("/data/data/" + pkg + "/files/a.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** What other apps may read or write of the data dir, its folder and its file. */
    static Set<PosixFilePermission> others(String pkg) throws Exception {
        // The union over the three paths, then cut down to the two others bits; e.g. a.txt as
        // rw-r--r-- with both dirs rwx------ gives {OTHERS_READ}, and an empty set means others
        // can neither read nor write any of them.
        Set<PosixFilePermission> others = EnumSet.noneOf(PosixFilePermission.class);
        for (String path : new String[] { "", "/files", "/files/a.txt" }) {
            others.addAll(Files.getPosixFilePermissions(new File("/data/data/" + pkg + path).toPath()));
        }
        others.retainAll(EnumSet.of(PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE));
        return others;
    }

    static String element(String pkg) {
        // The two spaces between attributes and the one before > are part of the expected text,
        // since the tests match it with contains.
        return "<app datapath=\"/data/data/" + pkg + "\"  appname=\"" + pkg + "\"  packagename=\"" + pkg
                + "\"  versioncode=\"1\"  versionname=\"1.0\"  apppath=\"/tmp/" + pkg + ".apk\"  systemapp=\"false\" ></app>";
    }

    /** The next GetAppList reply, once its num is seen to count its app elements. */
    static String appList(Pc pc) throws Exception {
        pc.send("<cmd name=\"GetAppList\"></cmd>");
        // readUntil skips other messages, such as progress, until the GetAppList reply; it returns
        // null after 20 s of silence.
        String list = pc.readUntil("name=\"GetAppList\"");
        // The ^ anchor makes the reply start with the result header, and the group gives the num
        // it declares.
        Matcher num = Pattern.compile("^<cmdresult name=\"GetAppList\" result=\"true\"><data name=\"AppList\"><apps num=\"(\\d+)\">")
                .matcher(list);
        assertTrue(list, num.find());
        // The declared num must equal the number of app elements really in the list.
        assertEquals(list, count(list), Integer.parseInt(num.group(1)));
        return list;
    }

    static int count(String list) {
        // "<apps num=\"2\"><app a></app><app b></app></apps>" splits into 3 pieces on "<app ", so
        // the count is 2; "<apps " does not match the pattern.
        return list.split("<app ").length - 1;
    }

    /** A zip as BackupAppData makes it, with files/a.txt of pkg holding text. */
    static byte[] zip(String pkg, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed by the try before toByteArray, so the zip's central directory is
        // already written.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(pkg + "/files/a.txt"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Sends RestoreAppData, then TranseferFile with the file's size and the given md5sum, then the file. */
    static void restoreAppData(Pc pc, String pkg, byte[] file, String md5sum) throws Exception {
        // RestoreAppData goes first; the replies come back TranseferFile first and RestoreAppData
        // second, as the tests read them.
        pc.send("<cmd name=\"RestoreAppData\"><app package=\"" + pkg + "\"/></cmd>");
        pc.send("<cmd name=\"TranseferFile\"><file size=\"" + file.length + "\" md5sum=\"" + md5sum + "\"/></cmd>");
        // The file follows its header as raw bytes, with no encryption and no end marker; the size
        // in the header tells where it stops.
        pc.sendRaw(file);
    }

    @Test
    public void getAppListFollowsPackageBroadcasts() throws Exception {
        // Three packages play roles: notes is there before the first list, mail and broken are
        // added, notes is removed, and mail is updated.
        String notes = install("notes", true);
        try (Pc pc = new Pc(host)) {
            String before = appList(pc);
            assertTrue(before, before.contains(element(notes)));
            String mail = install("mail", true);
            String broken = install("broken", false);
            String after = appList(pc);
            // Two installs give one more element, because broken has no apk file.
            assertEquals(after, count(before) + 1, count(after));
            assertTrue(after, after.contains(element(mail)) && !after.contains(broken));
            PhoneHost.remove(notes);
            host.turn();
            String removed = appList(pc);
            // Back to the first count: notes was in it, mail was not, and now it is the other way
            // round.
            assertEquals(removed, count(before), count(removed));
            assertTrue(removed, removed.contains(element(mail)) && !removed.contains(notes));
            File update = new File("/tmp/" + mail + "2.apk");
            // tearDown deletes only PKG.apk, so the update's PKG2.apk is removed at JVM exit
            // instead.
            update.deleteOnExit();
            Files.write(update.toPath(), new byte[] { 'P', 'K' });
            PhoneHost.install(mail, update.getPath(), "/data/data/" + mail, true);
            host.turn();
            String updated = appList(pc);
            assertEquals(updated, count(removed), count(updated));
            // Only the apppath holds ".apk", so the replace gives the element with the new apk
            // path and an equal count shows the update replaced the entry.
            assertTrue(updated, updated.contains(element(mail).replace(".apk", "2.apk")));
        }
    }

    @Test
    public void backupAppDataSendsTheDataDirZipped() throws Exception {
        String notes = install("notes", true);
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"BackupAppData\"><app package=\"" + notes + "\"/></cmd>");
            // The result comes before the file: first the cmdresult, then a message giving the
            // file's size and md5sum, then the raw zip.
            assertEquals("<cmdresult name=\"BackupAppData\" result=\"true\"></cmdresult>", pc.read());
            Matcher file = Pattern.compile("<file size=\"(\\d+)\" md5sum=\"(\\w+)\"").matcher(pc.read());
            assertTrue(file.find());
            byte[] zip = pc.readBytes(Integer.parseInt(file.group(1)));
            assertEquals(file.group(2), PimTest.md5(zip));
            assertEquals("old", PimTest.unzip(zip).get(notes + "/files/a.txt"));
            // Making the backup must not leave the data dir, its folder or its file writable by
            // others.
            assertFalse(others(notes).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void restoreAppDataPutsTheOldContentBack() throws Exception {
        String notes = install("notes", true);
        // The data file now holds "new", so reading "old" afterwards shows the restore wrote it.
        write(notes, "new");
        try (Pc pc = new Pc(host)) {
            byte[] zip = zip(notes, "old");
            restoreAppData(pc, notes, zip, PimTest.md5(zip));
            assertEquals("<cmdresult name=\"TranseferFile\" result=\"true\"></cmdresult>", pc.read());
            assertEquals("<cmdresult name=\"RestoreAppData\" result=\"true\"></cmdresult>", pc.read());
            assertEquals("old", read(notes));
            // After the restore others may neither read nor write any of the three paths.
            assertTrue(others(notes).isEmpty());
        }
    }

    @Test
    public void appDataOfAnUnknownPackageIsAnError() throws Exception {
        // Never installed, so neither the install list nor tearDown touches it.
        String unknown = "com.example.p" + ProcessHandle.current().pid() + ".unknown";
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"BackupAppData\"><app package=\"" + unknown + "\"/></cmd>");
            // Backup and restore report an unknown package with different error types and texts,
            // so each is matched whole.
            assertEquals("<cmdresult name=\"BackupAppData\" result=\"false\"><error type=\"Package Not Found\">Package "
                    + unknown + "don't exist</error></cmdresult>", pc.read());
            byte[] zip = zip(unknown, "old");
            restoreAppData(pc, unknown, zip, PimTest.md5(zip));
            // The file itself is still accepted; only RestoreAppData then fails.
            assertEquals("<cmdresult name=\"TranseferFile\" result=\"true\"></cmdresult>", pc.read());
            assertEquals("<cmdresult name=\"RestoreAppData\" result=\"false\"><error type=\"Package not found\">Package "
                    + unknown + " not found</error></cmdresult>", pc.read());
            // Nothing was unpacked for the unknown package.
            assertFalse(new File("/data/data/" + unknown).exists());
            pc.send("<cmd name=\"BackupAppData\"><app package=\"\"/></cmd>");
            // An empty package gives a bare error element with a code, not a cmdresult.
            assertEquals("<error code=\"20\" description=\"Argument don't have backup property\"></error>", pc.read());
        }
    }

    @Test
    public void restoreAppDataWithWrongMd5UnpacksNothing() throws Exception {
        String notes = install("notes", true);
        write(notes, "new");
        try (Pc pc = new Pc(host)) {
            // The md5sum of no bytes never equals the zip's, so the file is refused.
            restoreAppData(pc, notes, zip(notes, "old"), PimTest.md5(new byte[0]));
            assertEquals("<cmdresult name=\"TranseferFile\" result=\"false\"><error type=\"Recive File\">"
                    + "Md5 check failue</error></cmdresult>", pc.read());
            pc.send("<cmd name=\"Ping\"></cmd>");
            // The Ping reply shows the session still reads commands after the refusal: the refused
            // file's bytes were dropped, not parsed as a command.
            assertEquals(SessionTest.PING, pc.read());
            // The refused zip changed nothing.
            assertEquals("new", read(notes));
        }
    }
}
