/*
 * Shows an about page made of a header block (title, text and image) and a list of item blocks,
 * filled from one HTTP request whose action is ACTION_GET_ABOUT. onCreate restores the loaded
 * content from saved state or starts with empty values. onCreateView finds and styles the views
 * and then renders. onResume either shows the spinner, starts a load, or only removes the spinner.
 * A successful response overwrites the fields and renders again through setLayoutItems, which is
 * also where images are loaded asynchronously with Universal Image Loader.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AboutItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class About extends HttpFragment {
	
	private LinearLayout textcontainer;
	private LinearLayout itemcontainer;

	private TextView empty_list_view_message;

	/**
	 * Empty strings together with an empty items list mean nothing has been loaded yet, and
	 * onResume checks for exactly that state.
	 */
	private String image;
	private String text;
	private String title;
	private ArrayList<AboutItem> items;
	
	private ImageView mImage;
	
	@Override
	protected int getLayoutId() {
		return R.layout.about_page;
	}

	@Override
	protected String getRequestAction() {
		// onHttpResponseSuccess compares against the same literal and onResume passes this value
		// to isRequestingAction, so all three must stay identical.
		return "ACTION_GET_ABOUT";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the saved content lets a recreated fragment show its data without a new
		// request, because onResume only loads when the fields are empty.
		if(savedInstanceState != null) {
			this.image = savedInstanceState.getString("image");
			this.text = savedInstanceState.getString("text");
			this.title = savedInstanceState.getString("title");
			// Reads back the list that onSaveInstanceState stored with putSerializable under the
			// key "items".
			this.items = (ArrayList<AboutItem>)savedInstanceState.get("items");		        
		} else {			
			this.image = "";
			this.text = "";
			this.title = "";
			this.items = new ArrayList<AboutItem>();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("image", this.image);
		outState.putString("text", this.text);
		outState.putString("title", this.title);
		outState.putSerializable("items", this.items);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Three cases. If a request for this action is already running, only the spinner is shown.
		// If title and image are empty and there are no items, a load starts. Otherwise the
		// content is already present and only the spinner is removed. The text field is not
		// checked, so a page with only text still loads again.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
			// Hides the empty-page message while a request is running, because setLayoutItems may
			// have made it visible.
			empty_list_view_message.setVisibility(View.GONE);
		} else if(this.title.equals("") && this.image.equals("") && this.items.size() == 0) {	
			loadData();
			empty_list_view_message.setVisibility(View.GONE);
		} else {
			removeSpinner();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundResource(getResources().getColor(R.color.transparent));
		
		Typeface titleFont = getRalnovioApp().getTitleFont();

		this.mImage = (ImageView) view.findViewById(R.id.image);
		
		this.textcontainer = (LinearLayout) view.findViewById(R.id.textcontainer);
		this.itemcontainer = (LinearLayout) view.findViewById(R.id.itemcontainer);
		
		this.empty_list_view_message = (TextView) view.findViewById(R.id.empty_list_view_message);		        
		this.empty_list_view_message.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		((LinearLayout) view.findViewById(R.id.textcontainerholder)).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
				getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

		// newDrawable gives this block its own drawable instance built from the shared constant
		// state, so it does not share drawable state with other views.
		textcontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		// Top padding is zero here because the gaps between item blocks come from the top margins
		// set in setLayoutItems.
		itemcontainer.setPadding(getRalnovioApp().getPaddingLeft(), 0,
				getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

		TextView mTitle = (TextView) textcontainer.findViewById(R.id.title);
		mTitle.setTypeface(titleFont);
		mTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
		// setTextSize with no unit uses scaled pixels, while the item titles in setLayoutItems use
		// DIP for the same "title_size" value.
		mTitle.setTextSize(getRalnovioApp().getInt("title_size"));
		TextView mText = (TextView) textcontainer.findViewById(R.id.text);
		mText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		mText.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
		Linkify.addLinks(mText, Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS|Linkify.MAP_ADDRESSES|Linkify.WEB_URLS);

		// Renders whatever the fields hold at this point: restored content, or empty values that
		// hide the header.
		setLayoutItems();

		return view;
	}
	
	/**
	 * Copies the fields into the views. It needs the view fields assigned in onCreateView, and it
	 * runs both on view creation and after every successful response.
	 */
	public void setLayoutItems(){
		// The header block is hidden whenever the title is empty, even if text is present.
		if(this.title.equals("")) {
			textcontainer.setVisibility(View.GONE);
		}	else {
			textcontainer.setVisibility(View.VISIBLE);
		}
		
	    // A positive id means a placeholder drawable exists; otherwise the image view is cleared
	    // while loading.
	    final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
	    
	    final ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		imageLoader.displayImage(image, mImage, null, new SimpleImageLoadingListener() {
		        @Override public void onLoadingStarted(String imageUri, View view) {
		        	if(dummyImageId > 0) {
                            ((ImageView) view).setImageResource(dummyImageId);
                     } else {
                            ((ImageView) view).setImageBitmap(null);                    	 
                     }		          
		        }
		        
		        // On failure the same URI is requested once more, without options or a listener,
		        // so a second failure does not trigger another retry.
		        @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        	imageLoader.displayImage(imageUri, (ImageView)view);
		        }

		        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        }
		    });


		((TextView)textcontainer.findViewById(R.id.title)).setText(title);
		((TextView)textcontainer.findViewById(R.id.text)).setText(text);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		Typeface titleFont = getRalnovioApp().getTitleFont();
		// Clearing first stops a re-render after a response from appending a second copy of every
		// item block.
		itemcontainer.removeAllViews();
		for(int i = 0; i < items.size(); i++){
			// The block is inflated without a parent, so the layout_* attributes of its XML root
			// are not applied and the first block gets the container's default params.
			final LinearLayout aboutitem = (LinearLayout) inflater.inflate(R.layout.aboutitem, null, false);	
			aboutitem.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
			// Only blocks after the first get a top margin equal to the app's top padding, so
			// three items produce two gaps.
			if(i > 0){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, getRalnovioApp().getPaddingTop(), 0, 0);
				aboutitem.setLayoutParams(params);
			}
			TextView mItemTitle = (TextView) aboutitem.findViewById(R.id.title);
			mItemTitle.setText(items.get(i).getTitle());
			mItemTitle.setTypeface(titleFont);
			mItemTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			mItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			// Item titles are limited to two lines; the item text has no such limit.
			mItemTitle.setMaxLines(2);	
			
			TextView mItemText = (TextView) aboutitem.findViewById(R.id.text);
			mItemText.setText(items.get(i).getText());
			mItemText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			mItemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			mItemText.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
			Linkify.addLinks(mItemText, Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS|Linkify.MAP_ADDRESSES|Linkify.WEB_URLS); 		
			

			imageLoader.displayImage(items.get(i).getImage(), (ImageView)(aboutitem.findViewById(R.id.icon)), null, new SimpleImageLoadingListener() {
			        @Override public void onLoadingStarted(String imageUri, View view) {
			        	if(dummyImageId > 0) {
                            ((ImageView) view).setImageResource(dummyImageId);
			        	} else {
                            ((ImageView) view).setImageBitmap(null);                    	 
			        	}		          
			        }

			        @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			        	imageLoader.displayImage(imageUri, (ImageView)view);
			        }

			        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        }
			    });

			
			
			itemcontainer.addView(aboutitem);
		}	

		// The message is shown when title and image are both empty, even if there are items.
		// setLayoutItems never hides it; onResume does when it starts or waits for a load.
		if(title.equals("") && image.equals("")) {
			empty_list_view_message.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
			Log.i("About", "http response success");		
			if(requestAction.equals("ACTION_GET_ABOUT")) {
				if(jsonResponse != null) {
					try {
						this.title = jsonResponse.getString("title");
						this.text = jsonResponse.getString("text");
						this.image = jsonResponse.getString("image");				
						JSONArray jsonItems = jsonResponse.getJSONArray("items");
							
						this.items.clear();
						for(int i = 0; i<jsonItems.length(); i ++) {
							this.items.add(new AboutItem(jsonItems.getJSONObject(i).getInt("id"), jsonItems.getJSONObject(i).getString("title"), jsonItems.getJSONObject(i).getString("text"), jsonItems.getJSONObject(i).getString("image")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				setLayoutItems();
					
				super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			}
		}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.about_get_error;
	}

}
