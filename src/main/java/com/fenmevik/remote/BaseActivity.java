/*
 * Gives subclasses a common screen shell that they shape through overridable hooks: the layout,
 * the action bar view, the menu buttons, the content, rotation and the ad banner. The action bar
 * views found in onCreate are kept in fields, which setTitle and setBackVisible then use. The
 * banner holder is created only when a subclass enables it, and it then follows the lifecycle:
 * load on resume, pause on pause, destroy on destroy. Fullscreen toggling uses the action bar's
 * visibility as its state.
 */
package com.fenmevik.remote;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmevik.remote.ad.AdBannerHolder;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.StringUtils;

import java.util.ArrayList;

/**
 * Base for screens with a shared action bar, a content area and an optional ad banner. onCreate
 * builds the action bar, then calls onCreateContentView, then sets up the banner, in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected ViewGroup actionButtons;
    protected TextView titleView;
    protected View logoView;
    protected View backButton;

    /**
     * Off by default; when a subclass returns true, onCreate looks for the ad_banner view and
     * builds the banner holder on it.
     */
    protected boolean enableAdBanner() {
	return false;
    }
    /**
     * false puts the banner slot under the action bar instead of under the content.
     */
    protected boolean isBottomBanner() {
	return true;
    }
    /**
     * Called once from onCreate after the action bar fields are set and before the banner is set
     * up; contentId is always R.id.content, the id contentView was found by. The default adds
     * nothing.
     */
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int contentId) {
    }
    /**
     * A null result adds no buttons; each entry becomes one image button in the action container,
     * in list order.
     */
    protected ArrayList<ActionMenu> getActionMenus() {
	return null;
    }
    /**
     * Consulted only when the application is portrait-only; returning true then leaves the screen
     * free to rotate.
     */
    protected boolean isUseAutoRotation() {
	return false;
    }
    protected int getLayoutId() {
	return R.layout.act_base;
    }
    /**
     * Set in onCreate from R.id.actionbar, so toggleFullscreen must not run before onCreate.
     */
    protected ViewGroup actionBar;

    /**
     * Stays null unless the banner is enabled and an ad_banner ViewGroup exists, which is why each
     * lifecycle method checks it.
     */
    private AdBannerHolder adManager;
    private void initAdManager(ViewGroup adBanner) {
	adManager = new AdBannerHolder(this, getSupportFragmentManager(), 1, adBanner);
    }

    /**
     * Inflated with attachToRoot false because onCreate adds it itself; returning null skips all
     * wiring and leaves titleView, backButton, logoView and actionButtons null.
     */
    protected View createActionBar(LayoutInflater inflater, ViewGroup actionBar) {
	return inflater.inflate(R.layout.ab_pnl_default, actionBar, false);
    }

    /**
     * Back and menu buttons all land here; the default only finishes on the back id, so overrides
     * that handle menu ids should call super to keep back working.
     */
    protected void onActionMenuClicked(View v) {
	if (v.getId() == R.id.ab_back) {
	    finish();
	}
    }

    public void setBackVisible(boolean visible) {
	if (backButton != null) {
	    backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
    }

    protected void addActionButtons(LayoutInflater inflater, ViewGroup container) {
	ArrayList<ActionMenu> menuItems = getActionMenus();
	if (menuItems != null) {
	    for (ActionMenu menuItem : menuItems) {
		ImageButton button = (ImageButton) inflater.inflate(R.layout.ab_btn_menu, container, false);
		// The button takes the menu item's id, so onActionMenuClicked can tell the buttons apart.
		button.setId(menuItem.id);
		button.setImageResource(menuItem.iconRes);
		button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			onActionMenuClicked(v);
		    }
		});
		container.addView(button);
	    }
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(getLayoutId());
	if (GRApplication.getInstance().getPortraitOnly() && !isUseAutoRotation()) {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	LayoutInflater inflater = getLayoutInflater();
	actionBar = findViewById(R.id.actionbar);

	View abv = createActionBar(inflater, actionBar);
	if (abv != null) {
	    actionBar.addView(abv);
	    titleView = abv.findViewById(R.id.ab_title);
	    backButton = abv.findViewById(R.id.ab_back);
	    if (backButton != null) {
		backButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Skips the click while the screen is already finishing, so a second tap does not call
			// finish again.
			if (!isFinishing()) {
			    onActionMenuClicked(v);
			}
		    }
		});
	    }
	    logoView = abv.findViewById(R.id.ab_logo);
	    actionButtons = abv.findViewById(R.id.ab_action_container);
	    if (actionButtons != null) {
		addActionButtons(inflater, actionButtons);
	    }
	}

	ViewGroup content = findViewById(R.id.content);
	// Runs after the action bar is set up, so the subclass can already use titleView and the
	// action buttons.
	onCreateContentView(inflater, content, R.id.content);

	if (enableAdBanner()) {
	    View adBanner = findViewById(R.id.ad_banner);
	    if (adBanner != null && adBanner instanceof ViewGroup) {
		// The banner moves only when it shares content's parent; removing it and re-adding it at
		// content's index puts it directly before content. For example, children [actionbar,
		// content, ad_banner] become [actionbar, ad_banner, content].
		if (!isBottomBanner() && adBanner.getParent() == content.getParent()) {
		    ViewGroup parent = (ViewGroup) content.getParent();
		    parent.removeView(adBanner);
		    parent.addView(adBanner, parent.indexOfChild(content));
		}
		initAdManager((ViewGroup) adBanner);
	    }
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (adManager != null) {
	    adManager.destroy();
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	if (adManager != null) {
	    adManager.pause();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	if (adManager != null) {
	    // Runs on every resume, including the first one right after onCreate, so the banner is
	    // requested each time the screen returns.
	    adManager.load();
	}
    }

    /**
     * id becomes the button's view id, which onActionMenuClicked receives, and iconRes becomes its
     * image.
     */
    public static class ActionMenu {
	public int iconRes;
	public int id;

	public ActionMenu(int id, int iconRes) {
	    this.id = id;
	    this.iconRes = iconRes;
	}
    }

    @Override
    public void setTitle(CharSequence title) {
	// The platform title is cleared and the text goes only to the custom titleView; a null or
	// empty title shows the logo in its place.
	super.setTitle(null);

	if (titleView != null) {
	    titleView.setText(title);
	}
	if (logoView != null) {
	    if (StringUtils.isEmpty(title)) {
		logoView.setVisibility(View.VISIBLE);
	    } else {
		logoView.setVisibility(View.GONE);
	    }
	}
    }

    public void toggleFullscreen() {
	// A visible action bar means not fullscreen, so hiding the bar elsewhere changes what the next
	// toggle does.
	if (actionBar.getVisibility() == View.VISIBLE) {
	    actionBar.setVisibility(View.GONE);
	    enterFullscreen();
	} else {
	    actionBar.setVisibility(View.VISIBLE);
	    exitFullscreen();
	}
    }

    public void enterFullscreen() {
	if (!isFinishing()) {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		// The system UI value set here depends on whether the device is at KITKAT or above.
		getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 1798);
	    }
	}
    }

    public void exitFullscreen() {
	if (!isFinishing()) {
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		View decorView = getWindow().getDecorView();
		int uiVisibility = decorView.getSystemUiVisibility();
		// Clears only the hide and layout flags and keeps any other system UI bits; the immersive
		// sticky flag is cleared only from KITKAT on.
		int flags = uiVisibility & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		flags = flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		flags = flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    flags = flags & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		decorView.setSystemUiVisibility(flags);
	    }
	}
    }
}
