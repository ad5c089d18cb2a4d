package com.fenmevik.remote.common;

/**
 * {@link ProgressDialogFragment} 의 새 이름.
 */
public class GRProgressDialogFragment extends ProgressDialogFragment {

    public static GRProgressDialogFragment create(int messageResId, boolean cancelable) {
        GRProgressDialogFragment dialog = new GRProgressDialogFragment();
        dialog.setArguments(ProgressDialogFragment.newInstance(messageResId, cancelable).getArguments());
        return dialog;
    }

    public static GRProgressDialogFragment create(boolean cancelable) {
        GRProgressDialogFragment dialog = new GRProgressDialogFragment();
        dialog.setArguments(ProgressDialogFragment.newInstance(cancelable).getArguments());
        return dialog;
    }
}
