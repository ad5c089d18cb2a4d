/*
 * Adapts Callback by forwarding each onResponse to onResult; onFailure is left to implementers.
 */
package com.fenmevik.remote.net;

import com.fenmevik.remote.connection.Callback;

public interface ResultListener<T> extends Callback<T> {
	void onResult(T arg);
	void onFailure();

	@Override
	default void onResponse(T response) {
		onResult(response);
	}
}
