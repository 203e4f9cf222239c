/*
 * Computes MD5 incrementally. Each update byte goes into a 64-byte buffer, and every full buffer
 * is mixed into the four-word state by processBlock. doFinal appends the padding and the bit
 * length through the same update path, then writes the state out and resets.
 */
package com.dynatrace.agent.util.md5;

/**
 * MD5 message digest (RFC 1321) in plain Java, independent of the security providers of the
 * monitored JVM.
 */
public class MD5Digest implements ExtendedDigest {

	private static final int DIGEST_LENGTH = 16;
	private static final int BYTE_LENGTH = 64;

	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] K = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			// Each constant is floor(abs(sin(i+1)) * 2^32); the cast through long keeps the low 32
			// bits, which is that unsigned value held in an int.
			K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private final int[] state = new int[4];
	private final byte[] buffer = new byte[BYTE_LENGTH];
	private int bufferOffset;
	private long byteCount;

	public MD5Digest() {
		reset();
	}

	/**
	 * @return the 16 byte MD5 digest of the data
	 */
	public static byte[] computeMD5(byte[] data) {
		MD5Digest digest = new MD5Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[DIGEST_LENGTH];
		digest.doFinal(out, 0);
		return out;
	}

	@Override
	public String getAlgorithmName() {
		return "MD5";
	}

	@Override
	public int getDigestSize() {
		return DIGEST_LENGTH;
	}

	@Override
	public int getByteLength() {
		return BYTE_LENGTH;
	}

	@Override
	public void update(byte in) {
		buffer[bufferOffset++] = in;
		byteCount++;
		if (bufferOffset == BYTE_LENGTH) {
			processBlock(buffer, 0);
			bufferOffset = 0;
		}
	}

	@Override
	public void update(byte[] in, int inOff, int len) {
		for (int i = 0; i < len; i++) {
			update(in[inOff + i]);
		}
	}

	@Override
	public int doFinal(byte[] out, int outOff) {
		// Taken before padding, because each padding update also increments byteCount.
		long bitLength = byteCount << 3;
		update((byte) 0x80);
		// For example, after 60 bytes the 0x80 lands at offset 60, the zeros wrap through a
		// processed block, and they stop at offset 56 of a second block. After 0 bytes a single
		// block results.
		while (bufferOffset != BYTE_LENGTH - 8) {
			update((byte) 0);
		}
		for (int i = 0; i < 8; i++) {
			update((byte) (bitLength >>> (8 * i)));
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Each state word is written least significant byte first.
				out[outOff + 4 * i + j] = (byte) (state[i] >>> (8 * j));
			}
		}
		reset();
		return DIGEST_LENGTH;
	}

	@Override
	public void reset() {
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		bufferOffset = 0;
		byteCount = 0;
	}

	private void processBlock(byte[] block, int offset) {
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			int p = offset + 4 * i;
			x[i] = (block[p] & 0xff) | (block[p + 1] & 0xff) << 8 | (block[p + 2] & 0xff) << 16 | (block[p + 3] & 0xff) << 24;
		}
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		for (int i = 0; i < 64; i++) {
			int f;
			int g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int temp = d;
			d = c;
			c = b;
			// The shift row is the round (i >> 4) and the column is i & 3; for i = 17 that gives
			// SHIFTS[5] = 9.
			b = b + Integer.rotateLeft(a + f + K[i] + x[g], SHIFTS[(i >> 4) * 4 + (i & 3)]);
			a = temp;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
