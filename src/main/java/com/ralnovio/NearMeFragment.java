/*
 * Shows nearby suggestions for the device's GPS position and lets the user open one. onCreate uses
 * the last known GPS fix or registers for updates, and onResume and onPause start and stop
 * updates. Each fix sends latitude and longitude through HttpRequestServiceHelper.getNearMe.
 * addItems turns a response's "apps" array into SuggestionItem entries in mItems, the list the
 * adapter wraps. A tapped row logs into that sub-app through the hosting AppSelectActivity.
 */
package com.ralnovio;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMeFragment extends HttpAdapterViewFragment implements
		LocationListener {

	private RalnovioApplication mRalnovioApp;

	private SuggestionListAdapter mAdapter;

	/**
	 * The adapter is built on this same list instance, so entries appended here are its rows and
	 * click positions index it directly.
	 */
	private ArrayList<SuggestionItem> mItems;

	private String mProvider;
	private LocationManager mLocationManager;

	@Override
	protected int getLayoutId() {
		return R.layout.nearmefragment;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_NEAR_ME";
	}

	/**
	 * Left empty because requests here are started from onLocationChanged rather than from this
	 * hook.
	 */
	@Override
	protected void performHttpRequest() {
	}

	@Override
	protected SuggestionListAdapter getAdapter() {
		// Created lazily on first use and then reused, always wrapping getItems().
		if (mAdapter == null) {
			mAdapter = new SuggestionListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<SuggestionItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<SuggestionItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// Each entry needs title, code and logo. A missing key throws JSONException and stops
			// the loop, while entries added before it stay in the list.
			JSONArray jsonarray = jsonItems.getJSONArray("apps");

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonApp = jsonarray.getJSONObject(i);

				mItems.add(new SuggestionItem(jsonApp.getString("title"),
						jsonApp.getString("code"), jsonApp.getString("logo")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRalnovioApp = (RalnovioApplication) getActivity().getApplication();

		// GPS

		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// pick GPS as location indicator
		mProvider = LocationManager.GPS_PROVIDER;
		// get latest location
		Location location = mLocationManager.getLastKnownLocation(mProvider);
		// A cached fix triggers the request at once. Otherwise the fragment registers for GPS
		// updates at most every 400 ms or 1 m of movement.
		if (location != null) {
			Log.v("loc 5", "loc 5");
			onLocationChanged(location);
		}

		else {
			Log.v("loc 6", "loc 6");
			mLocationManager.requestLocationUpdates(mProvider, 400, 1, this);
		}
	}

	// GPS
	@Override
	public void onResume() {
		super.onResume();
		// Registers again while visible, at 500 ms or 1 m. onPause removes every update for this
		// listener so GPS stops when the fragment is hidden.
		mLocationManager.requestLocationUpdates(mProvider, 500, 1, this);
	}

	@Override
	public void onPause() {
		mLocationManager.removeUpdates(this);
		super.onPause();
	}

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The top padding equals the action bar height so the list starts below an overlaid bar.
		view.setPadding(0, getActionBarHeight(), 0, 0);
		
		final ListView listView = (ListView) getAdapterView();

		// The host must be AppSelectActivity or the cast throws. Rows log in with the item's code
		// and title, passing false and an empty string.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				((AppSelectActivity) getActivity()).logintoSubapp(
						mItems.get(position).getCode(),
						mItems.get(position).getTitle(),
						false, "");
			}
		});
		
		// The divider height is in pixels.
		listView.setDividerHeight(10);

		TextView emptyListView = (TextView) view
				.findViewById(R.id.empty_list_view_message);
		emptyListView.setTextColor(getRalnovioApp().getCommonColor(
				"text_at_background"));

		return view;
	}

	/**
	 * Caches the row's icon and title views in the row's tag so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getActionBarHeight() {
	    // Stays 0 when the actionBarSize attribute does not resolve.
	    int actionBarHeight = 0;
	    TypedValue tv = new TypedValue();
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	    {
	        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	        {
	            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	        }
	    }
	    // Below HONEYCOMB no attribute is resolved, so tv holds its default value
	    else
	    {
	        // tv.data is still 0, which converts to 0 px, so older versions get no padding.
	        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	    }
	    return actionBarHeight;
	}

	private class SuggestionListAdapter extends ArrayAdapter<SuggestionItem> {

		ImageLoader imageLoader;
		Context context;
		LayoutInflater mInflater;

		public SuggestionListAdapter(Context context,
				ArrayList<SuggestionItem> items) {
			super(context, R.layout.suggestionlistitem, items);
			imageLoader = getRalnovioApp().getImageLoader();
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflation and text styling happen once per new row view; a recycled row only rebinds
			// title, image and background.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.suggestionlistitem,
						parent, false);
				holder = new ViewHolder();

				holder.ivIcon = (ImageView) convertView.findViewById(R.id.logo);

				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.title);

				holder.tvTitle.setTextColor(getRalnovioApp().getCommonColor(
						"search_result_text"));
				holder.tvTitle.setTextSize(getRalnovioApp().getCommonInt(
						"suggestions_text_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			/**** Background ****/
			GradientDrawable mGDRegular = new GradientDrawable();	
			// The background is rebuilt on every bind as two rounded rectangles with a 10 px
			// radius, regular and selected.
			mGDRegular.setColor(mRalnovioApp.getCommonColor("search_result_background"));
			mGDRegular.setCornerRadius( 10 );
			
			GradientDrawable mGDHighlight = new GradientDrawable();
			mGDHighlight.setColor( mRalnovioApp.getCommonColor("search_result_background_selected"));
			mGDHighlight.setCornerRadius( 10 );
			
			// The empty state set matches any state, so it is added last after the pressed,
			// focused and selected entries.
			StateListDrawable listColor = new StateListDrawable();
			listColor.addState(new int[] { android.R.attr.state_pressed }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_focused }, mGDHighlight);
			listColor.addState(new int[] { android.R.attr.state_selected }, mGDHighlight);
			listColor.addState(new int[] {}, mGDRegular);
			
			// newDrawable gives each row its own drawable instance, so state changes in one row
			// don't show in another.
			convertView.setBackgroundDrawable( listColor.getConstantState().newDrawable() );
			

			// Set title text
			holder.tvTitle.setText(getItem(position).getTitle());

			// Set image
			final int dummyImageId = getRalnovioApp().getDrawableImage(
					"dummy_image");
			// The placeholder is shown while loading. A positive id means a dummy_image resource
			// exists; otherwise the view is cleared.
			imageLoader.displayImage(getItem(position).getLogo(),
					holder.ivIcon, null, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if (dummyImageId > 0) {
								((ImageView) view).setImageResource(dummyImageId);
							} else {
								((ImageView) view).setImageBitmap(null);
							}
						}

						// The retry passes no listener, so this handler does not fire again if the
						// retry also fails.
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// reload image on failure
							imageLoader.displayImage(imageUri, (ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}
					});

			return convertView;
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.suggestions_get_error;
	}


	@Override
	public void onLocationChanged(Location location) {
		// The int casts are used only for logging, for example 52.37 becomes 52. The request gets
		// the full double values.
		int lat = (int) location.getLatitude();
		int lng = (int) location.getLongitude();
		Log.v("loc lat", "" + lat);
		Log.v("loc lng", "" + lng);
		HttpRequestServiceHelper.getNearMe(getRalnovioApp(),
				location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v("loc1", "loc1");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.v("loc2", "loc2");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.v("loc3", "loc3");
	}

	// GPS controle

	public void checkDialogNeeded() {
		// When the GPS provider is off, a dialog offers the system location settings; "no" just
		// dismisses it.
		boolean enabled = ((LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!enabled) {

		  new AlertDialog.Builder(getActivity())
		  .setTitle("GPS not available")
		  .setMessage("Your GPS is not available, would you like to turn it on?")
		  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		      startActivity(intent);
		    }
		   })
		   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		      // do nothing
		    }
		   })
		   .setIcon(android.R.drawable.ic_dialog_alert)
		  .show();
		  		}
	}
	
}
