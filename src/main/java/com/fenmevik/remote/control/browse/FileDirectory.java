/*
 * Holds one directory listing sent by the remote PC and carries it between screens as a
 * Parcelable. fromJson builds it from the server's JSON, parsing each entry with FileItem.fromJson
 * and sorting the entries by type and then display name. getRootTitle turns root placeholders such
 * as "$(music)" into localized titles for headers and display names. The Parcel constructor and
 * CREATOR rebuild the fields in the same order that writeToParcel writes them.
 */
package com.fenmevik.remote.control.browse;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDirectory implements Parcelable {
  /**
   * Taken from "totalcount" as sent; it is not recomputed from files.
   */
  int totalCount;
  String type;
  ArrayList<FileItem> files;
  String naviRoot;
  String naviPath;
  /**
   * Defaults to true, so a listing without a "searchable" key still offers search.
   */
  boolean searchable = true;

  public FileDirectory() {
  }

  /**
   * Every key is optional, and an absent one leaves its default. A JSONException stops parsing,
   * but the partly filled directory is still returned with the fields read so far.
   */
  public static FileDirectory fromJson(JSONObject jsonObj) {
    FileDirectory dir = new FileDirectory();
    try {
      if (jsonObj.has("totalcount")) {
        dir.totalCount = jsonObj.getInt("totalcount");
      }
      if (jsonObj.has("type")) {
        dir.type = jsonObj.getString("type");
      }
      if (jsonObj.has("files")) {
        // files stays null when the key is absent but becomes an empty list for an empty array;
        // BrowseFragment checks for null before scanning it.
        dir.files = new ArrayList<FileItem>();

        JSONArray array = jsonObj.getJSONArray("files");
        for (int i = 0; i < array.length(); i++) {
          FileItem item = FileItem.fromJson(array.getJSONObject(i));
          // FileItem.fromJson returns null for an entry it could not parse; such entries are
          // dropped and the rest of the listing is kept.
          if (item != null) {
            dir.files.add(item);
          }
        }

        // sort by type first, then by display name
        Collections.sort(dir.files, new Comparator<FileItem>() {
          // Types sort ascending, so unknown (-1) comes first, then dots, drives, folders and
          // files. Within a type, display names compare case-sensitively. An empty name sorts after
          // the named entries, and the stable sort keeps empty ones in JSON order.
          @Override public int compare(FileItem o1, FileItem o2) {
            if (o1.type == o2.type) {
              String name1 = o1.getDisplayName();
              String name2 = o2.getDisplayName();
              if (!StringUtils.isEmpty(name1) && !StringUtils.isEmpty(name2)) {
                return  name1.compareTo(name2);
              }
              return Boolean.compare(StringUtils.isEmpty(name1), StringUtils.isEmpty(name2));
            } else if (o1.type > o2.type) {
              return 1;
            } else {
              return -1;
            }
          }
        });
      }
      if (jsonObj.has("naviroot")) {
        dir.naviRoot = jsonObj.getString("naviroot");
      }
      // The path is read from the key "navirpath".
      if (jsonObj.has("navirpath")) {
        dir.naviPath = jsonObj.getString("navirpath");
      }
      if (jsonObj.has("searchable")) {
        String temp = jsonObj.getString("searchable");
        if (!StringUtils.isEmpty(temp)) {
          // Only the exact value "n" turns search off; any other value, such as "N" or "no", keeps
          // the default of true.
          if (temp.equals("n")) {
            dir.searchable = false;
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return dir;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The write order must match the Parcel constructor.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.totalCount);
    dest.writeString(this.type);
    dest.writeTypedList(this.files);
    // The boolean is written as an int, 1 for true, and read back by comparing with 1.
    dest.writeInt(this.searchable ? 1 : 0);
    dest.writeString(this.naviRoot);
    dest.writeString(this.naviPath);
  }

  protected FileDirectory(Parcel in) {
    this.totalCount = in.readInt();
    this.type = in.readString();
    this.files = in.createTypedArrayList(FileItem.CREATOR);
    this.searchable = in.readInt() == 1;
    this.naviRoot = in.readString();
    this.naviPath = in.readString();
  }

  /**
   * Returns null for a null or empty root and "" for any unrecognized one. getDisplayName treats
   * both as empty and falls back to fileName, while BrowseFragment prefixes the path with the "".
   * Example: "$(publicvideo)" gives the user-movie title string and "C:" gives "".
   */
  public static String getRootTitle(String naviRoot) {
    String title = null;
    if (StringUtils.isEmpty(naviRoot)) return null;
    if (naviRoot.equals("$(music)")) {
      title = GRApplication.getInstance().getString(R.string.title_music);
    } else if (naviRoot.equals("$(video)")) {
      title = GRApplication.getInstance().getString(R.string.title_movie);
    } else if (naviRoot.equals("$(documents)")) {
      title = GRApplication.getInstance().getString(R.string.title_document);
    } else if (naviRoot.equals("$(desktop)")) {
      title = GRApplication.getInstance().getString(R.string.title_desktop);
    } else if (naviRoot.equals("$(downloads)")) {
      title = GRApplication.getInstance().getString(R.string.title_download);
    } else if (naviRoot.equals("$(public)")) {
      title = GRApplication.getInstance().getString(R.string.title_user);
    } else if (naviRoot.equals("$(publicvideo)")) {
      title = GRApplication.getInstance().getString(R.string.title_user_movie);
    } else if (naviRoot.equals("$(publicmusic)")) {
      title = GRApplication.getInstance().getString(R.string.title_user_music);
    } else if (naviRoot.equals("$(publicdocuments)")) {
      title = GRApplication.getInstance().getString(R.string.title_user_document);
    } else if (naviRoot.equals("$(publicdesktop)")) {
      title = GRApplication.getInstance().getString(R.string.title_user_desktop);
    } else if (naviRoot.equals("$(publicdownloads)")) {
      title = GRApplication.getInstance().getString(R.string.title_user_download);
    } else {
      title = "";
    }
    return title;
  }

  public static final Parcelable.Creator<FileDirectory> CREATOR = new Parcelable.Creator<FileDirectory>() {
    @Override public FileDirectory createFromParcel(Parcel source) {
      return new FileDirectory(source);
    }

    @Override public FileDirectory[] newArray(int size) {
      return new FileDirectory[size];
    }
  };
}
