/*
 * Reads consecutive 32-bit little-endian words from a byte array, advancing offset by four bytes
 * per call. With color set, bytes 0 and 2 swap places, so bytes in R, G, B, A order become an ARGB
 * int.
 */
package com.torlelin.uiautomator.test;

class MyBuffer {

    byte[] buf;
    int offset = 0;

    public MyBuffer(byte[] buf) {
        this.buf = buf;
    }

    public int next(boolean color) {
        int byte3 = buf[offset + 3];
        int byte2 = buf[offset + 2];
        int byte1 = buf[offset + 1];
        int byte0 = buf[offset];
        offset += 4;

        if (color) {
            return (((byte3) & 0xff) << 24) + ((byte2) & 0xff) + (((byte1) & 0xff) << 8) + (((byte0) & 0xff) << 16);
        } else {
            return (((byte3) & 0xff) << 24) + (((byte2) & 0xff) << 16) + (((byte1) & 0xff) << 8) + ((byte0) & 0xff);
        }
    }
}
