/*
 * Builds a right-hand sliding menu as an expandable list with three fixed groups: push
 * notification settings, an about text and an admin login form. The push panel is built on its
 * first expand, asks the server whether push is active, and lists each favorite as a row that,
 * when tapped open, fetches that favorite's categories as checkboxes. Server answers come back
 * through onHttpResponseSuccess and onHttpResponseError, keyed by action string, and update the
 * views through the shared maps mFavoriteViews and mCategoryCheckBoxes and the in-progress set.
 * The adapter's child views read mRalnovioApp and mFavoritesItems, which onActivityCreated sets,
 * so children can only be built after that call.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.slidingmenu.SettingsItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
@file RightSlidingMenu.java
@brief Defines the content of the Menu and it's click events
*/
public class RightSlidingMenu extends Fragment implements HttpResponseHandler
{
    /* instance variables */
    SettingsAdapter adapter;
    /**
     * Application instance cached in onActivityCreated; the adapter listeners and both response
     * handlers read colors, sizes, drawables and the GCM registration id through it.
     */
    RalnovioApplication mRalnovioApp;
    /**
     * Favorites read from the application; each entry becomes one row of the push panel when that
     * panel is built, and updateFavorites reloads the list.
     */
    ArrayList<FavoritesItem> mFavoritesItems;
    
    /**
     * Container of the favorite rows in the push panel; setNotificationsActive shows it only while
     * notifications are active.
     */
    LinearLayout mLlPushFavorites;
	/**
	 * Master push checkbox; it stays hidden from the panel's first build until a status, activate
	 * or activate-error answer calls setNotificationsActive.
	 */
	CheckBox mCbPushAll;
	/**
	 * Favorite row layouts keyed by sub-app code, so a response can find its row through the
	 * intent's subAppCodeForCategories extra; with duplicate codes only the last row stays
	 * reachable.
	 */
	HashMap<String, LinearLayout> mFavoriteViews;
	/**
	 * Category checkboxes keyed by the category id as a string, shared by all favorite rows and
	 * never cleared, so a later checkbox with the same id replaces the earlier entry.
	 */
	HashMap<String, CheckBox> mCategoryCheckBoxes;
	/**
	 * Raw set holding boxed Integer category ids whose register request is still pending; taps on
	 * those checkboxes are undone until the answer arrives.
	 */
	HashSet mCatIdsInProgress;
	/**
	 * Progress view of the push panel, shown while the status request or an activate request is
	 * pending.
	 */
	View pushSettingsContentProgressIndicator;
	
	/**
	 * Admin login fields, kept as fields so the key listener and the reuse path in getChildView
	 * can move focus between them.
	 */
	EditText mEtUsername, mEtPassword;
	/**
	 * Admin login panel, built once by getChildView and then returned again on later calls.
	 */
	View mAdminLoginView;
	/**
	 * Ids of the login field to refocus when the cached panel is returned; overrideLastFocusedId,
	 * set by a tap, wins over lastFocusedId, and 0 in both means no focus request.
	 */
	int lastFocusedId = 0, overrideLastFocusedId = 0;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	// The cast requires that the hosting activity's application is a RalnovioApplication.
    	mRalnovioApp = (RalnovioApplication)getActivity().getApplication();
    	mFavoritesItems = mRalnovioApp.readFavorites();
    	// Created here so every category checkbox listener and setCategoryRegistered share one set
    	// for the fragment's life.
    	mCatIdsInProgress = new HashSet();
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.rightslidingmenu, container, false);
        
        LinearLayout headerContainer = (LinearLayout)view.findViewById(R.id.headercontainer);
        headerContainer.setBackgroundColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_header"));
        TextView title = (TextView)headerContainer.findViewById(R.id.list_item_entry_title);
        Typeface titleFont = ((RalnovioApplication) getActivity().getApplicationContext()).getTitleFont();  
        title.setTypeface(titleFont);
        title.setText(getString(R.string.rightmenu_title).toUpperCase());
        title.setTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_header_title"));
        
        view.setBackgroundColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_background"));
        
        // The default indicator is removed because getGroupView draws its own arrow that switches
        // between menu_arrow and menu_arrow_expanded.
        ExpandableListView mList = (ExpandableListView) view.findViewById(R.id.mlist);
        mList.setGroupIndicator(null);

        // The order here fixes the group positions: 0 is push, 1 is about and 2 is admin login;
        // getChildView and getGroupView switch on these positions, so reordering must change both
        // switches.
        ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        items.add(new SettingsItem(getString(R.string.rightmenu_push_title), ((RalnovioApplication) getActivity().getApplicationContext()).getDrawableImage("menu_envelope")));
        items.add(new SettingsItem(getString(R.string.rightmenu_about_title), ((RalnovioApplication) getActivity().getApplicationContext()).getDrawableImage("menu_about_icon")));
        items.add(new SettingsItem(getString(R.string.adminlogin_text), ((RalnovioApplication) getActivity().getApplicationContext()).getDrawableImage("menu_admin_icon")));
        
        adapter = new SettingsAdapter(items, getActivity());
        mList.setAdapter(adapter);

        mList.setDivider(new ColorDrawable(((RalnovioApplication) getActivity().getApplication()).getColor("menu_divider_color")));
        // Divider height and side padding are configured in dp and turned into pixels with
        // Utils.dipToPixels for the current screen.
        mList.setDividerHeight(Utils.dipToPixels(getActivity(), ((RalnovioApplication) getActivity().getApplication()).getInt("menu_divider_height")));
        mList.setPadding(Utils.dipToPixels(getActivity(), ((RalnovioApplication) getActivity().getApplication()).getInt("menu_padding_left")), 0, Utils.dipToPixels(getActivity(), ((RalnovioApplication) getActivity().getApplication()).getInt("menu_padding_right")), 0);

        
        return view;
    }
    
    /**
     * Rereads the favorites and redraws the list; an already built push panel is reused as it is
     * by getChildView, so new favorites appear there only if the panel is built after this call.
     */
    public void updateFavorites()
    {
    	mFavoritesItems = mRalnovioApp.readFavorites();
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Settles the push panel after a status or activate answer: stores the flag through the GCM
     * service, checks the master box, reveals it, shows the favorites only when active and ends
     * the spinner; the panel must already be built, since its fields are used without null checks.
     */
    private void setNotificationsActive(boolean notificationsActive)
	{
    	RalnovioGCMIntentService.setNotificationsActive(mRalnovioApp, notificationsActive);
		mCbPushAll.setChecked(notificationsActive);
		mCbPushAll.setVisibility(View.VISIBLE);
		mLlPushFavorites.setVisibility(notificationsActive ? View.VISIBLE : View.GONE);
		pushSettingsContentProgressIndicator.setVisibility(View.INVISIBLE);
	}
    
    /**
     * Ends the pending state of one category: frees it for new taps, swaps the row's spinner back
     * for its arrow and sets the checkbox to the given state; the row for subAppCode must exist in
     * mFavoriteViews.
     */
    private void setCategoryRegistered(int catId, boolean registered, String subAppCode)
	{
    	// catId is boxed to Integer here, matching the Integer the checkbox listener added, so the
    	// pending entry is found and removed.
    	mCatIdsInProgress.remove(catId);
		LinearLayout favoriteView = mFavoriteViews.get(subAppCode);
		favoriteView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    	favoriteView.findViewById(R.id.searchindicator).setVisibility(View.GONE);
		CheckBox cb = mCategoryCheckBoxes.get(String.valueOf(catId));
		// The checkbox may be missing if the category list was never built; then only the row's
		// arrow and spinner are reset.
		if (null != cb)
			cb.setChecked(registered);
	}
    
    /* implements HttpResponseHandler interface */
    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent)
    {
    	// Each branch handles the answer to one request this class sends through
    	// HttpRequestServiceHelper, matched by its action string.
    	if (requestAction.equals("ACTION_GET_IS_ACTIVATED_PUSH")) // is activated push notifications
    	{
    		boolean active = false;
    		try
    		{
				// Only an "active" value of exactly 1 counts as on; if the key is missing or not a
				// number, active stays false and the panel still leaves its loading state, showing
				// notifications off.
				active = (jsonResponse.getInt("active") == 1) ? true : false;  
			} 
    		catch (JSONException e) 
    		{
				e.printStackTrace();
			}
    		setNotificationsActive(active);
    	}
    	else if (requestAction.equals("ACTION_ACTIVATE_PN")) // activated push notifications
    	{
    		// The state is taken from the request intent's "active" extra (default false), not
    		// from the response body, so the UI keeps the value the user asked for.
    		boolean active = intent.getBooleanExtra("active", false);
    		setNotificationsActive(active);
    	}
    	else if (requestAction.equals("ACTION_REGISTER_CATEGORY")) // registered category
    	{
    		// A missing catId extra falls back to 0.
    		setCategoryRegistered(intent.getIntExtra("catId", 0), intent.getBooleanExtra("registered", false), intent.getStringExtra("subAppCodeForCategories"));
    	}
    	else if (requestAction.equals("ACTION_GET_REGISTERED_CATS_BY_CODE")) // got the registered categories of a subapp
    	{
    		// The map is null until the push panel is built, and then the answer has no rows to
    		// update and is dropped.
    		if (mFavoriteViews != null)
    		{
    			final String subAppCode = intent.getStringExtra("subAppCodeForCategories");
    			final LinearLayout favoriteView = mFavoriteViews.get(subAppCode);
    			if (favoriteView != null)
    			{
    				favoriteView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    				favoriteView.findViewById(R.id.searchindicator).setVisibility(View.GONE);
    				
    				LinearLayout categoriesView = ((LinearLayout) favoriteView.findViewById(R.id.ll_push_favorite_categories));
    				// Old checkboxes are removed so that opening the same row again replaces its
    				// list instead of appending to it.
    				categoriesView.removeAllViews();
    				
    				// Created on the first category answer and shared by all rows; it is not
    				// cleared here, so entries from other rows remain.
    				if (mCategoryCheckBoxes == null)
    					mCategoryCheckBoxes = new HashMap<String, CheckBox>();
    				
    				try
    				{
    					JSONArray jsonCategories = jsonResponse.getJSONArray("categories");
    					// Each category needs title, active and id; a JSONException stops the
    					// loop, keeping the checkboxes already added, and the container is still
    					// shown below.
    					for (int i = 0; i < jsonCategories.length(); i++)
    					{
    						JSONObject jsonCategory = (JSONObject) jsonCategories.get(i);
    						CheckBox cb = new CheckBox(getActivity());
    						
    						cb.setText(jsonCategory.getString("title"));
    						cb.setTextSize(mRalnovioApp.getInt("regular_text_size"));
    						cb.setTextColor(mRalnovioApp.getColor("menu_item_text"));
    						// Checked only when "active" is exactly 1.
    						cb.setChecked(jsonCategory.getInt("active") == 1);
    						
    						final int catId = jsonCategory.getInt("id");
    						cb.setOnClickListener(new View.OnClickListener() 
    						{
								@Override
								public void onClick(View v) 
								{
									// By the time onClick runs the checkbox has already toggled,
									// so isChecked is the new state the user asks for.
									boolean active = ((CheckBox) v).isChecked();
									
									// While a request for this category is pending the tap is
									// undone by restoring the previous state, so at most one
									// register request per category is in flight.
									if (mCatIdsInProgress.contains(catId))
										((CheckBox) v).setChecked(!active);
									else
									{
										mCatIdsInProgress.add(catId);
										favoriteView.findViewById(R.id.arrow).setVisibility(View.GONE);
			    						favoriteView.findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
										
										// The request carries the new state; its answer or error
										// calls setCategoryRegistered, which ends the pending
										// state and sets the checkbox to its final value.
										HttpRequestServiceHelper.registerCategory(mRalnovioApp, getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"), subAppCode, RalnovioGCMIntentService.getRegistrationId(mRalnovioApp), catId, active);
									}
								}
    						});
    						
    						mCategoryCheckBoxes.put(String.valueOf(catId), cb);
    						categoriesView.addView(cb);
    					}
    				}
    				catch (JSONException e) 
    				{
    					e.printStackTrace();
					}
    				
    				categoriesView.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    	else if (requestAction.equals("ACTION_POST_LOGIN")) // post login request
    	{
    		// The admin screen opens only when the response has a "login" key whose value is true;
    		// any other answer, or a non-boolean value, does nothing.
    		if (jsonResponse.has("login"))
    		{
    			try {
    				if (jsonResponse.getBoolean("login"))
    				{
    					Intent adminIntent = new Intent(getActivity(), Admin.class);
						startActivity(adminIntent);
    				}
				} catch (JSONException e) {}
    		}
    	}
    }
    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent)
    {
    	// Each error branch shows a no-connection message when statusCode is 0 and an
    	// action-specific message otherwise, then rolls the UI back.
    	if (requestAction.equals("ACTION_GET_IS_ACTIVATED_PUSH")) // is activated push notifications
    	{
    		if (statusCode == 0)
    			Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(mRalnovioApp, R.string.error_get_is_activated_push, Toast.LENGTH_LONG).show();
    		// The master checkbox and favorites stay hidden, since setNotificationsActive is not
    		// called on this path.
    		pushSettingsContentProgressIndicator.setVisibility(View.INVISIBLE);
    		// The panel is built again on the next expand, which sends the status request again.
    		adapter.pushSettingsContentView = null;
    	}
    	else if (requestAction.equals("ACTION_ACTIVATE_PN")) // activated push notifications
    	{
    		if (statusCode == 0)
    			Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(mRalnovioApp, R.string.error_activate_push, Toast.LENGTH_LONG).show();
    		// The UI is set to the opposite of the requested value, which is the state before the
    		// tap; for example, checking the box sends active true, a failure calls
    		// setNotificationsActive(false), unchecking it, hiding the favorites and storing false
    		// again through the GCM service.
    		boolean originalActive = intent.getBooleanExtra("active", false);
    		setNotificationsActive(!originalActive);
    	}
    	else if (requestAction.equals("ACTION_REGISTER_CATEGORY")) // activated category
    	{
    		if (statusCode == 0)
    			Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(mRalnovioApp, R.string.error_register_category, Toast.LENGTH_LONG).show();
    		// The default true means a missing extra leaves the checkbox unchecked; otherwise the
    		// checkbox returns to its state before the tap.
    		boolean originalRegistered = intent.getBooleanExtra("registered", true);
    		setCategoryRegistered(intent.getIntExtra("catId", 0), !originalRegistered, intent.getStringExtra("subAppCodeForCategories"));
    	}
    	else if (requestAction.equals("ACTION_GET_REGISTERED_CATS_BY_CODE")) // got the registered categories of a subapp
    	{
    		if (statusCode == 0)
    			Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(mRalnovioApp, R.string.error_get_registered_categories, Toast.LENGTH_LONG).show();
    		
    		// Only the row's arrow and spinner are restored; the categories container is not
    		// shown, so after a failed first opening the next tap on the row sends the request
    		// again.
    		if (mFavoriteViews != null)
    		{
    			LinearLayout favoriteView = mFavoriteViews.get(intent.getStringExtra("subAppCodeForCategories"));
    			if (favoriteView != null)
    			{
    				favoriteView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    				favoriteView.findViewById(R.id.searchindicator).setVisibility(View.GONE);
    			}
    		}
    	}
    }
	
	/* helper classes */
	public class SettingsAdapter extends BaseExpandableListAdapter 
	{
	    private ArrayList<SettingsItem> items;
	    private LayoutInflater vi;
	    private Context context;
	    /**
	     * Cached header of group 0 and its push panel; the status error handler sets the panel to
	     * null so the next expand builds it again.
	     */
	    View pushSettingsHeaderView, pushSettingsContentView;
	    
	    public SettingsAdapter(ArrayList<SettingsItem> items, Context context)
	    {
	        this.items = items;
	        this.context = context;
	        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    } 
	    
	    /**
	     * Child data is never used: getChildView builds each child from its group position alone.
	     */
	    @Override
	    public Object getChild(int groupPosition, int childPosition) 
	    {
	        return null;
	    }
	    
	    @Override
	    public long getChildId(int groupPosition, int childPosition) 
	    {
	        // Each group has exactly one child, so the group position is a unique child id, which
	        // hasStableIds relies on.
	        return groupPosition;
	    }
	    
	    @Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	    {
	        View v;
	        switch(groupPosition)
	        {
	        	case 0:
	        		
	        		// The push settings panel is built only once and then reused, so its
	        		// listeners, the favorite rows and the initial status request are created a
	        		// single time per adapter rather than on every expand, unless the status
	        		// request fails.
	        		if (pushSettingsContentView != null)
	        			v = pushSettingsContentView;
	        		else
	        		{
	        			v = vi.inflate(R.layout.settings_push, null);
	        			
	        			// The spinner shows while the status request sent below is pending, and
	        			// the checkbox and favorites are hidden until the answer arrives.
	        			pushSettingsContentProgressIndicator = v.findViewById(R.id.searchindicator);
	        			pushSettingsContentProgressIndicator.setVisibility(View.VISIBLE);
	        			mCbPushAll = (CheckBox) v.findViewById(R.id.cb_push_all);
	        			mCbPushAll.setOnClickListener(new View.OnClickListener() 
	        			{
							@Override
							public void onClick(View v) 
							{	
								// Shows the spinner, stores the new flag locally at once and then
								// sends it; setNotificationsActive, called from the success or
								// error answer, settles the final state.
								pushSettingsContentProgressIndicator.setVisibility(View.VISIBLE);
								
								boolean active = ((CheckBox) v).isChecked();
								
								RalnovioGCMIntentService.setNotificationsActive(mRalnovioApp, active);
								
								HttpRequestServiceHelper.activatePushNotifications(mRalnovioApp, getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"), RalnovioGCMIntentService.getRegistrationId(mRalnovioApp), active);
							}
	        			});
	        			mCbPushAll.setTextSize(mRalnovioApp.getInt("regular_text_size"));
	        			
	        			((TextView) v.findViewById(R.id.cb_push_all_text)).setTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_item_text"));
	        			
	        			mLlPushFavorites = (LinearLayout) v.findViewById(R.id.ll_push_favorites);
	        			
	        			mCbPushAll.setVisibility(View.GONE);
	        			mLlPushFavorites.setVisibility(View.GONE);
	        			
	        			// Cleared when the panel is rebuilt after a failed status request, so the
	        			// map holds only the new row views and no rows of the discarded panel.
	        			if (mFavoriteViews == null)
	        				mFavoriteViews = new HashMap<String, LinearLayout>();
	        			else
	        				mFavoriteViews.clear();
	        			
	        			// i starts counting at 1, so the first row gets "menu_uneven" (1 % 2 is 1)
	        			// and the second "menu_even" (2 % 2 is 0).
	        			int i = 0;
	        			for (final FavoritesItem fi : mFavoritesItems)
	        			{
	        				i++;
	        				final LinearLayout fiLayout = (LinearLayout) vi.inflate(R.layout.settings_push_favorite_item, null);
	        				fiLayout.setBackgroundColor(mRalnovioApp.getColor((i % 2 == 0) ? "menu_even" : "menu_uneven"));
	        				
	        				// logo
	        				Bitmap bmLogo = mRalnovioApp.getLogo(fi.getCode());
	        				// Falls back to the standard_logo drawable when the application has no
	        				// logo for this favorite's code.
	        				if (bmLogo != null)
	        					((ImageView) fiLayout.findViewById(R.id.logo)).setImageBitmap(bmLogo);
	        				else
	        					((ImageView) fiLayout.findViewById(R.id.logo)).setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
	        				
	        				TextView tvPushfavorite = (TextView) fiLayout.findViewById(R.id.tv_push_favorite);
	        				tvPushfavorite.setText(fi.getName());
	        				tvPushfavorite.setTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_item_title"));
	        				tvPushfavorite.setTextSize(mRalnovioApp.getInt("regular_text_size"));
	        				
	        				final View progressView = fiLayout.findViewById(R.id.searchindicator);
	        				
	        				final ImageView ivArrow = (ImageView) fiLayout.findViewById(R.id.arrow);
	        				ivArrow.setImageResource(mRalnovioApp.getDrawableImage("menu_arrow"));
	 	        			final LinearLayout llPushFavoriteCategories = (LinearLayout) fiLayout.findViewById(R.id.ll_push_favorite_categories);
	        				
	        				final String subAppCode = fi.getCode();
	        				((ViewGroup) tvPushfavorite.getParent()).setOnClickListener(new View.OnClickListener()
	        				{
								@Override
								public void onClick(View v) 
								{
									// Closing is local only; opening always fetches the categories
									// again, and the success handler, not this listener, makes the
									// container visible.
									if (llPushFavoriteCategories.getVisibility() == View.VISIBLE)
									{
										llPushFavoriteCategories.setVisibility(View.GONE);
										ivArrow.setImageResource(mRalnovioApp.getDrawableImage("menu_arrow"));
									}
									else
									{
										// The arrow is hidden and the spinner shown until the
										// answer's handler restores them.
										ivArrow.setVisibility(View.GONE);
			        					progressView.setVisibility(View.VISIBLE);
										ivArrow.setImageResource(mRalnovioApp.getDrawableImage("menu_arrow_expanded"));
										
										HttpRequestServiceHelper.getRegisteredCategoriesByCode(mRalnovioApp, getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"), subAppCode, RalnovioGCMIntentService.getRegistrationId(mRalnovioApp));
									}
								}
	        				});
	        				
	        				llPushFavoriteCategories.setVisibility(View.GONE);
	        				// Keyed by code so responses find this row; a duplicate code replaces
	        				// the earlier map entry, while both rows are still added to the
	        				// layout.
	        				mFavoriteViews.put(subAppCode, fiLayout);
	        				
	        				mLlPushFavorites.addView(fiLayout);
	        			}
	        			
	        			// This request is sent whenever the panel is built, which is once unless it
	        			// fails.
	        			HttpRequestServiceHelper.getIsActivatedPush(mRalnovioApp, getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"), RalnovioGCMIntentService.getRegistrationId(mRalnovioApp));
	        			
	        			// Cached only after the status request is sent, so each built panel sends
	        			// exactly one status request.
	        			pushSettingsContentView = v;
	        		}
	        		break;
	        	// The about panel is not cached and is inflated again on every call.
	        	case 1: // about
	        		v = vi.inflate(R.layout.about, null);
	        		((TextView)v.findViewById(R.id.abouttext)).setText(Html.fromHtml(RightSlidingMenu.this.getString(R.string.about_text)));
	        		((TextView)v.findViewById(R.id.abouttext)).setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_item_text"));
	        		((TextView)v.findViewById(R.id.abouttext)).setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_highlight"));
	        		// Plain URLs, e-mail addresses and phone numbers in the text become links,
	        		// colored with menu_highlight as set above.
	        		Linkify.addLinks((TextView)v.findViewById(R.id.abouttext), Linkify.ALL);
	        		
	        		// The current code comes from the "Prefs" preferences, defaulting to "NoCode";
	        		// the favorite returned for it is used without a null check.
	        		FavoritesItem fi = mRalnovioApp.getFavoriteByCode(RightSlidingMenu.this.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"));
	        		// The login code line shows only when the favorite has a non-empty login code,
	        		// the login_screen resource is true and fixed_code is false; otherwise it is
	        		// hidden.
	        		if (!fi.getLoginCode().equals("") && getResources().getBoolean(R.bool.login_screen) && !getResources().getBoolean(R.bool.fixed_code))
	        		{
	        			((TextView)v.findViewById(R.id.logincode)).setText(getString(R.string.login_label_code) + " " + fi.getLoginCode());
	        			((TextView)v.findViewById(R.id.logincode)).setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_item_text"));
	        		}
	        		else
	        		{
	        			((TextView)v.findViewById(R.id.logincode)).setVisibility(View.GONE);
	        		}
	        		break;
	        	case 2: // admin login
	        		// Built once so the typed text and listeners survive; later calls return the
	        		// same view and restore focus to a field.
	        		if (mAdminLoginView == null)
		        	{	
		        		v = vi.inflate(R.layout.adminlogin, null);
		        		
		        		final Button login = (Button)v.findViewById(R.id.login);
		        		final TextView text = (TextView)v.findViewById(R.id.admintext);
		        		mEtUsername = (EditText)v.findViewById(R.id.username);
		        		mEtPassword = (EditText)v.findViewById(R.id.password);

		        		text.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_item_text"));
		        		
		        		login.setBackgroundColor(mRalnovioApp.getColor("menu_searchbutton_background"));
		        		login.setOnClickListener(new View.OnClickListener()
		        		{
							@Override
							public void onClick(View v) 
							{
								// Sends the typed username and password with the stored code; the
								// answer is handled by the ACTION_POST_LOGIN branch.
								HttpRequestServiceHelper.adminLogin(mRalnovioApp, getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"), 100, mEtUsername.getText().toString(), mEtPassword.getText().toString());
							} 		        			
		        		});    			       
		        		
		        		mEtUsername.setBackgroundColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar"));
		        		mEtUsername.setHintTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
		        		mEtUsername.setTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
		        		
		        		mEtPassword.setBackgroundColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar"));
		        		mEtPassword.setHintTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
		        		mEtPassword.setTextColor(((RalnovioApplication) getActivity().getApplicationContext()).getColor("menu_searchbar_hint"));
			        	mEtPassword.setTypeface(Typeface.DEFAULT);
			        	mEtPassword.setTransformationMethod(new PasswordTransformationMethod());
		        		
		        		final View.OnClickListener ocListener = new View.OnClickListener()
		        		{
							@Override
							public void onClick(View v) 
							{				
								// A tap records which field the user chose, and this takes
								// priority when the cached panel is returned.
								overrideLastFocusedId = v.getId();
							}
		        		};
		        		
		        		final View.OnFocusChangeListener ofcListener = new View.OnFocusChangeListener()
		        		{

							@Override
							public void onFocusChange(View v, boolean hasFocus) 
							{
								// On focus loss the field's id is recorded so focus can return to
								// it when the panel is shown again.
								if (!hasFocus) 
								{	
									lastFocusedId = v.getId();
								}
								v.invalidate();
							}	        			
		        		};
		        		
		        		final View.OnKeyListener okListener = new View.OnKeyListener()
		        		{
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) 
							{
								boolean handled = false;
								// Enter on key down moves from username to password, or triggers
								// the login button from the password field; it clears the tap
								// override so lastFocusedId decides refocusing, and other keys
								// return false.
								if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) 
								{
									overrideLastFocusedId = 0;
									
					        		if (v.getId() == R.id.username)
					        		{
					        			lastFocusedId = R.id.password;
					        			mEtPassword.requestFocus();
					        		}
					        		else
					        		{
					        			lastFocusedId = 0;
					        			login.performClick();
					        		}
					        		handled = true;
								}
								return handled;
							} 
		        		};
		        		
		        		/* Text change listeners */
		        		mEtUsername.setTag(false);
		        		mEtUsername.setOnClickListener(ocListener);
		        		mEtUsername.setOnFocusChangeListener(ofcListener);
		        		mEtUsername.setOnKeyListener(okListener);
		        		mEtUsername.addTextChangedListener(new TextWatcher()
		        		{
		
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) 
							{
								// Any typing marks this field as the one to refocus.
								lastFocusedId = R.id.username;
							}
		
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) 
							{
								
							}
		
							@Override
							public void afterTextChanged(Editable s) 
							{
								
							}
		        			
		        		});
		        		
		        		mEtPassword.setTag(false);
		        		mEtPassword.setOnClickListener(ocListener);
		        		mEtPassword.setOnFocusChangeListener(ofcListener);
		        		mEtPassword.setOnKeyListener(okListener);
		        		mEtPassword.addTextChangedListener(new TextWatcher()
		        		{
		
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) 
							{
								// Any typing marks the password field as the one to refocus.
								lastFocusedId = R.id.password;
							}
		
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) 
							{
								
							}
		
							@Override
							public void afterTextChanged(Editable s) 
							{
								
							}
		        			
		        		});
	
		        		
		        		mAdminLoginView = v;
		        	}
		        	else
		        	{
		        		v = mAdminLoginView;
		        	
		        		// A tapped field is refocused first, then the last focused field; for
		        		// example, after a tap on the password field, the next call to this method
		        		// focuses mEtPassword, and with both ids 0 no focus is requested.
		        		if (overrideLastFocusedId > 0)
		        		{
		        			if (overrideLastFocusedId == R.id.password)
		        			{
		        				mEtPassword.requestFocus();
		        			}
		        			else
		        			{
		        				mEtUsername.requestFocus();
		        			}
		        		}
		        		else
		        		{
		        			if (lastFocusedId > 0)
			        		{
		        				if (lastFocusedId == R.id.password)
			        			{
			        				mEtPassword.requestFocus();
			        			}
			        			else
			        			{
			        				mEtUsername.requestFocus();
			        			}
			        		}
		        		}
		        	}
	        		break;
	        	default:
	        		// Any group past position 2 gets an empty menu item view.
	        		v = vi.inflate(R.layout.slidingmenu_settingsitem, null);        		
	        }
	        return v;
	    }
	    
	    @Override
	    public int getChildrenCount(int groupPosition) 
	    {
	        // Every group has exactly one child, which getChildView builds from the group
	        // position.
	        return 1;
	    }
	    
	    @Override
	    public Object getGroup(int groupPosition) {
	        return items.get(groupPosition);
	    }
	
	    @Override
	    public int getGroupCount() 
	    {
	        return items.size();
	    }
	    
	    @Override
	    public long getGroupId(int groupPosition) 
	    {
	        return groupPosition;
	    }
	    
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent)
	    {
	        SettingsItem si = items.get(groupPosition);
	        switch(groupPosition)
	        {
	        	case 0:
	    			// Once the push header is cached it is reused; on the first call this case
	    			// falls through into default to build it.
	    			if (pushSettingsHeaderView != null)
	    			{
	    				v = pushSettingsHeaderView;
	    				break;
	    			}
	    		default:
	    			
	    			v = vi.inflate(R.layout.slidingmenu_settingsitem, null);
	    			
	    			((TextView) v.findViewById(R.id.list_item_entry_title)).setText(si.getTitle());
	    			((TextView) v.findViewById(R.id.list_item_entry_title)).setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_item_title"));
	               
	    			((ImageView) v.findViewById(R.id.list_item_entry_drawable)).setImageResource(si.getResource());
					
					// Even positions, 0 and 2, use the uneven colors and position 1 uses the even
					// colors, for both the row and its thumb container.
					if (groupPosition % 2 == 0)
						v.setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_uneven"));
					else 
						v.setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_even"));
					
					if (groupPosition % 2 == 0)
						v.findViewById(R.id.thumb_container).setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_uneven_thumb"));
					else 
						v.findViewById(R.id.thumb_container).setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("menu_even_thumb"));
	
					break;
	        }
	        
	        // The arrow is set on every call, including for the cached header, so it always
	        // matches the expanded state.
	        if (isExpanded)
	        	((ImageView) v.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("menu_arrow_expanded"));
	        else
	        	((ImageView) v.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("menu_arrow"));
	   
	        switch(groupPosition)
	        {
	        	case 0:
	        		// Only the first header built for group 0 is kept; later calls return it
	        		// above.
	        		if (pushSettingsHeaderView == null)
	        			pushSettingsHeaderView = v;
	        		break;
	        }
	   
	        return v;
	    }
	
	    @Override
	    public boolean hasStableIds() 
	    {
	        // Ids are group positions and the three groups never change, so they stay stable.
	        return true;
	    }
	
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) 
	    {
	        // The child panels are not selectable as list items; their own buttons, checkboxes and
	        // fields handle input.
	        return false;
	    }        
	}    
}
