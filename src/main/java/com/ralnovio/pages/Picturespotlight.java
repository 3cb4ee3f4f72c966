/*
 * Shows one picture spotlight fetched from the server: a title, an image and an optional
 * assignment, plus a button that opens the Camera activity for that assignment. HttpFragment
 * drives the loading, using the request action, error text and layout supplied here. onResume
 * picks one of three paths: show the spinner while a request for this page is running, call
 * loadData when nothing has loaded yet, or hide the spinner. A successful response fills the four
 * fields and then the views, and the saved-state Bundle carries those fields across recreation. An
 * empty title marks that no content has arrived yet.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.Camera;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Picturespotlight extends HttpFragment {

	private Button mButton;
	/**
	 * Empty string means no spotlight has been received; onResume and fillViewsWithContent both
	 * test for this.
	 */
	private String title = "";
	private String image = "";
	/**
	 * Sent to the Camera activity as the assignmentid extra; stays 0 when a response carries no
	 * assignmentid.
	 */
	private int assignmentid = 0;
	private String assignment = "";

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_SPOTLIGHT";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.picturespotlight_get_error;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.picturespotlight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate runs, so when the saved title was non-empty, onResume
		// sees content and skips loadData.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			image = savedInstanceState.getString("image");
			assignmentid = savedInstanceState.getInt("assignmentid");
			assignment = savedInstanceState.getString("assignment");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", title);
		outState.putString("image", image);
		outState.putInt("assignmentid", assignmentid);
		outState.putString("assignment", assignment);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Three cases: a request for this page is still running, nothing has loaded yet (empty
		// title), or content is already present and only the spinner needs removing.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			// We are still loading
			startSpinner();
		} else {
			if (title.equals("")) {
				loadData();
			} else {
				removeSpinner();
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The picture button is only usable when the device has a camera
		mButton = (Button) view.findViewById(R.id.btn_makepicture);
		// Without the camera feature the button stays gone, and the divider image and assignment
		// colour are not set.
		if (getRalnovioApp().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Camera activity gets the sub-app code, page id and assignment id;
					// assignmentid is read at click time, so it reflects the latest response.
					Intent i = new Intent(getActivity(), Camera.class);
					i.putExtra("code", getSubAppCode());
					i.putExtra("pageid", getPageId());
					i.putExtra("assignmentid", assignmentid);
					startActivity(i);
				}
			});
			mButton.setBackgroundResource(getRalnovioApp().getDrawableImage("button_background"));
			mButton.setTextColor(getRalnovioApp().getColor("poll_button_text_color"));
			mButton.setText(getActivity().getResources().getString(R.string.picturespotlight_takepicture));
			// Set font for the button
			Typeface titleFont = getRalnovioApp().getTitleFont();
			mButton.setTypeface(titleFont);
			((ImageView) view.findViewById(R.id.line)).setImageResource(getRalnovioApp().getDrawableImage("picturespotlight_divider"));
			((TextView) view.findViewById(R.id.assignment)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
		} else {
			mButton.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.title)).setTextColor(getRalnovioApp().getColor("regular_text_color"));
		// Set font for the title
		Typeface titleFont = getRalnovioApp().getTitleFont();
		((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
		// Content restored from saved state is shown at once; with an empty title this does
		// nothing until a response arrives.
		fillViewsWithContent(view);
		return view;
	}

	private void fillViewsWithContent(View parentView) {
		if (!title.equals("")) {
			((TextView) parentView.findViewById(R.id.title)).setText(title);
			// The divider, assignment text and picture button are made visible only when the
			// assignment text differs from the literal "assignment"; the empty default passes this
			// test.
			if (!assignment.equals("assignment")) {
				parentView.findViewById(R.id.line).setVisibility(View.VISIBLE);
				((TextView) parentView.findViewById(R.id.assignment)).setText(assignment);
				parentView.findViewById(R.id.assignment).setVisibility(View.VISIBLE);
				parentView.findViewById(R.id.btn_makepicture).setVisibility(View.VISIBLE);
			}
			final ImageView itemImage = (ImageView) parentView.findViewById(R.id.picture);
			final ImageLoader imageLoader = getRalnovioApp().getImageLoader();
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			imageLoader.displayImage(image, itemImage, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(final String uri, final View view) {
					// Show the placeholder image while loading, if there is one
					if (dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
				}

				// Retries with the loader's default options and no listener, so a second failure
				// starts no further retry from here.
				@Override
				public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
					// Try loading the image again
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
				
				@Override
				public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
				}
			});
		}
	}

	@Override
	protected boolean startSpinner() {
		// Hidden while loading; both response handlers make the button visible again.
		mButton.setVisibility(View.GONE);
		super.startSpinner();
		return true;
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent originalIntent) {
		try {
			// getString throws when title or picture is missing, so the catch skips filling the
			// views; any field already assigned keeps its new value.
			title = jsonResponse.getString("title");
			image = jsonResponse.getString("picture");
			// assignmentid and assignment change only together and only when the key is present;
			// otherwise the earlier values stay.
			if (jsonResponse.has("assignmentid")) {
				assignmentid = jsonResponse.getInt("assignmentid");
				assignment = jsonResponse.getString("assignment");
			}
			fillViewsWithContent(getView());
			mButton.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached even when parsing failed.
		super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, originalIntent);
	}

	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent originalIntent) {
		// The button is shown again so an error does not leave it hidden by startSpinner.
		showError();
		removeSpinner();
		mButton.setVisibility(View.VISIBLE);
	}

}
