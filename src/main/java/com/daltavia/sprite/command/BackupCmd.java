package com.daltavia.sprite.command;

import com.daltavia.sprite.contact.AccountRegistry;
import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.contact.ContactIdIndex;
import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.contacts.ExportWriter;
import com.daltavia.sprite.contacts.XmlExporter;
import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.CallLogIterator;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.GroupCacheBase;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.helper.SmsIterator;
import com.daltavia.sprite.logging.FileUtils;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

public final class BackupCmd extends ClientCommand {
    private boolean backupSmses;
    private boolean backupCallLogs;
    private boolean backupContacts;
    private boolean backupApps;

    private String smsesReport;
    private String callLogsReport;
    private String contactsReport;
    private int totalItems;

    private List pendingList = new ArrayList();
    private ZipOutputStream zipStream;
    public static String backupPath = AppState.getInstance().getPimBackupPath() + "/" + AppState.getRandomTag();

    public BackupCmd(int clientId) {
        super(clientId);
    }

    private String buildXml(int smsesCount, int callLogsCount, int contactsCount, int groupsCount, int accountsCount)
            throws InterruptedException {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        // Build backuped information
        sb.append("<data name=\"SystemInfo\">");

        if (backupSmses) {
            sb.append("<smses num=\"" + smsesCount + "\">");
            sb.append("</smses>");
        }

        if (backupCallLogs) {
            sb.append("<calllogs num=\"" + callLogsCount + "\">");
            sb.append("</calllogs>");
        }

        if (backupContacts) {
            sb.append("<contacts num=\"" + contactsCount + "\">");
            sb.append("<groups num=\"" + groupsCount + "\">");
            sb.append("</groups>");
            sb.append("<accounts num=\"" + accountsCount + "\">");
            sb.append("</accounts>");
            sb.append("</contacts>");
        }

        // List the applications installed on the phone
        if (backupApps) {
            try {
                List packageList = ApplicationApi.getInstance().getPackages(ApplicationApi.systemFilter);
                sb.append("<apps num=\"" + packageList.size() + "\">");
                Iterator iterator = packageList.iterator();
                while (iterator.hasNext()) {
                    AppInfo appInfo = (AppInfo) iterator.next();
                    sb.append("<app packagename=\"" + appInfo.getPackageName() + "\" appname=\"" + escape(appInfo.getLabel()) + "\">");
                    sb.append("</app>");
                }
                sb.append("</apps>");
            } catch (InterruptedException e) {
                Logger.logErrorWithModule("BackupCmd", "Backup cmd is interutped");
                throw e;
            }
        }

        sb.append("</data>");

        return sb.toString();
    }

    @Override
    public final String getCommandName() {
        return "Backup cmd : _smses_backup:" + backupSmses + " _calllogs_backup:" + backupCallLogs + " _contacts_backup:" + backupContacts + " _apps_backup"
                + backupApps;
    }

    @Override
    protected final void execute(ClientSession session) {
        if (backupSmses || backupCallLogs || backupContacts) {
            if (AppState.getInstance().getPimBackupPath() == null) {
                sendErrorText("OutOfMemory", "手机空间或者Sd卡不足");
                return;
            }
            
            /* If backup file is exist then delete it. */
            File f = new File(backupPath);
            if (f.exists()) {
                f.delete();
            }

            ReportThread reportThread = new ReportThread(this);
            reportThread.start();

            try {
                /* Create zip file of backup */
                zipStream = FileUtils.createZip(backupPath, "Bottle backuped pim file");

                ExportWriter xmlExporter = new XmlExporter(zipStream);
                
                int smsesCount = 0;
                int callLogsCount = 0;
                int contactsCount = 0;
                int groupsCount = 0;
                int accountsCount = 0;
                if (backupContacts) {
                    long startTime = System.currentTimeMillis();

                    /* Write contact information into zip stream */
                    FileUtils.addEntry(zipStream, "pim/contacts.xml");
                    Collection allContacts = ContactAPI.getInstance().getAllContacts();
                    xmlExporter.startPeoples(allContacts.size());
                    Iterator contactIdIt = allContacts.iterator();
                    contactsCount = allContacts.size();
                    int i = 0;
                    while (contactIdIt.hasNext()) {
                        ContactIdIndex contactIdIndex = (ContactIdIndex) contactIdIt.next();

                        /* Write the contact into zip stream */
                        ContactAPI.getInstance().findContact(contactIdIndex).writeTo(xmlExporter);
                        if (!reportThread.report(DataType.CONTACTS, contactsCount, i + 1)) {
                            return;
                        }
                        i++;
                    }

                    xmlExporter.endPeoples();

                    float timeCost = (System.currentTimeMillis() - startTime) / 1000f;
                    if (contactsCount != 0) {
                        contactsReport = new StringBuffer().append("Backup  ").append(contactsCount).append(" contacts cosumes ").append(timeCost).append(" seconds.  ")
                                .append(timeCost / contactsCount).append(" seconds per contact").toString();
                    } else {
                        contactsReport = "No need to backup contacts";
                    }
                }

                /* Write sms information into zip stream */
                if (backupSmses) {
                    long startTime = System.currentTimeMillis();

                    /* Write the smses.xml file header into zip stream */
                    FileUtils.addEntry(zipStream, "pim/smses.xml");
                    SmsIterator smsIt = new SmsIterator(Objects.requireNonNull(SmsApi.getInstance()));
                    smsesCount = smsIt.getCount();
                    xmlExporter.startSmses(smsesCount);

                    /* Write the sms body into zip stream */
                    Iterator it = smsIt.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        Sms sms = (Sms) it.next();
                        sms.writeTo(xmlExporter);

                        if (!reportThread.report(DataType.SMSES, smsesCount, i + 1)) {
                            return;
                        }
                        i++;
                    }

                    /* Write the smses.xml file end into zip stream */
                    xmlExporter.endSmses();

                    float timeCost = (System.currentTimeMillis() - startTime) / 1000f;
                    if (smsesCount != 0) {
                        smsesReport = new StringBuffer().append("Backup  ").append(smsesCount).append(" smses cosumes ").append(timeCost).append(" seconds.  ")
                                .append(timeCost / smsesCount).append(" seconds per sms").toString();
                    } else {
                        smsesReport = "No need to backup smses";
                    }
                }

                /* Write calllogs into zip stream */
                if (backupCallLogs) {
                    long startTime = System.currentTimeMillis();

                    /* Write the call log.xml file header into zip stream */
                    FileUtils.addEntry(zipStream, "pim/calllogs.xml");
                    CallLogIterator callLogIt = new CallLogIterator(Objects.requireNonNull(CallLogAPI.getInstance()));
                    callLogsCount = callLogIt.getCount();
                    xmlExporter.startCallLogs(callLogsCount);

                    /* Write the call records into zip stream */
                    Iterator it = callLogIt.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        CallRecord callRecord = (CallRecord) it.next();

                        xmlExporter.writeCallLog(callRecord);

                        if (!reportThread.report(DataType.CALLLOGS, callLogsCount, i + 1)) {
                            return;
                        }

                        i++;
                    }

                    /* Write the call log file end into zip stream */
                    xmlExporter.endCallLogs();

                    float timeCost = (System.currentTimeMillis() - startTime) / 1000f;
                    if (callLogsCount != 0) {
                        callLogsReport = new StringBuffer().append("Backup  ").append(callLogsCount).append(" calllogs cosumes ").append(timeCost).append(" seconds.  ")
                                .append(timeCost / callLogsCount).append(" seconds per calllog").toString();
                    } else {
                        callLogsReport = "No need to backup calllogs";
                    }
                }

                /* Set for property.xml in compressed package */
                if (backupContacts) {
                    groupsCount = GroupCacheBase.getInstance().getAll().size();
                    accountsCount = AccountRegistry.getInstance().getAccounts().size();
                }

                byte[] propertyBuf = buildXml(smsesCount, callLogsCount, contactsCount, groupsCount, accountsCount).getBytes("UTF-8");
                FileUtils.addEntry(zipStream, "properties.xml");
                zipStream.write(propertyBuf);
            } catch (FileNotFoundException e) {
                Logger.logErrorWithModule("BackupCmd", e.toString());
                Logger.logException(e);
                sendExceptionError("FileNotFound 手机存储空间不足", e);
                reportThread.cancel();
                return;
            } catch (IOException e) {
                Logger.logErrorWithModule("BackupCmd", e.toString());
                Logger.logException(e);
                sendExceptionError("OutOfMemory 手机存储空间不足", e);
                reportThread.cancel();
                return;
            } catch (InterruptedException e) {
                Logger.logErrorWithModule("BackupCmd", e.toString());
                sendExceptionError("InterruptedException 手机存储空间不足", e);
                reportThread.cancel();
                return;
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        Logger.logErrorWithModule("BackupCmd", e.toString());
                        Logger.logException(e);
                    }
                }

                /* If it's not finished then interrupt it and wait */
                if (reportThread.isAlive()) {
                    reportThread.interrupt();
                }

                reportThread.awaitFinish();

            }

            if (sendSuccess()) {
                sendFile(backupPath);
            }

            if (backupSmses) {
                Logger.logDebugWithModule("BackupCmd", smsesReport);
            }

            if (backupCallLogs) {
                Logger.logDebugWithModule("BackupCmd", callLogsReport);
            }

            if (backupContacts) {
                Logger.logDebugWithModule("BackupCmd", contactsReport);
            }
        }
    }

    public final void setBackupSmses(boolean backupSmses) {
        this.backupSmses = backupSmses;
    }

    public final void setBackupCallLogs(boolean backupCallLogs) {
        this.backupCallLogs = backupCallLogs;
    }

    public final void setBackupContacts(boolean backupContacts) {
        this.backupContacts = backupContacts;
    }

    public final void setBackupApps(boolean backupApps) {
        this.backupApps = backupApps;
    }

    public final void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    @Override
    public final String toString() {
        return "Backup";
    }


}
