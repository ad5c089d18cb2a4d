package com.fenmevik.remote.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.ResultCallback;
import com.fenmevik.remote.common.SpeedSettingsDialogFragment;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.SliderRange;

/**
 * Base for the advanced control tabs. onInit runs in onCreate after super.onCreate, so subclasses
 * can set playerState and speedValues there before the speed dialog reads them.
 */
public abstract class AdvancedControlFragment extends Fragment implements ResultCallback {
    protected SliderRange playerState;
    protected float[] speedValues;

    protected abstract GomApp getAppType();

    protected void onInit() {
    }

    protected void showSpeedDialog() {
        FragmentManager fm = getFragmentManager();
        String tag = "AdvancedControlFragment.SpeedDialog";
        SpeedSettingsDialogFragment fragment = (SpeedSettingsDialogFragment) fm.findFragmentByTag(tag);

        // The tag lookup stops a second speed dialog from opening while one is already shown.
        if (fragment == null) {
            fragment = SpeedSettingsDialogFragment.newInstance(getAppType(), playerState, speedValues);
            fragment.show(getFragmentManager(), tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onInit();
    }

    @Override
    public void onResume() {
        super.onResume();

        GRApplication.getInstance().getTracker().trackScreen(getActivity(), "AdvancedControlFragment");
    }
}
