/*
 * A single static field, shared across all parsing, that text handlers read to learn which element
 * a TEXT event belongs to.
 */
package com.daltavia.sprite.contacts;

/**
 * Holds the name of the XML tag currently being parsed.
 */
final class TagState {

    static String currentTag = null;

}
