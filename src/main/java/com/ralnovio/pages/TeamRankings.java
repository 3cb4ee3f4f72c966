/*
 * Shows a set of tabs built from a JSON array passed in the fragment arguments, each tab backed by
 * a web page, a native table or an empty view. onCreate parses the array into tab objects, and
 * onCreateView builds one content view and one radio button per tab, joined by the tab_type string
 * that keys contentViews and tags each button. Checking a button hides every content view except
 * the matching one. The program table builder adds hidden detail rows whose location entries start
 * a coordinates request under a progress dialog. A successful reply opens a dialog that can hand
 * the address to Google Maps for a route.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamRankings extends HttpFragment {

	/**
	 * Activity captured in onCreate; every view and dialog built here uses it, so no view can be
	 * built before onCreate runs.
	 */
	private Context context;
	private ViewGroup mRootView; 
	private ViewGroup mRootLinearLayout;  
	
	/**
	 * Holds one radio button per tab, with ids 1..n taken from the tab positions.
	 */
	private RadioGroup mllTeamMenu;
	private LinearLayout mllContent; 
    private ArrayList<JSONObject> tabs;
	private ArrayList<RadioButton> tabViews;
	/**
	 * Maps each tab_type to the content view built for it; tabs whose content failed to build have
	 * no entry.
	 */
	private HashMap<String, View> contentViews; 
    private String title;
    private String mTeamName;
    /**
     * Points at the last dialog shown, so onPause and the HTTP callbacks can close it.
     */
    ProgressDialog getAddressProgressDialog;
	
	public static final int PAGE_ID = 1332345672; 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		context = getActivity();  
		mTeamName = getArguments().getString("teamName");
		title = getArguments().getString("title"); 
		tabs = new ArrayList<JSONObject>();
		tabViews = new ArrayList<RadioButton>();
		contentViews = new HashMap<String, View>();  
		
		try{
			// Parsing stops at the first malformed entry; tabs read before it stay in the list.
			JSONArray json = new JSONArray(getArguments().getString("jsonRankings"));
			for(int i = 0; i < json.length(); i++){
				JSONObject tabJson = json.getJSONObject(i); 
				// Gives each tab a unique key from its position, e.g. the third entry becomes
				// "ranking-2", so menu tags and contentViews keys cannot collide.
				tabJson.put("tab_type", "ranking-"+i);
		        // getString throws when "title" is absent, which ends the loop there; otherwise
		        // the value is stored back as a string.
		        tabJson.put("title", tabJson.getString("title"));
				tabs.add(tabJson);
			} 
			
		}catch(JSONException e){
			e.printStackTrace(); 
		}
		
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // The coordinates request can still be running after a pause, so the dialog dismissed in
	    // onPause is shown again here.
	    if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
	    	showProgressDialog();
	    }
	    
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Dismissed here so the dialog window does not outlive the paused activity; onResume
		// restores it if the request is still pending.
		dismissProgressDialog();
	}
	private void showProgressDialog() {
	    // Not cancelable, so the user waits until a success or error callback dismisses it.
	    getAddressProgressDialog = ProgressDialog.show(getActivity(), 
	    		getString(R.string.team_address_progress_title), 
	    		getString(R.string.team_address_progress_message),
	    		true /* indeterminate */, 
	    		false /* cancelable */);
	}

	private void dismissProgressDialog() {
	    // Null until the first show; calling dismiss on a dialog already dismissed does nothing.
	    if (getAddressProgressDialog != null) {
	    	getAddressProgressDialog.dismiss();
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) { 
	       
		  
		// The root view is built once and reused when the fragment's view is recreated, so tabs
		// and tables are not rebuilt.
		if (mRootView == null) {
			mRootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
			mRootLinearLayout = (ViewGroup)mRootView.getChildAt(0);
             
			mllTeamMenu = (RadioGroup) mRootView.findViewById(R.id.llTeamMenu);   
			mllTeamMenu.setOnCheckedChangeListener(
			      new RadioGroup.OnCheckedChangeListener() {
			              // checkedId is the position set in addCompetitionMenuItem; if no button
			              // is checked the lookup gives null and the first tab is shown.
			              public void onCheckedChanged(RadioGroup group,int checkedId){
			            	  onCompetitionTabSelected(group.findViewById(checkedId));  
			              }
		           
			});
			
			mllContent = (LinearLayout) mRootView.findViewById(R.id.llContent);
			// Content views and menu items must exist before the first selection, since selection
			// only toggles views already in contentViews.
			initContent();
			// Passing null selects the first tab, whatever the radio group reports.
			onCompetitionTabSelected(null);
						 
		}
		else{
			((ViewGroup)mRootView.getParent()).removeView(mRootView);
		}
		
		// A view can have only one parent, so the cached root is detached from its old container
		// before it is returned again.
		setPageId(PAGE_ID); 
		return mRootView;	
	}	 
	  
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent e) {
			onCompetitionTabSelected(v); 
			return true;
		}
	};

    public void onCompetitionTabSelected(View v) {
        // With no tabs there is nothing to show, and tabs.get(0) below would throw.
        if (tabs.size() == 0) {
            return;
        }
        try {
        	String activeTabType;
        	if(v == null){
        		activeTabType = tabs.get(0).getString("tab_type");
        	}else{
        		// The tag is the tab_type set on the menu item, so it matches a key in
        		// contentViews.
        		activeTabType = (String)v.getTag();	 
        	}
 
            // Every content view is updated on each call, so exactly the matching one is visible
            // and all others are GONE.
            for (JSONObject object : tabs) {
            	String tabType = object.getString("tab_type");
            	boolean active = tabType.equals(activeTabType);
            	View contentView = contentViews.get(tabType); 
            	 
            	if(contentView != null){
                	contentView.setVisibility(active ? View.VISIBLE : View.GONE); 
            	}
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } 
 
    /**
     * Builds the content view before the menu item for each tab; positions start at 1, so the
     * first tab's button is the one created checked.
     */
    private void initContent(){
        try {
        	int i = 1;
            for (JSONObject tabJson : tabs) { 
                addCompetitionContentItem(tabJson.getString("tab_type"), tabJson.getString("type"), tabJson, mllContent);
                addCompetitionMenuItem(tabJson.getString("tab_type"), tabJson.getString("title"), i);
                i++;
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } 
	 
    private WebView getWebViewWithUrl(String url) { 
        WebView webView = new WebView(context);
        LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        webView.clearView();
        webView.setLayoutParams(itemImageParams);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false); 
        
        // If it is a .pdf file, transform the url to a embedded google doc link
        if(url.endsWith(".pdf")){
        	webView.getSettings().setJavaScriptEnabled(true);
        	try {
				url = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace(); 
			}
			url = "http://docs.google.com/gview?embedded=true&url=" + url;
        }
        
        webView.setWebViewClient(new WebViewClient() { 
        	// Any TLS certificate error stops the load instead of continuing.
        	@Override
        	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	    handler.cancel();
        	}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            } 
        });
         
        webView.loadUrl(url);
        return webView;
    } 
 
    private TableLayout getTableLayoutFromJsonObject(JSONObject json) throws JSONException{ 
        
        // Create a new table layout with child row
        TableLayout tableLayout = new TableLayout(context);
        tableLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Column 0 holds the rank number, so column 1, the first data column, takes the spare
        // width.
        tableLayout.setColumnStretchable(1, true);
        TableRow tableRowHeader = new TableRow(context); 
        

        // Add the table header 
        JSONArray header = json.getJSONArray("table_header");
        TextView textView;
        
        // Insert an empty field for displacing the header
        textView = new TextView(context);  
        // This blank cell sits above the rank-number column so the header titles line up with the
        // data columns.
        tableRowHeader.addView(textView);

        // Add the other header fields
        tableRowHeader.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
        for(int i = 0; i < header.length(); i++)

            {
        	textView = new TextView(context);
            textView.setText(header.getString(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView.setPadding(5,10,5,10);
            textView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
 
            // The first data column is left aligned and ellipsized; the others are centered.
            if(i>0){
            	textView.setGravity(Gravity.CENTER); 
            }else{
            	textView.setEllipsize(TextUtils.TruncateAt.END);
            } 
                
            tableRowHeader.addView(textView);
        }    
              
        tableLayout.addView(tableRowHeader);
 
        // Add the table rows 
        JSONArray rows = json.getJSONArray("table_content");
      

        for(int i = 0; i < rows.length(); i++){ 

        	JSONArray row = rows.getJSONArray(i);
        	TableRow tableRow = new TableRow(context);

        	// Add row position in list
        	textView = new TextView(context); 
        	textView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
        	// Rank comes from the row index, e.g. the first row (i = 0) reads "1. ".
        	textView.setText((i+1) + ". "); 
        	textView.setPadding(5,15,0,15); 
        	tableRow.addView(textView);
        	
            for(int j = 0; j < row.length(); j++) {
           	
                textView = new TextView(context);  
                textView.setText(row.getString(j));

                // Highlight your team name if the team-names matches
                if(row.getString(j).equals(mTeamName)){
                	tableRow.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));
                }
                
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                textView.setPadding(5,15,5,15);
                textView.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));

                // Center all but the first column
                if(j>0){
                	textView.setGravity(Gravity.CENTER);
                }else{
                	textView.setEllipsize(TextUtils.TruncateAt.END);
                }
                tableRow.addView(textView); 
            }
             
            tableLayout.addView(tableRow); 
        }
         
        return tableLayout;
    }

	/**
	 * Builds a three-column table in which each row's entries beyond the third become hidden rows
	 * placed directly below it. A header or row with fewer than three entries throws
	 * JSONException, and no table is built.
	 */
	private TableLayout getProgramTableLayoutFromJsonObject(JSONObject json) throws JSONException{
		TextView textView;
		int i;

		// Create a new table layout with child row
		TableLayout tableLayout = new TableLayout(context);
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		tableLayout.setColumnStretchable(0, true);
		tableLayout.setColumnStretchable(1, true);
		tableLayout.setColumnStretchable(2, true);

		// Width = 0. Height = wrap_content
		TableRow.LayoutParams headerParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams ivParams;
		TableRow tableRowHeader = new TableRow(context);

		// Add the table header
		JSONArray header = json.getJSONArray("table_header");

		// Add the header fields
		for(i = 0; i < 3; i++){
			textView = new TextView(context);
			textView.setLayoutParams(headerParams);
			textView.setText(header.getString(i));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			textView.setPadding(5,10,5,10);
			textView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			textView.setGravity(Gravity.LEFT);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			tableRowHeader.addView(textView);
		}

		// Insert an empty field for displacing the header the same as the icons next to every row
		if(i < header.length()){
			ImageView ivDummyInfoIcon = new ImageView(context);
			ivParams = new TableRow.LayoutParams(30, 30);
			ivParams.weight = 0;
			ivParams.gravity = Gravity.CENTER;
			ivParams.setMargins(5, 0, 5, 0);
			ivDummyInfoIcon.setLayoutParams(ivParams);
			tableRowHeader.addView(ivDummyInfoIcon);
		}

		tableLayout.addView(tableRowHeader);

		// Add the table rows
		JSONArray rows = json.getJSONArray("table_content");
		// One LayoutParams instance is shared by every cell: zero width, weight 1 and a fixed
		// 56dip height, so the three columns get equal width.
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, Utils.dipToPixels(getActivity().getApplication(), 56));

		for(i = 0; i < rows.length(); i++) {
			rowParams.weight = 1;

			JSONArray row = rows.getJSONArray(i);
			TableRow tableRow = new TableRow(context);
			tableRow.setGravity(Gravity.CENTER_VERTICAL);

			int j;
			for (j = 0; j < 3; j++) {
				textView = new TextView(context);
				textView.setLayoutParams(rowParams);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				textView.setPadding(10, 0, 10, 0);
				textView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setText(row.getString(j));
				tableRow.addView(textView);
			}

			// The row has more than 3 columns: add an info icon that toggles the hidden rows below
			if(j < row.length()){

						// Add an info icon to further explain hidden match location
						ImageView ivInfoIcon = new ImageView(context);
						ivParams = new TableRow.LayoutParams(Utils.dipToPixels(getActivity().getApplication(), 21),
								Utils.dipToPixels(getActivity().getApplication(), 21));
						ivParams.weight = 0;
						ivParams.gravity = Gravity.CENTER;
						ivParams.setMargins(5,0,5,0);
						ivInfoIcon.setLayoutParams(ivParams);
						ivInfoIcon.setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("info"));
						// Number of hidden rows that follow this row, e.g. a row of 5 entries gets
						// 2, found by the click at child indices index+1 and index+2.
						final int subRowCount = row.length() - j;
						tableRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The click toggles the hidden rows added for this row. This relies
								// on them being added directly after this one.
								TableLayout tl = (TableLayout) v.getParent();
								int index = tl.indexOfChild(v);
								for (int k = 1; k <= subRowCount; k++) {
									TableRow tr = (TableRow) tl.getChildAt(index + k);
									tr.setVisibility((tr.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
								}
							}
						});
						tableRow.addView(ivInfoIcon);
			}

			// The main row must be added before its hidden rows for the index arithmetic in the
			// toggle to hold.
			tableLayout.addView(tableRow);
			// Add a hidden row for each remaining column; a location column gets the icon to navigate to it
			// and the location name as a touchable view
			for (; j < row.length(); j++) {
				final String location;
				final String locationId;
				TableRow subTableRow = new TableRow(context);

				Object o = row.get(j);

				// A JSONObject without "type" throws here, and no table is built.
				if (o instanceof JSONObject && ((JSONObject) o).getString("type").equals("location")) {
					// There is a navigate to location
					location = ((JSONObject) o).getString("location");
					// Copied into final locals so the click listener can use them after this loop
					// has moved on.
					locationId = ((JSONObject) o).getString("locationid");


					textView = new TextView(context);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					textView.setPadding(5, 0, 5, 0);
					textView.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
					textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setText(location + " > ");

					ImageView ivNavIcon = new ImageView(context);
					ivParams = new TableRow.LayoutParams(Utils.dipToPixels(getActivity().getApplication(), 21),
							Utils.dipToPixels(getActivity().getApplication(), 21));
					ivNavIcon.setLayoutParams(ivParams);

					ivNavIcon.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("maps_marker"));

					LinearLayout ll = new LinearLayout(context);
					TableRow.LayoutParams llParams = new TableRow.LayoutParams(0, Utils.dipToPixels(getActivity().getApplication(), 28));
					llParams.weight = 1;
					ll.setLayoutParams(llParams);
					ll.setGravity(Gravity.TOP);
					ll.setPadding(10, 0, 10, 0);
					ll.addView(ivNavIcon);
					ll.addView(textView);
					subTableRow.addView(ll);

					ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The reply is handled in onHttpResponseSuccess or
							// onHttpResponseError, both of which dismiss this dialog.
							showProgressDialog();

							// Retrieve physical address from location name and id
							HttpRequestServiceHelper.getTeamsMatchLocationCoordinates(getRalnovioApp(), getSubAppCode(), getPageId(), location, locationId);
						}
					});
				}

				subTableRow.setVisibility(View.GONE);
				tableLayout.addView(subTableRow);
			}
		}
		return tableLayout;
	}
    
    // Adds a menu item for a competition that shows its content when selected.
    private TextView addCompetitionMenuItem(String tabType, String title, int position){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the group for its layout params but attached by the explicit addView
        // below.
        RadioButton tv = (RadioButton)inflater.inflate(R.layout.team_menu_item,  mllTeamMenu, false);
        // The position doubles as the view id, which lets the checked-change listener find the
        // button through group.findViewById.
        tv.setId(position); 
        
        if(position == 1){
        	tv.setChecked(true);
        }
 
        tv.setText(title);
        // The tag links the button to its content view in contentViews.
        tv.setTag(tabType); 
        mllTeamMenu.addView(tv);
        tabViews.add(tv); 
        return tv;
    }

    /**
     * Chooses the view by the tab's "type": "url" gives a WebView, "native" gives a program table
     * for tab types "program" or "fullprogram" and a ranking table otherwise, and any other type
     * gives an empty view. On JSONException nothing is registered or added and null is returned,
     * so that tab shows nothing.
     */
    private View addCompetitionContentItem(String tabType, String type, JSONObject json, ViewGroup parent) {
        View contentView = null;
        try{

            if (type.equals("url")) {
                contentView = getWebViewWithUrl(json.getString("url"));
            } else if (type.equals("native")) {
				if(tabType.equals("program") || tabType.equals("fullprogram")){
					contentView = getProgramTableLayoutFromJsonObject(json);
				}else{
                	contentView = getTableLayoutFromJsonObject(json);
				}
            } else {
                // An empty placeholder still lets the tab be selected and hide the others.
                contentView = new View(context);
            }
			contentViews.put(tabType, contentView);
			parent.addView(contentView); 
            
        }catch(JSONException e){}

        return contentView;
    } 

	@Override
	protected int getLayoutId() {
		return R.layout.team_competition;
	} 
	@Override
	protected String getRequestAction() {
		// onResume checks this action to decide whether a coordinates request is still running.
		return "ACTION_GET_TEAMS_MATCH_LOCATION";
	}
	
	@Override
	protected int getErrorMessageId(){
		return R.string.team_address_progress_error;
	}
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
	    // The base class runs first, then the dialog shown for the request is closed.
	    super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent); 
	    dismissProgressDialog();
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
	    // Dismissed first so the dialog closes even when the reply cannot be parsed.
	    dismissProgressDialog(); 
	    
	    try { 
	    	// The title comes from the request intent's "location" extra; a reply without
	    	// "address" throws, and no dialog appears.
	    	final String location = intent.getStringExtra("location");
	    	final String address = jsonResponse.getString("address");
	    	
	    	AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
	        aBuilder.setTitle(location);
	        // Separate the address and the question with blank lines
	        aBuilder.setMessage(address + "\n\n\nRoute bepalen met navigatie applicatie?");
	        aBuilder.setCancelable(true);
	        aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "http://maps.google.com/maps?daddr=";
					// When the address cannot be encoded, append it raw.
					try {
						// The destination address goes into the daddr parameter of a Google Maps
						// directions URL.
						url += URLEncoder.encode(address, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						url += address;
					}

					// Add current location to location uri to retrieve directions
					String permission = "android.permission.ACCESS_COARSE_LOCATION";
					// Asks whether coarse location is granted to this package before reading the
					// last known location.
					int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
					if (res == PackageManager.PERMISSION_GRANTED) {
						// The network provider's last fix may be null, in which case no start
						// point is added and only the destination is sent.
						Location lastKnownLocation = ((LocationManager)getRalnovioApp().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("network");
						if(lastKnownLocation != null) {
							// The start point is given as latitude and longitude separated by a
							// comma.
							url += "&saddr=" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
						}
					}
					// Opens the URL with whichever app handles ACTION_VIEW for it; this local
					// shadows the callback's intent parameter.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			});
	        // A null listener means Cancel only closes the dialog.
	        aBuilder.setNegativeButton(android.R.string.cancel, null);
	        aBuilder.create().show();
	        
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}
}
