/*
 * Receives one download's bytes: opened per piece, written, closed, then finished.
 */
package com.fenmevik.remote.connection.socket.download;

public interface DownloadHandler {

    void open();
    void write(byte[] data, int pos, int size);
    void close();
    void finish();
}
