/*
 * A cancelable dialog whose body is an ad banner. newInstance stores the message and button string
 * ids and the cancelable flag in the arguments. createContentView inflates the ad layout and gives
 * it to an AdBannerHolder. The pause, resume and destroy callbacks forward to that holder, and
 * their null checks cover the case where createContentView has not run.
 */
package com.fenmevik.remote.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.ad.AdBannerHolder;

public class AdDialogFragment extends MessageDialogFragment {

    private AdBannerHolder adController;

    public static AdDialogFragment newInstance() {
        AdDialogFragment dlg = new AdDialogFragment();
        Bundle args = new Bundle();

        args.putInt("msgResId", R.string.msg_finish);
        args.putInt("positiveButtonResId", R.string.ok);
        args.putInt("negativeButtonResId", R.string.cancel);
        args.putBoolean("cancelable", true);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.adview, container, false);

        // The holder is created only here, so the lifecycle methods below find it null until the
        // content view exists.
        adController = new AdBannerHolder(getContext(), getFragmentManager(), 2, viewGroup);

        return viewGroup;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adController != null) {
            adController.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adController != null) {
            adController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(adController != null) {
            // Runs on every resume, so the banner is loaded again each time the dialog returns to
            // the foreground after a pause.
            adController.load();
        }
    }
}
