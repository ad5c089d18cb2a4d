/*
 * Shows snapshot image files in a ViewPager, one ImageView per page, starting at the index from
 * its arguments or, after recreation, from saved state. The host activity calls delete and
 * download, and both act on the current page: delete removes the file and the list entry and
 * closes the activity when none remain, while download sends that one snapshot to
 * SnapshotDownloadService. Touches on the pager also feed a gesture detector whose single tap
 * toggles fullscreen on a BaseActivity host.
 */
package com.fenmevik.remote.control.snapshot;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SnapshotPagerFragment extends Fragment implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Shared with the host activity: TAG finds this fragment, and the two ARG keys name both the
	 * intent extras and the fragment arguments.
	 */
	public static final String TAG = "SnapshotPagerFragment";
	public static final String ARG_ITEMS = "items";
	public static final String ARG_INDEX = "initIndex";

	private ViewPager viewPager;
	private SnapshotPagerAdapter adapter;
	private GestureDetectorCompat gestureDetector;

	public static SnapshotPagerFragment create(ArrayList<Snapshot> items, int initIndex) {
		SnapshotPagerFragment fragment = new SnapshotPagerFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_ITEMS, items);
		args.putInt(ARG_INDEX, initIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate so it exists before onCreateView attaches onTouch, which uses it.
		gestureDetector = new GestureDetectorCompat(getContext(), this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_snapshot_pager, container, false);
		viewPager = view.findViewById(R.id.pager);
		// onTouch returns false, so the pager still gets every touch and swipes normally.
		viewPager.setOnTouchListener(this);

		int initIndex = 0;
		// Empty list and index 0 when there are no arguments.
		ArrayList<Snapshot> snapshots = new ArrayList<>();
		Bundle args = getArguments();
		if (args != null) {
			snapshots = args.getParcelableArrayList(ARG_ITEMS);
			initIndex = args.getInt(ARG_INDEX, 0);
		}

		// The saved page wins over the argument index, so rotation keeps the current page instead
		// of jumping back.
		if (savedInstanceState != null) {
			initIndex = savedInstanceState.getInt("index");
		}

		adapter = new SnapshotPagerAdapter(getContext(), snapshots);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(initIndex);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back as "index" in onCreateView.
		outState.putInt("index", this.viewPager.getCurrentItem());
	}

	/**
	 * Acts on the current page: removes the file if it exists, then the list entry. Because
	 * getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page, so the next
	 * item moves into view. Deleting the last remaining item leaves a count of 0 and finishes the
	 * activity.
	 */
	public void delete() {
		int pos = this.viewPager.getCurrentItem();
		Snapshot snapshot = adapter.getItem(pos);
		File f = new File(snapshot.path);
		if (f.exists()) {
			f.delete();
		}
		this.adapter.removeItem(pos);
		this.adapter.notifyDataSetChanged();
		if (this.adapter.getCount() == 0) {
			getActivity().finish();
		}
	}

	/**
	 * Wraps the current snapshot in a one-item list, the form
	 * SnapshotDownloadService.startDownload takes.
	 */
	public void download() {
		int pos = this.viewPager.getCurrentItem();
		Snapshot s = adapter.getItem(pos);
		ArrayList<Snapshot> items = new ArrayList<>();
		items.add(s);
		SnapshotDownloadService.startDownload(getActivity(), items);
	}

	/**
	 * onTouch discards the detector's return value, so what these callbacks return has no effect
	 * on touch handling.
	 */
	@Override
	public boolean onDown(final MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, final MotionEvent e2, final float velocityX,
						   final float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
							final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Toggles fullscreen only when the host is a BaseActivity; any other host ignores the tap.
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) activity;
			baseActivity.toggleFullscreen();
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return false;
	}

	/**
	 * Each page is an ImageView that serves as its own key: instantiateItem adds and returns it,
	 * destroyItem removes it, and isViewFromObject compares by identity.
	 */
	private static class SnapshotPagerAdapter extends PagerAdapter {
		ArrayList<Snapshot> snapshots;
		Context context;

		SnapshotPagerAdapter(Context context, ArrayList<Snapshot> snapshots) {
			this.context = context;
			this.snapshots = snapshots;
		}


		/**
		 * Changes the list the pager shows; callers must follow with notifyDataSetChanged.
		 */
		public void removeItem(int pos) {
			this.snapshots.remove(pos);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return snapshots.size();
		}

		public Snapshot getItem(int pos) {
			return this.snapshots.get(pos);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Snapshot s = this.snapshots.get(position);
			ImageView imageView = new ImageView(this.context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Picasso loads the file into the view asynchronously, so the page can appear before
			// its image.
			Picasso.with(this.context)
					.load(new File(s.path))
					.into(imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as gone on each notifyDataSetChanged, so after a removal pages
			// are recreated from the shifted list rather than kept at stale positions.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
