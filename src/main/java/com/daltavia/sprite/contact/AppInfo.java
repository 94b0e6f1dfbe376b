/*
 * AppInfo describes an installed application: data folder, APK path, label, package name,
 * version name and code, flags and a permission list. Identity rests on the package name alone,
 * so two instances with different versions or labels still count as equal in sets and maps.
 */
package com.daltavia.sprite.contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppInfo {
	private String dataDir;
	private String apkPath;
	private String label;
	private String packageName;
	private String versionName;
	private int versionCode;
	private int flags;
	/**
	 * Starts as an empty ArrayList, so it is never null.
	 */
	private List permissions;

	public AppInfo(String dataDir, String apkPath, String label, String packageName,
			String versionName, int versionCode, int flags) {
		this.dataDir = dataDir;
		this.apkPath = apkPath;
		this.label = label;
		this.packageName = packageName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.flags = flags;
		permissions = new ArrayList();
	}

	public final String getDataDir() {
		return dataDir;
	}

	/**
	 * A null array is ignored and the earlier list is kept. Otherwise the list becomes a
	 * fixed-size view backed by the given array, so later writes into that array show through.
	 */
	public final void setPermissions(String[] strings) {
		if (strings != null) {
			permissions = Arrays.asList(strings);
		}
	}

	public final String getApkPath() {
		return apkPath;
	}

	public final String getLabel() {
		return label;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final int getVersionCode() {
		return versionCode;
	}

	public final int getFlags() {
		return flags;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof AppInfo))
			return false;
		AppInfo app = (AppInfo) obj;
		// Only packageName is compared; every other field is ignored.
		return packageName.equals(app.packageName);
	}

	public final int hashCode() {
		// Uses only packageName, matching equals: packageName.hashCode() * 37 + 17.
		return packageName.hashCode() * 37 + 17;
	}
	public final String toString() {
		return "App [ "+packageName+","+label+" ]";
	}
}
