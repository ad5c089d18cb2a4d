/*
 * Shows the mouse guide layout and moves its keyboard icon down by the offset it was created with.
 * The confirm button closes the host activity.
 */
package com.fenmevik.remote.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmevik.remote.R;

public class MouseGuideFragment extends Fragment {

    public static final String TAG = "MouseGuideFragment";
    private View keyboardView;

    public static MouseGuideFragment create(int keyboardIconMarginTop) {
        MouseGuideFragment fragment = new MouseGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("keyboardIconMarginTop", keyboardIconMarginTop);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mouse_guide, container, false);

        keyboardView = view.findViewById(R.id.keyboard);

        // Without arguments, the icon keeps the layout's own margin.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            setKeyboardIconMarginTop(arguments.getInt("keyboardIconMarginTop"));
        }

        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if( activity != null){
                    activity.finish();
                }
            }
        });

        return view;
    }

    /**
     * Sets the icon's top margin to the given offset plus a fixed dimension; for example, 120 plus
     * a 10-pixel dimension gives 130. It needs keyboardView, so it works only after onCreateView
     * has found it, and the cast needs a RelativeLayout parent. The params are edited in place,
     * which takes effect at the first layout when called from onCreateView.
     */
    public void setKeyboardIconMarginTop(int marginTop) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) keyboardView.getLayoutParams();
        layoutParams.topMargin = marginTop + getResources().getDimensionPixelSize(R.dimen.mouse_guide_keyboard_margin_top);
    }
}
