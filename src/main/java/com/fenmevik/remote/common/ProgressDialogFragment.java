/*
 * Shows a frameless progress dialog whose optional message and cancelability come from the
 * arguments that the two factory methods store. onCreate applies the style and the cancelable
 * flag. onCreateView fills in or hides the message. onActivityCreated attaches the stored cancel
 * listener to the dialog.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmevik.remote.R;

public class ProgressDialogFragment extends DialogFragment {
    private DialogInterface.OnCancelListener cancelListener;

    public static ProgressDialogFragment newInstance(int messageResId, boolean cancelable) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // The message id and flag travel in the arguments Bundle, so a fragment the system
        // recreates gets them back.
        args.putInt("messageResId", messageResId);
        args.putBoolean("cancelable", cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores no message id, so onCreateView reads 0 and hides the text view.
     */
    public static ProgressDialogFragment newInstance(boolean cancelable) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A tap outside never cancels; the back key cancels only when cancelable. The listener set
        // after super replaces the one the base class installed there, so setOnCancelListener
        // must be called before this runs.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnCancelListener(cancelListener);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_ProgressDialog);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to cancelable when the key is absent; with no arguments at all, the
            // fragment keeps DialogFragment's own default.
            setCancelable(args.getBoolean("cancelable", true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frg_progress, container, false);
        TextView textView = contentView.findViewById(R.id.text);

        Bundle args = getArguments();
        if (args != null) {
            int messageResId = args.getInt("messageResId");
            // Only a positive resource id is shown; 0, the value read when no id was stored, hides
            // the text, while with no arguments the text keeps the layout's content.
            if (messageResId > 0) {
                textView.setText(messageResId);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
