/*
 * Raised when a file or directory that app data backup or restore needs can't be created or read.
 */
package com.daltavia.sprite.logging;

public final class FileAccessException extends Exception {

    public FileAccessException(String message) {
        super(message);
    }
}
