/*
 * Restores text messages, contacts and call logs from the backup zip at BackupCmd.backupPath.
 * execute builds the reader factory and calls restoreFile, which starts a RestoreReportThread and walks
 * the zip with nextEntry. Each recognised XML entry goes to the matching restore method, which
 * inserts the parsed records or, when its category flag is off, reads the entry to its end. Call
 * the three setters before execute to choose what is restored. The input file is deleted
 * afterwards whatever the outcome, and isEnabled turns true only after a successful run.
 */
package com.daltavia.sprite.command;

import android.os.RemoteException;

import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.contacts.ContactParserFactory;
import com.daltavia.sprite.contacts.ReaderFactory;
import com.daltavia.sprite.contacts.RecordReader;
import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RestoreCmd extends ClientCommand implements AttributeHolder {
	private static final String TAG = "RestoreCmd";

	/**
	 * Category switches set through the setters; they default to false, so no category is inserted
	 * unless it has been switched on.
	 */
	private boolean smsesRestore;

	private boolean contactsRestore;

	private boolean callLogsRestore;

	/**
	 * Timing summaries filled in by the restore methods; execute logs them only for the enabled
	 * categories.
	 */
	private String smsesReport;

	private String contactsReport;

	private String callLogsReport;

	private boolean finished;

	/**
	 * Created in execute, so the restore methods rely on execute having run first.
	 */
	private ReaderFactory readerFactory;

	public RestoreCmd(int cmdId) {
		super(cmdId);
		finished = false;
	}

	/**
	 * Moves zis to the next entry it can dispatch and returns a DataEntry that wraps zis itself,
	 * so the caller reads exactly that entry's bytes. Directory entries are logged and skipped.
	 * The accs, groups and properties entries are read to their end and ignored, and names it does
	 * not know fall through to the next getNextEntry. Returns null at the end of the archive; an
	 * IOException is printed and rethrown, so a truncated or corrupt archive fails the restore.
	 */
	private static DataEntry nextEntry(ZipInputStream zis) throws IOException {
		final byte[] buffer = new byte[8192];
		try {
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				if (e.isDirectory()) {
					Logger.logErrorWithModule(TAG, "Find one zip directory: "
							+ e.getName());
				} else {
					String name = e.getName();
					if (name.equals("pim/smses.xml")) {
						return new DataEntry(RestoreDataType.SMSES, zis);
					} else if (name.equals("pim/contacts.xml")) {
						return new DataEntry(RestoreDataType.CONTACTS, zis);
					} else if (name.equals("pim/calllogs.xml")) {
						return new DataEntry(RestoreDataType.CALLLOGS, zis);
					} else if (name.equals("pim/accs.xml")) {
						while (zis.read(buffer) != -1) {
						}
					} else if (name.equals("pim/groups.xml")) {
						while (zis.read(buffer) != -1) {
						}
					} else if (name.equals("properties.xml")) {
						while (zis.read(buffer) != -1) {
						}
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}

	private void restoreSms(RestoreReportThread reportThread, InputStream bufferedIs)
			throws IOException {
		final byte[] buffer = new byte[8192];
		if (smsesRestore) {
			RecordReader<Sms> reader = readerFactory.createSmsReader(bufferedIs);
			// The total is taken before the loop so progress can be given as current of count,
			// e.g. 3 of 120.
			int count = reader.getCount();

			int current = 0;
			long startTime = System.currentTimeMillis();
			for (Sms sms : reader) {
				SmsApi.getInstance().insertSms(sms);
				// report only records the latest figures for the report thread; the thread sends
				// them later.
				reportThread.report(RestoreDataType.SMSES, count, ++current);
			}
			long endTime = System.currentTimeMillis();
			float t = (endTime - startTime) / 1000f;

			smsesReport = "Restore  " + count + " smses cosumes " + t
					+ " seconds.  " + t / count + " seconds per sms";
			

		} else {
			// A disabled category still has its entry read to the end before control returns to
			// the entry loop.
			while (bufferedIs.read(buffer) != -1) {
			}
		}
	}

	private void restoreContacts(RestoreReportThread reportThread,
			InputStream bufferedIs) throws IOException, InterruptedException {
		final byte[] buffer = new byte[8192];
		if (contactsRestore) {
			RecordReader<Contact> reader = readerFactory.createContactReader(bufferedIs);
			int count = reader.getCount();

			int current = 0;
			long startTime = System.currentTimeMillis();

			// Contacts are queued between ContactAPI stop() and start(), the same bracketing
			// ProduceDataCmd uses, and feedWatchdog is called after each one.
			ContactAPI.getInstance().stop();
			try {
				for (Contact contact : reader) {
					ContactAPI.getInstance().queueContact(contact);
					reportThread.report(RestoreDataType.CONTACTS, count, ++current);
					feedWatchdog();
				}
			} finally {
				ContactAPI.getInstance().start();
			}

			long endTime = System.currentTimeMillis();
			float t = (endTime - startTime) / 1000f;

			contactsReport = "Restore  " + count + " contacts cosumes " + t
					+ " seconds.  " + t / count + " seconds per contact";
		} else {
			while (bufferedIs.read(buffer) != -1) {
			}
		}
	}

	private void restoreCallLogs(RestoreReportThread reportThread,
			InputStream bufferedIs) throws IOException {
		final byte[] buffer = new byte[8192];
		if (callLogsRestore) {
			RecordReader<CallRecord> reader = readerFactory.createCallLogReader(bufferedIs);
			int count = reader.getCount();

			int current = 0;

			long startTime = System.currentTimeMillis();
			for (CallRecord callLog : reader) {
				CallLogAPI.getInstance().insertCallLog(callLog);
				reportThread.report(RestoreDataType.CALLLOGS, count, ++current);
			}
			long endTime = System.currentTimeMillis();
			float t = (endTime - startTime) / 1000f;

			callLogsReport = "Restore  " + count + " calllogs cosumes " + t
					+ " seconds.  " + t / count + " seconds per calllog";
		} else {
			while (bufferedIs.read(buffer) != -1) {
			}
		}
	}

	private void restoreFile(File inputFile) 
			throws RemoteException, IOException, InterruptedException {
		// The report thread runs for the whole file and is stopped in the finally block.
		RestoreReportThread reportThread = new RestoreReportThread(this);
		reportThread.start();

		FileInputStream fis = null;
		CheckedInputStream cis = null;
		ZipInputStream zis = null;
		DataEntry de;

		try {
			fis = new FileInputStream(inputFile);
			cis = new CheckedInputStream(fis, new CRC32());
			zis = new ZipInputStream(cis);
			
			// Each entry is read to its end by its restore method before nextEntry is called
			// again, and System.gc() is requested after each category.
			while ((de = nextEntry(zis)) != null) {
				switch (de.type) {
				case SMSES:
					restoreSms(reportThread, de.stream);
					System.gc();
					break;
				case CONTACTS:
					restoreContacts(reportThread, de.stream);
					System.gc();
					break;
				case CALLLOGS:
					restoreCallLogs(reportThread, de.stream);
					System.gc();
					break;
				default:
					break;
				}
				
			}
			System.gc();
		} catch (FileNotFoundException e) {
			// Each failure cancels the report thread, so it skips its final flush, and the
			// exception is rethrown to execute, which turns it into an error reply.
			Logger.logErrorWithModule(TAG, e.toString());
			reportThread.cancel();
			throw e;
		} catch (IOException e) {
			Logger.logErrorWithModule(TAG, e.toString());
			reportThread.cancel();
			throw e;
		} catch (InterruptedException e) {
			Logger.logErrorWithModule(TAG, e.toString());
			reportThread.cancel();
			throw e;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The backup file is deleted on success and on failure alike.
			if (inputFile.exists())
				inputFile.delete();

			// The interrupt wakes the report thread from its sleep so it sends any pending
			// progress and marks itself done. On the success path, awaitFinish then blocks until
			// that has happened, before execute sends its final reply.
			if (reportThread.isAlive())
				reportThread.interrupt();
			reportThread.awaitFinish();
		}
		return;
	}

	@Override
	public String getCommandName() {
		return "Backup cmd : _smses_restore:" + smsesRestore
				+ " _calllogs_restore:" + callLogsRestore + " _contacts_restore:"
				+ contactsRestore;
	}

	@Override
	protected void execute(ClientSession _session) {
		readerFactory = new ContactParserFactory();
		// A null ROM version gets an out-of-space error before any file is touched.
		if (AppState.getInstance().getPimBackupPath() == null) {
			sendErrorText("OutOfMemory", "手机空间或者Sd卡不足");
			return;
		}

		// Reads the file BackupCmd writes to; getAttributes publishes the same path as
		// tempfilename.
		File inputFile = new File(BackupCmd.backupPath);
		Logger.logDebugWithModule(TAG, "[Restore cmd]******************"
				+ "Start to restore*****************");
		try {

			restoreFile(inputFile);

		} catch (FileNotFoundException e) {
			Logger.logException(e);
			sendExceptionError("FileNotFound 查找文件失败", e);

			return;
		} catch (IOException e) {
			Logger.logException(e);
			sendExceptionError("OutOfMemory 查找文件失败", e);
			return;
		} catch (RemoteException e) {
			Logger.logException(e);
			sendExceptionError("Batch restore exception 还原联系人出错", e);
			return;
		} catch (InterruptedException e) {
			Logger.logErrorWithModule(TAG, e.toString());
			sendExceptionError("Interrupted Exception 还原联系人出错", e);
			return;
		}
		sendSuccess();
		// finished is written under the same lock that isEnabled reads it with.
		synchronized (this) {
			finished = true;
		}
		if (smsesRestore)
			Logger.logDebugWithModule(TAG, smsesReport);
		if (contactsRestore)
			Logger.logDebugWithModule(TAG, contactsReport);
		if (callLogsRestore)
			Logger.logDebugWithModule(TAG, callLogsReport);
		Logger.logDebugWithModule(TAG, "[Restore cmd]********************"
				+ "Restore procedure end*******************");
	}

	@Override
	public void setAttributes(Map attributes) {
	}

	public void setSmsesRestore(boolean smsesRestore) {
		this.smsesRestore = smsesRestore;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	public void setCallLogsRestore(boolean callLogsRestore) {
		this.callLogsRestore = callLogsRestore;
	}

	public void setContactsRestore(boolean contactsRestore) {
		this.contactsRestore = contactsRestore;
	}

	@Override
	public synchronized boolean isEnabled() {
		return finished;
	}

	@Override
	public String getDescription() {
		return "TranseferFile";
	}

	@Override
	public Map getAttributes() {
		Map retVal = new HashMap();
		retVal.put("tempfilename", BackupCmd.backupPath);
		return retVal;
	}

	@Override
	public String toString() {
		return "Restore";
	}
}
