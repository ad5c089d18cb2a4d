package com.fenmevik.remote.net.download;

public interface DownloadHandler {

    void open();
    void write(byte[] data, int pos, int size);
    void close();
    void finish();
}
