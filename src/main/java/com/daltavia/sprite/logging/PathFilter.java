/*
 * Chooses the files and directories that FileUtils.zip and FileUtils.chmodRecursive take in: accept
 * returns true for a path to take (a directory left out is left out with all it holds).
 */
package com.daltavia.sprite.logging;

import java.io.File;

public interface PathFilter {
    boolean accept(File file);
}
