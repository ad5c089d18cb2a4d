/*
 * Collects one line of text in a dialog built on BaseDialogFragment. A create call packs the
 * title, initial text, hint, optional input type and button labels into the arguments bundle.
 * onCreateCustomView inflates the layout and keeps the EditText, then onViewCreated reads the
 * bundle back to set up the field and the buttons. Both buttons report through one
 * OnInputListener, which is read at click time, so it can be set at any point before a click.
 * Focus then moves to the field, and the soft keyboard is requested after a short delay.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;

public class InputDialogFragment extends BaseDialogFragment {
	/**
	 * Bundle keys written by the create methods and read back in onViewCreated; a key a factory
	 * leaves out reads as null or 0, which onViewCreated treats as not set.
	 */
	private static final String ARG_TITLE_RES_ID = "titleResId";
	private static final String ARG_INPUT_INIT_TEXT = "initText";
	private static final String ARG_INPUT_HINT_TEXT = "hintText";
	private static final String ARG_POSITIVE_BUTTON_RES_ID = "positiveButtonResId";
	private static final String ARG_NEGATIVE_BUTTON_RES_ID = "negativeButtonResId";
	private static final String ARG_INPUT_TYPE = "inputType";
	private static final String ARG_MESSAGE_RES_ID = "mesResId";
	private static final String ARG_TITLE = "title";
	private EditText editText;
	private OnInputListener listener;
	
	/**
	 * Leaves ARG_INPUT_TYPE out, so onViewCreated reads 0 and keeps the input type from the
	 * layout. Resource ids use 0 for none: passing 0 as negativeButtonResId gives a dialog with
	 * only a positive button.
	 */
	public static InputDialogFragment create(int titleResId, String initText, int hintText, int positiveButtonResId, int negativeButtonResId) {
		InputDialogFragment fragment = new InputDialogFragment();
		Bundle bundle = new Bundle();
        bundle.putInt(ARG_TITLE_RES_ID, titleResId);
        bundle.putString(ARG_INPUT_INIT_TEXT, initText);
        bundle.putInt(ARG_INPUT_HINT_TEXT, hintText);
        bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
        bundle.putInt(ARG_NEGATIVE_BUTTON_RES_ID, negativeButtonResId);
        fragment.setArguments(bundle);
        return fragment;
    }
	
	public static InputDialogFragment create(int titleResId, String initText, int hintText, int inputType, int positiveButtonResId, int negativeButtonResId) {
		InputDialogFragment fragment = new InputDialogFragment();
		Bundle bundle = new Bundle();
        bundle.putInt(ARG_TITLE_RES_ID, titleResId);
        bundle.putString(ARG_INPUT_INIT_TEXT, initText);
        bundle.putInt(ARG_INPUT_HINT_TEXT, hintText);
        bundle.putInt(ARG_INPUT_TYPE, inputType);
        bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
        bundle.putInt(ARG_NEGATIVE_BUTTON_RES_ID, negativeButtonResId);
        fragment.setArguments(bundle);
        return fragment;
	}
	
	@Override
	protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_input, container, false);
		// Kept in a field because onViewCreated, both button handlers and the delayed keyboard
		// task all read it later.
		editText = view.findViewById(R.id.editText);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		String title = bundle.getString(ARG_TITLE);
		int strResId = bundle.getInt(ARG_TITLE_RES_ID);
		int messageResId = bundle.getInt(ARG_MESSAGE_RES_ID, 0);
		int leftBtn = bundle.getInt(ARG_POSITIVE_BUTTON_RES_ID, 0);
        int rightBtn = bundle.getInt(ARG_NEGATIVE_BUTTON_RES_ID, 0);
        String initText = bundle.getString(ARG_INPUT_INIT_TEXT);
		int hintTextResId = bundle.getInt(ARG_INPUT_HINT_TEXT, 0);
		int inputType = bundle.getInt(ARG_INPUT_TYPE, 0);

		// Puts the cursor after the prefilled text, so typing appends to it. For example, "abc"
		// gives selection 3.
		if ( !StringUtils.isEmpty(initText)) {
			editText.setText(initText);
			editText.setSelection(initText.length());
		}
		if (hintTextResId != 0) {
			editText.setHint(hintTextResId);
		}
		if (inputType != 0) {
			editText.setInputType(inputType);
		}
		if (!StringUtils.isEmpty(title)) {
			setTitle(title);
		}
		// When both a title string and a title resource are present, the resource call runs
		// second.
		if (strResId != 0) {
			setTitle(strResId);
		}

		if (messageResId != 0) {
			setMessage(messageResId);
		}

		if (leftBtn != 0) {
			// The text is taken from the field at the moment of the click. Both buttons call the
			// same onInput, so the which value is the only way the listener can tell them apart.
			setPositiveButton(leftBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						String inputText = (editText != null) ? editText.getText().toString() : null;
						listener.onInput(dialog, which, inputText);
					}
				}
			});
		}
		
		if (rightBtn != 0) {
			setNegativeButton(rightBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						String inputText = (editText != null) ? editText.getText().toString() : null;
						listener.onInput(dialog, which, inputText);
					}
				}
			});
		}

		editText.requestFocus();
		// Show the soft keyboard once the dialog has been laid out
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 300 ms later, when the fragment may already be detached; without the
				// check, getActivity() could be null at the system service lookup.
				if ( ! isAdded()) {
					return;
				}
				editText.setSelection(editText.getText().length());
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 300);
	}

	/**
	 * Stores the callback for both buttons. It is not kept in the arguments, so a recreated
	 * fragment has no listener until this is called again.
	 */
	public void setOnClickListener(OnInputListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the dialog, the which value of the pressed button and the field text, which is null
	 * only if editText was never inflated.
	 */
	public interface OnInputListener {
		void onInput(DialogInterface dialog, int which, String string);
	}
}
