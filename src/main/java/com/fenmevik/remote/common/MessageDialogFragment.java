/*
 * Shows a title, a message and up to two buttons. The shorter create overloads chain down to two
 * bundle-building methods, one for a resource message and one for a CharSequence. onViewCreated
 * reads the bundle, treating 0 and empty as absent, and applies the cancelable flag to both
 * back-key and outside-touch dismissal. Both buttons share one listener, captured when
 * onViewCreated runs, so setOnClickListener must be called before the view is created to take
 * effect.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fenmevik.remote.common.util.StringUtils;

public class MessageDialogFragment extends BaseDialogFragment {
	protected static final String ARG_MESSAGE_RES_ID = "msgResId";
	protected static final String ARG_MESSAGE = "msgStr";
	protected static final String ARG_POSITIVE_BUTTON_RES_ID = "positiveButtonResId";
	protected static final String ARG_NEGATIVE_BUTTON_RES_ID = "negativeButtonResId";
	protected static final String ARG_TITLE_RES_ID = "titleResId";
	protected static final String ARG_CANCELABLE = "cancelable";
	private DialogInterface.OnClickListener listener;


	@Override
	protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		int strResId = bundle.getInt(ARG_TITLE_RES_ID, 0);
		int messageResId = bundle.getInt(ARG_MESSAGE_RES_ID, 0);
		// Read as a CharSequence rather than a String so any styled spans in the message are kept.
		CharSequence csMessage = bundle.getCharSequence(ARG_MESSAGE);
		int rightBtnResId = bundle.getInt(ARG_POSITIVE_BUTTON_RES_ID, 0);
		int leftBtnResId = bundle.getInt(ARG_NEGATIVE_BUTTON_RES_ID, 0);
		// Defaults to true, so a bundle without the key gives a cancelable dialog.
		boolean cancelable = bundle.getBoolean(ARG_CANCELABLE, true);
		if (strResId != 0) {
			setTitle(strResId);
		}
		if (messageResId != 0) {
			setMessage(messageResId);
		}
		// If both message forms are present, the CharSequence call runs second. Each factory
		// writes only one of them.
		if (!StringUtils.isEmpty(csMessage)) {
			setMessage(csMessage);
		}
		if (rightBtnResId != 0){
			// Passes the listener held right now; a later setOnClickListener does not reach
			// buttons already set. The right-button id labels the positive button and the
			// left-button id labels the negative one.
			setPositiveButton(rightBtnResId, listener);
		}
		if (leftBtnResId != 0){
			setNegativeButton(leftBtnResId, listener);
		}
		setCancelable(cancelable);
		// Outside touch follows the same flag, so a non-cancelable dialog ignores both the back
		// key and taps outside it.
		getDialog().setCanceledOnTouchOutside(cancelable);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Chains with 0 for both buttons, which adds no buttons, and with cancelable true.
	 */
	public static MessageDialogFragment create(int titleResId, int messageResId) {
		return create(titleResId, messageResId, 0, 0);
	}

	public static MessageDialogFragment create(int titleResId, int messageResId, int rightBtnResId) {
		return create(titleResId, messageResId, rightBtnResId, 0);
	}
	public static MessageDialogFragment create(int titleResId, int messageResId, int rightBtnResId, int leftBtnResId) {
		return create(titleResId, messageResId, rightBtnResId, leftBtnResId, true);
	}

	/**
	 * Only the CharSequence message is stored; ARG_MESSAGE_RES_ID is absent and reads as 0.
	 */
	public static MessageDialogFragment create(int titleResId, CharSequence message, int rightBtnResId, int leftBtnResId, boolean cancelable) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_TITLE_RES_ID, titleResId);
		bundle.putCharSequence(ARG_MESSAGE, message);
		bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
		bundle.putInt(ARG_NEGATIVE_BUTTON_RES_ID, leftBtnResId);
		bundle.putBoolean(ARG_CANCELABLE, cancelable);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static MessageDialogFragment create(int titleResId, int messageResId, int rightBtnResId, int leftBtnResId, boolean cancelable) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_TITLE_RES_ID, titleResId);
		bundle.putInt(ARG_MESSAGE_RES_ID, messageResId);
		bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
		bundle.putInt(ARG_NEGATIVE_BUTTON_RES_ID, leftBtnResId);
		bundle.putBoolean(ARG_CANCELABLE, cancelable);
		fragment.setArguments(bundle);
		return fragment;
	}
}
