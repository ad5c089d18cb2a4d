/*
 * Shows an array of strings as a plain or single-choice list inside BaseDialogFragment. The
 * factories store a title (string or resource id), the items, an optional preselected index and a
 * positive button label in the arguments. onViewCreated reads these, picks setList or
 * setSingleChoiceList by the singleChoice flag, and routes every item click to the listener from
 * setOnClickListener. With no listener, a click only dismisses the dialog; with one, dismissing is
 * left to that listener.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fenmevik.remote.common.util.StringUtils;

public class ListDialogFragment extends BaseDialogFragment {
	
	private static final String ARG_TITLE_RES_ID = "titleResId";
	private static final String ARG_ARRAY = "array";
	private static final String ARG_TITLE = "title";
	private static final String ARG_SELECTED_INDEX = "selectedIndex";
	private static final String ARG_SINGLE_CHOICE = "singleChoice";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "positiveButtonResId";
	private DialogInterface.OnClickListener listener;
	
	/**
	 * rightBtnResId becomes the positive button label; 0 adds no button.
	 */
	public static ListDialogFragment create(int titleResId, String[] array, int rightBtnResId) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TITLE_RES_ID, titleResId);
        bundle.putStringArray(ARG_ARRAY, array);
        bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
        fragment.setArguments(bundle);
        return fragment;
    }

	public static ListDialogFragment create(String title, String[] array, int rightBtnResId) {
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TITLE, title);
		bundle.putStringArray(ARG_ARRAY, array);
		bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * selectedIndex marks the preselected item by position, so 2 checks the third string in array.
	 */
	public static ListDialogFragment createSingleChoice(int titleResId, String[] array, int selectedIndex, int rightBtnResId) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_SINGLE_CHOICE, true);
        bundle.putInt(ARG_TITLE_RES_ID, titleResId);
        bundle.putStringArray(ARG_ARRAY, array);
        bundle.putInt(ARG_SELECTED_INDEX, selectedIndex);
        bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
        fragment.setArguments(bundle);
        return fragment;
    }

	public static ListDialogFragment createSingleChoice(String title, String[] array, int selectedIndex, int rightBtnResId) {
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_SINGLE_CHOICE, true);
		bundle.putString(ARG_TITLE, title);
		bundle.putStringArray(ARG_ARRAY, array);
		bundle.putInt(ARG_SELECTED_INDEX, selectedIndex);
		bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, rightBtnResId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Returning null adds no custom view; the content is the list set in onViewCreated.
		return null;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments nothing is configured and the dialog shows no title, list or button.
		if (bundle != null) {
			String title = bundle.getString(ARG_TITLE);
			int strResId = bundle.getInt(ARG_TITLE_RES_ID, 0);
			String[] array = bundle.getStringArray(ARG_ARRAY);
			// Read without a default: the plain-list factories never write this key, so it reads
			// 0, and it is unused because singleChoice is false for them.
			int selectedItem = bundle.getInt(ARG_SELECTED_INDEX);
			int rightBtnResId = bundle.getInt(ARG_POSITIVE_BUTTON_RES_ID, 0);
			final boolean singleChoice = bundle.getBoolean(ARG_SINGLE_CHOICE, false);
			if (!StringUtils.isEmpty(title)) {
				setTitle(title);
			}
			if (strResId != 0) {
				setTitle(strResId);
			}
			if (singleChoice) {
				// which is the index of the tapped entry in array. The listener field is read at
				// click time, so one set after the dialog is shown still receives it.
				setSingleChoiceList(array, selectedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				setList(array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onClick(dialog, which);
						} else {
							dialog.dismiss();
						}
					}
				});
			}

			if (rightBtnResId != 0) {
				// A null listener means pressing the button runs no callback from this class.
				setPositiveButton(rightBtnResId, null);
			}
		}
	}
	
	/**
	 * The field is not saved with the fragment, so after recreation the host has to find this
	 * dialog by tag and call this again.
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

}
