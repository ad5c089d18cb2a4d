/*
 * Models one browsed folder listing: fromJson builds it from a JSON reply and sorts its file
 * entries, and the Parcelable methods carry it between Android components. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * getRootDisplayName separately maps a root key such as $(music) to a localized label.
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

public class Directory implements Parcelable {

	int totalCount;
	String type;
	ArrayList<FileItem> files;
	/**
	 * Defaults to true; fromJson clears it only when the JSON value is exactly "n".
	 */
	boolean searchable = true;
	String rootPath;
	String relativePath;

	public Directory() {
	}

	/**
	 * Reads must follow writeToParcel's order (int, string, typed list, int flag, string, string),
	 * or every later field is read from the wrong position.
	 */
	protected Directory(Parcel in) {
		totalCount = in.readInt();
		type = in.readString();
		files = in.createTypedArrayList(FileItem.CREATOR);
		// The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
		searchable = (in.readInt() == 1);
		rootPath = in.readString();
		relativePath = in.readString();
	}

	/**
	 * Fills only the fields whose keys are present, so a reply without "files" leaves files null.
	 * A JSONException stops parsing, and the partly filled Directory is still returned.
	 */
	public static Directory fromJson(JSONObject json) {
		Directory dir = new Directory();
		try {
			if (json.has("totalcount")) {
				dir.totalCount = json.getInt("totalcount");
			}
			if (json.has("type")) {
				dir.type = json.getString("type");
			}
			if (json.has("files")) {
				dir.files = new ArrayList<FileItem>();
				JSONArray filesArr = json.getJSONArray("files");
				for (int i = 0; i < filesArr.length(); i++) {
					FileItem item = FileItem.fromJson(filesArr.getJSONObject(i));
					// Entries that FileItem.fromJson returns as null are dropped, so files can be
					// shorter than the JSON array.
					if (item != null) {
						dir.files.add(item);
					}
				}
				// Orders entries by ascending numeric type first, then by display name within a
				// type; for example, type 1 entries come before type 2 whatever their names.
				Collections.sort(dir.files, new Comparator<FileItem>() {
					@Override
					public int compare(FileItem lhs, FileItem rhs) {
						int rs;
						if (lhs.type == rhs.type) {
							String lhsName = lhs.getDisplayName();
							String rhsName = rhs.getDisplayName();
							// A blank name sorts after the named entries of its type.
							if (StringUtils.isBlank(lhsName) || StringUtils.isBlank(rhsName)) {
								// Boolean.compare puts false (named) before true (blank), and two
								// blank names compare equal.
								rs = Boolean.compare(StringUtils.isBlank(lhsName), StringUtils.isBlank(rhsName));
							} else {
								// Plain String.compareTo, so the order is case-sensitive: "Zeta"
								// sorts before "alpha".
								rs = lhsName.compareTo(rhsName);
							}
						} else {
							rs = (lhs.type > rhs.type) ? 1 : -1;
						}
						return rs;
					}
				});
			}
			if (json.has("naviroot")) {
				dir.rootPath = json.getString("naviroot");
			}
			if (json.has("navirpath")) {
				dir.relativePath = json.getString("navirpath");
			}
			if (json.has("searchable")) {
				String searchable = json.getString("searchable");
				if (!StringUtils.isBlank(searchable) && searchable.equals("n")) {
					dir.searchable = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dir;
	}

	/**
	 * Returns null for a blank key, an empty string for an unrecognized key, and otherwise the
	 * matching string resource read through the application instance.
	 */
	public static String getRootDisplayName(String rootKey) {
		String rootDisp = null;
		if (StringUtils.isBlank(rootKey)) {
			rootDisp = null;
		} else {
			rootDisp = "";
			if (rootKey.equals("$(music)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_music);
			} else if (rootKey.equals("$(video)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_video);
			} else if (rootKey.equals("$(documents)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_document);
			} else if (rootKey.equals("$(desktop)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_desktop);
			} else if (rootKey.equals("$(downloads)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_downloads);
			} else if (rootKey.equals("$(public)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public);
			} else if (rootKey.equals("$(publicvideo)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public_video);
			} else if (rootKey.equals("$(publicmusic)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public_music);
			} else if (rootKey.equals("$(publicdocuments)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public_document);
			} else if (rootKey.equals("$(publicdesktop)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public_desktop);
			} else if (rootKey.equals("$(publicdownloads)")) {
				rootDisp = GRApplication.getInstance().getString(R.string.root_public_download);
			}
		}
		return rootDisp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(totalCount);
		dest.writeString(type);
		dest.writeTypedList(files);
		dest.writeInt(searchable ? 1 : 0);
		dest.writeString(rootPath);
		dest.writeString(relativePath);
	}

	public static final Parcelable.Creator<Directory> CREATOR = new Parcelable.Creator<Directory>() {
		@Override
		public Directory createFromParcel(Parcel in) {
			return new Directory(in);
		}

		@Override
		public Directory[] newArray(int i) {
			return new Directory[i];
		}
	};
}
