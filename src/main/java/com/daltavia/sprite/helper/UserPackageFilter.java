/*
 * Accepts an app whose flags equal 0, or whose APK path does not name a readable file.
 */
package com.daltavia.sprite.helper;

import java.io.File;

import com.daltavia.sprite.contact.AppInfo;

/**
 * @category 过滤用户文件的filter
 */
final class UserPackageFilter implements PackageFilter {
	@Override
	public final boolean accept(AppInfo pkg) {
		if (pkg.getFlags() == 0)
			return true;
		if (!(new File(pkg.getApkPath())).canRead())
			return true;
		return false;
	}
}
