/*
 * File helpers of the backup jobs: the pim backup zip (createZip, then addEntry before each part is
 * written), an app's data directory zipped with its own name as the top folder (zip) and unzipped
 * back under the parent folder (unzip), permissions set through the root shell (chmodRecursive:
 * one mode for directories, one for files), and the md5 of a file as 32 lowercase hex digits.
 */
package com.daltavia.sprite.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    /** Takes every path. */
    public static PathFilter defaultFilter = new PathFilter() {
        @Override
        public boolean accept(File file) {
            return true;
        }
    };

    private FileUtils() {
    }

    public static ZipOutputStream createZip(String path, String comment) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        zos.setComment(comment);
        return zos;
    }

    /**
     * Starts the entry that the next writes to zos go into.
     */
    public static void addEntry(ZipOutputStream zos, String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
    }

    /**
     * Writes srcPath and what it holds to os as a zip whose entries start with srcPath's own name;
     * os is left open.
     */
    public static void zip(String srcPath, OutputStream os, String comment, PathFilter filter)
            throws IOException, FileAccessException {
        File src = new File(srcPath);
        ZipOutputStream zos = new ZipOutputStream(os);
        zos.setComment(comment);
        addTree(zos, src, src.getName(), filter);
        zos.finish();
    }

    private static void addTree(ZipOutputStream zos, File file, String name, PathFilter filter)
            throws IOException, FileAccessException {
        if (!filter.accept(file)) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new FileAccessException("Can't read dir : " + file);
            }
            zos.putNextEntry(new ZipEntry(name + "/"));
            for (File child : children) {
                addTree(zos, child, name + "/" + child.getName(), filter);
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            InputStream is = new FileInputStream(file);
            try {
                copy(is, zos);
            } finally {
                is.close();
            }
        }
    }

    /**
     * Writes every entry of the zip read from is under destDir; is is left open.
     */
    public static void unzip(InputStream is, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            try {
                copy(zis, os);
            } finally {
                os.close();
            }
        }
    }

    /**
     * Gives path and, below it, each accepted directory dirMode and each accepted file fileMode
     * (octal, as chmod takes them). A directory is changed before it is listed. A missing path is
     * left alone.
     */
    public static void chmodRecursive(String path, String dirMode, String fileMode, PathFilter filter)
            throws IOException, FileAccessException {
        File file = new File(path);
        if (!file.exists() || !filter.accept(file)) {
            return;
        }
        SuperUser.execute("chmod " + (file.isDirectory() ? dirMode : fileMode) + " '" + path + "'");
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                chmodRecursive(child.getPath(), dirMode, fileMode, filter);
            }
        }
    }

    /**
     * The file's md5 in lowercase hex, or null when it can't be read.
     */
    public static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            } finally {
                is.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            Logger.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
