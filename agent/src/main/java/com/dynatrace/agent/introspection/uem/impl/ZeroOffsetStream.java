/*
 * Forwards every call to a base ServletOutputStream, except that a ranged write with a non-zero
 * offset copies the range into a new array, so the base only ever receives writes that start at
 * offset 0.
 */
package com.dynatrace.agent.introspection.uem.impl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ZeroOffsetStream extends ServletOutputStream
{
    private final ServletOutputStream base;

    public ZeroOffsetStream(ServletOutputStream base)
    {
        this.base = base;
    }

    public void write(int b) throws IOException
    {
        base.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        base.write(b);
    }

    /**
     * Bounds are checked before any copy. off + len < 0 catches int overflow: off 1 and len
     * Integer.MAX_VALUE sum to a negative number. A null array fails with NullPointerException at
     * b.length.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (off < 0) throw new IndexOutOfBoundsException();
        if (len < 0) throw new IndexOutOfBoundsException();
        if (off > b.length) throw new IndexOutOfBoundsException();
        if (off + len < 0) throw new IndexOutOfBoundsException(); //overflow
        if (off + len > b.length) throw new IndexOutOfBoundsException();

        if(off == 0){
            base.write(b, off, len);
        } else {
            // Example: off 3 and len 4 copy b[3] to b[6] into a 4-byte array, which is written
            // whole.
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
