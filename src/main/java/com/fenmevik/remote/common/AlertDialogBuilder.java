/*
 * Builds an AppCompat AlertDialog around the dlg_base layout instead of the dialog's own title,
 * message and button areas. The constructor inflates that layout, hides its button frame and
 * creates the dialog at once. Every later setter therefore edits views the dialog already holds,
 * and returns the builder for chaining. getDialog hands out that same dialog object for showing.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.remote.R;

/**
 * {@link androidx.appcompat.app.AlertDialog}를 생성하기 위한 빌더입니다.
 */
public class AlertDialogBuilder {
    private AlertDialog dialog;
    private ViewGroup contentView;
    private boolean positiveAdded = false;
    private boolean negativeAdded = false;
    private DialogInterface.OnClickListener positiveListener;
    private LayoutInflater inflater;
    private LinearLayout buttonContainer;
    private View buttonFrame;
    private Button positiveButton;
    private ViewGroup customContainer;

    public AlertDialogBuilder(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Light_Dialog);  // 라이트 테마 사용
        inflater = LayoutInflater.from(builder.getContext());
        // Inflated with a null parent because the view is handed to the dialog through setView
        // rather than attached to any container.
        contentView = (ViewGroup) inflater.inflate(R.layout.dlg_base, null);
        customContainer = contentView.findViewById(R.id.pnl_custom);
        buttonFrame = contentView.findViewById(R.id.button_frame);
        // The button row stays hidden until a button is added.
        buttonFrame.setVisibility(View.GONE);
        buttonContainer = contentView.findViewById(R.id.pnl_buttons);
        builder.setView(contentView);  // 기본 Content 뷰 지정
        // The dialog is created before any setter runs; setters still take effect because they
        // change views it already contains.
        dialog = builder.create();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public AlertDialogBuilder setTitle(int titleResId) {
        TextView view = contentView.findViewById(R.id.txt_title);
        view.setText(titleResId);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        // Only the first call adds a button; later calls return without changing its text or
        // listener.
        if (positiveAdded) return this;  // 중복 추가 방지

        buttonFrame.setVisibility(View.VISIBLE);

        positiveListener = listener;
        Button button = (Button) inflater.inflate(R.layout.dlg_btn, buttonContainer, false);
        button.setText(textResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog stays open unless that listener dismisses it;
                // with none, a tap only dismisses it.
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        positiveButton = button;
        // 버튼 추가
        if (negativeAdded) {
            inflater.inflate(R.layout.dlg_btn_divider, buttonContainer, true);
        }
        // Zero width with weight 1 makes the buttons in the row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        buttonContainer.addView(button, params);
        positiveAdded = true;
        return this;
    }

    public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        TextView view = contentView.findViewById(R.id.txt_message);
        view.setText(message);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setMessage(int textResId) {
        TextView view = contentView.findViewById(R.id.txt_message);
        view.setText(textResId);
        view.setVisibility(View.VISIBLE);
        return this;
    }
}
