/*
 * Chooses the cache implementation once, when getInstance first initializes this class, by
 * comparing the parsed SDK level with ECLAIR.
 */
package com.daltavia.sprite.helper;

import android.os.Build;

final class GroupCacheHolder {

	static GroupCacheBase instance;

	static {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
			instance = new DonutGroupCache();
		} else {
			instance = new SystemGroupCache();
		}
	}
}
