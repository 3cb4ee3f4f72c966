/*
 * Loads one voucher (title, text, main image, code image and terms) through the shared HTTP
 * fragment base class and shows it in two styled content blocks. The five values are kept as
 * strings, with an empty string meaning "not loaded", and they go through the instance-state
 * bundle. onResume shows the spinner, starts a fetch or redraws from the stored strings.
 * onHttpResponseSuccess copies the JSON fields into those strings and redraws before handing on to
 * the base class.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends HttpFragment {
	/**
	 * All five fields are empty after a fresh start and are filled only from a successful response
	 * or a restored bundle.
	 */
	private String image;
	private String codeimage;
	private String text;
	private String title;
	private String terms;
	
	private TextView empty_list_view_message;
	private ImageView mImage;
	private ImageView mCodeImage;
	private LinearLayout textcontainer;
	private LinearLayout termscontainer;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.voucher;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_VOUCHER";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Empty strings rather than null on a fresh start let the equals checks in onResume and
    	// setLayoutItems run without a null check.
    	if (savedInstanceState != null) {
    		image = savedInstanceState.getString("image");
    		text = savedInstanceState.getString("text");
    		title = savedInstanceState.getString("title");
    		codeimage = savedInstanceState.getString("codeimage");
    		terms = savedInstanceState.getString("terms");
    	} else {
    		image = "";
    		text = "";
    		title = "";
    		codeimage = "";
    		terms = "";
    	}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("image", image);
		outState.putString("text", text);
		outState.putString("title", title);
		outState.putString("codeimage", codeimage);
		outState.putString("terms", terms);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
        super.onResume();
        
        // A request still in flight only gets the spinner; with no title and no image a fetch
        // starts; otherwise the stored values are drawn straight away.
        if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), this.getRequestAction())) {
        	startSpinner();
        } else if(title.equals("") && image.equals("")) {
        	loadData();
        } else {
        	setLayoutItems();
	        removeSpinner();
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view.setBackgroundResource(getResources().getColor(R.color.transparent));
		
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		mImage = (ImageView)view.findViewById(R.id.image);
		mCodeImage = (ImageView)view.findViewById(R.id.codeimage);
		
		textcontainer = (LinearLayout)view.findViewById(R.id.textcontainer);
		termscontainer = (LinearLayout)view.findViewById(R.id.termscontainer);
		
		empty_list_view_message = (TextView)view.findViewById(R.id.empty_list_view_message);
		// The style colours come from a string map; Color.parseColor throws
		// IllegalArgumentException if a value is not a parsable colour.
		empty_list_view_message.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		LinearLayout textcontainerholder = (LinearLayout)view.findViewById(R.id.textcontainerholder);
		textcontainerholder.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		// newDrawable from the constant state gives each container its own drawable instance
		// instead of sharing one object between both blocks.
		textcontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		TextView mTitle = (TextView)textcontainer.findViewById(R.id.title);
		mTitle.setTypeface(titleFont);
		mTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
		mTitle.setTextSize(getRalnovioApp().getInt("title_size"));
		
		TextView mText = (TextView)textcontainer.findViewById(R.id.text);
		mText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		LinearLayout termscontainerholder = (LinearLayout)view.findViewById(R.id.termscontainerholder);
		// The terms block gets no top padding, unlike the text block above, whose holder uses the
		// app's top padding.
		termscontainerholder.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		termscontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		
		// The code image fills the width and gets a bottom margin equal to the app's bottom
		// padding.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    imageParams.setMargins(0, 0, 0, getRalnovioApp().getPaddingBottom());
		mCodeImage.setLayoutParams(imageParams);
		
		TextView mTerms = (TextView)termscontainer.findViewById(R.id.terms);
		mTerms.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

		return view;
	}
	
	/**
	 * Uses the views found in onCreateView, so it must run only after the view exists; a block is
	 * hidden when its title or terms string is empty.
	 */
	public void setLayoutItems() {
		if(title.equals("")) {
			textcontainer.setVisibility(View.GONE);
		} else {
			textcontainer.setVisibility(View.VISIBLE);
		}
		
		if(terms.equals("")) {
			termscontainer.setVisibility(View.GONE);
		} else {
			termscontainer.setVisibility(View.VISIBLE);
		}
		

		// The same placeholder handling is used for both images: the dummy drawable while loading,
		// and a plain retry of the URI on failure.
		final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
		final ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		imageLoader.displayImage(image, mImage, null, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				if(dummyImageId > 0) {
					((ImageView) view).setImageResource(dummyImageId);
				} else {
					((ImageView) view).setImageBitmap(null);
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason)
			{
				imageLoader.displayImage(imageUri, (ImageView)view);
			}
		});

		imageLoader.displayImage(codeimage, mCodeImage, null, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				if(dummyImageId > 0) {
					((ImageView) view).setImageResource(dummyImageId);
				} else {
					((ImageView) view).setImageBitmap(null);
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason)
			{
				imageLoader.displayImage(imageUri, (ImageView)view);
			}
		});
		((TextView) textcontainer.findViewById(R.id.title)).setText(title);
		((TextView) textcontainer.findViewById(R.id.text)).setText(text);
		((TextView) termscontainer.findViewById(R.id.terms)).setText(terms);
		
		// The empty message is shown only when neither a title nor an image is present.
		if(title.equals("") && image.equals("")) {
			empty_list_view_message.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		Log.i("Voucher", "http response success");
		// Responses for any other action are ignored here and are not passed to the base class.
		if(requestAction.equals(getRequestAction())) {
			if(jsonResponse != null) {
				// getString throws on a missing key, so fields read before it take the new values
				// while later ones keep the old: if "codeimage" is missing, title, text and image
				// update but codeimage and terms do not.
				try {
					title = jsonResponse.getString("title");
					text = jsonResponse.getString("text");
					image = jsonResponse.getString("image");
					codeimage = jsonResponse.getString("codeimage");
					terms = jsonResponse.getString("terms");
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Runs even when jsonResponse is null, redrawing with whatever values are already
			// stored.
			setLayoutItems();
			
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse,
					intent);
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.voucher_get_error;
	}
}
