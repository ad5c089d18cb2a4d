/*
 * Marker type for outgoing messages queued to the send thread.
 */
package com.fenmevik.remote.connection;

public interface Request {
}
