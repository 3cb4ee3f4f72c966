/*
 * Fetches the album list through the HTTP list base class, keeps the facebook, picasa, flickr and
 * ralnovio entries as Album objects, and shows them in a ListView whose rows are styled from the
 * application's style map. getItems, getAdapter and addItems share one list, so parsed albums
 * appear through the adapter that wraps it. Tapping a row builds an argument Bundle from that
 * album, opens an AlbumGallery fragment on top of this one in the tab content, and keeps those
 * arguments so they survive a saved instance state.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.Album;
import com.ralnovio.models.AlbumImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Albums extends HttpAdapterViewFragment {

	/**
	 * Created lazily by getItems; the adapter and the click listener read this same list by index.
	 */
	private ArrayList<Album> mItems;
	/**
	 * The activity's support fragment manager, taken in onCreate and used by the click listener to
	 * swap in the gallery.
	 */
	private FragmentManager sfmanager;
	private AlbumAdapter mAdapter;
	/**
	 * Arguments of the gallery last opened from this list; written on each tap, stored in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private Bundle mCurFragmentArgs;

	@Override
	protected int getLayoutId() {
		return R.layout.albums;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_ALBUMS";
	}

	@Override
	protected AlbumAdapter getAdapter() {
		// Built once and reused, wrapping the list from getItems so later additions to that list
		// reach this adapter.
		if (mAdapter == null) mAdapter = new AlbumAdapter(getActivity(), getItems());
		return mAdapter;
	}

	@Override
	protected ArrayList<Album> getItems() {
		if (mItems == null) mItems = new ArrayList<Album>();
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		// Each element of "items" needs type, numberofimages, images, coverimage, id, title,
		// albumid and username; a missing key throws and ends the whole loop.
		JSONArray jsonarray;
		try {
			jsonarray = jsonItems.getJSONArray("items");
			for(int i=0; i < jsonarray.length(); i++){
	            JSONObject tmp = jsonarray.getJSONObject(i);
	            // Facebook, picasa and the portal's own (flickr, ralnovio) albums are kept, the types
	            // AlbumGallery loads; other types are skipped without error.
	            if(tmp.getString("type").equals("facebook") || tmp.getString("type").equals("picasa")
	            		|| tmp.getString("type").equals("flickr") || tmp.getString("type").equals("ralnovio")){
	            	// numberofimages only sets the starting capacity; the list holds as many
	            	// entries as the images array has.
	            	ArrayList<AlbumImage> images = new ArrayList<AlbumImage>(tmp.getInt("numberofimages"));
	            	JSONArray imgarray = tmp.getJSONArray("images");
	            	for(int j = 0; j < imgarray.length(); j++){
	            		// The same URL string is passed as both AlbumImage arguments.
	            		images.add(new AlbumImage(imgarray.getString(j), imgarray.getString(j)));
	            	}
	            	String coverimage = tmp.getString("coverimage");
	            	
	                mItems.add(new Album(tmp.getInt("id"), tmp.getString("title"), images, coverimage, tmp.getString("type"), 
	                		tmp.getString("albumid"), tmp.getString("username")));
	            }
			}
		} catch (JSONException e) {
			// Albums added before the failing element stay in the list; the rest of the array is
			// not read.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderFooterHack(true);
		sfmanager = getActivity().getSupportFragmentManager();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mCurFragmentArgs != null) {
			// Skipped when no gallery has been opened yet, so a restore then finds no bundle and
			// leaves the field null.
			outState.putBundle("curFragmentArgs", mCurFragmentArgs);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	// Read before super.onCreateView so the arguments of the last gallery are back before
        	// the view is built.
        	mCurFragmentArgs = savedInstanceState.getBundle("curFragmentArgs");
        }
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listView = (ListView) getAdapterView();
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	Bundle tmpArgs = new Bundle();
            	// Positions are shifted by one: list position 1 reads mItems index 0, so a tap on
            	// list row 0 does not map to an album.
            	tmpArgs.putSerializable("images", mItems.get(position - 1).getImages());
            	tmpArgs.putString("position", mItems.get(position - 1).getTitle());	
                tmpArgs.putString("type", mItems.get(position - 1).getType());
                tmpArgs.putString("username", mItems.get(position - 1).getUsername());
            	tmpArgs.putString("albumid", mItems.get(position - 1).getAlbumId());
            	tmpArgs.putString("code", getSubAppCode());
            	tmpArgs.putInt("pageid", getPageId());
            	// The album id also serves as the gallery's fragment tag, matching the tag used in
            	// add below.
            	tmpArgs.putString("fragmentTag", mItems.get(position - 1).getAlbumId());
            	
            	mCurFragmentArgs = tmpArgs;
            	Fragment newFragment = Fragment.instantiate(getActivity(), AlbumGallery.class.getName(), tmpArgs);
            	newFragment.setRetainInstance(true);
            	// The fragment found under this fragment's tag is hidden rather than removed, so
            	// the list and its state remain under the gallery.
            	Fragment curFragment = sfmanager.findFragmentByTag(getFragmentTag());
                FragmentTransaction transaction = sfmanager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.slide_in_left,
		       		     android.R.anim.slide_out_right, android.R.anim.slide_in_left,
		       		     android.R.anim.slide_out_right);
                transaction.hide(curFragment);
                transaction.add(android.R.id.tabcontent, newFragment, mCurFragmentArgs.getString("albumid"));
                // Putting the add and hide on the back stack lets Back undo both, removing the
                // gallery and showing the list again.
                transaction.addToBackStack(null);
                transaction.commit();
                
                ((SubTabFragmentHandler) getActivity()).setBackButton();
            }
        });
		
		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.albums_get_error;
	}
	
	/**
	 * Row adapter for Album items; each row shows the title and cover image and gets a
	 * state-dependent background built from the style map.
	 */
	private class AlbumAdapter extends ArrayAdapter<Album> {
		
		Context context;
		LayoutInflater mInflater;
		/**
		 * This field is initialised when the adapter is built, so getRalnovioApp must already be
		 * available then.
		 */
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		
		public AlbumAdapter(Context context, ArrayList<Album> items) {
			super(context, R.layout.albumitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// A new row is inflated only when no recycled view is given; recycled rows are
				// restyled in full below.
				view = mInflater.inflate(R.layout.albumitem, parent, false);
		    } else {
		    	view = convertView;
		    }
			
			view.setBackgroundResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("list_selector"));
			
			ImageView itemImage = (ImageView) view.findViewById(R.id.icon);
			TextView itemTitle = (TextView) view.findViewById(R.id.title);
			itemTitle.setText(getItem(position).getTitle());
			((TextView) view.findViewById(R.id.title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
			((TextView) view.findViewById(R.id.title)).setTypeface(titleFont);
			((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image"));
			// Resource id of the placeholder image; a value of zero or below means none, and the
			// listener then clears the image instead.
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			imageLoader.displayImage(getItem(position).getCoverImage(), itemImage, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}
				
				@Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                // The retry uses the loader's default options and no listener, so a second
	                // failure does not start another retry.
	                imageLoader.displayImage(imageUri, (ImageView) view);
	            }
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
			
			StateListDrawable states;
			String hex;
			
			// newDrawable gives a copy of the shared content background, so changes here do not
			// reach other users of that drawable.
			GradientDrawable bgShape = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();
			StringBuilder sb = new StringBuilder();
			// content_background_alpha is a fraction turned into a two-digit hex alpha: 0.5 gives
			// 127, "7f"; 0.02 gives 5, "5", padded to "05".
			sb.append(Integer.toHexString((int) (Float.parseFloat(getRalnovioApp().getStyleContent().get("content_background_alpha")) * 255)));
			if (sb.length() < 2) {sb.insert(0, '0');}
			hex = sb.toString();
			// mutate gives the pressed copy its own state, so setColor and setCornerRadius do not
			// change bgShape.
			GradientDrawable backgroundPressed = (GradientDrawable) bgShape.getConstantState().newDrawable().mutate();
			// The alpha digits go in front of the six colour digits, so "7f" and "#336699" give
			// "#7f336699" in ARGB form.
			backgroundPressed.setColor(Color.parseColor("#" + hex + getRalnovioApp().getStyleContent().get("content_background_selected").replace("#", "")));
			// The corner radius is read in dp and converted to pixels for this drawable.
			backgroundPressed.setCornerRadius(Utils.dipToPixels(getContext(), Integer.parseInt(getRalnovioApp().getStyleContent().get("content_corner_radius"))));
		
			new ColorDrawable(Color.BLACK);
			

			GradientDrawable mGDRegular = new GradientDrawable();
		    sb = new StringBuilder();
		    sb.append(Integer.toHexString((int)(Float.parseFloat(getRalnovioApp().getStyleContent().get("content_background_alpha")) * 255)));
		    if (sb.length() < 2) {sb.insert(0, '0');}
			hex = sb.toString();
		    // Same alpha prefix as the pressed background, here in front of the content_background
		    // colour.
		    mGDRegular.setColor(Color.parseColor("#" + hex + getRalnovioApp().getStyleContent().get("content_background").replace("#", "")));
		    mGDRegular.setStroke(1, Color.parseColor(getRalnovioApp().getStyleContent().get("content_border")));
		    mGDRegular.setCornerRadius(Integer.parseInt(getRalnovioApp().getStyleContent().get("content_corner_radius")));
			
			states = new StateListDrawable();
			// Pressed, focused and selected rows share the pressed drawable.
			states.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
	        states.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
	        states.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
	        // The empty state set matches every state, so it is added last; the list drawable
	        // takes the first entry whose states match.
	        states.addState(new int[] { }, mGDRegular);
	        view.setBackgroundDrawable(states);
			
			return view;
		}
	}
}
