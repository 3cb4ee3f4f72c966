/*
 * Shows a contact page: a list of contact entries, an optional closing "general" info row, and a
 * map above the list whose height is 30% of the screen. onCreateView builds the map view, the item
 * list and its adapter once; onResume then loads data when the list is empty and no request for
 * this page is running. The contact-data response fills the shared fields (items, addresses,
 * street, city, general info) and may request a geocode for the street; the geocode result sets
 * latlng. Each response re-runs setUpMapIfNeeded, which places markers or animates the camera from
 * whichever fields are filled so far. MapView lifecycle calls are forwarded from the fragment's
 * own callbacks.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.ContactItem;

import fresh.mavie.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page fragment whose data arrives through the HttpFragment request/response callbacks, keyed by
 * request action strings.
 */
public class Contact extends HttpFragment{

	private ListView mListView;
	private ContactListAdapter mAdapter;	
	/**
	 * Created in onCreateView and wrapped by mAdapter, so it must be cleared and filled in place
	 * and followed by notifyDataSetChanged; onResume reads its size, so onCreateView has to run
	 * first.
	 */
	private ArrayList<ContactItem>mItems;
	/**
	 * Each element is read as an object with "lat", "lng" and "title"; stays null until a response
	 * with "addresses" arrives.
	 */
	private JSONArray addresses;
	/**
	 * Stays null until the ACTION_GET_LATLON response is parsed; the street branch of setUpMap
	 * does nothing while it is null.
	 */
	private LatLng latlng;	
	private String street;
	private String city;
	private TextView mTvIfEmptyListView;
	/**
	 * An empty string means "no general row"; getCount and getView both test this value.
	 */
	private String mGeneralInfo = "";
	private String mGeneralTitle = "";
    private GoogleMap mMap;
    private MapView mMapView;
    private FrameLayout mMapViewHolder;
    Drawable drawable;
	@Override
	protected int getLayoutId() {		
		return R.layout.contact;
	}
	
	@Override
  	protected String getRequestAction(){
  		// The same string is matched in onHttpResponseSuccess to pick the contact-data branch.
  		return "ACTION_GET_CONTACT_DATA";
  	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // mMapView is null until onCreateView has run, so every forwarded lifecycle call checks it
        // first.
        if(mMapView != null){
        	mMapView.onSaveInstanceState(outState);
        }
    }
	
	@Override
    public void onResume() {
        super.onResume();
        if(mMapView != null){
        	mMapView.onResume();
        }
        
		// Three cases: a request for this page is still running, so only the spinner shows;
		// nothing is loaded yet, so a load starts; or data is already present and the spinner is
		// removed.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(),
				getPageId())) {
			startSpinner();
		} else if (mItems.size() == 0) {
			loadData();
		} else {
			removeSpinner();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView != null){
        	mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null){
        	mMapView.onDestroy();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapView != null){
        	mMapView.onLowMemory();
        }
    }
    

  	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	        View view = super.onCreateView(inflater, container, savedInstanceState);
	        // Views, list and adapter are only built when no map view exists yet, so the items
	        // already loaded are kept rather than replaced with a new empty list.
	        if(mMapView == null){
		        //Map stuff
				try {
					// If the maps services are unavailable the exception is ignored and setup
					// continues; mMapView.getMap may then return null, which setUpMapIfNeeded
					// tolerates.
					MapsInitializer.initialize(getActivity());
				} catch (GooglePlayServicesNotAvailableException e) {
				}
			    mMapView = ((MapView) view.findViewById(R.id.map));
			    mMapViewHolder = (FrameLayout) view.findViewById(R.id.map_holder);
		        	
			    // MapView must receive onCreate before it is used; the saved state lets it restore
			    // its own camera.
			    mMapView.onCreate(savedInstanceState);
		        
				// At this point addresses, street and city are still null, so setUpMap finds
				// nothing to draw; it runs again when responses arrive.
				setUpMapIfNeeded();
				
				//config map size
			    setMapHeight();
		
			    // List stuff
		    	    
				// - Find the empty list view message and apply styles
				mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
				mTvIfEmptyListView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			    mItems = new ArrayList<ContactItem>();
			    mAdapter = new ContactListAdapter(getActivity(),mItems);
		
			    mListView = (ListView) view.findViewById(R.id.mlist);
			    // Empty header and footer rows; with the divider height below, they add one gap
			    // before the first item and after the last.
			    mListView.addHeaderView(new LinearLayout(getActivity()));
			    mListView.addFooterView(new LinearLayout(getActivity()));
			    mListView.setAdapter(mAdapter);
			    
			    // List divider image
				if(getRalnovioApp().getBool("has_list_divider")) 
				  ((ImageView)view.findViewById(R.id.divider)).setImageResource(getRalnovioApp().getDrawableImage("list_divider"));
				else
					view.findViewById(R.id.divider).setVisibility(View.GONE);

				// - Set the divider between items (height)	
				mListView.setDivider(getResources().getDrawable(android.R.color.transparent)); 
			    // The divider is transparent, so only its height shows, as spacing between rows.
			    mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
		
				// - Set the horizontal padding of the list (if any) - no vertical padding needed. 
				mListView.setBackgroundColor(getResources().getColor(R.color.transparent));
				mListView.setFadingEdgeLength(0);
				mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
			    
				// - Set scroll style
				mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			   
			}
    		view.setBackgroundResource(getResources().getColor(R.color.transparent));
            
	    return view;
	  }
	
    /**
     * Called from onCreateView and from both response branches; the map is fetched lazily and
     * setUpMap is skipped while getMap still returns null.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = mMapView.getMap();
        }
        if (mMap != null) {
            setUpMap();
        }
    }
    
    /**
     * Chooses one of three camera setups: fit all address markers; or, with no markers and an
     * empty street, show the device locale's country; or, with a street, fly to latlng and drop a
     * bouncing marker.
     */
    private void setUpMap() {
    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	List<Marker> markers = new ArrayList<Marker>();
    	if(addresses != null){
        	// An address missing a key is logged and skipped; the remaining addresses are still
        	// placed.
        	for(int i = 0; i < addresses.length(); i++) {				
				try {
	            	LatLng mLatLng = new LatLng(addresses.getJSONObject(i).getDouble("lat"), addresses.getJSONObject(i).getDouble("lng"));
					Marker m = mMap.addMarker(new MarkerOptions()
	                        .position(mLatLng)
	                        .title(addresses.getJSONObject(i).getString("title")));
					markers.add(m);
				} catch (JSONException e) {					
					e.printStackTrace();
				}
        	}
			
        	for (Marker marker : markers) {
        	    builder.include(marker.getPosition());
        	}
        	// LatLngBounds.Builder.build throws when no point was included, so the camera is only
        	// moved when at least one marker exists; 100 px keeps markers away from the map edges.
        	if(markers.size() > 0){
	        	LatLngBounds bounds = builder.build();
				int padding = 100; // offset from edges of the map in pixels
	        	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	        	mMap.animateCamera(cu);
        	}
    	}
    	// The street/city fallback only applies when the addresses array produced no markers.
    	if(markers.size() == 0 && (street != null || city != null)){
	    	try {
		        // An empty street means no usable address: the locale's country code (for example
		        // "DE") is turned into a display name and geocoded to centre the map on that
		        // country.
		        if (street.equals("")) {
			    	String countryCode = getResources().getConfiguration().locale.getCountry();
			        String countryName = new Locale("", countryCode).getDisplayCountry();
			        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			        // Geocoder lookup runs on the calling thread; a failure raises IOException,
			        // which the catch below logs.
			        List<Address> addressResult = geocoder.getFromLocationName(countryName, 1);				        
			        
			        if (!(addressResult == null) && !addressResult.isEmpty()) {
			            Address resultAddress = addressResult.get(0);
			            mMap.clear();
			            LatLng pos = new LatLng(resultAddress.getLatitude(), resultAddress.getLongitude());			        
			            // Jumps to zoom 4 on the country, then zooms in to 8 over 4000 ms.
			            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,4));
			            mMap.animateCamera(CameraUpdateFactory.zoomTo(8), 4000, null);			            
			        }
	        } else {
	      		// latlng is null on the first call after the contact response; this branch runs
	      		// for real when the geocode response calls setUpMapIfNeeded again.
	      		if(latlng != null){
	      			mMap.clear();
	      			// Waits for the camera to reach exactly zoom 13, the end of the animation
	      			// started below; only then are the click handler and the hidden marker added,
	      			// and the listener removes itself so this happens once.
	      			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	      		        @Override
	      		        public void onCameraChange(final CameraPosition cameraPos) {
	      		        	if(cameraPos.zoom == 13 ){
		      		        	mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
								     @Override 
								     public boolean onMarkerClick(final Marker m ) {
								    	 // Tapping the marker opens a google.navigation intent
								    	 // with the marker's coordinates, for example
								    	 // "google.navigation:ll=52.5,13.4".
								    	 Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
								    			 Uri.parse("google.navigation:ll="+m.getPosition().latitude+","+m.getPosition().longitude));
								    	 getActivity().startActivity(i);
	
									     // Returning true stops the map's default marker-click
									     // handling.
									     return true; // we consumed it
									   }
								});
		      		        	bounceMarker(mMap.addMarker(new MarkerOptions()
		      		                .position(latlng)
		      		                .title(street+", "+city)
		      		                .visible(false)));
		      		        	mMap.setOnCameraChangeListener(null);
	      		        	}
	      		        }
	      			});
	      			
	      			// Starts at zoom 5 and animates to 13 over 4000 ms, which ends by triggering
	      			// the listener above.
	      			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,5));
	      	        mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 4000, null);
	      		}

	        	}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Makes a hidden marker appear and drop onto its position: the start point is 100 screen
     * pixels above it, converted back to a LatLng with the current projection. After a 2000 ms
     * delay each run moves the marker by BounceInterpolator over 1500 ms and reposts itself every
     * 16 ms until t reaches 1.
     */
    private void bounceMarker(final Marker marker) {
        final LatLng markerPos = marker.getPosition();
        final Handler handler = new Handler();
        // start includes the same 2000 ms as the postDelayed delay, so elapsed time begins near 0
        // on the first run.
        final long start = SystemClock.uptimeMillis()+2000;
        final long duration = 1500;
        final Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(markerPos);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();

        handler.postDelayed(new Runnable() {
            // Guards the one-time reveal, so setVisible and showInfoWindow are only called on the
            // first run.
            boolean visible = false;

            @Override
            public void run() {
                Log.i("contact","bounce!");
                if (!this.visible) {
                	marker.setVisible(true);
                	marker.showInfoWindow();
                	this.visible = true;

                }
                long elapsed = SystemClock.uptimeMillis() - start;
                // For example, at 750 ms elapsed the input is 0.5; t is the bounce curve at that
                // point, and the position is t of the way from the start point to the marker's
                // real position.
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                double lng = t * markerPos.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerPos.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        }, 2000);
    }

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent){
		if(requestAction.equals("ACTION_GET_CONTACT_DATA")){
			// Get items array 
			JSONArray jsonarray = null;
			
			// Cleared first so a reload does not append duplicates to the items already shown.
			mItems.clear();
			if(jsonResponse != null){
				try{
					if(jsonResponse.has("items")){
						jsonarray=  jsonResponse.getJSONArray("items");
						
						for(int i = 0; i < jsonarray.length(); i++) {
							JSONObject tmp = jsonarray.getJSONObject(i);
							// Every item needs all five keys; a missing key throws, and because
							// one try wraps the whole parse, the addresses, street and general
							// sections after it are skipped too.
							mItems.add(new ContactItem(tmp.getString("title"),tmp.getString("name"),tmp.getString("tel"),tmp.getString("email"),tmp.getString("extra")));
						}
					}
					
					if(jsonResponse.has("addresses")){
						addresses = jsonResponse.getJSONArray("addresses");
						setUpMapIfNeeded();
					}
					
					if(jsonResponse.has("street")){
						street = jsonResponse.getString("street");
						city = jsonResponse.getString("city");
						// Starts a geocode request for street and city; latlng is only set later,
						// in the ACTION_GET_LATLON branch.
						HttpRequestServiceHelper.getLatLonByAddress(getRalnovioApp(),getSubAppCode(),getPageId(),street,city);
					}
					
					if(jsonResponse.has("general")){
						mGeneralInfo = jsonResponse.getString("general");
						// When "general" is present, "general_title" must be too, or parsing stops
						// with a JSONException.
						mGeneralTitle=  jsonResponse.getString("general_title");
					}
					
				}catch(JSONException e){e.printStackTrace();}
			}
			
			// Needed after any change, because both mItems and mGeneralInfo decide the row count.
			mAdapter.notifyDataSetChanged();
			
			// Only this branch passes the response to HttpFragment; the lat/lng branch handles its
			// response entirely here.
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}else if(requestAction.equals("ACTION_GET_LATLON")){
			try {
				Double lat = 0.0;
				Double lon = 0.0;
				
				// Reads results[0].geometry.location; an empty results array or a missing key
				// throws JSONException, which is logged, and latlng keeps its previous value.
				lon = ((JSONArray) jsonResponse.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				lat = ((JSONArray) jsonResponse.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				
				latlng = new LatLng(lat,lon);
				setUpMapIfNeeded();
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds mItems (read directly, not through ArrayAdapter) plus an optional final general-info
	 * row to the contactitem layout.
	 */
	private class ContactListAdapter extends ArrayAdapter<ContactItem>{
		Typeface titleFont;
		LayoutInflater mInflater;
		Context context;
		
		public ContactListAdapter(Context context,ArrayList<ContactItem> objects) {
			super(context,R.layout.contactitem, objects);
			titleFont = getRalnovioApp().getTitleFont();
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			// With 3 items and a non-empty general text the count is 4, and position 3 (equal to
			// mItems.size()) becomes the general row.
			return mGeneralInfo.equals("") ? mItems.size() : mItems.size()+1;	
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable as a whole; links inside the text views handle taps instead.
			return false;
		}
	
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Styles are applied once per inflated view; recycled views keep them through the
			// ViewHolder tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.contactitem,parent,false);
				holder = new ViewHolder();
				holder.tvGeneralInfo = (TextView)convertView.findViewById(R.id.tvGeneralInfo);
				holder.tvGeneralInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				holder.tvGeneralInfo.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvGeneralInfo.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
				
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("title_size"));
				holder.tvName = (TextView)convertView.findViewById(R.id.name);
				holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				holder.tvName.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvName.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));	
				holder.tvTel = (TextView)convertView.findViewById(R.id.tel);
				holder.tvTel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				holder.tvTel.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvTel.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));	
				holder.tvEmail = (TextView)convertView.findViewById(R.id.email);
				holder.tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				holder.tvEmail.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvEmail.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));	
				holder.tvExtra = (TextView)convertView.findViewById(R.id.extra);
				holder.tvExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getRalnovioApp().getInt("regular_text_size"));
				holder.tvExtra.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvExtra.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));	
				
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// A new drawable is made from the app's content-block background for each row before
			// it is set as the row background.
			GradientDrawable mGD = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable();

            convertView.setBackgroundDrawable(mGD);
			
			
			// The general row hides every contact field and reuses tvTitle for the general title
			// when one is given.
			if(position == mItems.size()){
				holder.tvTitle.setVisibility(View.GONE);
				holder.tvName.setVisibility(View.GONE);
				holder.tvTel.setVisibility(View.GONE);
				holder.tvEmail.setVisibility(View.GONE);
				holder.tvExtra.setVisibility(View.GONE);
				
				holder.tvGeneralInfo.setVisibility(View.VISIBLE);
				holder.tvGeneralInfo.setText(mGeneralInfo);
				
				if(!mGeneralTitle.equals("")){
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(mGeneralTitle);
				}
				
			}else{
				holder.tvGeneralInfo.setVisibility(View.GONE);
				
				ContactItem item = mItems.get(position);
				
				// Title
				if(item.getTitle().equals("")){
					holder.tvTitle.setVisibility(View.GONE);
				}else{
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(item.getTitle());
				}
				
				//Name
				if(item.getName().equals("")){
					holder.tvName.setVisibility(View.GONE);
				}else{
					holder.tvName.setText(item.getName());
					holder.tvName.setVisibility(View.VISIBLE);
					// Linkify.ALL turns web addresses, emails and phone numbers in the text into
					// tappable links.
					Linkify.addLinks(holder.tvName,Linkify.ALL);
				}
				
				//TEL
				if(item.getTel().equals("")){
					holder.tvTel.setVisibility(View.GONE);
				}else{
					holder.tvTel.setVisibility(View.VISIBLE);
					holder.tvTel.setText(item.getTel());
					Linkify.addLinks(holder.tvTel,Linkify.ALL);
				}
				
				//EMAIL
				if(item.getEmail().equals("")){
					holder.tvEmail.setVisibility(View.GONE);
				}else{
					holder.tvEmail.setText(item.getEmail());
					holder.tvEmail.setVisibility(View.VISIBLE);
					Linkify.addLinks(holder.tvEmail,Linkify.ALL);
				}
				
				//Extra
				if(item.getExtra().equals("")){
					holder.tvExtra.setVisibility(View.GONE);
				}else{
					holder.tvExtra.setText(item.getExtra());
					holder.tvExtra.setVisibility(View.VISIBLE);
					Linkify.addLinks(holder.tvExtra,Linkify.ALL);
				}
				
			}    
			return convertView;
		}
	
		/**
		 * Caches a row's text views so getView avoids repeated findViewById calls on recycled
		 * rows.
		 */
		private class ViewHolder{
			
			TextView tvEmail;
			TextView tvExtra;
			TextView tvGeneralInfo;
			TextView tvGeneralTitle;
			TextView tvName;
			TextView tvTel;
			TextView tvTitle;
		}
	
	}
	
  	@Override
  	protected int getErrorMessageId(){
		return R.string.contact_get_error;
	}

  	@Override
  	public void onConfigurationChanged(Configuration newConfig){
  		super.onConfigurationChanged(newConfig);
  		
  		// Screen height changes on rotation, so the map is resized to 30% of the new height.
  		setMapHeight();
  	}
  	
  	/**
  	 * Sets both the map and its holder to 30% of the display height, for example 1920 px gives 576
  	 * px. The casts require the map's parent to be a FrameLayout and the holder's parent a
  	 * LinearLayout.
  	 */
  	public void setMapHeight(){
		if(mMapView != null){
			// - Set height of map to be 30% of screen height
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int height = metrics.heightPixels;
						
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMapView.getLayoutParams();
			
			params.height = (int) (height * 0.3);
			mMapView.setLayoutParams(params);
			
			LinearLayout.LayoutParams holderParams = (LinearLayout.LayoutParams) mMapViewHolder.getLayoutParams();
			
			holderParams.height = (int) (height * 0.3);
			mMapViewHolder.setLayoutParams(holderParams);
		}
	}
}
