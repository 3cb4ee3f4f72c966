/*
 * Shows one team match's date, teams, time or score and location, then fetches extra details from
 * the server and fills them in once they arrive. onCreate builds a TeamMatch from the fragment
 * arguments, and onCreateView styles and fills the static views. onActivityCreated and onResume
 * either start the details request or render the details. The HTTP callbacks accept only responses
 * whose match_id matches this page, store the details in the TeamMatch and render them. The
 * isLoading flag prevents a second request while one is pending, and the score being present
 * decides whether the sets table or the prognosis table is used.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.TeamMatch;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMatchPage extends HttpFragment {
	
	/**
	 * Built once in onCreate and later enriched with server details; all view filling reads from
	 * it.
	 */
	private TeamMatch mTeamMatch;
	/**
	 * Cached so that a recreated view reuses the already inflated and styled hierarchy instead of
	 * rebuilding it.
	 */
	private ViewGroup mRootView;
	private TextView mTvCompetitionHeader;
	private TextView mTvLocation;
	/**
	 * Only assigned when the match has a score, and only read in the score branch of
	 * fillViewsWithExtraDetails.
	 */
	private TableLayout mTlSets;
	
	/**
	 * The ten prognosis fields are only assigned when the match has no score, which is the only
	 * case where they are written to.
	 */
	private TextView mTvPrognosisMatches1;
	private TextView mTvPrognosisMatches2;
	private TextView mTvPrognosisWon1;
	private TextView mTvPrognosisWon2;
	private TextView mTvPrognosisLost1;
	private TextView mTvPrognosisLost2;
	private TextView mTvPrognosisRanking1;
	private TextView mTvPrognosisRanking2;
	private TextView mTvPrognosisScore1;
	private TextView mTvPrognosisScore2;
	
	/**
	 * Kept so fillViewsWithExtraDetails can re-show the address block that onCreateView hid when
	 * the argument location was empty.
	 */
	private View mTvAddressHeader;
	private View mIvIconMaps;
	private TextView mTvAddress;
	
	@Override
	protected int getLayoutId() {
		return R.layout.team_match_page;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// All values are plain strings from the arguments; score may be null, and that null marks
		// an unplayed match throughout the page.
		String date = getArguments().getString("date");
		String teamHome = getArguments().getString("teamHome");
		String teamAway = getArguments().getString("teamAway");
		String matchid = getArguments().getString("matchid");
		String time = getArguments().getString("time");
		String score = getArguments().getString("score");
		String location = getArguments().getString("location");
		
		mTeamMatch = new TeamMatch(matchid, date, time, teamHome, teamAway, location, score);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
		
		// A request for this action may still be running from an earlier visit, so only the
		// spinner is shown and the result arrives through the response callbacks.
		if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(),getRequestAction())) {
			
		
			startSpinner();
			
			
		} else {
			// Data is loaded only when the details are still missing; otherwise the already filled
			// views just need the spinner removed.
			if(!mTeamMatch.hasExtraDetails()) {
			
				loadData();
			} else {
				
				removeSpinner();
			}
		}
		
		
		
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// On a later call the cached root is still attached to its previous parent and is detached
		// first, because a view can have only one parent when it is returned again.
		if(mRootView==null) {
			
		
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			mRootView.setBackgroundResource(android.R.color.transparent);
			
			
			ScrollView mRootScrollView = (ScrollView) mRootView.findViewById(R.id.scrollview);
			mRootScrollView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
			
			LinearLayout mLlBackground = (LinearLayout) mRootView.findViewById(R.id.llBackground);
			// A new drawable is created from the shared constant state, so this page's background
			// gets its own instance rather than the shared one.
			mLlBackground.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
			
			mTvCompetitionHeader = (TextView) mRootView.findViewById(R.id.tvCompetitionHeader);
			// The header colours come from the app style map as colour strings that
			// Color.parseColor must accept; the same pair of keys styles all four section headers.
			mTvCompetitionHeader.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
			mTvCompetitionHeader.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
			
			mRootView.findViewById(R.id.tvPrognosisHeader).setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
			((TextView) mRootView.findViewById(R.id.tvPrognosisHeader)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
			
			
			mRootView.findViewById(R.id.tvSetsHeader).setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
			((TextView) mRootView.findViewById(R.id.tvSetsHeader)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
			
			mRootView.findViewById(R.id.tvAddressHeader).setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
			((TextView) mRootView.findViewById(R.id.tvAddressHeader)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
			
			//Hasta aquí el inflado de views estáticas
			
			((ImageView) mRootView.findViewById(R.id.ivPicture)).setImageDrawable(getRalnovioApp().getDrawable("playing_field"));
			
			
			TextView tvDate = (TextView) mRootView.findViewById(R.id.tvDate);
			tvDate.setTextColor(getRalnovioApp().getColor("team_match_date_text"));
			tvDate.setText(mTeamMatch.date);
			
			TextView tvTeamHome = (TextView) mRootView.findViewById(R.id.tvTeamHome);
			tvTeamHome.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
			
			TextView tvTime = (TextView) mRootView.findViewById(R.id.tvTime);
			
			// A non-null score means the match was played, so the score replaces the time, the
			// prognosis section is hidden and the sets table is kept for the details.
			if(mTeamMatch.score!=null) {
				
				tvTime.setTextColor(getRalnovioApp().getColor("team_list_item_score_text"));
				tvTime.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_score_bg"));
				tvTime.setText(mTeamMatch.score);
				
				mRootView.findViewById(R.id.tvPrognosisHeader).setVisibility(View.GONE);
				mRootView.findViewById(R.id.tlPrognosis).setVisibility(View.GONE);
				
				mTlSets = (TableLayout) mRootView.findViewById(R.id.tlSets);
				
			} else {
				
				// An unplayed match shows its time and hides the sets section; the prognosis table
				// is kept instead.
				tvTime.setTextColor(getRalnovioApp().getColor("team_list_item_time_text"));
				tvTime.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_time_bg"));
				tvTime.setText(mTeamMatch.time);
				
				mRootView.findViewById(R.id.tvSetsHeader).setVisibility(View.GONE);
				mRootView.findViewById(R.id.tlSets).setVisibility(View.GONE);
				
				ViewGroup tlPrognosis = (ViewGroup) mRootView.findViewById(R.id.tlPrognosis);
				
				// Walks each TableRow of the prognosis table, colouring every TextView and
				// matching it by id to the field that fillViewsWithExtraDetails later writes to.
				for(int i=0; i < tlPrognosis.getChildCount(); i++) {
					
					if(tlPrognosis.getChildAt(i) instanceof TableRow) {
						
						ViewGroup row = (ViewGroup) tlPrognosis.getChildAt(i);
						for(int n=0; n < row.getChildCount(); n++) {
							
							if(row.getChildAt(n) instanceof TextView) {
								
								TextView tv = (TextView) row.getChildAt(n);
								
								tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
								
								
								switch(tv.getId()) {
								
								case R.id.tvPrognosisMatches1 :
									 mTvPrognosisMatches1 = tv;
									 break;
								case R.id.tvPrognosisMatches2 :
									  mTvPrognosisMatches2 = tv;
									  break;
								case R.id.tvPrognosisWon1 	:
									 mTvPrognosisWon1 = tv;
									 break;
								case R.id.tvPrognosisWon2	:
									 mTvPrognosisWon2 = tv;
									 break;
								case R.id.tvPrognosisLost1 	:
									 mTvPrognosisLost1 = tv;
									 break;
								case R.id.tvPrognosisLost2	:
									 mTvPrognosisLost2 = tv;
									 break;
								case R.id.tvPrognosisRanking1 	:
									 mTvPrognosisRanking1 = tv;
									 break;
								case R.id.tvPrognosisRanking2	:
									 mTvPrognosisRanking2 = tv;
									 break;
								case R.id.tvPrognosisScore1 	:
									 mTvPrognosisScore1 = tv;
									 break;
								case R.id.tvPrognosisScore2	:
									 mTvPrognosisScore2 = tv;
									 break;
									
								}
								
								
							}
							
						}
						
						
					} 
	
					
				}
				
			}
			
			TextView tvTeamAway = (TextView) mRootView.findViewById(R.id.tvTeamAway);
			tvTeamAway.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
			
			 mTvLocation = (TextView) mRootView.findViewById(R.id.tvLocation);
			mTvLocation.setTextColor(getRalnovioApp().getColor("team_match_location_text"));
			
			tvTeamHome.setText(mTeamMatch.teamHome);
			tvTeamAway.setText(mTeamMatch.teamAway);
			
			
			mTvLocation.setText(mTeamMatch.location);
			
			((ImageView) mRootView.findViewById(R.id.ivIconMaps)).setImageDrawable(getRalnovioApp().getDrawable("maps"));
			
			((TextView) mRootView.findViewById(R.id.tvAddress)).setText(mTeamMatch.location);
			
			mRootView.findViewById(R.id.llAddressWrapper).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds a maps link: with a last known network location it asks for
					// directions from that position to the address, otherwise it only searches for
					// the address.
					String url = "http://maps.google.com/maps";
					
					// The link uses matchLocation from the details, or the argument location when that is absent.
					String addr = mTeamMatch.matchLocation;
					if(TextUtils.isEmpty(addr)) addr = mTeamMatch.location;
					Log.v("addr","addr: " + addr);
					try {
						// The address is URL-encoded because it is appended straight into the
						// query string.
						addr = URLEncoder.encode(addr, "UTF-8");
					} catch(UnsupportedEncodingException ex) {}
					
					final String permission = "android.permission.ACCESS_COARSE_LOCATION";
					// The permission is checked at runtime before reading the last known location,
					// and the search-only link is used when it is not granted.
					int hasPerm = 
							getActivity().getPackageManager().checkPermission(permission, getActivity().getApplicationContext().getPackageName() );

					if(hasPerm  == PackageManager.PERMISSION_GRANTED) {
						LocationManager locationManager = (LocationManager) getRalnovioApp().getSystemService(Context.LOCATION_SERVICE);
						Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
					
						if(loc!=null) {
							url += "?daddr="+addr;
							url += "&saddr="+loc.getLatitude()+","+loc.getLongitude();
						} else {
							url += "?q="+addr;
						}
						
					} else {
						url += "?q="+addr;
					}
					Log.v("locurl", url);
					
				    // Opens the link with whatever activity handles ACTION_VIEW for that URI.
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
				    startActivity(intent); 
				}
			});
			
			mTvAddressHeader = mRootView.findViewById(R.id.tvAddressHeader);
			mIvIconMaps = mRootView.findViewById(R.id.ivIconMaps);
			mTvAddress = (TextView) mRootView.findViewById(R.id.tvAddress);
			
			// The address block starts hidden when there is no argument location; it becomes
			// visible only if the details later supply a matchLocation.
			if(mTeamMatch.location==null || TextUtils.isEmpty(mTeamMatch.location)) {
				
				mTvAddressHeader.setVisibility(View.GONE);
				mIvIconMaps.setVisibility(View.GONE);
				mTvAddress.setVisibility(View.GONE);
				
			}

			
			
			
			
		} else {
			((ViewGroup)mRootView.getParent()).removeView(mRootView);
		}

		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists: it starts the details request if none is loaded yet, or
		// renders details that were already present.
		fillViewsWithExtraDetails();
	}
	@Override
	protected String getRequestAction() {
		// Must equal the action string checked in fillViewsWithExtraDetails and onResume, or the
		// pending-request checks would miss this request.
		return "ACTION_GET_TEAM_MATCH_DETAILS";
	}
	@Override
	protected int getErrorMessageId() {
		return R.string.about_get_error;
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// Errors for other matches using the same action are ignored; only a matching match_id
		// runs the base error handling and clears isLoading so a later call can retry.
		if(mTeamMatch!=null && intent.getStringExtra("match_id").equals(mTeamMatch.matchid)) {
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			
			isLoading = false;
		}
		
	}
	/**
	 * Set when this page issues a details request and cleared when its response or error arrives,
	 * so fillViewsWithExtraDetails does not fire a duplicate request.
	 */
	boolean isLoading = false;
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		if(mTeamMatch==null) {
			
			Log.e("match", "mTeamMatch==null");
			return;
		} else if(!intent.getStringExtra("match_id").equals(mTeamMatch.matchid)) {
			
			Log.e("match", intent.getStringExtra("match_id")+ "!=" +mTeamMatch.matchid);
			return;
		} else {
			
			Log.d("match", "fillViewsWithExtraDetails()");
		}
		super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		// Cleared before rendering, because fillViewsWithExtraDetails returns without doing
		// anything while isLoading is true.
		isLoading = false;
		// isNull is true both when details is missing and when it is JSON null; in either case the
		// views keep their current content.
		if(!jsonResponse.isNull("details")) {
			
			try {
				
				// Stores the parsed details first so that hasExtraDetails becomes true and the
				// following call renders instead of requesting again.
				mTeamMatch.setExtraDetails(jsonResponse.getJSONObject("details"));
				
				fillViewsWithExtraDetails();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
	
	public void fillViewsWithExtraDetails() {
		
	
		
		// Does nothing while a request from this page is still pending.
		if(mTeamMatch!=null &&!isLoading) {
			
			if(!HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), "ACTION_GET_TEAM_MATCH_DETAILS")) {
			
				
				isLoading = false;
			} 
			if(!mTeamMatch.hasExtraDetails()) {
				
				
				
				isLoading = true;
				// The request uses the stored preference code, or NoCode when none is saved, and
				// the match id that the response callbacks compare against.
				HttpRequestServiceHelper.getTeamMatchDetails(getRalnovioApp(), getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"),0, mTeamMatch.matchid);
				
			} else if(mRootView!=null) {
				//Rellenar views
				
				
				mTvCompetitionHeader.setText(mTeamMatch.pouleTitle);
				
				//Aquí se va a rellenar sets
				
				if(mTeamMatch.score!=null) {
				
					// Rows are rebuilt from scratch after removeAllViews, so filling the page a
					// second time does not duplicate the sets.
					if(mTeamMatch.sets!=null) {
						
						mTlSets.removeAllViews();
						
						LayoutInflater inflater = getActivity().getLayoutInflater();
						
						for(int i=0; i < mTeamMatch.sets.size(); i++) {
							
							View row = inflater.inflate(R.layout.team_match_set_row, null);
							// Each side's filler and score weights always add up to 100; for
							// example firstPercentage 60 gives filler 100 - 60 + 10 = 50 and score
							// 60 - 10 = 50, while 90 gives 20 and 80.
							TeamMatch.TeamMatchSet set = mTeamMatch.sets.get(i);
							
							((LinearLayout.LayoutParams)row.findViewById(R.id.vSetFirstFiller).getLayoutParams()).weight = 100 - set.firstPercentage + 10;
							
							// no sube más de 90, pero al menos le digo el peso
							TextView tvFirstScore = (TextView) row.findViewById(R.id.tvSetFirstScore);
							((LinearLayout.LayoutParams)tvFirstScore.getLayoutParams()).weight = set.firstPercentage - 10;
							tvFirstScore.setText(set.firstNumber);
							tvFirstScore.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
							tvFirstScore.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_score_bg"));
							((TextView) row.findViewById(R.id.tvSetNr)).setText(String.valueOf(i + 1));
							
							((LinearLayout.LayoutParams)row.findViewById(R.id.vSetSecondFiller).getLayoutParams()).weight = 100 - set.secondPercentage + 10;
							TextView tvSecondScore = (TextView) row.findViewById(R.id.tvSetSecondScore);
							((LinearLayout.LayoutParams)tvSecondScore.getLayoutParams()).weight = set.secondPercentage -10;
							tvSecondScore.setText(set.secondNumber);
							tvSecondScore.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
							tvSecondScore.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_score_bg"));
							
							mTlSets.addView(row);
						
						}
						
					}
					
				} else {
					
					// Reached only for unplayed matches, which is the case where onCreateView
					// assigned these prognosis fields.
					mTvPrognosisMatches1.setText(mTeamMatch.firstPlayed);
					mTvPrognosisMatches2.setText(mTeamMatch.secondPlayed);
					mTvPrognosisWon1.setText(mTeamMatch.firstWon);
					mTvPrognosisWon2.setText(mTeamMatch.secondWon);
					mTvPrognosisLost1.setText(mTeamMatch.firstLost);
					mTvPrognosisLost2.setText(mTeamMatch.secondLost);
					mTvPrognosisRanking1.setText(mTeamMatch.firstRanking);
					mTvPrognosisRanking2.setText(mTeamMatch.secondRanking);
					mTvPrognosisScore1.setText(mTeamMatch.firstPrognosis);
					mTvPrognosisScore2.setText(mTeamMatch.secondPrognosis);
					
				}
				
				// A matchLocation from the details replaces the address text and re-shows the
				// address block hidden earlier.
				if(mTeamMatch.matchLocation!=null && !TextUtils.isEmpty(mTeamMatch.matchLocation)) {
				
					mTvAddressHeader.setVisibility(View.VISIBLE);
					mIvIconMaps.setVisibility(View.VISIBLE);
					mTvAddress.setVisibility(View.VISIBLE);
					mTvAddress.setText(mTeamMatch.matchLocation);
					
					// The location line falls back to matchLocation only when the argument
					// location was empty.
					if(mTeamMatch.location==null || TextUtils.isEmpty(mTeamMatch.location)) {
						mTvLocation.setText(mTeamMatch.matchLocation);
					}
				}
				
				// The scroll view is shown once the details have been rendered.
				mRootView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
}
