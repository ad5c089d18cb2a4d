/*
 * Shows a fixed eight-page swipeable tutorial with a page indicator and can pass on to the
 * connection list when it closes. The launchMain extra, set through createIntent, decides whether
 * closing through the close button, the last page's launch button or back starts the connection
 * list. After creation, a permission usage dialog is shown once if the preferences still ask for
 * it. Each page is a title, description and image resource drawn by the inner pager adapter.
 */
package com.fenmevik.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.CirclePageIndicator;
import com.fenmevik.remote.common.MessageDialogFragment;

import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity {

    /**
     * The splash passes true so the tutorial ends at the connection list; false just returns to
     * whoever opened it.
     */
    public static Intent createIntent(Context context, boolean launchMain) {
	Intent intent = new Intent(context, TutorialActivity.class);
	intent.putExtra("launchMain", launchMain);
	return intent;
    }

    private boolean launchMain = false;

    /**
     * Starts the connection list without finishing; each caller finishes itself or relies on back
     * to do it.
     */
    private void launchMainIfNeeded() {
	if (launchMain) {
	    Intent intent = new Intent(this, ConnectionListActivity.class);
	    startActivity(intent);
	}
    }

    @Override
    public void onBackPressed() {
	// The default back handling closes the tutorial, and the connection list is started right
	// after when launchMain is set.
	super.onBackPressed();
	launchMainIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// A missing extra means false, so the tutorial just closes.
	launchMain = getIntent().getBooleanExtra("launchMain", false);
	if (GRApplication.getInstance().getPortraitOnly()) {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	setContentView(R.layout.act_tutorial);

	ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();
	pages.add(new TutorialPage(R.string.tt_title_app, R.string.tt_desc_app, R.drawable.img_tutorial_app, false));
	pages.add(new TutorialPage(R.string.tt_title_device_list, R.string.tt_desc_device_list, R.drawable.img_tutorial_device_list, false));
	pages.add(new TutorialPage(R.string.tt_title_device_connect, R.string.tt_desc_device_connect, R.drawable.img_tutorial_device_connect, false));
	pages.add(new TutorialPage(R.string.tt_title_open_file, R.string.tt_desc_open_file, R.drawable.img_tutorial_open_file, false));
	pages.add(new TutorialPage(R.string.tt_title_remocon, R.string.tt_desc_remocon, R.drawable.img_tutorial_remocon, false));
	pages.add(new TutorialPage(R.string.tt_title_subtitle, R.string.tt_desc_subtitle, R.drawable.img_tutorial_subtitle, false));
	pages.add(new TutorialPage(R.string.tt_title_mouse, R.string.tt_desc_mouse, R.drawable.img_tutorial_mouse, false));
	// Only this last page has showLaunchButton true, so only it shows the launch button.
	pages.add(new TutorialPage(R.string.tt_title_end, R.string.tt_desc_end, R.drawable.img_tutorial_end, true));

	View closeButton = findViewById(R.id.btn_close);
	if (closeButton != null) {
	    closeButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    launchMainIfNeeded();
		    finish();
		}
	    });
	}

	ViewPager pager = findViewById(R.id.pager);
	if (pager != null) {
	    // The indicator is bound to the pager and skipped when the layout has none.
	    pager.setAdapter(new TutorialPagerAdapter(pages));
	    CirclePageIndicator indicator = findViewById(R.id.indicator);
	    if (indicator != null) {
		indicator.setViewPager(pager);
	    }
	}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);

	if (AppPreferences.getInstance().isShowPermissionUsage()) {
	    // Looking up the tag first keeps a dialog restored after recreation from being shown
	    // twice; the preference is dismissed right away, so later launches skip it.
	    MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("TutorialActivity.Permission");
	    if (dialog == null) {
		dialog = MessageDialogFragment.create(R.string.permission_use_title, R.string.permission_use_desc, R.string.ok);
		dialog.show(getSupportFragmentManager(), "TutorialActivity.Permission");
	    }
	    AppPreferences.getInstance().dismissPermissionUsage();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	GRApplication.getInstance().getTracker().trackScreen(this);
    }

    /**
     * The three ints are resource ids for the page's title text, description text and image.
     */
    private class TutorialPage {
	int titleRes;
	int descRes;
	int imageRes;
	boolean showLaunchButton;

	TutorialPage(int titleRes, int descRes, int imageRes, boolean showLaunchButton) {
	    this.titleRes = titleRes;
	    this.descRes = descRes;
	    this.imageRes = imageRes;
	    this.showLaunchButton = showLaunchButton;
	}
    }

    /**
     * Page views are inflated on demand and each view is its own key, so isViewFromObject compares
     * by identity and destroyItem removes that same view.
     */
    class TutorialPagerAdapter extends PagerAdapter {
	ArrayList<TutorialPage> pages;

	TutorialPagerAdapter(ArrayList<TutorialPage> pages) {
	    this.pages = pages;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}

	@Override
	public int getCount() {
	    return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    LayoutInflater inflater = LayoutInflater.from(container.getContext());
	    View view = inflater.inflate(R.layout.pnl_tutorial, container, false);
	    TutorialPage page = pages.get(position);

	    ((TextView) view.findViewById(R.id.txt_title)).setText(page.titleRes);
	    ((TextView) view.findViewById(R.id.txt_desc)).setText(page.descRes);
	    ((ImageView) view.findViewById(R.id.image)).setImageResource(page.imageRes);

	    // pnl_tutorial must contain btn_launch, since it is used without a null check.
	    View launchButton = view.findViewById(R.id.btn_launch);
	    if (page.showLaunchButton) {
		launchButton.setVisibility(View.VISIBLE);
		launchButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Same exit path as the close button: the connection list if requested, then finish.
			launchMainIfNeeded();
			finish();
		    }
		});
	    } else {
		launchButton.setVisibility(View.GONE);
	    }

	    // The adapter adds the page to the container itself and returns the view as the page key.
	    container.addView(view);
	    return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}
    }
}
