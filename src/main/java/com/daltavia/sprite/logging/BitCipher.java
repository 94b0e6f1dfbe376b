/*
 * The byte cipher of the PC protocol. A message is its UTF-8 bytes, then one zero byte that ends it.
 * encrypt and decrypt change in place the bytes from index 0 to last (inclusive); end is the index of
 * the zero terminator, which stays as it is. Each byte is rotated by 3 bits (left to encrypt, right to
 * decrypt): the two are inverse, and a rotation turns no non-zero byte into zero, so the only zero
 * in an encrypted message is still its terminator.
 */
package com.daltavia.sprite.logging;

public final class BitCipher {
    private BitCipher() {
    }

    public static void encrypt(byte[] data, int last, int end) {
        for (int i = 0; i <= last; i++) {
            int b = data[i] & 0xff;
            data[i] = (byte) ((b << 3) | (b >>> 5));
        }
    }

    public static void decrypt(byte[] data, int last, int end) {
        for (int i = 0; i <= last; i++) {
            int b = data[i] & 0xff;
            data[i] = (byte) ((b >>> 3) | (b << 5));
        }
    }
}
