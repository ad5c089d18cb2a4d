package com.fenmevik.remote.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * {@link AlertDialogBuilder} 의 새 이름.
 */
public class AlertBuilder extends AlertDialogBuilder {

    public AlertBuilder(Context context) {
        super(context);
    }

    public AlertDialog create() {
        return getDialog();
    }
}
