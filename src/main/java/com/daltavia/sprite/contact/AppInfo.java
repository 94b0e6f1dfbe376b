/*
 * AppInfo describes an installed application: icon path, version name and code, label, package
 * name, source directory, flags and a permission list. Identity rests on the package name alone,
 * so two instances with different versions or labels still count as equal in sets and maps.
 */
package com.daltavia.sprite.contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppInfo {
	private String iconPath;
	private String version;
	private String label;
	private String packageName;
	private String sourceDir;
	private int versionCode;
	private int flags;
	/**
	 * Starts as an empty ArrayList, so it is never null.
	 */
	private List permissions;

	public AppInfo(String iconPath, String version, String label, String packageName,
			String sourceDir, int versionCode, int flags) {
		this.iconPath = iconPath;
		this.version = version;
		this.label = label;
		this.packageName = packageName;
		this.sourceDir = sourceDir;
		this.versionCode = versionCode;
		this.flags = flags;
		permissions = new ArrayList();
	}

	public final String getIconPath() {
		return iconPath;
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

	public final String getVersion() {
		return version;
	}

	public final String getLabel() {
		return label;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSourceDir() {
		return sourceDir;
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
		int hash = 17;
		// Uses only packageName, matching equals: packageName.hashCode() * 37 + 17.
		return packageName.hashCode() * 37 + hash;
	}
	public final String toString() {
		return "App [ "+packageName+","+label+" ]";
	}
}
