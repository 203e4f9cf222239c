/*
 * Forwards every call to a base ServletOutputStream, except that an offset write never reaches the
 * base with a non-zero offset: the slice is copied into a new array first.
 */
package com.dynatrace.agent.shaded.uem.impl;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

public class ZeroOffsetStream
extends ServletOutputStream
{
	
	private final ServletOutputStream base;
	
	public ZeroOffsetStream(ServletOutputStream base) 
	{
		this.base = base;
	}

	@Override
	public void write(int b) throws IOException {
		base.write(b);
	}
	
	public void write(byte[] b) throws IOException {
		base.write(b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException 
	{
		if (off < 0) throw new IndexOutOfBoundsException();
		if (len < 0) throw new IndexOutOfBoundsException();
		if (off > b.length) throw new IndexOutOfBoundsException();
		// Catches int overflow of off + len, which the upper-bound check below would miss.
		if (off + len < 0) throw new IndexOutOfBoundsException();
		if (off + len > b.length) throw new IndexOutOfBoundsException();
		
		if (off == 0) 
		{
			base.write(b, off, len);
		}
		else
		{
			// Example: off 2 and len 3 on a 10-byte array copies bytes 2 to 4 into a 3-byte array,
			// which is then written whole.
			byte[] newBuf = new byte[len];
			System.arraycopy(b, off, newBuf, 0, len);
			base.write(newBuf);
		}
	}
	
	public void close() throws IOException 
	{
		base.close();
	}
	
	public void flush() throws IOException 
	{
		base.flush();
	}
	
	public boolean isReady() 
	{
		return base.isReady();
	}
	
	public void setWriteListener(WriteListener writeListener) 
	{
		base.setWriteListener(writeListener);
	}
}
