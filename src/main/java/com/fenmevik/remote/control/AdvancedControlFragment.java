package com.fenmevik.remote.control;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppSettingsListener;
import com.fenmevik.remote.common.SpeedOptionsDialogFragment;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

/**
 * Base for the advanced control tabs. onInit runs in onCreate after super.onCreate, so subclasses
 * can set speedRange and speedUnitSet there before the speed dialog reads them.
 */
public abstract class AdvancedControlFragment extends Fragment implements AppSettingsListener {
    protected RangeInfo speedRange;
    protected float[] speedUnitSet;

    protected abstract PlayerType getTargetApp();

    protected void onInit() {
    }

    protected void showSpeedOptionsDialog() {
        FragmentManager fm = getFragmentManager();
        String tag = "AdvancedControlFragment.SpeedDialog";
        SpeedOptionsDialogFragment fragment = (SpeedOptionsDialogFragment) fm.findFragmentByTag(tag);

        // The tag lookup stops a second speed dialog from opening while one is already shown.
        if (fragment == null) {
            fragment = SpeedOptionsDialogFragment.create(getTargetApp(), speedRange, speedUnitSet);
            fragment.show(getFragmentManager(), tag);
        }
    }

    /**
     * Dialogs restored after re-creation get their listeners back here.
     */
    protected void restoreDialogs() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onInit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        restoreDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();

        GRApplication.getInstance().getTracker().trackScreen(getActivity(), "AdvancedControlFragment");
    }
}
