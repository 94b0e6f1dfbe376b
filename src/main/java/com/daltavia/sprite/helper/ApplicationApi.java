/*
 * Keeps a cache of installed packages keyed by package name, and zips or restores an app's data
 * directory using chmod and chown commands run through SuperUser.execute. The single instance
 * comes from getInstance. setContext must be called before init, loadPackages or restoreData,
 * because each of them reads the context. init starts a loader thread and registers a receiver for
 * package add, replace and remove broadcasts. getPackages and countFiltered block on this object's
 * monitor until the loaded flag is true and they are notified, and stop unregisters the receiver
 * that init registered.
 */
package com.daltavia.sprite.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.logging.FileAccessException;
import com.daltavia.sprite.logging.FileUtils;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.logging.PathFilter;
import com.daltavia.sprite.logging.SuperUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplicationApi {

	@SuppressWarnings("unused")
	public static PackageFilter systemFilter = new SystemPackageFilter();
	@SuppressWarnings("unused")
	public static PackageFilter userFilter = new UserPackageFilter();
	/**
	 * Maps package name to AppInfo; a later entry with the same name replaces the earlier one.
	 */
	Map packages = new ConcurrentHashMap();
	/**
	 * Gate for getPackages and countFiltered, which wait on this object until it is true.
	 */
	boolean loaded = false;
	Context context;
	private PackageChangeReceiver receiver = new PackageChangeReceiver(this, (byte) 0);

	/**
	 * Holder idiom: the instance is created when getInstance first touches this class.
	 */
	static class ApplicationApiHolder {
		static ApplicationApi instance = new ApplicationApi();
	}

	private ApplicationApi() {

	}

	ApplicationApi(byte unused) {
		this();
	}

	public static ApplicationApi getInstance() {
		return ApplicationApiHolder.instance;
	}

	/**
	 * Zips the app's data directory into path/fileName. Before writing, the target directory is
	 * made ready. A plain file at that path is deleted and replaced by a directory, and failure
	 * there throws. A missing directory is created and the result is not checked.
	 */
	public static void backupPackage(AppInfo ai, String path, String fileName,
			PathFilter filter) throws FileAccessException, IOException {

		// fix permissions: readable for the zip, writable by no other app
		FileUtils.chmodRecursive(ai.getDataDir(), "755", "764", filter);

		File fpath = new File(path);

		if (fpath.exists() && fpath.isDirectory() == false) {
			fpath.delete();
			if (!fpath.mkdirs())
				throw new FileAccessException("Can't create dir : " + path);
		} else if (!fpath.exists()) {
			fpath.mkdirs();
		}

		// One trailing slash is stripped so the name joins cleanly: "/sdcard/bk/" and "a.zip" give
		// "/sdcard/bk/a.zip".
		File target = new File(path.replaceAll("/$", "") + "/" + fileName);

		BufferedOutputStream zipos = null;
		try {
			zipos = new BufferedOutputStream(new FileOutputStream(target));
			FileUtils.zip(ai.getDataDir(), zipos, "Example databackup", filter);
			zipos.flush();
			// Flush first so the buffered bytes reach the file before its mode is changed through
			// the shell.
			SuperUser.execute("chmod 764 " + target);
		} finally {
			if (zipos != null) {
				try {
					zipos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Unzips an archive under /data/data and hands the package's directory back to it. The uid
	 * comes from the PackageManager through the singleton's context, so setContext must have run.
	 * An uninstalled package becomes a FileAccessException before anything is written.
	 */
	public static void restoreData(String packageId, String path)
			throws FileAccessException, IOException {
		File src = new File(path);
		if (!src.exists() || !src.isFile())
			throw new FileAccessException(path
					+ " doesn't exists or isn't a file");
		int uid;
		try {
			uid = getInstance().context.getPackageManager().getApplicationInfo(packageId, 0).uid;
		} catch (PackageManager.NameNotFoundException e) {
			throw new FileAccessException(packageId + " isn't installed");
		}

		// Opens the data directory fully so the extraction can overwrite files already there.
		FileUtils.chmodRecursive("/data/data/" + packageId, "777", "777",
				FileUtils.defaultFilter);

		BufferedInputStream zipis = null;
		try {
			zipis = new BufferedInputStream(new FileInputStream(new File(path)));
			// The destination is /data/data itself, so the entry paths inside the archive decide
			// which directory is written.
			FileUtils.unzip(zipis, "/data/data");
			// the restored files go back to the app, private to it
			SuperUser.execute("chown -R " + uid + ":" + uid + " '/data/data/" + packageId + "'");
			// Modes are narrowed again only after ownership is back with the app's uid.
			FileUtils.chmodRecursive("/data/data/" + packageId, "771", "660",
					FileUtils.defaultFilter);
		} finally {
			if (zipis != null) {
				try {
					zipis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Counts cached packages the filter does not accept; accepted ones are skipped. wait releases
	 * the monitor, so a synchronized loader can run in the meantime.
	 */
	private synchronized int countFiltered(PackageFilter filter)
			throws InterruptedException {
		while (!loaded)
			wait();

		int result = 0;
		Iterator i = packages.values().iterator();
		while (i.hasNext()) {
			AppInfo ai = (AppInfo) i.next();
			if (filter.accept(ai))
				continue;
			result++;
		}
		return result;
	}

	/**
	 * Reads every installed package with its requested permissions and puts one AppInfo per
	 * package into the cache, replacing any entry with the same name.
	 */
	final synchronized void loadPackages() {

		PackageManager pm = context.getPackageManager();
		List installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		for (int i = 0; i < installed.size(); i++) {
			PackageInfo p = (PackageInfo) installed.get(i);
			String dataDir = p.applicationInfo.dataDir;
			String apkPath = p.applicationInfo.sourceDir;
			String appName = p.applicationInfo.loadLabel(pm).toString();
			String packageName = p.packageName;
			String versionName = p.versionName;
			int versionCode = p.versionCode;
			String[] permissions = p.requestedPermissions;

			// app name: keep the text after the first nbsp up to the next nbsp
			int start = 0;
			int end = 0;

			start = appName.indexOf("\u00a0");
			if (start == -1) {
				start = 0;
			} else {
				start += 1;
			}

			end = appName.indexOf("\u00a0", start);
			if (end == -1) {
				end = appName.length();
			}

			appName = appName.substring(start, end);
			AppInfo app;

			// The last AppInfo argument is 0 for apps without FLAG_SYSTEM and 1 for system apps.
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				app = new AppInfo(dataDir, apkPath, appName, packageName,
						versionName, versionCode, 0);
			} else {
				app = new AppInfo(dataDir, apkPath, appName, packageName,
						versionName, versionCode, 1);

			}

			app.setPermissions(permissions);

			Logger.logDebugWithModule("ApplicationAPI", "Find an package "
					+ app.toString());

			this.packages.put(app.getPackageName(), app);

		}

	}

	private synchronized void registerPackageReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Does not wait for loading: before the cache is filled, or for an unknown name, it returns
	 * null.
	 */
	public final synchronized AppInfo getPackage(String packageName) {
		return (AppInfo) packages.get(packageName);
	}

	/**
	 * Same waiting and filter rule as countFiltered, but returns a new list of the packages the
	 * filter does not accept, in the map's iteration order.
	 */
	public final synchronized List getPackages(PackageFilter filter)
			throws InterruptedException {
		while (!loaded)
			wait();

		List result = new LinkedList();
		Iterator i = packages.values().iterator();
		while (i.hasNext()) {
			AppInfo ai = (AppInfo) i.next();
			if (filter.accept(ai))
				continue;
			result.add(ai);
		}
		return result;
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The loader thread starts before the receiver is registered; both rely on the context set
	 * earlier.
	 */
	public final void init() {
		new ApplicationInitThread(this).start();
		registerPackageReceiver();
	}

	/**
	 * Counts the packages systemFilter does not accept, blocking until loading is done.
	 */
	public final synchronized int countPackages() throws InterruptedException {
		return countFiltered(systemFilter);
	}

	/**
	 * Removes the receiver registered by init, so init must have run first.
	 */
	public final synchronized void stop() {
		context.unregisterReceiver(receiver);
	}

}
