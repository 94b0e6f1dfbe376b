/*
 * Predicate over AppInfo, implemented by the system and user package filters.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.AppInfo;

public interface PackageFilter {
	boolean accept(AppInfo appInfo);
}
