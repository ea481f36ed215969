/*
 * Implements a 256-bit iterated hash over 64-byte blocks. update buffers bytes and compresses each
 * full block into the eight-word state. digest pads the message, writes the state out as 32 bytes
 * and resets, so one instance can be reused for the next message.
 */
package cn.com.brivotia.mobile.android.device;

public class DigestEngine {

    /**
     * Chaining state: index 7 holds the first output word and index 0 the last.
     */
    private int[] state = new int[8];
    private final byte[] buffer = new byte[64];
    private final boolean unusedFlag;
    /**
     * Number of bytes waiting in buffer, from 0 to 63.
     */
    private int bufferOffset;
    /**
     * Total message length in bits, written into the padding by digest.
     */
    private long bitCount;

    public DigestEngine() {
        unusedFlag = false;
        reset();
    }

    private final int p0(int value) {
        int rotated = rotateLeft(value, 9) ^ value;
        return rotateLeft(value, 17) ^ rotated;
    }

    private final int rotateLeft(int value, int distance) {
        // Java masks int shift counts to 5 bits, so -distance acts as 32 - distance, and a
        // distance of 32 or more rotates by distance mod 32.
        return value >>> -distance | value << distance;
    }

    private final int ff0(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * Compresses the 64 buffered bytes into state: 16 big-endian words are expanded to 68, paired
     * into 64 more by XOR, and run through 64 rounds on a copy of state.
     */
    private final void processBlock() {
        int[] words = new int[68];
        int[] wordsPrime = new int[64];
        int[] registers = new int[8];
        for (int i = 0; i < 16; i++) {
            int j = i * 4;
            words[i] = ((buffer[j] & 0xFF) << 24
                    | (buffer[(j + 1)] & 0xFF) << 16
                    | (buffer[(j + 2)] & 0xFF) << 8 | buffer[(j + 3)] & 0xFF);
        }
        for (int m = 16; m < 68; m++) {
            int expanded = p1(words[m - 16] ^ words[m - 9] ^ rotateLeft(words[m - 3], 15));
            words[m] = rotateLeft(words[m - 13], 7) ^ expanded ^ words[m - 6];
        }
        for (int n = 0; n < 64; n++) {
            wordsPrime[n] = (words[n] ^ words[(n + 4)]);
        }
        for (int i = 0; i < 8; i++) {
            registers[i] = state[i];
        }
        for (int j = 0; j < 64; j++) {
            // Rounds 0 to 15 use the first constant and the XOR mixers; rounds 16 to 63 use the
            // second constant with majority and choice mixers.
            int roundConstant = j < 16 ? 2043430169 : 2055708042;
            // The round constant is rotated by j, which becomes j mod 32 through the shift masking
            // in rotateLeft.
            int ss1 = rotateLeft(rotateLeft(registers[7], 12) + registers[3] + rotateLeft(roundConstant, j), 7);
            int ss2 = rotateLeft(registers[7], 12) ^ ss1;
            int ff;
            if (j < 16) {
                ff = ff0(registers[7], registers[6], registers[5]);
            } else {
                ff = ff1(registers[7], registers[6], registers[5]);
            }
            int tt1 = ff + registers[4] + ss2 + wordsPrime[j];
            int gg;
            if (j < 16) {
                gg = gg0(registers[3], registers[2], registers[1]);
            } else {
                gg = gg1(registers[3], registers[2], registers[1]);
            }
            int tt2 = gg + registers[0] + ss1 + words[j];
            registers[4] = registers[5];
            registers[5] = rotateLeft(registers[6], 9);
            registers[6] = registers[7];
            registers[7] = tt1;
            registers[0] = registers[1];
            registers[1] = rotateLeft(registers[2], 19);
            registers[2] = registers[3];
            registers[3] = p0(tt2);
        }
        for (int i = 0; i < 8; i++) {
            // The result is XORed into the previous state, not copied over it.
            state[i] ^= registers[i];
        }
    }

    private void writeIntBigEndian(byte[] b, int offset, int value) {
        b[offset] = (byte) ((value >> 24) & 0xFF);
        b[offset + 1] = (byte) ((value >> 16) & 0xFF);
        b[offset + 2] = (byte) ((value >> 8) & 0xFF);
        b[offset + 3] = (byte) (value & 0xFF);
    }

    private final int p1(int value) {
        int rotated = rotateLeft(value, 15) ^ value;
        return rotateLeft(value, 23) ^ rotated;
    }

    private final int ff1(int x, int y, int z) {
        return x & z | x & y | y & z;
    }

    private final int gg0(int x, int y, int z) {
        return ff0(x, y, z);
    }

    private final int gg1(int x, int y, int z) {
        return ~x & z | y & x;
    }

    public final void update(byte input) {
        buffer[(this.bufferOffset++)] = input;
        // A full buffer is compressed at once, so bufferOffset never reaches 64 after the call
        // returns.
        if (this.bufferOffset == buffer.length) {
            processBlock();
            this.bufferOffset = 0;
        }
        this.bitCount += 8L;
    }

    public final void digest(byte[] output) {
        digest(output, 0);
    }

    public final void digest(byte[] output, int outputOffset) {
        // The length is saved first because the padding calls below also increase bitCount.
        long bitLength = this.bitCount;
        update((byte) -128);
        // A 0x80 byte and then zeros until 56 bytes are buffered; 38 bytes of input pad within one
        // block, but 60 bytes spill over and need a second block.
        while (this.bufferOffset != 56) {
            update((byte) 0);
        }
        // The final 8 length bytes fill the block to 64, which makes update run the last
        // compression.
        update((byte) (bitLength >> 56));
        update((byte) (bitLength >> 48));
        update((byte) (bitLength >> 40));
        update((byte) (bitLength >> 32));
        update((byte) (bitLength >> 24));
        update((byte) (bitLength >> 16));
        update((byte) (bitLength >> 8));
        update((byte) bitLength);
        writeIntBigEndian(output, outputOffset, state[7]);
        writeIntBigEndian(output, outputOffset + 4, state[6]);
        writeIntBigEndian(output, outputOffset + 8, state[5]);
        writeIntBigEndian(output, outputOffset + 12, state[4]);
        writeIntBigEndian(output, outputOffset + 16, state[3]);
        writeIntBigEndian(output, outputOffset + 20, state[2]);
        writeIntBigEndian(output, outputOffset + 24, state[1]);
        writeIntBigEndian(output, outputOffset + 28, state[0]);

        // Resetting makes the next update begin a new message.
        reset();
    }

    public final void reset() {
        state[7] = 1937774191;
        state[6] = 1226093241;
        state[5] = 388252375;
        state[4] = -628488704;
        state[3] = -1452330820;
        state[2] = 372324522;
        state[1] = -477237683;
        state[0] = -1325724082;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        bufferOffset = 0;
        bitCount = 0L;
    }

    public final void update(byte[] input) {
        for (int i = 0; i < input.length; i++) {
            update(input[i]);
        }
    }
}
