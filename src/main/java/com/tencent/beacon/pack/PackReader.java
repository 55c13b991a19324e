/*
 * Wraps the array without copying; the buffer's position is the read cursor, and each readHead
 * advances it by the count it returns. Reading past the end throws BufferUnderflowException.
 */
package com.tencent.beacon.pack;

import java.nio.ByteBuffer;

/**
 * Reads a tagged binary pack. Each field starts with a head byte: the type in its low four bits
 * and the tag in its high four; tag 15 means the tag is in the next byte.
 */
public final class PackReader {
    public final ByteBuffer buffer;

    public PackReader(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
    }

    /**
     * The head of one field.
     */
    public static final class Head {
        public byte type;
        public int tag;
    }

    /**
     * Reads the next head into head and returns how many bytes it took.
     */
    public int readHead(Head head) {
        byte first = this.buffer.get();
        head.type = (byte) (first & 15);
        // Example: 0x3A gives type 10 and tag 3 in one byte; 0xF2 gives type 2 and tag 15, so the
        // next byte holds the tag.
        head.tag = (first & 240) >> 4;
        if (head.tag == 15) {
            // The mask keeps the byte unsigned, so 200 stays 200 instead of -56.
            head.tag = this.buffer.get() & 255;
            return 2;
        }
        return 1;
    }
}
