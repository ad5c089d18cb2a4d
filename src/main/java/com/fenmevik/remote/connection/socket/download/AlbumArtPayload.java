/*
 * Accumulates downloaded chunks into one in-memory byte array for getBytes; open, close and finish
 * do nothing, and release drops the bytes.
 */
package com.fenmevik.remote.connection.socket.download;

public class AlbumArtPayload implements DownloadHandler {

    byte[] buffer;

    @Override
    public void open() {

    }

    @Override
    public void write(byte[] data, int pos, int size)
    {
        if(buffer == null){
            // size is an end index, not a length: a 100-byte chunk starting at pos 4 arrives as
            // size 104.
            buffer = new byte[size - pos];
            System.arraycopy(data, pos, buffer, 0, buffer.length);
        }else{
            // Each chunk reallocates and copies the whole buffer, so the copying grows with the
            // square of the chunk count.
            byte[] tempBuffer = new byte[buffer.length + size - pos];
            System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
            System.arraycopy(data, pos, tempBuffer, buffer.length, size -pos);
            buffer = tempBuffer;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void finish() {

    }

    public byte[] getBytes() {
        return buffer;
    }

    public void release()
    {
        buffer = null;
    }
}
