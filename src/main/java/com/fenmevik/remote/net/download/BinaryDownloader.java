package com.fenmevik.remote.net.download;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.data.BinaryChunk;
import com.fenmevik.remote.data.SnapshotType;
import com.fenmevik.remote.data.TargetApp;

public class BinaryDownloader {

    private DownloadHandler handler;

    private String downloadId;
    private SnapshotType type;
    private TargetApp target;
    
    private int totalSize;
    private int downloadedSize;
    private int pieceSize;
    private int downloadedPieceSize;

    private boolean pieceCompleted = false;

    public BinaryDownloader(String id, SnapshotType type, TargetApp target)
    {
        this.downloadId = id;
        this.type = type;
        this.target = target;

        Logger.log("BinaryDownloader", "[download prepare] id : " + id + ", type : " + type);

        if (type == SnapshotType.SNAPSHOT) {
            handler = new FileDownloadHandler(id);
        } else if (type == SnapshotType.PLAYLIST || type == SnapshotType.ALBUMNART) {
            handler = new MemoryDownloadHandler();
        }
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setPiece(BinaryChunk piece)
    {
        if (downloadId.equals(piece.binId))
        {
            this.totalSize = piece.totalSize;
            this.pieceSize = piece.endPos - piece.startPos + 1;
            this.downloadedPieceSize = 0;

            pieceCompleted = false;

            Logger.log("BinaryDownloader", "[download setPiece] pieceSize : " + this.pieceSize);

            handler.open();
        }
    }

    public byte[] writeData(byte[] buffer)
    {
        byte[] remain = null;

        if (buffer != null)
        {
            int readSize = buffer.length;

            int writeSize = pieceSize - downloadedPieceSize;
            if (readSize > writeSize)
            {
                remain = new byte[readSize - writeSize];
                System.arraycopy(buffer, writeSize, remain, 0, remain.length);
            }
            else
            {
                writeSize = readSize;
            }

            downloadedSize += writeSize;
            downloadedPieceSize += writeSize;

            Logger.log("BinaryDownloader", "[download] downloadedPieceSize : " + downloadedPieceSize + "/" + pieceSize + " , downloadedSize : " + downloadedSize + "/" + totalSize);

            handler.write(buffer, 0, writeSize);

            if (downloadedPieceSize >= pieceSize)
            {
                Logger.log("BinaryDownloader", "[download] piece completed");

                downloadedPieceSize = 0;
                this.pieceSize = 0;

                pieceCompleted = true;

                handler.close();
            }

            if (isCompleted()) {
                handler.finish();
            }
        }

        return remain;
    }

    public SnapshotType getType()
    {
        return type;
    }

    public TargetApp getTarget()
    {
        return target;
    }

    public boolean isPieceCompleted()
    {
        return pieceCompleted;
    }

    public boolean isCompleted()
    {
        return downloadedSize >= totalSize;
    }

    public DownloadHandler getHandler() {
        return handler;
    }
}
