/*
 * Restores backup zips built here into a phone host and checks the result through the phone's own
 * replies: GetInfo counts, a full Backup round trip, ClearData, ProduceData and refused or broken
 * files. restored carries the common path: Restore, TranseferFile, the raw zip, the TranseferFile
 * and Restore results, then GetInfo polled until it shows 3 SMS, 2 contacts and 2 call logs.
 * records turns each record of an XML list into one string with sorted attributes and sorts the
 * list, so a backup can be compared with the XML restored whatever its order. md5 and unzip are
 * static and are also used by AppsTest.
 */
package com.daltavia.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.daltavia.sprite.command.BackupCmd;
import com.daltavia.sprite.state.AppState;
import com.daltavia.sprite.stubs.PhoneHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static org.robolectric.Shadows.shadowOf;

/** Contacts, SMS and call logs: Restore with TranseferFile, GetInfo, Backup, ClearData, ProduceData. */
@RunWith(RobolectricTestRunner.class)
public class PimTest {
    /**
     * Put into each group element of CONTACTS, so every group carries this account.
     */
    static final String ACCOUNT = " accountname=\"me@mail.example\" accounttype=\"com.google\"";
    /**
     * Ends each people element of CONTACTS.
     */
    static final String ACCOUNTS = "<accounts num=\"1\"><account type=\"com.google\">me@mail.example</account></accounts>";
    // Backup writes the line break after a PO box raw, and XML reads it in an attribute as a space.
    static final String CONTACTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><peoples num=\"2\">"
            + "<people displayname=\"Ann Lee\" givenname=\"Ann\" familyname=\"Lee\" middlenames=\"M\" istared=\"1\">"
            + "<phones num=\"3\"><phone type=\"2\" label=\"cell\" primary=\"1\">5550001</phone>"
            + "<phone type=\"1\" primary=\"0\">5550002</phone><phone type=\"3\" primary=\"0\">5550003</phone></phones>"
            + "<emails num=\"1\"><email type=\"1\" label=\"home\" primary=\"1\">ann@mail.example</email></emails>"
            + "<notes num=\"1\"><note>Tea &amp; \"cake\"</note></notes>"
            + "<addresses num=\"1\"><address type=\"1\" primary=\"1\" description=\"PO Box 7 1 Main St, Springfield IL 62701\">"
            + "<pobox>PO Box 7</pobox><street>1 Main St</street><city>Springfield</city><state>IL</state><postalcode>62701</postalcode>"
            + "<country>US</country></address></addresses>"
            + "<ims num=\"1\"><eim type=\"3\" primary=\"0\" protocal=\"5\" custom_protocal=\"x\">ann@chat.example</eim></ims>"
            + "<orgnizations num=\"1\"><orgnization company=\"Acme\" title=\"Engineer\" type=\"1\" primary=\"1\""
            + " department=\"R&amp;D\" officelocation=\"B2\"></orgnization></orgnizations>"
            + "<nicknames num=\"1\"><nickname name=\"Annie\" type=\"1\"></nickname></nicknames>"
            + "<websites num=\"1\"><website type=\"7\" label=\"blog\">http://ann.example/</website></websites>"
            + "<events num=\"1\"><event type=\"3\" startdate=\"1980-02-29\"></event></events>"
            + "<relations num=\"1\"><relation name=\"Bob Roe\" type=\"14\" label=\"pal\"></relation></relations>"
            + "<groups num=\"1\"><group name=\"Friends\"" + ACCOUNT + "></group></groups>" + ACCOUNTS + "</people>"
            + "<people displayname=\"Bob Roe\" givenname=\"Bob\" familyname=\"Roe\" istared=\"0\">"
            + "<phones num=\"1\"><phone type=\"2\" primary=\"1\">5550100</phone></phones>"
            + "<groups num=\"1\"><group name=\"Work\"" + ACCOUNT + "></group></groups>" + ACCOUNTS + "</people></peoples>";
    /**
     * Three SMS; the first body holds the escaped characters &, < > and quotes, which records
     * compares in their parsed form.
     */
    static final String SMSES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smses num=\"3\">"
            + "<sms address=\"5550001\" body=\"Hi &amp; &lt;welcome&gt; &quot;Ann&quot;\" date=\"1700000000000\" protocal=\"0\""
            + " read=\"1\" status=\"-1\" subject=\"Hello\" type=\"1\" service_center=\"+15550000\"></sms>"
            + "<sms address=\"5550100\" body=\"See you at 5\" date=\"1700000100000\" protocal=\"0\" read=\"0\""
            + " status=\"-1\" type=\"2\"></sms>"
            + "<sms address=\"5550001\" body=\"Ok\" date=\"1700000200000\" protocal=\"0\" read=\"1\" status=\"0\" type=\"1\"></sms>"
            + "</smses>";
    /**
     * Two call logs, the second without a numberlabel.
     */
    static final String CALLLOGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><calllogs num=\"2\">"
            + "<calllog number=\"5550001\" date=\"1700000300000\" duration=\"65\" anew=\"0\" type=\"1\" numbertype=\"2\""
            + " numberlabel=\"cell\" name=\"Ann Lee\"></calllog>"
            + "<calllog number=\"5550100\" date=\"1700000400000\" duration=\"0\" anew=\"1\" type=\"3\" numbertype=\"1\""
            + " name=\"Bob Roe\"></calllog></calllogs>";
    /**
     * Asks to restore all three lists; the zip itself follows a TranseferFile command.
     */
    static final String RESTORE = "<cmd name=\"Restore\"><smses restore=\"true\"/><calllogs restore=\"true\"/>"
            + "<contacts restore=\"true\"/></cmd>";

    /**
     * Each test starts it itself, since one test must add accounts before the start.
     */
    PhoneHost host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** A backup zip as Backup writes it. */
    static byte[] backupZip(String contacts) throws Exception {
        // Uses the test SMS and call logs with the given contacts.
        return backupZip(contacts, SMSES, CALLLOGS);
    }

    static byte[] backupZip(String contacts, String smses, String calllogs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Name and content pairs, written in this order; properties.xml is the last entry,
            // which truncatedBackupFailsTheRestore relies on.
            String[] entries = { "pim/contacts.xml", contacts, "pim/smses.xml", smses, "pim/calllogs.xml", calllogs,
                "properties.xml", "<data name=\"SystemInfo\"></data>" };
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // BigInteger drops leading zeros, so %032x pads back to 32 hex digits; a digest starting
        // with byte 0x0a would otherwise give only 31.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Sends Restore, then TranseferFile with the file's size and the given md5sum, then the file. */
    static void restore(Pc pc, byte[] file, String md5sum) throws Exception {
        // Restore goes first; the raw zip bytes follow the TranseferFile header right away.
        pc.send(RESTORE);
        pc.send("<cmd name=\"TranseferFile\"><file size=\"" + file.length + "\" md5sum=\"" + md5sum + "\"/></cmd>");
        pc.sendRaw(file);
    }

    /** Restores the test zip and waits until GetInfo shows its records. */
    Pc restored(String contacts) throws Exception {
        // The caller owns the returned Pc and closes it.
        Pc pc = new Pc(host);
        byte[] zip = backupZip(contacts);
        restore(pc, zip, md5(zip));
        // The file must be accepted before anything is restored.
        assertTrue(pc.readUntil("name=\"TranseferFile\"").contains("result=\"true\""));
        // The contacts progress must show both people of CONTACTS.
        assertNotNull(pc.readUntil("<progresses name=\"Restore\"><contacts num=\"2\""));
        // readUntil skips the other progress messages up to the first cmdresult.
        assertEquals("<cmdresult name=\"Restore\" result=\"true\"></cmdresult>", pc.readUntil("<cmdresult"));
        awaitInfo(pc, 3, 2, 2);
        return pc;
    }

    /** Asks GetInfo until it gives these counts (contacts are written behind the command's back). */
    static String awaitInfo(Pc pc, int smses, int contacts, int calllogs) throws Exception {
        // GetInfo lists smses, contacts and call logs in this order.
        String want = "<smses num=\"" + smses + "\"></smses><contacts num=\"" + contacts + "\"></contacts><calllogs num=\""
                + calllogs + "\"></calllogs>";
        String info = null;
        // Up to 100 rounds, the first at once and the rest 50 ms apart, about 5 s; each round
        // sends GetInfo and reads until its reply, and a missing reply fails at once.
        for (int i = 0; i < 100 && (info == null || !info.contains(want)); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            pc.send("<cmd name=\"GetInfo\"></cmd>");
            info = pc.readUntil("name=\"GetInfo\"");
            assertNotNull(info);
        }
        // Fails with the last reply shown when the counts never came.
        assertTrue(info, info.contains(want));
        return info;
    }

    /** Each record element of the XML, attributes sorted, with what it holds; sorted. */
    static List<String> records(String xml, String tag) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        List<String> records = new ArrayList<String>();
        StringBuilder record = null;
        // Events outside a record are skipped; a start tag named tag begins a new record.
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                record = new StringBuilder();
            }
            if (record == null) {
                continue;
            }
            if (e == XmlPullParser.START_TAG) {
                // A TreeMap keeps the attributes in name order, so attribute order in the XML does
                // not matter; Bob's phone gives "<phone{primary=1, type=2}5550100</>".
                Map<String, String> attributes = new TreeMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (parser.getName().equals("group")) {
                    attributes.remove("id"); // the phone's own row id
                }
                record.append('<').append(parser.getName()).append(attributes);
            } else if (e == XmlPullParser.TEXT) {
                record.append(parser.getText());
            } else if (e == XmlPullParser.END_TAG) {
                // Every end tag is written as "</>", so nesting is kept without names.
                record.append("</>");
                // Only the end of the record's own element closes it and adds it to the list.
                if (parser.getName().equals(tag)) {
                    records.add(record.toString());
                    record = null;
                }
            }
        }
        // Sorting makes the comparison ignore the order of records.
        Collections.sort(records);
        return records;
    }

    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // readAllBytes reads only the current entry, up to its end.
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void restoreThenGetInfoCountsTheRecords() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = restored(CONTACTS)) {
            // Once restored, the unpacked backup is gone from the backup path.
            assertFalse(new File(BackupCmd.backupPath).exists());
        }
    }

    @Test
    public void backupGivesBackTheRestoredRecords() throws Exception {
        // Four accounts, added before the host starts; properties.xml is then expected to list
        // four.
        for (Account account : new Account[] { new Account("me@mail.example", "com.google"),
            new Account("you@mail.example", "com.google"), new Account("one", "org.example"),
            new Account("two", "org.example") }) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        }
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        // The app's group cache outlives the phones of these tests: groups this one has not seen.
        String contacts = CONTACTS.replace("Friends", "Friends " + System.nanoTime()).replace("Work", "Work "
                + System.nanoTime());
        try (Pc pc = restored(contacts)) {
            pc.send("<cmd name=\"Backup\"><contacts backup=\"true\"/><smses backup=\"true\"/>"
                    + "<calllogs backup=\"true\"/><apps backup=\"true\"/></cmd>");
            // Waits for the call log progress with both call logs before the result.
            assertNotNull(pc.readUntil("<progresses name=\"Backup\"><calllogs num=\"2\""));
            assertEquals("<cmdresult name=\"Backup\" result=\"true\"></cmdresult>", pc.readUntil("<cmdresult"));
            // After the result comes the message giving the file's size and md5sum, then the raw
            // zip.
            Matcher file = Pattern.compile("<file size=\"(\\d+)\" md5sum=\"(\\w+)\"").matcher(pc.read());
            assertTrue(file.find());
            byte[] zip = pc.readBytes(Integer.parseInt(file.group(1)));
            assertEquals(file.group(2), md5(zip));
            Map<String, String> backup = unzip(zip);
            // Each list in the backup must hold exactly the restored records; group ids are left
            // out by records.
            assertEquals(records(contacts, "people"), records(backup.get("pim/contacts.xml"), "people"));
            assertEquals(records(SMSES, "sms"), records(backup.get("pim/smses.xml"), "sms"));
            assertEquals(records(CALLLOGS, "calllog"), records(backup.get("pim/calllogs.xml"), "calllog"));
            // properties.xml lists smses, call logs, then contacts, another order than GetInfo.
            assertTrue(backup.get("properties.xml"), backup.get("properties.xml").contains(
                    "<smses num=\"3\"></smses><calllogs num=\"2\"></calllogs><contacts num=\"2\">"));
            assertTrue(backup.get("properties.xml").contains("<accounts num=\"4\">"));
        }
    }

    /** XML broken after the records, a stray element after them, a list of another kind: each list ends. */
    @Test
    public void restoreEndsEachListAtItsEnd() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = new Pc(host)) {
            // Contacts end in an unclosed people element, SMS hold a stray end element, and the
            // call log entry holds an SMS list; the restore still succeeds with 3 SMS, 2 contacts
            // and no call logs.
            byte[] zip = backupZip(CONTACTS.replace("</peoples>", "<people"), SMSES.replace("</smses>", "<end/></smses>"),
                    SMSES);
            restore(pc, zip, md5(zip));
            assertTrue(pc.readUntil("name=\"TranseferFile\"").contains("result=\"true\""));
            assertEquals("<cmdresult name=\"Restore\" result=\"true\"></cmdresult>", pc.readUntil("<cmdresult"));
            awaitInfo(pc, 3, 2, 0);
        }
    }

    @Test
    public void clearDataEmptiesContactsSmsesAndCallLogs() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = restored(CONTACTS)) {
            pc.send("<cmd name=\"ClearData\"></cmd>");
            // ClearData answers with four results in this fixed order, the last its own.
            for (String part : new String[] { "DeleteContacts", "DeleteCalllogs", "DeleteSmses", "ClearData" }) {
                assertEquals("<cmdresult name=\"" + part + "\" result=\"true\"></cmdresult>", pc.read());
            }
            awaitInfo(pc, 0, 0, 0);
        }
    }

    @Test
    public void produceDataSmallInsertsTenOfEach() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = new Pc(host)) {
            pc.send("<cmd name=\"ProduceData\" type=\"small\"></cmd>");
            int progresses = 0;
            String message;
            // The replies carry the name with a leading space, so progress and result are matched
            // that way.
            while ((message = pc.read()).startsWith("<progresses name=\" ProduceData\">")) {
                progresses++;
            }
            // 30 progress messages before the result.
            assertEquals(30, progresses);
            assertEquals("<cmdresult name=\" ProduceData\" result=\"true\"></cmdresult>", message);
            awaitInfo(pc, 10, 10, 10);
            pc.send("<cmd name=\"ProduceData\"></cmd>"); // no type: the normal counts
            // The run without type ends with the same result message as the small one.
            assertEquals(message, pc.readUntil("<cmdresult"));
            // From 10 each, the normal run adds 100 SMS and 100 call logs, while contacts end at
            // 100.
            awaitInfo(pc, 110, 100, 110); // the ten small ones come again, as the same contacts
        }
    }

    @Test
    public void wrongMd5sumRestoresNothing() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = new Pc(host)) {
            // The md5sum of no bytes never matches, so nothing may be restored.
            restore(pc, backupZip(CONTACTS), md5(new byte[0]));
            assertEquals("<cmdresult name=\"TranseferFile\" result=\"false\"><error type=\"Recive File\">"
                    + "Md5 check failue</error></cmdresult>", pc.read());
            awaitInfo(pc, 0, 0, 0);
        }
    }

    @Test
    public void truncatedBackupFailsTheRestore() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        try (Pc pc = new Pc(host)) {
            byte[] zip = backupZip(CONTACTS);
            // cut in properties.xml, the last entry
            zip = Arrays.copyOf(zip, new String(zip, StandardCharsets.ISO_8859_1).indexOf("properties.xml") + 20);
            // Cutting a few bytes past the name of the last entry also drops the zip's central
            // directory; ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset.
            restore(pc, zip, md5(zip));
            assertTrue(pc.readUntil("<cmdresult name=\"Restore\"").contains("result=\"false\""));
        }
    }

    @Test
    public void restoreWithoutBackupPathIsOutOfMemory() throws Exception {
        host = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
        // Kept so the finally block can put the path back for the tests that follow.
        String path = AppState.getInstance().getPimBackupPath();
        assertTrue(BackupCmd.backupPath.endsWith("/backup/" + AppState.getRandomTag()));
        // With no PIM backup path, restore must report OutOfMemory.
        AppState.getInstance().setPimBackupPath(null);
        try (Pc pc = new Pc(host)) {
            byte[] zip = backupZip(CONTACTS);
            restore(pc, zip, md5(zip));
            assertTrue(pc.read().contains("result=\"false\"><error type=\"OutOfMemory\">"));
        } finally {
            AppState.getInstance().setPimBackupPath(path);
        }
    }
}
