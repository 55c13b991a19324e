package com.tencent.beacon.pack;

import java.nio.ByteBuffer;

/**
 * Reads a tagged binary pack. Each field starts with a head byte: the type in its low four bits
 * and the tag in its high four; tag 15 means the tag is in the next byte.
 */
public final class a_2 {
    public final ByteBuffer a;

    public a_2(byte[] data) {
        this.a = ByteBuffer.wrap(data);
    }

    /**
     * The head of one field.
     */
    public static final class a_3 {
        public byte a;
        public int b;
    }

    /**
     * Reads the next head into head and returns how many bytes it took.
     */
    public int a(a_3 head) {
        byte first = this.a.get();
        head.a = (byte) (first & 15);
        head.b = (first & 240) >> 4;
        if (head.b == 15) {
            head.b = this.a.get() & 255;
            return 2;
        }
        return 1;
    }
}
