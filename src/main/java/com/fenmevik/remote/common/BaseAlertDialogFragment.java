/*
 * Lets subclasses show AlertDialog-style content inside a DialogFragment built on the dlg_base
 * layout: a title, a message, a list, a custom view, and at most one positive and one negative
 * button. onCreate sets the dialog theme. onCreateView inflates the layout with that theme and
 * asks the subclass for its custom view through createContentView. The setters then fill in the
 * views found there, and button and list taps are forwarded to DialogInterface listeners with
 * getDialog() as the dialog. The setters depend on those views, so they work only once
 * onCreateView has found them.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.remote.R;

/**
 * 기본 {@link androidx.appcompat.app.AlertDialog} 기능들을 {@link androidx.fragment.app.DialogFragment}로 사용하기 위한 기본 클래스입니다.
 */
public abstract class BaseAlertDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private DialogInterface.OnCancelListener cancelListener;
    private LinearLayout buttonContainer;
    private View buttonFrame;
    protected ListView listView;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private boolean positiveAdded = false;
    private boolean negativeAdded = false;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener itemListener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Needs titleView, which onCreateView assigns before it calls createContentView, so this works
     * from inside createContentView onward.
     */
    public void setTitle(int titleResId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(titleResId);
    }

    public void setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        // Returns silently before onCreateView has found the button row, which happens only after
        // createContentView returns, and on any call after the first.
        if (buttonContainer == null || positiveAdded) return;

        positiveListener = listener;
        buttonFrame.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), getTheme()));

        // 포지티브 버튼 생성
        final Button button = (Button) inflater.inflate(R.layout.dlg_btn, buttonContainer, false);
        // Gets the platform id button1, the one a stock AlertDialog uses for its positive button,
        // so it can be looked up by that id.
        button.setId(android.R.id.button1);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, nothing here dismisses the dialog, so that listener must do
                // it; without one, the tap dismisses the fragment.
                if (positiveListener != null) {
                    positiveListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });

        // The positive button goes at the end of the row, after a divider when a negative button
        // is already there.
        if (negativeAdded) inflater.inflate(R.layout.dlg_btn_divider, buttonContainer, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        buttonContainer.addView(button, params);

        positiveButton = button;
        positiveAdded = true;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * listView is assigned only after createContentView returns, so this and the other list
     * setters must not be called from createContentView.
     */
    public void setItems(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        itemListener = listener;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        itemListener = listener;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dlg_item_single_choice, android.R.id.text1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Marks checkedItem as selected in single-choice mode; each tap reaches the listener as
        // its position, and the dialog stays open.
        listView.setItemChecked(checkedItem, true);

        listView.setVisibility(View.VISIBLE);
    }

    public void setListItems(String[] items, DialogInterface.OnClickListener listener) {
        itemListener = listener;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dlg_item, android.R.id.text1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
    }

    public void setMessage(int textResId) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(textResId);
    }

    public void setNegativeButton(int textResId, final DialogInterface.OnClickListener listener) {
        // Same guard as the positive button: no effect before the button row exists or after the
        // first call.
        if (buttonContainer == null || negativeAdded) return;

        negativeListener = listener;
        buttonFrame.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), getTheme()));

        // 네거티브 버튼 생성
        final Button button = (Button) inflater.inflate(R.layout.dlg_btn, buttonContainer, false);
        button.setId(android.R.id.button2);
        button.setText(textResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });

        // The divider and then the negative button are inserted at index 0, so the order is the
        // same whichever button comes first: positive then negative gives [P], then [D, P], then
        // [N, D, P]; negative then positive gives [N], then [N, D, P].
        if (positiveAdded) {
            View divider = inflater.inflate(R.layout.dlg_btn_divider, buttonContainer, false);
            buttonContainer.addView(divider, 0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        buttonContainer.addView(button, 0, params);
        negativeAdded = true;
    }

    public void setMessage(CharSequence message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * No effect until a positive button has been added.
     */
    public void setPositiveButtonEnabled(boolean enabled) {
        if (positiveButton != null) positiveButton.setEnabled(enabled);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Light_Dialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-themes the inflater with the style set in onCreate, so both the layout and the
        // subclass's custom view match the dialog.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), getTheme()));

        View contentView = inflater.inflate(R.layout.dlg_base, container, false);
        titleView = contentView.findViewById(R.id.txt_title);
        messageView = contentView.findViewById(R.id.txt_message);

        // 커스텀 컨텐츠 뷰 생성
        ViewGroup customContainer = contentView.findViewById(R.id.pnl_custom);
        // A null result leaves the custom container as the layout declares it; a view is added
        // only when the subclass returns one.
        View customView = createContentView(inflater, customContainer, savedInstanceState);
        if (customView != null) {
            customContainer.setVisibility(View.VISIBLE);
            customContainer.addView(customView);
        }

        listView = contentView.findViewById(R.id.listview);

        buttonFrame = contentView.findViewById(R.id.button_frame);
        buttonFrame.setVisibility(View.GONE);
        buttonContainer = contentView.findViewById(R.id.pnl_buttons);

        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        // which is the adapter position of the tapped row; the dialog stays open unless the
        // listener closes it.
        if (itemListener != null) itemListener.onClick(getDialog(), which);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the back key and a tap outside the window cancel the dialog.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
