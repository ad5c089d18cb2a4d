/*
 * Collects one binary transfer, matched by its id, from pieces whose bytes arrive in buffers of
 * any size, and passes them to a DownloadHandler chosen by content type. setChunkInfo announces
 * each piece, resets its count and opens the handler. append then writes bytes until the piece is
 * full, closes the handler, and returns any bytes past the piece end so the caller can read them
 * as the next message. Running totals decide completion, and finish is called once completion is
 * reached.
 */
package com.fenmevik.remote.connection.socket.download;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.data.BinaryChunkInfo;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.PlayerType;

public class BinaryDownloader {

    private DownloadHandler handler;

    private String downloadId;
    private ContentType type;
    private PlayerType target;
    
    private int totalSize;
    private int downloadedSize;
    private int pieceSize;
    private int downloadedPieceSize;

    private boolean pieceCompleted = false;

    public BinaryDownloader(String id, ContentType type, PlayerType target)
    {
        this.downloadId = id;
        this.type = type;
        this.target = target;

        Logger.log("BinaryDownloader", "[download prepare] id : " + id + ", type : " + type);

        // SNAPSHOT goes to a file item keyed by the id, PLAYLIST and ALBUMNART share the album-art
        // payload, and any other type leaves handler null.
        if (type == ContentType.SNAPSHOT) {
            handler = new FileDownloadItem(id);
        } else if (type == ContentType.PLAYLIST || type == ContentType.ALBUMNART) {
            handler = new AlbumArtPayload();
        }
    }

    public String getBinId() {
        return downloadId;
    }

    public void setChunkInfo(BinaryChunkInfo piece)
    {
        // A piece for another id is ignored, and the current piece state stays as it was.
        if (downloadId.equals(piece.binId))
        {
            this.totalSize = piece.totalSize;
            // Positions are inclusive, so startPos 0 and endPos 99 give a 100-byte piece.
            this.pieceSize = piece.endPos - piece.startPos + 1;
            this.downloadedPieceSize = 0;

            pieceCompleted = false;

            Logger.log("BinaryDownloader", "[download setPiece] pieceSize : " + this.pieceSize);

            handler.open();
        }
    }

    public byte[] append(byte[] buffer)
    {
        byte[] remain = null;

        if (buffer != null)
        {
            int readSize = buffer.length;

            // Only the bytes still missing from the piece are written. For example, with pieceSize
            // 100, 90 bytes already read and a 25-byte buffer, writeSize is 10 and the last 15
            // bytes come back as remain.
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

                // With pieceSize at zero, any append before the next setChunkInfo writes nothing
                // and returns the whole buffer as remain.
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

    public ContentType getContentType()
    {
        return type;
    }

    public PlayerType getPlayerType()
    {
        return target;
    }

    public boolean isPieceCompleted()
    {
        return pieceCompleted;
    }

    public boolean isCompleted()
    {
        return downloadedSize >= totalSize && !isFailed();
    }

    /**
     * The snapshot file could not be created (or the type has no handler). Told only once the
     * piece's bytes have all been read, so the next message is read from the right place.
     */
    public boolean isFailed()
    {
        return pieceCompleted && (handler == null || (handler instanceof FileDownloadItem && ((FileDownloadItem) handler).stream == null));
    }

    public DownloadHandler getPayload() {
        return handler;
    }
}
