/*
 * Shows one page of sub-app icons in a grid and opens the chosen page in RalnovioPageActivity.
 * onCreate takes this fragment's share of the full page list from its arguments. onCreateView
 * sizes the grid to that share and binds it through PageGridAdapter. A touch listener on the grid
 * takes the place of normal item clicks: pressing enlarges the icon, sliding off cancels, and
 * lifting shrinks it and launches the page once the shrink animation ends. mTouchedRect and
 * mTouchedIcon carry the press state between touch events, and mScaleInQueue holds new grid cells
 * for a scale-in animation that plays one cell after another.
 */
package com.ralnovio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.models.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class StartFragment extends Fragment {
	/**
	 * Holds only the pages shown on this grid page, at most Start.NUM_ICONS_ON_PAGE of them.
	 */
	private ArrayList<Page> pages;
	private ImageLoader mImageLoader;
	/**
	 * Bounds of the item pressed on ACTION_DOWN, in grid coordinates; null when no press is active
	 * or when moving out cancelled the press.
	 */
	private Rect mTouchedRect;
	/**
	 * Icon under the finger at the latest touch event; the move-out branch uses the value left by
	 * the previous event.
	 */
	private View mTouchedIcon;
	List<View> mScaleInQueue;
	private RalnovioApplication mRalnovioApp;
	/**
	 * Sub-app code passed on to each launched page.
	 */
	private String mSubAppCode;

	public StartFragment newInstance() {
		return new StartFragment();
	}

	/**
	 * When creating, retrieve this instance's page position, pages and code from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments this fragment shows page 0 of an empty list.
		int position = getArguments() != null ? getArguments().getInt("position") : 0;
		ArrayList<Page> tmpPages = (ArrayList<Page>) (getArguments() != null ? getArguments().getSerializable("pages") : new ArrayList<Page>());

		pages = new ArrayList<Page>();
		// Copies the slice for this page: with NUM_ICONS_ON_PAGE = 9 and position 1 it copies
		// indices 9 to 17, stopping early if the list is shorter, so the last page may hold fewer
		// icons.
		for (int i = position * Start.NUM_ICONS_ON_PAGE; i < tmpPages.size() && i < (Start.NUM_ICONS_ON_PAGE * position) + Start.NUM_ICONS_ON_PAGE; i++) {
			pages.add(tmpPages.get(i));
		}
		mSubAppCode = getArguments() != null ? getArguments().getString("code") : "";
		// The host activity's Application must be RalnovioApplication; it supplies the shared
		// image loader and the start-screen style map.
		mRalnovioApp = ((RalnovioApplication) getActivity().getApplication());
		mImageLoader = mRalnovioApp.getImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.start_gridview, null);

		final GridView gvPageIcons = (GridView)view.findViewById(R.id.gvPageIcons);
		final int numPages = pages.size();
		// Column count follows icon count: 1, 2 and 3 icons sit in a single row, 4 form a 2x2
		// block, and 5 or more use three columns.
		if(numPages == 1) {
			gvPageIcons.setNumColumns(1);
		} else if (numPages == 2) {
			gvPageIcons.setNumColumns(2);
		} else if (numPages == 3) {
			gvPageIcons.setNumColumns(3);
		} else if (numPages == 4) {
			gvPageIcons.setNumColumns(2);
		} else {
			gvPageIcons.setNumColumns(3);
		}
		gvPageIcons.setAdapter(new PageGridAdapter(getActivity()));
		// Handles presses itself instead of using an item click listener, so the launch can wait
		// until the shrink animation has finished.
		gvPageIcons.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				
				// If the user has moved their finger outside the touched icon then undo the scaling operation (simulate canceling the button click)
				if(action == MotionEvent.ACTION_MOVE && mTouchedRect != null && !mTouchedRect.contains((int) event.getX(), (int) event.getY())) {
					mTouchedRect = null;
					scaleDown(mTouchedIcon, null);
					return true;
				}
				// A touch outside every item returns false, leaving the event to the GridView
				// itself.
				final int position = gvPageIcons.pointToPosition((int) event.getX(), (int) event.getY());
				if (position == AdapterView.INVALID_POSITION) {
					return false;
				}

				final ViewGroup gridChild = (ViewGroup) gvPageIcons.getChildAt(position);
				// A missing child or icon view also leaves the event unhandled.
				if (gridChild == null) {
					return false;
				}

				mTouchedIcon = gridChild.findViewById(R.id.ivPageIcon);
				if(mTouchedIcon == null) {
					return false;
				}
				if (action == MotionEvent.ACTION_DOWN) {
					// Child bounds are relative to the grid, the same frame as event.getX() and
					// getY(), so later moves can be tested with contains.
					mTouchedRect = new Rect(
							gridChild.getLeft(),
							gridChild.getTop(),
							gridChild.getRight(),
							gridChild.getBottom());
					scaleUp(mTouchedIcon);
					return true;
				} else if (action == MotionEvent.ACTION_UP) {
					// The press was already cancelled by moving out, so the release is consumed
					// without a click.
					if (mTouchedRect == null) {
						return true;
					}
					mTouchedRect = null;
					// The click fires from onAnimationEnd, about 50 ms after release, with the
					// position and child captured at this event.
					scaleDown(mTouchedIcon, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							onItemClick(gridChild, position);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					return true;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					// Shrinks only an icon that is still enlarged; scaleDown starts at 1.2, so
					// running it on a normal-size icon would make it jump larger first.
					if(mTouchedRect != null) {
						mTouchedRect = null;
						scaleDown(mTouchedIcon, null);
					}
					return true;
				} else {
					// Other actions, including moves that stay inside the pressed item, are
					// consumed with no change.
					return true;
				}
			}
		});

		return view;
	}

	private void scaleUp(View v) {
		// Grows to 120% around the view's centre; fillAfter keeps it enlarged after the 50 ms run
		// until scaleDown replaces the animation.
		ScaleAnimation scaleUp = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleUp.setDuration(50L);
		scaleUp.setFillAfter(true);
		v.startAnimation(scaleUp);
	}

	private void scaleDown(View v, Animation.AnimationListener listener) {
		// Mirrors scaleUp, going from 120% back to 100%, so the pair must run in that order to
		// avoid a visible jump; the optional listener lets the caller act when the shrink
		// finishes.
		ScaleAnimation scaleDown = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleDown.setDuration(50L);
		scaleDown.setFillAfter(true);
		if (listener != null) {
			scaleDown.setAnimationListener(listener);
		}
		v.startAnimation(scaleDown);
	}

	/**
	 * Sends the page as a JSON string together with the sub-app code; if serialising fails, the
	 * stack trace is printed and no activity is started.
	 */
	private void onItemClick(View view, int position) {
		try {
			Intent i = new Intent(getActivity(), RalnovioPageActivity.class);
			i.putExtra("page", pages.get(position).toJsonString());
			i.putExtra("code", mSubAppCode);
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the pages slice to grid cells and styles each cell from the application's start-screen
	 * style map.
	 */
	private class PageGridAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public PageGridAdapter(Activity a) {
			inflater = a.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Page getItem(int position) {
			return pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			GradientDrawable mGDRegular;
			String hex;
			// New cells get their one-off styling here; recycled cells keep that styling and are
			// only rebound below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.start_page_grid_item, null);
				holder.ivPageIcon = (ImageView) convertView.findViewById(R.id.ivPageIcon);
				holder.ivPageIconBackground = (ImageView) convertView.findViewById(R.id.ivPageIconBackground);
				
				// The style map must hold icon_has_overlay, icon_overlay and icon_title, because a
				// missing key fails on equals or parseColor; when the flag is "1" the icon is
				// tinted by multiplying it with the overlay colour.
				if (mRalnovioApp.getStyleStart().get("icon_has_overlay").equals( "1")) {
					holder.ivPageIcon.setColorFilter(Color.parseColor(mRalnovioApp.getStyleStart().get("icon_overlay")), PorterDuff.Mode.MULTIPLY);
				}

				holder.tvPageTitle = (TextView) convertView.findViewById(R.id.tvPageTitle);
				holder.tvPageTitle.setTextColor(Color.parseColor(mRalnovioApp.getStyleStart().get("icon_title")));
	
				convertView.setTag(holder);

				addToScaleInQueue(convertView); // Queue the newly created item for the scale-in animation
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Runs on every bind, so the background is rebuilt for recycled cells as well.
			if (!mRalnovioApp.getStyleStart().get("icon_is_full").equals( "1")) { // Only display icon background color and border if it is not full
				mGDRegular = new GradientDrawable();
				StringBuilder sb = new StringBuilder();
				// Turns a 0 to 1 alpha into two hex digits: 0.5 gives 127, which is "7f", while
				// 0.02 gives 5, which is "5" padded to "05"; prefixed to the colour without its
				// '#', "7f" and "#FF0000" become "#7fFF0000" in ARGB form.
				sb.append(Integer.toHexString((int)(Float.parseFloat(mRalnovioApp.getStyleStart().get("icon_background_alpha")) * 255)));
				if(sb.length()<2){
					sb.insert(0, '0');
				}
				hex = sb.toString();
				mGDRegular.setColor(Color.parseColor("#" + hex + mRalnovioApp.getStyleStart().get("icon_background_color").replace("#", "")));
				
				StringBuilder sb2 = new StringBuilder();
				sb2.append(Integer.toHexString((int)(Float.parseFloat(mRalnovioApp.getStyleStart().get("icon_background_border_alpha")) * 255)));
				if(sb2.length()<2){
					sb2.insert(0, '0');
				}
				hex = sb2.toString();
				
				// Border width and corner radius are parsed as whole numbers and used as pixels; a
				// decimal value throws NumberFormatException.
				mGDRegular.setStroke(Integer.parseInt(mRalnovioApp.getStyleStart().get("icon_background_border_width")), Color.parseColor("#" + hex + mRalnovioApp.getStyleStart().get("icon_background_border").replace("#", "")));
				mGDRegular.setCornerRadius(Integer.parseInt(mRalnovioApp.getStyleStart().get("icon_background_corner_radius")));
			
				// setBackground exists only from API 16 (Jelly Bean), so older devices use
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					convertView.findViewById(R.id.lvIconHolder).setBackgroundDrawable(mGDRegular);
				} else {
					convertView.findViewById(R.id.lvIconHolder).setBackground(mGDRegular);
				}
			} else { // The icon must have a background
				// Full icons show the page's own background image behind the icon instead of a
				// drawn box.
				holder.ivPageIconBackground.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(getItem(position).getIconBackground(), holder.ivPageIconBackground);
			}

			// Image and title are rebound on every call, whether the cell is new or recycled.
			mImageLoader.displayImage(getItem(position).getIcon(), holder.ivPageIcon);
			holder.tvPageTitle.setText(getItem(position).getTitle());

			convertView.setVisibility(View.VISIBLE);
			
			return convertView;
		}

		/**
		 * Cached in the cell's tag so recycled cells skip findViewById.
		 */
		private class ViewHolder {
			ImageView ivPageIcon;
			ImageView ivPageIconBackground;
			TextView tvPageTitle;
		}
	}

	/**
	 * Creates the queue lazily and hides the view so that it can appear later with the scale-in
	 * animation.
	 */
	private void addToScaleInQueue(View v) {
		if (mScaleInQueue == null) {
			mScaleInQueue = new ArrayList<View>();
		}
		mScaleInQueue.add(v);
		v.setVisibility(View.INVISIBLE);
	}

	/**
	 * Takes the oldest queued view, shows it and grows it from nothing to full size over 100 ms
	 * around its centre; the end callback calls this method again, so queued views animate one
	 * after another in insertion order until the queue is empty.
	 */
	private void executeScaleInQueue() {
		if (mScaleInQueue != null && mScaleInQueue.size() != 0) {
			View v = mScaleInQueue.get(0);
			mScaleInQueue.remove(0);
			ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleIn.setDuration(100L);
			scaleIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					executeScaleInQueue();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			v.setVisibility(View.VISIBLE);
			v.startAnimation(scaleIn);

		}
	}
}
