/*
 * Stand-in for the PC assistant: connects to the phone app's TCP port, sends one command (and,
 * with a file, a TranseferFile header with the file's size and md5sum followed by its bytes),
 * then prints each message the phone sends back, decrypted with the app's BitCipher. A file the
 * phone announces with <file size md5sum> is saved and its md5sum checked.
 *
 *   java ... com.daltavia.sprite.stubs.PcClient PORT 'COMMAND_XML' [UPLOAD_FILE] [SAVE_AS]
 *
 * It stops once the phone has been silent for 3 s (-Didle=ms) or has closed the connection.
 */
package com.daltavia.sprite.stubs;

import com.daltavia.sprite.logging.BitCipher;
import com.daltavia.sprite.logging.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PcClient {
    private static final Pattern FILE = Pattern.compile("<file size=\"(\\d+)\" md5sum=\"(\\w*)\"");

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PcClient PORT COMMAND_XML [UPLOAD_FILE] [SAVE_AS]");
            System.exit(2);
        }
        String host = System.getProperty("host", "localhost");
        String saveAs = args.length > 3 ? args[3] : "received.zip";
        try (Socket socket = new Socket(host, Integer.parseInt(args[0]))) {
            OutputStream out = socket.getOutputStream();
            out.write(message(args[1]));
            if (args.length > 2 && !args[2].isEmpty()) {
                File upload = new File(args[2]);
                out.write(message("<cmd name=\"TranseferFile\"><file size=\"" + upload.length()
                        + "\" md5sum=\"" + FileUtils.md5(upload) + "\"/></cmd>"));
                out.write(Files.readAllBytes(upload.toPath()));
            }
            out.flush();
            socket.setSoTimeout(Integer.parseInt(System.getProperty("idle", "3000")));
            read(socket.getInputStream(), saveAs);
        }
    }

    /** The command's UTF-8 bytes and a zero byte, encrypted as the phone decrypts them. */
    public static byte[] message(String xml) {
        byte[] text = xml.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[text.length + 1];
        System.arraycopy(text, 0, data, 0, text.length);
        BitCipher.encrypt(data, data.length - 2, data.length - 1);
        return data;
    }

    private static void read(InputStream in, String saveAs) throws Exception {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long fileLeft = 0;
        String fileMd5 = null;
        OutputStream file = null;
        byte[] buffer = new byte[8192];
        while (true) {
            int count;
            try {
                count = in.read(buffer);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (count == -1) {
                break;
            }
            int i = 0;
            while (i < count) {
                if (fileLeft > 0) {
                    int n = (int) Math.min(fileLeft, count - i);
                    file.write(buffer, i, n);
                    i += n;
                    fileLeft -= n;
                    if (fileLeft == 0) {
                        file.close();
                        String md5 = FileUtils.md5(new File(saveAs));
                        System.out.println("[saved " + new File(saveAs).length() + " bytes to " + saveAs
                                + ", md5sum " + (fileMd5.equals(md5) ? "ok" : "WRONG") + "]");
                    }
                } else if (buffer[i] == 0) {
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    i++;
                    byte[] withZero = new byte[data.length + 1];
                    System.arraycopy(data, 0, withZero, 0, data.length);
                    BitCipher.decrypt(withZero, data.length - 1, data.length);
                    String text = new String(withZero, 0, data.length, StandardCharsets.UTF_8);
                    System.out.println(text);
                    Matcher m = FILE.matcher(text);
                    if (m.find()) {
                        fileLeft = Long.parseLong(m.group(1));
                        fileMd5 = m.group(2);
                        file = new FileOutputStream(saveAs);
                    }
                } else {
                    pending.write(buffer[i++]);
                }
            }
        }
        if (pending.size() > 0) {
            System.out.println("[" + pending.size() + " bytes without an end]");
        }
    }
}
