/*
 * Names three content kinds as enum constants.
 */
package com.fenmevik.remote.data;

public enum ContentType {
	SNAPSHOT, PLAYLIST, ALBUMNART
}
