/*
 * Builds a search result from a remote response by reading its searchid and files parameters,
 * turning each file entry into a FileItem.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.FileItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResult {
    public String searchId;
    public ArrayList<FileItem> files;

    /**
     * Fields stay null when the response lacks the matching parameter; searchid must be a String
     * and files a JSONArray, or the casts throw ClassCastException.
     */
    public static SearchResult parse(RemoteResponse response) {
        SearchResult result = new SearchResult();

        Object obj;
        obj = response.getParam("searchid");
        if (obj != null)
            result.searchId = (String)obj;

        obj = response.getParam("files");
        if (obj != null) {
            result.files = new ArrayList<>();
            JSONArray filesArray = (JSONArray)obj;
            // Entries that are not JSON objects, or for which FileItem.fromJson returns null, are
            // dropped, so files can be shorter than the array.
            for (int i = 0; i < filesArray.length(); i++) {
                try {
                    FileItem item = FileItem.fromJson(filesArray.getJSONObject(i));
                    if (item != null)
                        result.files.add(item);
                } catch (JSONException e) {
                    // Do nothing
                }
            }
        }

        boolean moreData;
        obj = response.getParam("moredata");
        if (obj != null)
            moreData = ((String)obj).equals("n");

        int totalCount;
        obj = response.getParam("totalcount");
        if (obj != null) {
            totalCount = StringUtils.parseInt((String)obj, 0);
        }

        return result;
    }
}
