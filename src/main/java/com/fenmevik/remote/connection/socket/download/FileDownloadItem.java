/*
 * Streams one download into a file in the app's snapshot folder, named by the download id, and
 * renames it with a .jpg suffix on finish. Expected order is open, write repeatedly, close, then
 * finish; open appends, so reopening before finish continues the same file, and finish clears file
 * so the item starts over.
 */
package com.fenmevik.remote.connection.socket.download;

import com.fenmevik.remote.common.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDownloadItem implements DownloadHandler {

    File file;
    File renamedFile;
    String downloadId;
    OutputStream stream;

    public FileDownloadItem(String id) {
        downloadId = id;
    }

    @Override
    public void open() {
        // create file
        if (file == null) {
            File destDir = StorageUtils.getSnapshotDir();
            File target = new File(destDir, downloadId);
            try {
                // An id such as "../x" resolving outside the snapshot folder is refused; stream
                // stays null, so later writes are dropped.
                if (!isInsideDirectory(destDir, target)) {
                    stream = null;
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                stream = null;
                return;
            }
            file = target;
            try {
                // A failure here is only logged; opening the stream below still tries the path.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            stream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            stream = null;
        }
	}

    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and symlinks; appending the separator stops a sibling like
        // "snapshot2" from matching the "snapshot" prefix.
        File baseDir = dir != null ? dir : new File("").getAbsoluteFile();
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

	@Override
	public void write(byte[] data, int pos, int size) {

		if (stream == null) {
			return;
		}

		try 
		{
			// A failed write is logged and that chunk is lost while the download carries on.
			stream.write(data, pos, size);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void close() {

		try 
		{
		    if (stream != null) {
                stream.close();
            }
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

    @Override
    public void finish() {
        if (file != null) {
            String newFileName = file.getAbsolutePath() + ".jpg";
            renamedFile = new File(newFileName);
            // renamedFile is set first and renameTo's result is not used, so getFileName reports
            // the .jpg name either way.
            file.renameTo(renamedFile);

            // A later open then starts a new file at the original id path.
            file = null;
        }
    }

    public String getFileName() {
        if (renamedFile != null) {
            return renamedFile.getName();
        }
        else {
            return null;
        }
    }
}
