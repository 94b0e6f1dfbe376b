/*
 * Turns one encrypted command buffer, ended by a zero byte, into a ClientCommand. The buffer is
 * scanned for its first zero byte, the bytes before it go through BitCipher.decrypt, and the whole
 * array is then read by an XmlPullParser. A cmd element picks the command class from its name
 * attribute. Later child elements (smses, calllogs, contacts, apps, app, file) set options on that
 * command, so cmd must come first. When the root element closes, its end position goes into
 * ParseResult.offset so the caller knows how many bytes were used; -1 means more data is needed.
 */
package com.daltavia.sprite.command;

import android.text.TextUtils;

import com.daltavia.sprite.logging.BitCipher;
import com.daltavia.sprite.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析指令
 */
public final class CommandParser {

  /**
   * Matches a colon followed by digits. At the root's end tag, the first match in the parser's
   * position description is read as the offset where the command ends.
   */
  private static Pattern offsetPattern = Pattern.compile(":[\\d]+");

  /**
   * 解析命令
   * 
   * @param commandId 命令ID
   * @param data 经过加密的命令 XML
   * @throws CommandException
   */
  public static ClientCommand parseCommand(final int commandId, final byte[] data,
      ParseResult result) throws CommandException {
    // 查找 NULL 字符的位置
    int zeroIndex = 0;
    // Finds the first zero byte, which ends the encrypted command. zeroIndex stays 0 when there is
    // none, and a zero at index 0 also leaves it at 0, so both cases are reported as incomplete
    // data.
    for (int i = 0; i < data.length; i++) {
      if (data[i] == 0) {
        zeroIndex = i;
        break;
      }
    }

    // 未找到 NULL 字符
    if (zeroIndex == 0) {
      // 加密数据不完整，需要更多的数据
      if (result != null)
        result.offset = -1;
      // Offset -1 tells the caller to wait for more bytes and call again; no command is built.
      return null;
    } else {
      // 解密命令
      BitCipher.decrypt(data, zeroIndex - 1, zeroIndex);

      // Stays null until a cmd element is seen. A smses, calllogs, contacts, apps or file element
      // before it therefore throws, and an app element before it is ignored.
      ClientCommand command = null;
      InputStream is = null;
      try {

        // 分析XML
        boolean isDone = false;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        is = new ByteArrayInputStream(data);
        // The parser gets the whole data array as UTF-8, not only the bytes before zeroIndex; the
        // loop below stops at the root's closing tag.
        xpp.setInput(is, "utf-8");

        int eventType = xpp.getEventType();
        // Name of the first start tag; its matching end tag ends the parse and yields the offset.
        String rootName = "";
        boolean isFirst = true;
        // 属性指示
        Map attributeMap = new HashMap();

        do {
          if (eventType == XmlPullParser.END_DOCUMENT) {
            break;
          }

          switch (eventType) {

            case XmlPullParser.START_DOCUMENT:
              break;

            case XmlPullParser.START_TAG:

              if (isFirst) {
                rootName = xpp.getName();
                isFirst = false;
              }

              // Attributes belong to one element, so the map is cleared before each start tag's
              // attributes are copied in; lookups below only see the current element.
              attributeMap.clear();

              for (int i = 0; i < xpp.getAttributeCount(); i++) {
                attributeMap.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
              }

              // Some names match exactly and others ignore case. For example, "ping" gets the
              // unknown-command error code 2, while "getversion" still gives a GetVersionCommand.
              if (xpp.getName().equals("cmd")) {
                final String name = (String) attributeMap.get("name");
                if (name == null) {
                  throw new CommandException(0,
                      "Command argument don't have name property");
                }

                if (name.equals("GetInfo")) {
                  command = new GetInfoCommand(commandId);
                } else if (name.equals("Backup")) {
                  command = new BackupCmd(commandId);
                } else if (name.equals("GetAppList")) {
                  command = new GetAppListCommand(commandId);
                } else if (name.equals("Restore")) {
                  command = new RestoreCmd(commandId);
                } else if (name.equals("MountUsb")) {
                  command = new MountUsbCommand(commandId);
                } else if (name.equals("UnmountUsb")) {
                  command = new UnmountUsbCmd(commandId);
                } else if (name.equals("Ping")) {
                  command = new PingCommand(commandId);
                } else if (name.equalsIgnoreCase("TranseferFile")) {
                  command = new TransferFileCmd(commandId);
                } else if (name.equals("ProduceData")) {
                  // The type attribute is compared without case; a value other than small, normal
                  // or large, or none, leaves setMode uncalled.
                  ProduceDataCmd produceDataCmd = new ProduceDataCmd(commandId);
                  final String type = (String) attributeMap.get("type");
                  if ("small".equalsIgnoreCase(type)) {
                    produceDataCmd.setMode(DataSize.SMALL);
                  } else if ("normal".equalsIgnoreCase(type)) {
                    produceDataCmd.setMode(DataSize.NORMAL);
                  } else if ("large".equalsIgnoreCase(type)) {
                    produceDataCmd.setMode(DataSize.LARGE);
                  }
                  command = produceDataCmd;
                } else if (name.equalsIgnoreCase("ClearData")) {
                  command = new ClearDataCmd(commandId);
                } else if (name.equalsIgnoreCase("GetVersion")) {
                  command = new GetVersionCommand(commandId);
                } else if (name.equalsIgnoreCase("BackupAppData")) {
                  command = new BackupAppDataCmd(commandId);
                } else if (name.equalsIgnoreCase("RestoreAppData")) {
                  command = new RestoreAppDataCmd(commandId);
                } else if (name.equalsIgnoreCase("RootRequest")) {
                  command = new RootRequestCmd(commandId);
                } else {
                  // An unmatched name ends parsing with code 2; the missing-attribute and
                  // wrong-command errors below use code 0.
                  throw new CommandException(2,
                      "Command is unknown");
                }

              } else if (xpp.getName().equals("smses")) {
                // smses, calllogs and contacts share one rule. A Backup command reads the backup
                // attribute, a Restore command reads restore, and any other or no command throws.
                // Only the exact string "true" turns the item on, so "TRUE" or "yes" turn it off.
                if (command instanceof BackupCmd) {
                  BackupCmd backupCmd = (BackupCmd) command;
                  final String attr =
                      (String) attributeMap.get("backup");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have backup property");

                  if (attr.equals("true")) {
                    backupCmd.setBackupSmses(true);
                  } else {
                    backupCmd.setBackupSmses(false);
                  }
                } else if (command instanceof RestoreCmd) {
                  RestoreCmd restoreCmd = (RestoreCmd) command;
                  final String attr =
                      (String) attributeMap.get("restore");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have restore property");
                  if (attr.equals("true")) {
                    restoreCmd.setSmsesRestore(true);
                  } else {
                    restoreCmd.setSmsesRestore(false);
                  }
                } else {
                  throw new CommandException(0,
                      "The command name error");
                }
              } else if (xpp.getName().equals("calllogs")) {
                if (command instanceof BackupCmd) {
                  BackupCmd backupCmd = (BackupCmd) command;
                  final String attr =
                      (String) attributeMap.get("backup");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have backup property");

                  if (attr.equals("true")) {
                    backupCmd.setBackupCallLogs(true);
                  } else {
                    backupCmd.setBackupCallLogs(false);
                  }
                } else if (command instanceof RestoreCmd) {
                  RestoreCmd restoreCmd = (RestoreCmd) command;
                  final String attr =
                      (String) attributeMap.get("restore");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have restore property");
                  if (attr.equals("true")) {
                    restoreCmd.setCallLogsRestore(true);
                  } else {
                    restoreCmd.setCallLogsRestore(false);
                  }
                } else {
                  throw new CommandException(0,
                      "The command name error");
                }
              } else if (xpp.getName().equals("contacts")) {
                if (command instanceof BackupCmd) {
                  BackupCmd backupCmd = (BackupCmd) command;
                  final String attr =
                      (String) attributeMap.get("backup");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have backup property");
                  if (attr.equals("true")) {
                    backupCmd.setBackupContacts(true);
                  } else {
                    backupCmd.setBackupContacts(false);
                  }
                } else if (command instanceof RestoreCmd) {
                  RestoreCmd restoreCmd = (RestoreCmd) command;
                  final String attr =
                      (String) attributeMap.get("restore");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have restore property");

                  if (attr.equals("true")) {
                    restoreCmd.setContactsRestore(true);
                  } else {
                    restoreCmd.setContactsRestore(false);
                  }
                } else {
                  throw new CommandException(0,
                      "The command name error");
                }
              } else if (xpp.getName().equals("apps")) {
                final String attr = (String) attributeMap.get("backup");
                if (attr == null) {
                  throw new CommandException(0,
                      "Argument don't have backup property");
                }

                // The backup attribute is checked before the command type, so a missing attribute
                // is reported even when the command is not Backup.
                if (!(command instanceof BackupCmd))
                  throw new CommandException(0,
                      "The command name error");
                BackupCmd backupCmd = (BackupCmd) command;
                if (attr.equals("true")) {
                  backupCmd.setBackupApps(true);
                } else {
                  backupCmd.setBackupApps(false);
                }

                String type = (String) attributeMap.get("type");
                // type absent or "all" gives 1 total item; any other value gives 2.
                if (type == null || type.equals("all")) {
                  backupCmd.setTotalItems(1);
                } else {
                  backupCmd.setTotalItems(2);
                }
              } else if (xpp.getName().equals("app")) {
                // For Backup, an app element can only switch app backup on; any value other than
                // "true" keeps what apps set earlier. For the app-data commands it gives the
                // trimmed package name, rejected if missing or empty. Any other command ignores
                // it.
                if (command instanceof BackupCmd) {
                  BackupCmd backupCmd = (BackupCmd) command;
                  final String attr =
                      (String) attributeMap.get("backup");
                  if (TextUtils.isEmpty(attr))
                    throw new CommandException(0,
                        "Argument don't have backup property");
                  if (attr.equals("true")) {
                    backupCmd.setBackupApps(true);
                  }
                } else if (command instanceof BackupAppDataCmd) {
                  BackupAppDataCmd cmd = (BackupAppDataCmd) command;
                  final String attr = (String) attributeMap.get("package");
                  if (TextUtils.isEmpty(attr))
                    throw new CommandException(0,
                        "Argument don't have backup property");
                  cmd.setPackageName(attr.trim());
                } else if (command instanceof RestoreAppDataCmd) {
                  RestoreAppDataCmd cmd = (RestoreAppDataCmd) command;
                  final String attr = (String) attributeMap.get("package");
                  if (TextUtils.isEmpty(attr))
                    throw new CommandException(0,
                        "Argument don't have backup property");
                  cmd.setPackageName(attr.trim());
                }
              } else if (xpp.getName().equals("file")) {
                // Only valid for TransferFileCmd, which is set through the FileCommand setters;
                // both size and md5sum are required.
                if (command instanceof TransferFileCmd) {
                  FileCommand cmd = (FileCommand) command;
                  final String attr = (String) attributeMap.get("size");
                  if (attr == null)
                    throw new CommandException(0,
                        "Argument don't have size property");
                  // Parsed as a long, so a size past the int range, e.g. 3000000000, is kept
                  // exactly.
                  final long size = Long.parseLong(attr);
                  cmd.setSize(size);

                  final String md5sum =
                      (String) attributeMap.get("md5sum");
                  if (md5sum == null)
                    throw new CommandException(0,
                        "Argument don't have md5Str property");

                  cmd.setMd5sum(md5sum);
                } else {
                  throw new CommandException(0,
                      "The command name error");
                }
              }

              break;

            case XmlPullParser.END_TAG:
              if (xpp.getName().equals(rootName)) {
                isDone = true;

                final String desc = xpp.getPositionDescription();

                Matcher matcher = offsetPattern.matcher(desc);
                while (matcher.find()) {
                  final String txt = matcher.group();
                  // substring(1) drops the colon, so the match ":57" gives end 57.
                  int end = Integer.parseInt(txt.substring(1));

                  // A zero terminator at end is counted as used: with data[57] == 0 the offset
                  // becomes 58, so the next parse starts after it.
                  if (data.length > end) {
                    if (data[end] == 0)
                      end++;
                  }

                  // With a ParseResult, the offset is stored and the command is returned at once;
                  // the finally block still closes the stream.
                  if (result != null) {
                    result.offset = end;
                    // 已取得结束偏移量，不再继续读取后面的数据
                    return command;
                  }

                  // Without a ParseResult, only the first match is used; isDone then ends the loop
                  // after one more next() call.
                  break;
                }

              }
              break;

            default:
              break;
          }

          // Moves to the next event before reading its type; a cut-off document makes next() throw
          // XmlPullParserException, which is handled below as incomplete data.
          xpp.next();

          eventType = xpp.getEventType();
        } while (!isDone);
      } catch (XmlPullParserException e) {
        // Parser and stream errors count as a partial command: offset -1 and a null command ask
        // the caller for more data. CommandException is not caught and reaches the caller, with
        // the stream still closed by finally.
        Logger.logErrorWithModule("CommandParser",
            "Parse cmd error, may need to receive more data" + e.toString());
        Logger.logException(e);
        // 加密的指令不完整，需要更多数据
        if (result != null)
          result.offset = -1;
        command = null;
      } catch (IOException e) {
        Logger.logErrorWithModule("CommandParser",
            "Parse cmd error, may need to receive more data" + e.toString());
        Logger.logException(e);
        // 加密的指令不完整，需要更多数据
        if (result != null)
          result.offset = -1;
        command = null;
      } finally {
        try {
          if (is != null) {
            is.close();
            is = null;
          }
        } catch (IOException e) {
          Logger.logErrorWithModule("CommandParser", e.toString());
          Logger.logException(e);
        }
      }

      // Reached when no ParseResult was given, when the position description had no digits, or
      // after a caught error, in which case it is null.
      return command;
    }
  }

}
