/*
 * Result callback: onResponse delivers a T, onFailure signals failure without details.
 */
package com.fenmevik.remote.connection;

public interface Callback<T> {
    void onResponse(T response);
    void onFailure();
}
