/*
 * Final class with no members, fields or methods.
 */
package com.daltavia.sprite;

public final class SpriteUtils {
}
