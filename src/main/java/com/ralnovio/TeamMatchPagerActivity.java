/*
 * Shows a swipeable list of team matches, one TeamMatchPage per match, parsed from the
 * "jsonMatches" intent extra and opened at the "position" extra. The adapter builds each page from
 * its match's fields and records it in mPages under its matchid. Page selection uses that map to
 * ask the shown page to load extra details, and HTTP responses use it to reach the page whose
 * match id they carry. Previous and next controls move the pager one step and are hidden at the
 * ends of the list.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.http.HttpSherlockFragmentActivity;
import com.ralnovio.models.TeamMatch;
import com.ralnovio.pages.TeamMatchPage;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMatchPagerActivity extends HttpSherlockFragmentActivity implements SubTabFragmentHandler {

	ViewPager mTeamMatchPager;
	TeamMatchAdapter mTeamMatchAdapter;
	/**
	 * Matches in intent order; a JSON element that fails to parse is skipped, so indices here can
	 * differ from the indices of the source array.
	 */
	private ArrayList<TeamMatch> mMatches;
	/**
	 * Index of the shown page, kept in step by onPageSelected and used as the base for previous
	 * and next moves and for button visibility.
	 */
	private int curPosition;
	/**
	 * Pages keyed by match id; when two matches share an id, the page stored last wins.
	 */
	HashMap<String, TeamMatchPage> mPages;
	Context context;
	private View tvNext, tvPrevious;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_match_pager);
		context = this;
		tvPrevious = findViewById(R.id.tvPrevious);
		tvNext = findViewById(R.id.tvNext);
		
		// Defaults to the first match when the caller passes no position.
		curPosition = getIntent().getIntExtra("position", 0);
		
		mMatches = new ArrayList<TeamMatch>();
		try {
			String jsonMatches = getIntent().getStringExtra("jsonMatches");
			if (jsonMatches != null) {
				// A malformed array string drops to the outer catch and leaves the list empty,
				// while a bad single element is caught inside the loop and only that match is
				// skipped.
				JSONArray matches = new JSONArray(jsonMatches);
				if (matches != null) {
					for (int i = 0; i < matches.length(); i++) {
						try {
							mMatches.add(new TeamMatch(matches.getJSONObject(i)));
							Log.i("matches", "added" + i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		mPages = new HashMap<String, TeamMatchPage>();
		
		mTeamMatchPager = (ViewPager) findViewById(R.id.vpTeamMatchPager);
		mTeamMatchPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	curPosition = position;
            	// A page is in the map only once the adapter has created or restored it; if it is
            	// there, it is told to show its extra details now that it is on screen.
            	if (mPages.get(mMatches.get(position).matchid) != null) {
            		mPages.get(mMatches.get(position).matchid).fillViewsWithExtraDetails();
            	}
            	setScrollButtonsVisibility();
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
		mTeamMatchAdapter = new TeamMatchAdapter(getSupportFragmentManager());
		mTeamMatchPager.setAdapter(mTeamMatchAdapter);
		// Opens at the requested match; the next call then sets the buttons for that start
		// position explicitly.
		mTeamMatchPager.setCurrentItem(curPosition);
		setScrollButtonsVisibility();
	}

	private void setScrollButtonsVisibility() {
		tvPrevious.setVisibility(View.VISIBLE);
		tvNext.setVisibility(View.VISIBLE);
		// The first-page case is checked before the last-page case: with three matches, position 0
		// hides previous, position 2 hides next, and position 1 shows both.
		if (curPosition == 0) {
			tvPrevious.setVisibility(View.INVISIBLE);
		} else if (curPosition + 1 == mMatches.size()) {
			tvNext.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Any view other than the previous control moves forward; when the page changes,
	 * onPageSelected updates curPosition and the buttons.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvPrevious) {
			mTeamMatchPager.setCurrentItem(curPosition - 1);
		} else {
			mTeamMatchPager.setCurrentItem(curPosition + 1);
		}
	}
	
	private class TeamMatchAdapter extends FragmentPagerAdapter {

		public TeamMatchAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public TeamMatchPage getItem(int position) {
			TeamMatchPage f = new TeamMatchPage();
			Bundle b = new Bundle();
			// Passes the stored app code, or "NoCode" when none is saved, along with the match's
			// fields, so the page can build itself from its arguments alone.
			b.putString("code", getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", "NoCode"));
			b.putInt("position", position);
			b.putString("date", mMatches.get(position).date);
			b.putString("time", mMatches.get(position).time);
			b.putString("teamHome", mMatches.get(position).teamHome);
			b.putString("teamAway", mMatches.get(position).teamAway);
			b.putString("matchid", mMatches.get(position).matchid);
			b.putString("location", mMatches.get(position).location);
			b.putString("score", mMatches.get(position).score);
			f.setArguments(b);
			// Registers the new page so page selection and HTTP callbacks can reach it.
			mPages.put(mMatches.get(position).matchid, f);
			return f;
		}

		@Override
		public int getCount() {
			return mMatches.size();
		}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may hand back a fragment it kept or restored without calling
            // getItem, so the page is registered here too, keeping the map pointed at the fragment
            // actually in the pager.
            TeamMatchPage f = (TeamMatchPage) super.instantiateItem(container, position);
            mPages.put(mMatches.get(position).matchid, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
	}
	
	@Override
	protected void onHttpResponseSuccess(String requestAction,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// Delivers the response only to the page whose match id equals the intent's "match_id"
		// extra; when no page matches, the response goes nowhere.
		String id = intent.getStringExtra("match_id");
		Set<Map.Entry<String, TeamMatchPage>> entrySet = mPages.entrySet();
		for (Map.Entry<String,TeamMatchPage> entry : entrySet) {
			if (entry.getKey().equals(id)) {
				entry.getValue().onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
				break;
			}
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		// Same routing as the success case, for responses that were not successful.
		String id = intent.getStringExtra("match_id");
		Set<Map.Entry<String, TeamMatchPage>> entrySet = mPages.entrySet();
		for (Map.Entry<String,TeamMatchPage> entry : entrySet) {
			if (entry.getKey().equals(id)) {
				entry.getValue().onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
				break;
			}
		}
	}

	// The match pages are the pager's own pages: they need no sub-screens, back button or refresh
	// item from their host.
	@Override
	public MenuItem getActionBarItemRefresh() {
		return null;
	}

	@Override
	public void setSubTabFragment(Fragment subTabFragment) {
	}

	@Override
	public void setBackButton() {
	}

	@Override
	public void replaceFragment(Fragment newFragment, String newFragmentTag, String curFragmentTag) {
	}

	@Override
	public void setLastTabFragment(Fragment fragment) {
	}

	@Override
	public Fragment getLastTabFragment() {
		return null;
	}
}
