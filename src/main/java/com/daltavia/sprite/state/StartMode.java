/*
 * Tells whether the app was started from the PC or the phone.
 */
package com.daltavia.sprite.state;

/**
 * ROM Sprite start mode, start by PC or start by phone
 *
 */
public enum StartMode
{
    START_PC,
    START_PHONE
}
