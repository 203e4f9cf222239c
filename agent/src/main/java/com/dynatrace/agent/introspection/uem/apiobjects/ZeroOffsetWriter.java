package com.dynatrace.agent.introspection.uem.apiobjects;

import java.io.PrintWriter;

/**
 * PrintWriter that always hands a zero offset to the wrapped writer. The
 * arguments are bounds-checked first; if the offset is not zero, the requested
 * range is copied into a new buffer which is then written as a whole.
 * 
 */
public class ZeroOffsetWriter extends PrintWriter {

	/**
	 * C'Tor.
	 * 
	 * @param out
	 *            Print writer to wrap
	 */
	public ZeroOffsetWriter(PrintWriter out) {
		super(out);
	}

	@Override
	public void write(char[] buf, int off, int len) {

		if (off < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (off > buf.length) {
			throw new IndexOutOfBoundsException();
		}
		// Catches int overflow: when off plus len wraps past Integer.MAX_VALUE the sum turns
		// negative, so the check below would pass on its own.
		if (off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (off + len > buf.length) {
			throw new IndexOutOfBoundsException();
		}

		if (off == 0) {
			super.write(buf, off, len);
		} else {
			// Only the requested range is copied, so the wrapped writer always gets offset zero.
			// For example, off 3 and len 4 copies buf[3..6] into a new four-char array.
			char[] c = new char[len];
			System.arraycopy(buf, off, c, 0, len);
			super.write(c);
		}
	}
}
