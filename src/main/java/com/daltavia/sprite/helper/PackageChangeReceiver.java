/*
 * Keeps the owner's packages map in step with install, removal and replacement broadcasts. Each
 * branch takes the package name from the intent's data string, then adds, drops or rebuilds that
 * map entry. The add and replace branches query PackageManager for the current PackageInfo and
 * wrap it in an AppInfo. Removals and additions that belong to a replacement are ignored, which
 * leaves the PACKAGE_REPLACED branch to refresh the entry.
 */
package com.daltavia.sprite.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.logging.Logger;

/**
 * @category [响应程序改变广播接收器]处理应用安装(卸载)，替换等消息
 * @see BroadcastReceiver
 */
final class PackageChangeReceiver extends BroadcastReceiver {
	final ApplicationApi owner;

	private PackageChangeReceiver(ApplicationApi owner) {
		this.owner = owner;
	}

	/**
	 * The byte argument is ignored; this constructor only forwards to the private one.
	 */
	PackageChangeReceiver(ApplicationApi owner, byte unused) {
		this(owner);
	}

	/**
	 * @category [响应程序安装]对传送过来的intent进行解析
	 * @param context
	 *            到sprite上下文的连接
	 * @param intent
	 *            搜集到的程序安装相关数据和信息
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
				// Package replacing is not handled here
				return;
			}
			String str = intent.getDataString();
			// Takes the text after the first colon, so "package:com.example.app" gives
			// "com.example.app"; with no colon, indexOf returns -1 and the whole string is kept.
			String pkgName = str.substring(str.indexOf(":") + 1);

			// A package already in the map is left untouched, so a repeated broadcast adds
			// nothing.
			if (!this.owner.packages.containsKey(pkgName)) {
				int count = this.owner.packages.size();
				PackageManager pm = this.owner.context.getPackageManager();
				PackageInfo pi;
				try {
					pi = pm.getPackageInfo(pkgName,
							PackageManager.GET_PERMISSIONS);
					String dataDir = pi.applicationInfo.dataDir;
					String sourceDir = pi.applicationInfo.sourceDir;
					String label = pi.applicationInfo.loadLabel(pm).toString();
					String packageName = pi.packageName;
					String version = pi.versionName;
					int versionCode = pi.versionCode;
					String[] permissions = pi.requestedPermissions;
					AppInfo pkg = null;
					// The last AppInfo argument is 0 when the ApplicationInfo.FLAG_SYSTEM bit
					// (value 1) is clear and 1 when it is set; the package filters compare
					// getFlags against these two values.
					if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						pkg = new AppInfo(dataDir, sourceDir, label,
								packageName, version, versionCode, 0);
					} else {
						pkg = new AppInfo(dataDir, sourceDir, label,
								packageName, version, versionCode, 1);
					}
					pkg.setPermissions(permissions);
					this.owner.packages.put(pkg.getPackageName(), pkg);
					Logger.logDebugWithModule("ApplicationAPI",
							"Old package set size:" + count
									+ " Package installed " + pkgName
									+ " Then package set size is "
									+ this.owner.packages.size());
				} catch (PackageManager.NameNotFoundException e) {
					// If the package cannot be found when it is queried, the trace is printed and
					// the map stays as it was.
					e.printStackTrace();
				}

			}

		} else if (intent.getAction()
				.equals("android.intent.action.PACKAGE_REMOVED")) {
			if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
				// This Package remove for replace will not handled.
				return;
			}
			String str = intent.getDataString();
			int count = this.owner.packages.size();
			String pkgName = str.substring(str.indexOf(":") + 1);
			// Removing a name that is not in the map changes nothing.
			this.owner.packages.remove(pkgName);
			Logger.logDebugWithModule("ApplicationAPI", "Old package set size:"
					+ count + "after  Package remove " + pkgName
					+ " Then package set size is " + this.owner.packages.size());
		} else if (intent.getAction()
				.equals("android.intent.action.PACKAGE_REPLACED")) {
			String str = intent.getDataString();
			String pkgName = str.substring(str.indexOf(":") + 1);
			// Only packages already tracked are refreshed; a name not in the map is ignored here.
			if (this.owner.packages.containsKey(pkgName)) {
				PackageManager pm = this.owner.context.getPackageManager();
				try {
					int count = this.owner.packages.size();
					PackageInfo pi = pm.getPackageInfo(pkgName,
							PackageManager.GET_PERMISSIONS);
					AppInfo pkg = null;
					String dataDir = pi.applicationInfo.dataDir;
					String sourceDir = pi.applicationInfo.sourceDir;
					String label = pi.applicationInfo.loadLabel(pm).toString();
					String packageName = pi.packageName;
					String version = pi.versionName;
					int versionCode = pi.versionCode;
					String[] permissions = pi.requestedPermissions;
					if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						pkg = new AppInfo(dataDir, sourceDir, label,
								packageName, version, versionCode, 0);
					} else {
						pkg = new AppInfo(dataDir, sourceDir, label,
								packageName, version, versionCode, 1);
					}
					pkg.setPermissions(permissions);
					this.owner.packages.remove(pkgName);
					this.owner.packages.put(pkg.getPackageName(), pkg);
					Logger.logDebugWithModule("ApplicationAPI",
							"Old package set size:" + count + "After  package replace "
									+ pkgName + " Then package set size is "
									+ this.owner.packages.size());

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
		}

	}
}
