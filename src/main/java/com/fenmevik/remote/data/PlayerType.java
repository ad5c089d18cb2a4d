/*
 * Player kinds, each with a lookup key and a string resource id; fromKey maps a key to its
 * constant.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.R;

public enum PlayerType {
	GOM_PLAYER("gomplayer", R.string.gomplayer)
	,GOM_AUDIO("gomaudio", R.string.gomaudio)
	,GOM_REMOTE("gomremote", -1);

	// string resource id, -1 when there is none
	int nameRes;
	String key;

	PlayerType(String key, int nameRes) {
		this.key = key;
		this.nameRes = nameRes;
	}

	public int getNameRes() {
		return nameRes;
	}

	public String getKey() {
		return key;
	}

	public static PlayerType fromKey(String key){
		// Unknown and null keys fall back to the first constant, since the loop replaces it only
		// on an exact match.
		PlayerType result = GOM_PLAYER;
		for(PlayerType p: PlayerType.values()){
			if(p.key.equals(key)){
				result = p;
				break;
			}
		}
		return result;
	}
}
