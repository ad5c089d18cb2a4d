/*
 * Marker type for outgoing messages; bounds Connection's request parameter.
 */
package com.fenmevik.remote.net;

public interface Request {

}
