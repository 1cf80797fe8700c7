/*
 * Computes an MD5 digest over the concatenation of two byte arrays. digest resets the state, feeds
 * both arrays through update, which buffers input in 64-byte blocks and hands each full block to
 * processBlock, then appends the 0x80-and-zeros padding and the 64-bit bit length before writing
 * the four state words out little-endian. The state, bit count, buffer and output array are
 * instance fields reused by every call, which is why digest is synchronized and returns a copy.
 */
package com.evnenex.core2;

/**
 * MD5摘要计算。
 */
public final class MD5 {
	/**
	 * Four chaining words; only the low 32 bits of each long matter, and higher bits may hold
	 * carries that rotation and byte output discard.
	 */
	private long digestState[];
    /**
     * Total input length in bits, low word first; update carries overflow of the low word into the
     * high word.
     */
    private long bitCount[];
    /**
     * Holds the partial block not yet processed; its fill level is the byte count modulo 64 taken
     * from bitCount[0].
     */
    private byte buffer[];
    private byte digest[];
    /**
     * One full block of padding, a single 0x80 byte followed by 63 zeros, so any pad length from 1
     * to 64 can be taken from its start.
     */
    static final byte PADDING[] = new byte[64];

    static {
        PADDING[0] = (byte) 0x80;
    }

    public MD5() {
		digestState = new long[4];
		bitCount = new long[2];
		buffer = new byte[64];
		digest = new byte[16];
        resetState();
    }

    /**
     * Widens a byte without sign extension, e.g. (byte)0x80 gives 128 instead of -128.
     */
    private static long toUnsigned(byte byte0) {
        if(byte0 < 0) {
            return (long)(byte0 & 0xff);
        } else {
            return (long)byte0;
        }
    }

    /**
     * Round-one step: adds the select function (c where b is set, d where it is clear), the
     * message word and the constant, rotates the low 32 bits left by l5 and adds b; gg, hh and ii
     * differ only in the boolean function.
     */
    private static long ff(long l, long l1, long l2, long l3, 
    		long l4, long l5, long l6) {
        l += (l1 & l2 | l3 & ~l1) + l4 + l6;
        return l1 + ((int)l << (int)l5 | ((int)l >>> (int)(32L - l5)));
    }

    /**
     * Sets the standard MD5 initial chaining values and clears the length, so each digest call
     * starts fresh.
     */
    private void resetState() {
        bitCount[0] = bitCount[1] = 0L;
        digestState[0] = 0x67452301L;
        digestState[1] = 0xefcdab89L;
        digestState[2] = 0x98badcfeL;
        digestState[3] = 0x10325476L;
    }


    /**
     * Precondition: abyte0 holds at least 64 bytes. The block is read as sixteen little-endian
     * words, then 64 steps in four rounds of sixteen mix them into local copies of the state,
     * which are finally added back into digestState.
     */
    private void processBlock(byte abyte0[]) {
        long l = digestState[0];
        long l1 = digestState[1];
        long l2 = digestState[2];
        long l3 = digestState[3];
        long al[] = new long[16];
        int j = 0;
        for(int i = 0; i < 64; i += 4) {
            al[j] = toUnsigned(abyte0[i]) | 
                    toUnsigned(abyte0[i + 1]) << 8 | 
                    toUnsigned(abyte0[i + 2]) << 16 | 
                    toUnsigned(abyte0[i + 3]) << 24;
            j++;
        }

        // Each step rotates the roles of the four words, so results go to a, then d, c and b in
        // turn; shift amounts and word order follow the standard algorithm.
        l = ff(l, l1, l2, l3, al[0], 7L, 3614090360L);
        l3 = ff(l3, l, l1, l2, al[1], 12L, 3905402710L);
        l2 = ff(l2, l3, l, l1, al[2], 17L, 606105819L);
        l1 = ff(l1, l2, l3, l, al[3], 22L, 3250441966L);
        l = ff(l, l1, l2, l3, al[4], 7L, 4118548399L);
        l3 = ff(l3, l, l1, l2, al[5], 12L, 1200080426L);
        l2 = ff(l2, l3, l, l1, al[6], 17L, 2821735955L);
        l1 = ff(l1, l2, l3, l, al[7], 22L, 4249261313L);
        l = ff(l, l1, l2, l3, al[8], 7L, 1770035416L);
        l3 = ff(l3, l, l1, l2, al[9], 12L, 2336552879L);
        l2 = ff(l2, l3, l, l1, al[10], 17L, 4294925233L);
        l1 = ff(l1, l2, l3, l, al[11], 22L, 2304563134L);
        l = ff(l, l1, l2, l3, al[12], 7L, 1804603682L);
        l3 = ff(l3, l, l1, l2, al[13], 12L, 4254626195L);
        l2 = ff(l2, l3, l, l1, al[14], 17L, 2792965006L);
        l1 = ff(l1, l2, l3, l, al[15], 22L, 1236535329L);
        l = gg(l, l1, l2, l3, al[1], 5L, 4129170786L);
        l3 = gg(l3, l, l1, l2, al[6], 9L, 3225465664L);
        l2 = gg(l2, l3, l, l1, al[11], 14L, 643717713L);
        l1 = gg(l1, l2, l3, l, al[0], 20L, 3921069994L);
        l = gg(l, l1, l2, l3, al[5], 5L, 3593408605L);
        l3 = gg(l3, l, l1, l2, al[10], 9L, 38016083L);
        l2 = gg(l2, l3, l, l1, al[15], 14L, 3634488961L);
        l1 = gg(l1, l2, l3, l, al[4], 20L, 3889429448L);
        l = gg(l, l1, l2, l3, al[9], 5L, 568446438L);
        l3 = gg(l3, l, l1, l2, al[14], 9L, 3275163606L);
        l2 = gg(l2, l3, l, l1, al[3], 14L, 4107603335L);
        l1 = gg(l1, l2, l3, l, al[8], 20L, 1163531501L);
        l = gg(l, l1, l2, l3, al[13], 5L, 2850285829L);
        l3 = gg(l3, l, l1, l2, al[2], 9L, 4243563512L);
        l2 = gg(l2, l3, l, l1, al[7], 14L, 1735328473L);
        l1 = gg(l1, l2, l3, l, al[12], 20L, 2368359562L);
        l = hh(l, l1, l2, l3, al[5], 4L, 4294588738L);
        l3 = hh(l3, l, l1, l2, al[8], 11L, 2272392833L);
        l2 = hh(l2, l3, l, l1, al[11], 16L, 1839030562L);
        l1 = hh(l1, l2, l3, l, al[14], 23L, 4259657740L);
        l = hh(l, l1, l2, l3, al[1], 4L, 2763975236L);
        l3 = hh(l3, l, l1, l2, al[4], 11L, 1272893353L);
        l2 = hh(l2, l3, l, l1, al[7], 16L, 4139469664L);
        l1 = hh(l1, l2, l3, l, al[10], 23L, 3200236656L);
        l = hh(l, l1, l2, l3, al[13], 4L, 681279174L);
        l3 = hh(l3, l, l1, l2, al[0], 11L, 3936430074L);
        l2 = hh(l2, l3, l, l1, al[3], 16L, 3572445317L);
        l1 = hh(l1, l2, l3, l, al[6], 23L, 76029189L);
        l = hh(l, l1, l2, l3, al[9], 4L, 3654602809L);
        l3 = hh(l3, l, l1, l2, al[12], 11L, 3873151461L);
        l2 = hh(l2, l3, l, l1, al[15], 16L, 530742520L);
        l1 = hh(l1, l2, l3, l, al[2], 23L, 3299628645L);
        l = ii(l, l1, l2, l3, al[0], 6L, 4096336452L);
        l3 = ii(l3, l, l1, l2, al[7], 10L, 1126891415L);
        l2 = ii(l2, l3, l, l1, al[14], 15L, 2878612391L);
        l1 = ii(l1, l2, l3, l, al[5], 21L, 4237533241L);
        l = ii(l, l1, l2, l3, al[12], 6L, 1700485571L);
        l3 = ii(l3, l, l1, l2, al[3], 10L, 2399980690L);
        l2 = ii(l2, l3, l, l1, al[10], 15L, 4293915773L);
        l1 = ii(l1, l2, l3, l, al[1], 21L, 2240044497L);
        l = ii(l, l1, l2, l3, al[8], 6L, 1873313359L);
        l3 = ii(l3, l, l1, l2, al[15], 10L, 4264355552L);
        l2 = ii(l2, l3, l, l1, al[6], 15L, 2734768916L);
        l1 = ii(l1, l2, l3, l, al[13], 21L, 1309151649L);
        l = ii(l, l1, l2, l3, al[4], 6L, 4149444226L);
        l3 = ii(l3, l, l1, l2, al[11], 10L, 3174756917L);
        l2 = ii(l2, l3, l, l1, al[2], 15L, 718787259L);
        l1 = ii(l1, l2, l3, l, al[9], 21L, 3951481745L);
        // Sums are kept in longs; the excess above 32 bits never reaches the output because
        // longsToBytes keeps only the low four bytes.
        digestState[0] += l;
        digestState[1] += l1;
        digestState[2] += l2;
        digestState[3] += l3;
    }

    /**
     * Appends i bytes from the start of abyte0. Example: with 10 bytes already buffered and i =
     * 100, k = 54, so 54 bytes complete the buffer and are processed; the loop test 54 + 63 < 100
     * fails, and the remaining 46 bytes are stored at buffer[0].
     */
    private void update(byte abyte0[], int i) {
        byte abyte1[] = new byte[64];
        // Byte offset within the current block, taken before this input is counted.
        int j = (int)(bitCount[0] >>> 3) & 0x3f;
        // If the low word wrapped, the new sum is smaller than the amount added, so one is carried
        // into the high word.
        if((bitCount[0] += i << 3) < (long)(i << 3)) {
            bitCount[1]++;
        }
        // Adds the part of the bit count that does not fit in 32 bits to the high word.
        bitCount[1] += i >>> 29;
        int k = 64 - j;
        int l = 0;
        if(i >= k) {
                copyBytes(buffer, abyte0, j, 0, k);
                processBlock(buffer);

                // Processes further whole blocks straight from the input without going through
                // buffer.
                while(k + 63 < i) {
                  copyBytes(abyte1, abyte0, 0, k, 64);
                  processBlock(abyte1);
                  k += 64;
                }
                l = k;
                j = 0;

        }
        // Buffers whatever is left: the whole input when no block was completed, otherwise the
        // tail after the last full block.
        copyBytes(buffer, abyte0, j, l, i - l);
    }

    /**
     * Copies k bytes from abyte1 starting at j into abyte0 starting at i.
     */
    private static void copyBytes(byte abyte0[], byte abyte1[], int i, 
    		int j, int k) {
    	for(int a = 0; a < k; a++) {
    		abyte0[i + a] = abyte1[j + a];
    	}
    }

    /**
     * Writes the low 32 bits of each long as four little-endian bytes, i / 4 longs in all; with i
     * = 8 it emits the two length words, with i = 16 the four state words.
     */
    private static void longsToBytes(byte abyte0[], long al[], int i) {
        int j = 0;
        for(int k = 0; k < i; k += 4) {
            abyte0[k] = (byte)(al[j] & 255L);
            abyte0[k + 1] = (byte)(al[j] >>> 8 & 255L);
            abyte0[k + 2] = (byte)(al[j] >>> 16 & 255L);
            abyte0[k + 3] = (byte)(al[j] >>> 24 & 255L);
            j++;
        }

    }

    private static long gg(long l, long l1, long l2, long l3, 
    		long l4, long l5, long l6) {
        l += (l1 & l3 | l2 & ~l3) + l4 + l6;
        return l1 + ((int)l << (int)l5 | ((int)l >>> (int)(32L - l5)));
    }

    private static long hh(long l, long l1, long l2, long l3, 
    		long l4, long l5, long l6) {
        l += (l1 ^ l2 ^ l3) + l4 + l6;
        return l1 + ((int)l << (int)l5 | ((int)l >>> (int)(32L - l5)));
    }

    private static long ii(long l, long l1, long l2, long l3, 
    		long l4, long l5, long l6) {
        l += (l2 ^ (l1 | ~l3)) + l4 + l6;
        return l1 + ((int)l << (int)l5 | ((int)l >>> (int)(32L - l5)));
    }

    /**
     * Both arrays must be non-null, since their lengths are read directly.
     */
    public final synchronized byte[] digest(byte[] userName, byte[] fingerPrint) {
        byte abyte1[] = new byte[8];
        resetState();
        update(userName, userName.length);
        update(fingerPrint, fingerPrint.length);
        // The bit length is captured before padding, since padding also goes through update and
        // changes bitCount.
        longsToBytes(abyte1, bitCount, 8);
        int j = (int)(bitCount[0] >>> 3) & 63;
        // Pads so the length reaches 56 mod 64, leaving room for the 8 length bytes. Example: 20
        // input bytes give j = 20 and 36 pad bytes; j = 60 gives 60 pad bytes, ending at 120,
        // again 56 mod 64.
        int i = j < 56 ? 56 - j : 120 - j;
        update(PADDING, i);
        update(abyte1, 8);
        longsToBytes(digest, digestState, 16);
        // Returns a copy because the digest array is overwritten by the next call.
        return digest.clone();
    }
}
