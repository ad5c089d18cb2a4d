package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * {@link BaseAlertDialogFragment} 의 새 이름. 본문 뷰는 {@link #onCreateCustomView} 로 만듭니다.
 */
public abstract class BaseDialogFragment extends BaseAlertDialogFragment {

    protected abstract View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Not final: a subclass that overrides this older hook still builds its own content.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateCustomView(inflater, container, savedInstanceState);
    }

    public void setList(String[] items, DialogInterface.OnClickListener listener) {
        setListItems(items, listener);
    }

    public void setList(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        setItems(adapter, listener);
    }

    public void setSingleChoiceList(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        setSingleChoiceItems(items, checkedItem, listener);
    }
}
