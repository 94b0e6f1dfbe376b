/*
 * Accepts an app whose flags equal 1, or whose APK path does not name a readable file.
 */
package com.daltavia.sprite.helper;

import java.io.File;

import com.daltavia.sprite.contact.AppInfo;

/**
 * @category 过滤系统文件的filter
 */
final class SystemPackageFilter implements PackageFilter {
	@Override
	public final boolean accept(AppInfo pkg) {
		if (pkg.getFlags() == 1)
			return true;
		if (!(new File(pkg.getApkPath())).canRead())
			return true;
		return false;
	}
}
