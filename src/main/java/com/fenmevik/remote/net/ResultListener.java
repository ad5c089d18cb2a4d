package com.fenmevik.remote.net;

public interface ResultListener<T> {
	void onResult(T arg);
	void onFailure();
}
