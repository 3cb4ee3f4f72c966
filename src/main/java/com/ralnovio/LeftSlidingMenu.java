/*
 * Builds the left sliding menu: a list of favorite and suggested sub-apps, plus a search panel.
 * The global flag search_letsgo picks the search mode: in one, the user searches by typed text or
 * code; in the other, the user picks a city from an autocomplete list and filters with radius and
 * paid/free spinners. Taps on menu rows or search results pass a sub-app code to loadSubApp, which
 * hands it to the hosting Main activity. Searches go out through HttpRequestServiceHelper and come
 * back through the HttpResponseHandler callbacks, which parse JSON into searchedSubApps or a fresh
 * city adapter and swap the busy indicator. The last responses are stored in the "Prefs" shared
 * preferences so populateSearchList can replay them when the fragment is rebuilt.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.SearchResult;
import com.ralnovio.models.SearchResultCity;
import com.ralnovio.models.slidingmenu.Item;
import com.ralnovio.models.slidingmenu.SectionItem;
import com.ralnovio.models.slidingmenu.SlidingFavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftSlidingMenu extends Fragment implements HttpResponseHandler {

	/**
	 * Root view inflated in onCreateView; toggleSearchListView also uses its window token to close
	 * the soft keyboard.
	 */
	private View mView;
	private ListView mLvMenu;
	private Activity mActivity;
	/**
	 * Backing list shared by reference with mMenuEntryAdapter, so it must be changed in place and
	 * followed by notifyDataSetChanged. The click handlers index it by list position, so the
	 * adapter rows and the list indexes must stay aligned.
	 */
	private ArrayList<Item> mMenuItems = new ArrayList<Item>();
	private EntryAdapter mMenuEntryAdapter;
	/**
	 * Current search text. The default-mode text watcher compares it, ignoring case, to skip
	 * repeat requests. Response handlers overwrite it from the request intent, the letsgo sub-app
	 * search sends it to the server, and it is stored under "searchstring".
	 */
	private String search_string = "";

	//LETSGO
	private AutoCompleteTextView mAutoCompleteTextView;
	/**
	 * Last three-character prefix sent for a city lookup. Typing further characters with the same
	 * prefix does not trigger another request.
	 */
	private String prevAutoCompleteSearch = "";
	private Spinner mSpinnerRadius;
	private Spinner mSpinnerPaidfree;
	/**
	 * Id of the chosen city; 0 means none is chosen yet, and then spinner changes do not start a
	 * search. It is restored from "selected_city_id" in populateSearchList.
	 */
	private int selectedCityId = 0;

	private ImageView mIvStopSearch;
	private Button mBtnStartSearch;
	private ListView mLvSearchResults;
	/**
	 * Backing list of searchAdapter. It is cleared and refilled in place so the adapter, which
	 * holds this same instance, sees each new result set after notifyDataSetChanged.
	 */
	private ArrayList<SearchResult> searchedSubApps = new ArrayList<SearchResult>();
	private SearchListAdapter searchAdapter;
	/**
	 * Replaced by a new instance every time parseCities runs; only the instance created in
	 * onCreate is shared across the whole lifetime.
	 */
	private SearchCitiesAdapter searchCitiesAdapter;
	private EditText mEtSearch;
	private ImageView mIvSearchIcon;
	private LinearLayout mLlBottom;
	private LinearLayout mLlStopSearchContainer;
	private TextView mTvEmptySearchView;
	private RalnovioApplication mRalnovioApp;
	/**
	 * Built lazily and reused by showReplacedAppDialog; mReplacedAppCode holds the code its
	 * positive button will load.
	 */
	private AlertDialog mReplacedAppDialog;
	private String mReplacedAppCode;
	/**
	 * Read once in onCreate. It selects the layout and decides which search controls get
	 * listeners, so a change to the global flag takes effect only when the fragment is created
	 * again.
	 */
	private boolean searchLetsGo;

	private ImageLoader imageLoader;

	/**
	 * Runs before onCreateView: it caches the application object, reads the mode flag and creates
	 * the adapters over the field lists that the view code attaches later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		mRalnovioApp = (RalnovioApplication) mActivity.getApplication();
		searchLetsGo = mRalnovioApp.getGlobalBool("search_letsgo");
		imageLoader = mRalnovioApp.getImageLoader();

		mMenuEntryAdapter = new EntryAdapter(mActivity, mMenuItems);
		searchAdapter = new SearchListAdapter(mActivity, searchedSubApps);
		searchCitiesAdapter = new SearchCitiesAdapter(mActivity, new ArrayList<SearchResultCity>());
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The lookups below run for either layout; the autocomplete field and the spinners get
		// behavior only inside the searchLetsGo branches further down.
		if(searchLetsGo){
			mView = inflater.inflate(R.layout.leftslidingmenu_letsgo, container, false);
		}
		else{
			mView = inflater.inflate(R.layout.leftslidingmenu, container, false);
		}
		
		// Colors and images here and below come from named keys in the application object rather
		// than from fixed values.
		mView.setBackgroundColor(mRalnovioApp.getColor("menu_background"));

		mLvMenu = (ListView) mView.findViewById(R.id.mlist);
		mEtSearch = (EditText) mView.findViewById(R.id.search);
		mIvStopSearch = (ImageView) mView.findViewById(R.id.stopsearch);
		mBtnStartSearch = (Button) mView.findViewById(R.id.startsearch);
		mLlStopSearchContainer = (LinearLayout) mView.findViewById(R.id.stopsearchcontainer);
		mIvSearchIcon = (ImageView) mView.findViewById(R.id.searchicon);
		// The search icon is made focusable so that requestFocus calls elsewhere can pull focus
		// off the search fields. This fires their focus listeners: in letsgo mode the keyboard is
		// hidden, and in default mode the search panel closes.
		mIvSearchIcon.setFocusable(true);
		mIvSearchIcon.setFocusableInTouchMode(true);
		mLvSearchResults = (ListView) mView.findViewById(R.id.searchlist);
		mTvEmptySearchView = (TextView) mView.findViewById(R.id.empty_search_view);
		mLlBottom = (LinearLayout) mView.findViewById(R.id.bottom);
		
		mAutoCompleteTextView = (AutoCompleteTextView) mView.findViewById(R.id.searchAutoComplete);
		mSpinnerRadius = (Spinner) mView.findViewById(R.id.radius_spinner);
		mSpinnerPaidfree = (Spinner) mView.findViewById(R.id.paidfree_spinner);

		
		
		ImageView ivBottomFavorites = (ImageView) mView.findViewById(R.id.bottomFavoritesIcon);
		ivBottomFavorites.setImageResource(mRalnovioApp.getDrawableImage("favorites"));

		TextView tvBottomFavorites = (TextView) mView.findViewById(R.id.bottomFavoritesLabel);
		tvBottomFavorites.setTextColor(mRalnovioApp.getColor("menu_bottom_background_text"));

		LinearLayout searchcontainer = (LinearLayout) mView.findViewById(R.id.searchcontainer);
		searchcontainer.setBackgroundColor(mRalnovioApp.getColor("menu_searchbar_background"));		

		mTvEmptySearchView.setTextColor(mRalnovioApp.getColor("menu_item_text"));
		mIvSearchIcon.setImageResource(mRalnovioApp.getDrawableImage("menu_search_icon"));

		mLlBottom.setBackgroundColor(mRalnovioApp.getColor("menu_bottom_background"));
		mBtnStartSearch.setBackgroundColor(mRalnovioApp.getColor("menu_searchbutton_background"));
		mBtnStartSearch.setTextColor(mRalnovioApp.getColor("menu_searchbutton_title"));

		mEtSearch.setBackgroundColor(mRalnovioApp.getColor("menu_searchbar"));
		mEtSearch.setHintTextColor(mRalnovioApp.getColor("menu_searchbar_hint"));
		mEtSearch.setTextColor(mRalnovioApp.getColor("menu_searchbar_hint"));

		mIvStopSearch.setImageResource(mRalnovioApp.getDrawableImage("menu_icon_stop"));
		// Starts hidden; toggleSearchListView(true) shows it while the search panel is open.
		mIvStopSearch.setVisibility(View.GONE);

		mLlStopSearchContainer.setBackgroundColor(mRalnovioApp.getColor("menu_searchbar"));

		// Both lists take their divider and left, top and right padding from the same configured
		// dip values passed through Utils.dipToPixels. Bottom padding is always 0.
		mLvSearchResults.setDivider(new ColorDrawable(((RalnovioApplication)mActivity.getApplication()).getColor("menu_divider_color")));
		mLvSearchResults.setDividerHeight(Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_divider_height")));
		mLvSearchResults.setPadding(
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_left")),
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_top")),
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_right")), 
				0);

		mLvMenu.setDivider(new ColorDrawable(((RalnovioApplication)mActivity.getApplication()).getColor("menu_divider_color")));
		mLvMenu.setDividerHeight(Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_divider_height")));
		mLvMenu.setPadding(
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_left")),
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_top")),
				Utils.dipToPixels(mActivity, ((RalnovioApplication)mActivity.getApplication()).getInt("menu_padding_right")), 
				0);

		if(searchLetsGo){
			mSpinnerRadius.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));
			mSpinnerPaidfree.setBackgroundResource(mRalnovioApp.getCommonImage("spinner_background"));

			mView.findViewById(R.id.searchspinners).setBackgroundColor(mRalnovioApp.getColor("menu_searchbar_background"));
		}
		

		mLvMenu.setAdapter( mMenuEntryAdapter );
		// Only favorite and suggestion rows open a sub-app; section headers fall through both
		// checks and do nothing.
		mLvMenu.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				if(mMenuItems.get(position) instanceof SlidingFavoritesItem){
					loadSubApp(((SlidingFavoritesItem)mMenuItems.get(position)).getCode());
				}else if(mMenuItems.get(position) instanceof SuggestionItem){
					loadSubApp(((SuggestionItem)mMenuItems.get(position)).getCode());
				}
			}
		});

		// A long press offers deletion only for favorites whose code differs from the currently
		// loaded code in "Prefs" ("NoCode" when none is stored); for the current one a toast is
		// shown instead. It returns true for every row, so the press is consumed even on headers
		// and suggestions.
		mLvMenu.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {
				if(mMenuItems.get(position) instanceof SlidingFavoritesItem){
					if( !((SlidingFavoritesItem)mMenuItems.get(position)).getCode().equals( mActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode")) ){
						AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
						dialog.setTitle( getResources().getString(R.string.leftmenu_delete_app_title) );
						dialog.setMessage( getResources().getString(R.string.leftmenu_delete_app_msg) );
						// The dialog is not cancelable, so it closes only through one of its two
						// buttons. The negative button does nothing beyond closing it, and the
						// positive one passes the row's code to Main.deleteSubApp.
						dialog.setCancelable(false);

						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.leftmenu_delete_yes), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								((Main)mActivity).deleteSubApp(((SlidingFavoritesItem)mMenuItems.get(position)).getCode());
							}
						});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.leftmenu_delete_no), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {           
							}
						});
						dialog.setIcon(android.R.drawable.ic_dialog_alert);
						dialog.show();
					}else{
						Toast.makeText(mActivity, R.string.leftmenu_delete_current, Toast.LENGTH_SHORT).show();
					}					
				}
				return true;
			} });

		// The bottom bar closes the search: focus moves to the icon, the typed text and results
		// are cleared, and the menu list is shown again.
		mLlBottom.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mIvSearchIcon.requestFocus();

				mEtSearch.setText("");

				searchedSubApps.clear();
				searchAdapter.notifyDataSetChanged();
				mTvEmptySearchView.setVisibility(View.GONE);
				toggleSearchListView(false);
				mTvEmptySearchView.setVisibility(View.GONE);
			}
		});

		// Stop works in two steps. If the active field holds text, the first tap clears it and
		// blanks the stored "searchapps" and "searchstring". Once the field is empty, the next tap
		// closes the panel. For example, with "abc" typed, tap 1 empties the field and tap 2
		// returns to the menu.
		mLlStopSearchContainer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText editText;
				if(searchLetsGo){
					editText = mAutoCompleteTextView;
				}else{
					editText = mEtSearch;
				}
				if(editText.getText().toString().equals("")){
					mIvSearchIcon.requestFocus();
					searchedSubApps.clear();
					searchAdapter.notifyDataSetChanged();
					mTvEmptySearchView.setVisibility(View.GONE);
					toggleSearchListView(false);
					mTvEmptySearchView.setVisibility(View.GONE);

				}else{					
					editText.setText("");		
					mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
					.putString("searchapps", "")
					.putString("searchstring", "")
					.commit();
				}
			}
		});

		mLvSearchResults.setAdapter(searchAdapter);
		// A result flagged as replaced is confirmed through showReplacedAppDialog before it loads;
		// other results load at once.
		mLvSearchResults.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {
				final boolean subAppReplaced = searchedSubApps.get(position).isReplaced();
				final String code = searchedSubApps.get(position).getCode();

				if (subAppReplaced) {
					showReplacedAppDialog(code);
				}
				else {
					loadSubApp(code);
				}					
			}
		});


		
		if(searchLetsGo){
			// Gaining focus opens the panel and re-filters the current city adapter with the
			// trimmed text, so the dropdown matches what is typed. Losing focus only hides the
			// keyboard.
			mAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						toggleSearchListView(hasFocus);
						((ArrayAdapter<SearchResultCity>)mAutoCompleteTextView.getAdapter()).getFilter().filter(mAutoCompleteTextView.getText().toString().trim(), null);
					}
					else{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
					}
				}
			});

			// On finger-up the adapter is re-filtered and the dropdown forced open, even below the
			// three-character threshold. Returning false lets the field still handle the touch
			// normally (cursor, focus).
			mAutoCompleteTextView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						Log.i("touch", "TOUCH_UP: " + mAutoCompleteTextView.getAdapter().getCount());
						((ArrayAdapter)mAutoCompleteTextView.getAdapter()).getFilter().filter(mAutoCompleteTextView.getText().toString().trim(), null);
						mAutoCompleteTextView.showDropDown();
					}
					return false;
				}
			});


			// search_string is set to the picked city's name before startSearchSubAppsLetsGo,
			// which copies it back into the field and sends it with the city id.
			mAutoCompleteTextView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					SearchResultCity city = (SearchResultCity)mAutoCompleteTextView.getAdapter().getItem(position);    
					search_string = city.getCity();					    
					startSearchSubAppsLetsGo(city.getCityId());

					mIvSearchIcon.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);							
				}
			});


			// The threshold of 3 matches the three-character prefix that the text watcher below
			// uses for city lookups.
			mAutoCompleteTextView.setThreshold(3);
			mAutoCompleteTextView.setAdapter(searchCitiesAdapter);

			mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {  				
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {              
				}
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					// For example, typing "Berlin" sends one lookup for "Ber", and "Berl" or
					// "Berli" send nothing more. Deleting back to "Be" and retyping "Ber" also
					// sends nothing, because prevAutoCompleteSearch still holds "Ber". Below three
					// characters no request is made.
					String search = mAutoCompleteTextView.getText().toString().trim();
					if (search.length()>=3) {
						// Cities are looked up by their first three characters only
						search = search.substring(0, 3);

						if (!search.equalsIgnoreCase(prevAutoCompleteSearch)) {
							prevAutoCompleteSearch = search;							
							((Main)mActivity).getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_offset2); 
							((Main)mActivity).getSlidingMenu().invalidate();
							startSearchCitiesForIds(search);
						}
					} 
				}
			});

			ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(mActivity, R.array.radius, android.R.layout.simple_spinner_item);
			radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerRadius.setAdapter(radiusAdapter);

			ArrayAdapter<CharSequence> paidFreeAdapter = ArrayAdapter.createFromResource(mActivity, R.array.paidfree, android.R.layout.simple_spinner_item);
			paidFreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerPaidfree.setAdapter(paidFreeAdapter);

			// Spinners also report their initial selection once laid out; with no city chosen yet
			// this only resets the indicator. After a city is picked, each new radius choice
			// reruns the search for selectedCityId. The selected view's text is forced to white.
			mSpinnerRadius.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,final long id) {
					if (parent !=null && parent.getChildAt(0)!=null) {
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);								
					}
					if(selectedCityId == 0){
						showSearchIndicator(false);
					}else{
						startSearchSubAppsLetsGo(selectedCityId);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {   
				}
			});

			// Same rule as the radius spinner: a paid/free change reruns the city search only when
			// selectedCityId is nonzero.
			mSpinnerPaidfree.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,final long id) {
					if (parent !=null && parent.getChildAt(0)!=null) {
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);								
					}
					if(selectedCityId == 0){
						showSearchIndicator(false);
					}else{
						startSearchSubAppsLetsGo(selectedCityId);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {   
				}
			});


		}else{
			// In default mode the button sends the typed text as a sub-app code to check, without
			// live searching.
			mBtnStartSearch.setText(getResources().getString(R.string.leftmenu_startsearch_button));
			mBtnStartSearch.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startSearchSubAppsDefault();
				}
			});

			// Focus alone opens or closes the panel here; moving focus to the search icon is what
			// closes it.
			mEtSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					toggleSearchListView(hasFocus);
				}
			});         

			// Any editor action hides the keyboard. A code check is sent only when the
			// login_screen resource flag is set and the field is not empty. True is returned in
			// every case, so the action is always consumed.
			mEtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					InputMethodManager imm = (InputMethodManager)mRalnovioApp.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);

					if ( getResources().getBoolean(R.bool.login_screen) ) {
						if (!mEtSearch.getText().toString().equals("")){
							String curAppCode = mActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
							HttpRequestServiceHelper.checkSubAppCode(mRalnovioApp, curAppCode, mEtSearch.getText().toString());
							showSearchIndicator(true); 	
						}			
					}
					return true;
				}
			});
			
			// Live searching while typing is wired only when there is no login screen; with one,
			// searches come only from the editor action or the button.
			if (!getResources().getBoolean(R.bool.login_screen)){
				mEtSearch.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable arg0) {    
					}
					@Override
					public void beforeTextChanged(CharSequence s,int start, int count, int after) { 
					}
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						String search = mEtSearch.getText().toString();
						search = search.trim();
						if (!search.equalsIgnoreCase(search_string)) {
							search_string = search;
							if (search.length()<3) {
								mTvEmptySearchView.setText( mRalnovioApp.getCommonString("leftmenu_search_min_characters"));
								searchedSubApps.clear();
								searchAdapter.notifyDataSetChanged();
								showSearchIndicator(false);
							}else {
								
								((Main)mActivity).getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_offset2); 
								((Main)mActivity).getSlidingMenu().invalidate();
								if (searchLetsGo) {
									startSearchCitiesForIds(search);
								}
								else {
									HttpRequestServiceHelper.searchSubApps(mRalnovioApp, search);
									showSearchIndicator(true); 	
								}
							}
						} 
					}
				});
			}
		}
		return mView;
	}

	/**
	 * Builds the menu rows in order: favorites heading; favorites matching the current "code"
	 * preference; remaining favorites in stored order; then, if any suggestion is not already a
	 * favorite, the suggestions block. For example, favorites [A, B, C] with current code B give
	 * heading, B, A, C. Each call appends to mMenuItems without clearing it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);

		mMenuItems.add(new SectionItem( getResources().getString(R.string.leftmenu_favorites_title).toUpperCase() )); 

		ArrayList<FavoritesItem> alFavoriteItems = mRalnovioApp.readFavorites();
		SlidingFavoritesItem favItem;
		ArrayList<SlidingFavoritesItem> addApps = new ArrayList<SlidingFavoritesItem>();
		String code = mActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");

		for( int i = 0 ; i < alFavoriteItems.size() ; i++ ){
			if( alFavoriteItems.get(i).getCode().equals(code) ){
				favItem = new SlidingFavoritesItem( alFavoriteItems.get(i).getCode(), alFavoriteItems.get(i).getName(), alFavoriteItems.get(i).getStyle(), alFavoriteItems.get(i).getNumCategories() , alFavoriteItems.get(i).getNumMessages() , alFavoriteItems.get(i).getLoginCode() );
				mMenuItems.add(favItem);
			}else{
				addApps.add(new SlidingFavoritesItem( alFavoriteItems.get(i).getCode(), alFavoriteItems.get(i).getName(), alFavoriteItems.get(i).getStyle(), alFavoriteItems.get(i).getNumCategories() , alFavoriteItems.get(i).getNumMessages() , alFavoriteItems.get(i).getLoginCode()) );
			}
		}
		mMenuItems.addAll( addApps );

		ArrayList<SuggestionItem> suggestions = mRalnovioApp.getSuggestions();
		// A suggestion is kept only if its code matches no favorite's code; each suggestion is
		// checked against every favorite.
		if(suggestions.size() > 0){

			ArrayList<SuggestionItem> tmpitems = new ArrayList<SuggestionItem>();

			for( int i = 0; i < suggestions.size() ; i++){
				boolean found = false;

				for(int j = 0; j < alFavoriteItems.size(); j++){
					if( suggestions.get(i).getCode().equals(alFavoriteItems.get(j).getCode()) ){
						found = true;
					}
				}
				if(found == false){
					tmpitems.add(suggestions.get(i));
				}
			}

			if(tmpitems.size() > 0){
				// An untitled SectionItem is inserted between the favorites and the suggestions
				// heading.
				mMenuItems.add(new SectionItem(""));
				mMenuItems.add(new SectionItem( getResources().getString(R.string.leftmenu_suggestions_title).toUpperCase() )); 
				mMenuItems.addAll(tmpitems);
			}
		}

		// Only in letsgo mode without a login screen is the previous search restored. A stored
		// non-empty "searchstring" reopens the panel and replays the stored responses; otherwise
		// the panel stays closed.
		if(!getResources().getBoolean(R.bool.login_screen) && searchLetsGo){

			search_string = mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("searchstring", "");
			if(search_string.equals("")){
				toggleSearchListView(false);
			}else{
				toggleSearchListView(true);
				populateSearchList();
			}
		}
	}

	/**
	 * Unread count per favorite is its stored message total minus the number of read message ids,
	 * e.g. 10 messages with 7 read ids gives 3. Each row is updated, the sum across all favorite
	 * rows is returned, and an empty menu returns 0 without refreshing the adapter. The favorite
	 * returned by getFavoriteByCode is dereferenced directly, so every favorite row must have a
	 * stored favorite.
	 */
	public int updateNumUnreadMessages(){
		int totalNumUnreadMessages = 0;

		int numUnreadMessages;

		if(mMenuItems.size() > 0 ){
			for (Item item : mMenuItems){
				if(item instanceof SlidingFavoritesItem){
					SlidingFavoritesItem menuItem = (SlidingFavoritesItem) item;
					FavoritesItem favItem = mRalnovioApp.getFavoriteByCode(menuItem.getCode());
					numUnreadMessages = (favItem.getNumMessages() - mRalnovioApp.readMessageIdsRead(favItem.getCode()).size());
					totalNumUnreadMessages += numUnreadMessages;
					menuItem.setNumUnreadMessages(numUnreadMessages);
				}
			}

			mMenuEntryAdapter.notifyDataSetChanged();
		}
		
		return totalNumUnreadMessages;
	}

	/**
	 * Removes only the first favorite row with that code; suggestion rows with the same code stay.
	 * The adapter is notified even when nothing matched.
	 */
	public void removeFavorite(String subAppCode){
		for(int i = 0 ; i < mMenuItems.size() ; i++ ){
			if(mMenuItems.get(i) instanceof SlidingFavoritesItem){
				if( ((SlidingFavoritesItem) mMenuItems.get(i)).getCode().equals(subAppCode) ){
					mMenuItems.remove(i);
					break;
				}
			}
		}
		mMenuEntryAdapter.notifyDataSetChanged();
	}

	/**
	 * The response arrives in onHttpResponseSuccess as ACTION_SEARCH_CITIES, which rebuilds the
	 * city dropdown and hides the indicator when no other city lookup is pending.
	 */
	private void startSearchCitiesForIds(String search) {
		HttpRequestServiceHelper.searchCitiesForIds(mRalnovioApp, search);	
		showSearchIndicator(true);
	}

	/**
	 * Records cityId so later spinner changes can repeat the search. The radius label is reduced
	 * to its digits and dots, e.g. "10 km" to "10" and "2.5 km" to "2.5". The paid/free choice is
	 * sent as its displayed text.
	 */
	private void startSearchSubAppsLetsGo(int cityId) {
		selectedCityId = cityId;
		if( !mAutoCompleteTextView.getText().toString().trim().equalsIgnoreCase( search_string ) ){
			// Raise the threshold so setting the text doesn't open the dropdown
			mAutoCompleteTextView.setThreshold(1000);
			mAutoCompleteTextView.setText( search_string );
			mAutoCompleteTextView.setThreshold(3);
		}
		
		String radiusString = mSpinnerRadius.getSelectedItem().toString().replaceAll("[^\\d.]", "");
		HttpRequestServiceHelper.searchSubAppsLetsgo(mRalnovioApp, cityId, search_string, radiusString, mSpinnerPaidfree.getSelectedItem().toString());
		showSearchIndicator(true);
	}

	/**
	 * Sends the untrimmed field text together with the currently loaded app code, or "NoCode" when
	 * none is stored.
	 */
	private void startSearchSubAppsDefault() {
		String curAppCode = mActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode");
		HttpRequestServiceHelper.checkSubAppCode(mRalnovioApp, curAppCode, mEtSearch.getText().toString());
		showSearchIndicator(true);
	}

	/**
	 * Opening swaps the menu list for the results list and shows the start button only with a
	 * login screen, plus the spinners in letsgo mode. If auto_start_search is set, it also sends a
	 * search with mEtSearch's text. Closing reverses the visibility, hides the keyboard and
	 * empties mEtSearch. In default mode without a login screen, emptying mEtSearch fires its text
	 * watcher, which clears results when search_string was not already empty.
	 */
	public void toggleSearchListView(boolean show) {		
		if (show) {
			mLvMenu.setVisibility(View.GONE);
			mIvStopSearch.setVisibility(View.VISIBLE);
			mLvSearchResults.setVisibility(View.VISIBLE);
			mLvSearchResults.setEmptyView(mTvEmptySearchView);

			if ( getResources().getBoolean(R.bool.login_screen) ) {
				mBtnStartSearch.setVisibility(View.VISIBLE);
			}
			else{
				mBtnStartSearch.setVisibility(View.GONE);
			}
			
			if(searchLetsGo){
				mSpinnerRadius.setVisibility(View.VISIBLE);
				mSpinnerPaidfree.setVisibility(View.VISIBLE);
			}

			// The request uses mEtSearch's text in both modes.
			if( mRalnovioApp.getGlobalBool("auto_start_search")){
				((Main)mActivity).getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_offset2); 
				((Main)mActivity).getSlidingMenu().invalidate();
				HttpRequestServiceHelper.searchSubApps(mRalnovioApp, mEtSearch.getText().toString());
				showSearchIndicator(true); 	
			}

			mLlBottom.setVisibility(View.VISIBLE);
		}else {
			mLvMenu.setVisibility(View.VISIBLE);
			mIvStopSearch.setVisibility(View.GONE);
			mLvSearchResults.setVisibility(View.GONE);
			mBtnStartSearch.setVisibility(View.GONE);
			mTvEmptySearchView.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);			

			mEtSearch.setText("");
			
			if(searchLetsGo){
				mSpinnerRadius.setVisibility(View.GONE);
				mSpinnerPaidfree.setVisibility(View.GONE);
			}

			mLlBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the selected city, search string and radius position from "Prefs", then replays the
	 * stored city and sub-app responses through the same parsers the network path uses. Setting
	 * the autocomplete text fires its watcher; with three or more characters and a prefix not yet
	 * sent, a fresh city lookup also starts. An empty stored response fails JSON parsing, which is
	 * caught and yields empty results.
	 */
	public void populateSearchList() {		
		selectedCityId = mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("selected_city_id",0);
		search_string = mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("searchstring","");
		mEtSearch.setText( search_string );
		mAutoCompleteTextView.setText( search_string );
		mSpinnerRadius.setSelection( mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("radius",0) );
					
		parseCities( mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("searchcities", "") );
		parseSubApps( mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("searchapps", "") );
	}

	/**
	 * The null check allows a call before onCreateView has bound the field.
	 */
	public void resetScreen(){
		if(mEtSearch != null){
			mEtSearch.clearFocus();
		}		
	}

	/**
	 * The dialog is built once and reused; its positive button loads the code it was last shown
	 * with.
	 */
	private void showReplacedAppDialog(final String code) {
		mReplacedAppCode = code;
		if(mReplacedAppDialog == null){
			mReplacedAppDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.search_app_not_available_title).setMessage(R.string.search_app_not_available_msg).setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadSubApp(mReplacedAppCode);
				}
			}).setNegativeButton(R.string.search_app_not_available_no, null).create();
		}

		// If the dialog is already visible, only mReplacedAppCode changes, so the positive button
		// loads the latest tapped code.
		if(!mReplacedAppDialog.isShowing()){
			mReplacedAppDialog.show();
		}		
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dialog is only dismissed, not released, so the next showReplacedAppDialog call shows
		// the same instance again.
		if(mReplacedAppDialog != null && mReplacedAppDialog.isShowing()){
			mReplacedAppDialog.dismiss();
		}
	}
	
    public void toastStandardError() {
    	// Posting to the UI thread lets this toast be raised from any thread.
    	mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Toast.makeText(mActivity, getString(R.string.search_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

    /**
     * Dispatches by request action. ACTION_CHECK_CODE clears the results and, when "correctcode"
     * is true, fills them from "apps" with replaced set to false; when it is false, a toast is
     * shown and the list stays empty. A JSON error keeps the entries parsed before it. In each
     * branch the indicator is hidden only when no request of the same action is still pending.
     */
    @Override
    public void onHttpResponseSuccess(final String requestAction, final String strResponse, final JSONObject jsonResponse, Intent intent) {
    	if (requestAction.equals("ACTION_CHECK_CODE")) {
    		searchedSubApps.clear();
    		try {
    			if (!jsonResponse.getBoolean("correctcode")) {
    				Toast.makeText(mActivity, R.string.login_label_incorrectcode, Toast.LENGTH_SHORT).show();
    			}
    			else { 
    				JSONArray apps = jsonResponse.getJSONArray("apps");
    				for (int i = 0; i < apps.length(); i++) {
    					JSONObject app = apps.getJSONObject(i);
    					SearchResult newItem = new SearchResult(app.getString("title"),
    							app.getString("code"),
    							app.getString("logo"),false,"");
    					searchedSubApps.add(newItem);
    				}
    			}
    		}
    		catch (JSONException e) {
    			Log.v("error", e.toString());
    		}

    		searchAdapter.notifyDataSetChanged();

    		if (!HttpRequestServiceHelper.isRequestingAction(mActivity.getApplicationContext(), "ACTION_CHECK_CODE")) {
    			showSearchIndicator(false); 	    			
    		}
    	}
    	else if(requestAction.equals("ACTION_SEARCH_CITIES")){	    
    		// The search string comes from the request intent and is URL-decoded as UTF-8, so
    		// "San+Jose" becomes "San Jose". If decoding throws, the raw extra is kept.
    		search_string = intent.getExtras().getString("searchstring");
    		try {
				search_string = URLDecoder.decode( intent.getExtras().getString("searchstring") , "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		parseCities(strResponse);
    		
    		// The raw response, search string and radius position are stored so populateSearchList
    		// can rebuild the dropdown later.
    		mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
    		.putString("searchcities",strResponse)
    		.putString("searchstring", search_string)
    		.putInt("radius", mSpinnerRadius.getSelectedItemPosition())
			.commit();

    		if (!HttpRequestServiceHelper.isRequestingAction(mActivity.getApplicationContext(), "ACTION_SEARCH_CITIES")) {  
    			showSearchIndicator(false);
    		}
    	}
    	else if(requestAction.equals("ACTION_SEARCH_SUBAPPS")){
    		search_string = intent.getExtras().getString("searchstring");
    		try {
				search_string = URLDecoder.decode( intent.getExtras().getString("searchstring") , "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		// A response is used only if its decoded search string equals the trimmed text of
    		// either field. For example, a reply for "abc" that arrives after the user typed
    		// "abcd" is ignored, and the indicator is left for the matching reply to reset.
    		if ( (mEtSearch!=null && search_string.equals(mEtSearch.getText().toString().trim())) 
    				|| (mAutoCompleteTextView!=null && search_string.equals(mAutoCompleteTextView.getText().toString().trim()) ) ) {

    			parseSubApps(strResponse);

    			if(searchLetsGo){
    				// Only letsgo mode stores sub-app results, along with the city id and radius
    				// they were fetched for.
    				mRalnovioApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
					.putInt("selected_city_id",selectedCityId)
					.putString("searchapps",strResponse)
					.putString("searchstring", search_string)
					.putInt("radius", mSpinnerRadius.getSelectedItemPosition())
					.commit();
				}

    			if (!HttpRequestServiceHelper.isRequestingAction(mActivity.getApplicationContext(), "ACTION_SEARCH_SUBAPPS")) {
    				showSearchIndicator(false);  				        					
    			}
    		}
    	}    	
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
    	// Status 0 is shown as a missing connection with a long toast; any other status gets the
    	// standard error toast.
    	if(statusCode == 0){
    		Toast.makeText(mActivity, getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
		}
		else{
			toastStandardError();
		}
    	
    	// The indicator is reset only for failed code checks or sub-app searches, and only when
    	// neither a sub-app search nor a city lookup is still pending. A failed city lookup leaves
    	// the indicator as it is.
    	if (!HttpRequestServiceHelper.isRequestingAction(mActivity.getApplicationContext(), "ACTION_SEARCH_SUBAPPS") && 
				!HttpRequestServiceHelper.isRequestingAction(mActivity.getApplicationContext(), "ACTION_SEARCH_CITIES") &&
				(requestAction.equals("ACTION_CHECK_CODE") || requestAction.equals("ACTION_SEARCH_SUBAPPS"))) {
			showSearchIndicator(false);
		}   
    }

	/**
	 * Swaps the search icon and the progress view through getView(), so it must be called only
	 * while the fragment's view exists.
	 */
	public void showSearchIndicator(boolean show) {
		if (show) {
			getView().findViewById(R.id.searchicon).setVisibility(View.GONE);
			getView().findViewById(R.id.searchindicator).setVisibility(View.VISIBLE);
		}
		else {
			getView().findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.searchindicator).setVisibility(View.GONE);
		}
	}

	/**
	 * Clears, then refills from the "apps" array. An empty array sets the no-results text on the
	 * empty view; a missing key in one entry stops parsing there and keeps the earlier entries.
	 * Unparsable input, including an empty string, leaves the list empty. The adapter is notified
	 * in every case.
	 */
	public void parseSubApps(String strResponse) {
		searchedSubApps.clear();

		try {
			JSONObject jsonResponse = new JSONObject(strResponse);  
			JSONArray apps = jsonResponse.getJSONArray("apps");
			if (apps.length() == 0) {
				mTvEmptySearchView.setText( mRalnovioApp.getCommonString("leftmenu_search_no_results") );
			}
			else { 
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					SearchResult newItem = new SearchResult(app.getString("title"),app.getString("code"),app.getString("logo"),app.getBoolean("replaced"),"");
					searchedSubApps.add(newItem);
				}
			}
		}
		catch (JSONException e) {
			Log.v("parse subapps", e.toString());
		}
		Log.i("parse subapps","num: " + searchedSubApps.size());
		searchAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * A new city adapter is always installed, even when parsing fails, and it is filtered with the
	 * full search_string rather than the three-character prefix the lookup used. An empty "cities"
	 * array also sets the no-results text.
	 */
	private void parseCities(String strResponse){
		ArrayList<SearchResultCity> searchedCities = new ArrayList<SearchResultCity>();
		try {
			JSONObject jsonResponse = new JSONObject(strResponse); 
			JSONArray cities = jsonResponse.getJSONArray("cities");
			
			if (cities.length() == 0) {
				mTvEmptySearchView.setText( mRalnovioApp.getCommonString("leftmenu_search_no_results") );
			}
			else { 		
				for (int i = 0; i < cities.length(); i++) {
					JSONObject city = cities.getJSONObject(i);    		
					SearchResultCity newItem = new SearchResultCity(city.getString("city"),city.getInt("id"));
					searchedCities.add(newItem);
				}
			}
		}
		catch (JSONException e) {
			Log.v("error", e.toString());
		}
		Log.i("cities", "cities gevuld");
		searchCitiesAdapter = new SearchCitiesAdapter(mActivity, searchedCities);
		mAutoCompleteTextView.setAdapter( searchCitiesAdapter );
		((ArrayAdapter<SearchResultCity>)mAutoCompleteTextView.getAdapter()).getFilter().filter( search_string, null );		
	}
	
	/**
	 * Moving focus to the search icon first lets the search fields' focus listeners run before
	 * Main.logintoSubApp takes over.
	 */
	public void loadSubApp(final String code) {
		mIvSearchIcon.requestFocus();
		((Main)mActivity).logintoSubApp(code);
	}

	/**
	 * Builds each row anew from slidingmenu_searchitem, ignoring convertView. Rows alternate by
	 * position parity: position 0 uses the even colors and position 1 the uneven ones, both for
	 * the row background and for the logo box.
	 */
	public class SearchListAdapter extends ArrayAdapter<SearchResult> {
		private Context context;
		private ArrayList<SearchResult> items;
		private LayoutInflater vi;

		public SearchListAdapter(Context context, ArrayList<SearchResult> items) {
			super(context,0, items);
			this.context = context;
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SearchResult si = items.get(position);

			// StateListDrawable uses the first state set that matches, so the empty set must stay
			// last to act as the default; pressed, focused and selected all show menu_highlight.
			StateListDrawable uneven = new StateListDrawable();
			uneven.addState(new int[] { android.R.attr.state_pressed}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			uneven.addState(new int[] { android.R.attr.state_focused}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			uneven.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			uneven.addState(new int[] {}, new ColorDrawable( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_uneven")));

			StateListDrawable even = new StateListDrawable();
			even.addState(new int[] { android.R.attr.state_pressed}, new ColorDrawable( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			even.addState(new int[] { android.R.attr.state_focused}, new ColorDrawable( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			even.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_highlight")));
			even.addState(new int[] {}, new ColorDrawable( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_even")));

			View v = vi.inflate(R.layout.slidingmenu_searchitem, null);	
			((TextView)v.findViewById(R.id.list_item_entry_title)).setText( si.getTitle() );
			((TextView)v.findViewById(R.id.list_item_entry_title)).setTextColor( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_item_title") );

			if(position%2 == 1){
				v.findViewById(R.id.logo_container).setBackgroundColor( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_uneven_thumb") );
			}else{
				v.findViewById(R.id.logo_container).setBackgroundColor( ((RalnovioApplication)context.getApplicationContext()).getColor("menu_even_thumb") );
			}

			if(position%2 == 1){
				v.setBackgroundDrawable( uneven );
			}
			else{
				v.setBackgroundDrawable( even );                
			}

			ImageView logo = ((ImageView)v.findViewById(R.id.logo));
			final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
			// While loading, the logo shows dummy_image when that resource id is positive,
			// otherwise no bitmap. On failure the load is retried once with a plain displayImage
			// call that has no listener, so a second failure is not retried here.
			imageLoader.displayImage(si.getLogo(), logo, null, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(dummyImageId > 0){
						((ImageView)view).setImageResource(dummyImageId);
					}
					else{
						((ImageView)view).setImageBitmap(null);
					}
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					imageLoader.displayImage(imageUri, ((ImageView)view));
				}
			});

			return v;
		}
	}

	/**
	 * Uses the platform one-line dropdown row. getView writes the city name into text1 directly,
	 * so the visible text does not depend on SearchResultCity's toString.
	 */
	public class SearchCitiesAdapter extends ArrayAdapter<SearchResultCity> {
		public SearchCitiesAdapter(Context context, ArrayList<SearchResultCity> searchedCities) {
			super(context, android.R.layout.simple_dropdown_item_1line, searchedCities);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =  super.getView(position, convertView, parent);
			
			((TextView)v.findViewById(android.R.id.text1)).setText(getItem(position).getCity());
			return v;
		}
		
	}

	/**
	 * Always reports false; the fragment does no back-button handling of its own.
	 */
	public boolean onBackPressed(){
		return false;
	}
}
