/*
 * One entry of a remote directory listing: name, parent path, root, remote path, size and a
 * numeric type. fromJson maps the server's "filetype" string to the type codes, and the Parcelable
 * methods carry items in intents between BrowseFragment and BrowseSelectionActivity.
 */
package com.fenmevik.remote.control.browse;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmevik.remote.common.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem implements Parcelable {
  // -1 unknown, 0 dots, 1 drive, 2 folder, 3 file
  public int type = -1;
  public String fileName;
  public String parentPath;
  public String root;
  public String remotePath;
  public long fileSize;

  public FileItem() {

  }

  /**
   * Returns null when any present key has the wrong form, for example a non-numeric "filesize",
   * and FileDirectory.fromJson then skips the entry.
   */
  public static FileItem fromJson(JSONObject jsonObj) {
    FileItem item = new FileItem();
    try {
      if (jsonObj.has("filename")) {
        item.fileName = jsonObj.getString("filename");
      }
      if (jsonObj.has("filesize")) {
        item.fileSize = jsonObj.getLong("filesize");
      }
      if (jsonObj.has("ppath")) {
        item.parentPath = jsonObj.getString("ppath");
      }
      if (jsonObj.has("root")) {
        item.root = jsonObj.getString("root");
      }
      if (jsonObj.has("rpath")) {
        item.remotePath = jsonObj.getString("rpath");
      }
      if (jsonObj.has("filetype")) {
        String temp = jsonObj.getString("filetype");
        // A missing or empty "filetype" leaves type at -1; any non-empty value other than "dots",
        // "folder" or "drive" counts as a file (3).
        if (!StringUtils.isEmpty(temp)) {
          if (temp.equals("dots")) {
            item.type = 0;
          } else if (temp.equals("folder")) {
            item.type = 2;
          } else if (temp.equals("drive")) {
            item.type = 1;
          } else {
            item.type = 3;
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      item = null;
    }
    return item;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Uses a localized root title in place of fileName when parentPath is a known placeholder.
   * Example: parentPath "$(video)" shows the movie title, while an unknown parentPath makes
   * getRootTitle return "", so fileName is used.
   */
  public String getDisplayName() {
    if (StringUtils.isEmpty(parentPath)) return fileName;

    String dispName = FileDirectory.getRootTitle(parentPath);
    if (StringUtils.isEmpty(dispName)) {
      dispName = fileName;
    }
    return dispName;
  }

  /**
   * The order must match the Parcel constructor: type, name, parent path, size, root, remote path.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.type);
    dest.writeString(this.fileName);
    dest.writeString(this.parentPath);
    dest.writeLong(this.fileSize);
    dest.writeString(this.root);
    dest.writeString(this.remotePath);
  }

  protected FileItem(Parcel in) {
    this.type = in.readInt();
    this.fileName = in.readString();
    this.parentPath = in.readString();
    this.fileSize = in.readLong();
    this.root = in.readString();
    this.remotePath = in.readString();
  }

  public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
    @Override public FileItem createFromParcel(Parcel source) {
      return new FileItem(source);
    }

    @Override public FileItem[] newArray(int size) {
      return new FileItem[size];
    }
  };
}
