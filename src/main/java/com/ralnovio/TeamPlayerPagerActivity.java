/*
 * Shows a swipeable list of team players, one TeamPlayerPage per player, parsed from the
 * "jsonPlayers" intent extra and opened at the "position" extra. Each page gets its player
 * serialized again as a JSON string in its arguments. Previous and next controls step through the
 * pager and are hidden at the ends of the list.
 */
package com.ralnovio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralnovio.models.TeamPlayer;
import com.ralnovio.pages.TeamPlayerPage;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TeamPlayerPagerActivity extends SherlockFragmentActivity {

	ViewPager mTeamPlayerPager;
	TeamPlayerAdapter mTeamPlayerAdapter;
	/**
	 * Players in intent order; elements that fail to parse are skipped.
	 */
	private ArrayList<TeamPlayer> mPlayers;
	private int curPosition;
	Context context;
	private View tvNext, tvPrevious;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_player_pager);
		context = this;
		tvPrevious = findViewById(R.id.tvPrevious);
		tvNext = findViewById(R.id.tvNext);
		
		
		curPosition = getIntent().getIntExtra("position", 0);
		
		mPlayers = new ArrayList<TeamPlayer>();
		try {
			String jsonPlayers = getIntent().getStringExtra("jsonPlayers");
			if (jsonPlayers != null) {
				// A malformed array string leaves the list empty through the outer catch, while a
				// bad element loses only that player.
				JSONArray players = new JSONArray(jsonPlayers);
				if (players != null) {
					for (int i = 0; i < players.length(); i++) {
						try {
							mPlayers.add(new TeamPlayer(players.getJSONObject(i)));
							Log.i("players", "added" + i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		mTeamPlayerPager = (ViewPager) findViewById(R.id.vpTeamPlayerPager);
		mTeamPlayerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	curPosition = position;
            	setScrollButtonsVisibility();
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
		mTeamPlayerAdapter = new TeamPlayerAdapter(getSupportFragmentManager());
		mTeamPlayerPager.setAdapter(mTeamPlayerAdapter);
		mTeamPlayerPager.setCurrentItem(curPosition);
		setScrollButtonsVisibility();
	}

	private void setScrollButtonsVisibility() {
		tvPrevious.setVisibility(View.VISIBLE);
		tvNext.setVisibility(View.VISIBLE);
		// With four players, position 0 hides previous, position 3 hides next, and positions 1 and
		// 2 show both.
		if (curPosition == 0) {
			tvPrevious.setVisibility(View.INVISIBLE);
		} else if (curPosition + 1 == mPlayers.size()) {
			tvNext.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Anything but the previous control moves forward one page; the page listener then updates
	 * curPosition and the buttons.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvPrevious) {
			mTeamPlayerPager.setCurrentItem(curPosition - 1);
		} else {
			mTeamPlayerPager.setCurrentItem(curPosition + 1);
		}
	}
	
	/**
	 * A state pager adapter may destroy off-screen fragments and keep only their saved state, so
	 * each page carries everything it needs in its arguments.
	 */
	private class TeamPlayerAdapter extends FragmentStatePagerAdapter {

		public TeamPlayerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = new TeamPlayerPage();
			Bundle b = new Bundle();
			b.putInt("position", position);
			// The player travels as a JSON string rather than as an object, so the page rebuilds
			// it from its arguments.
			b.putString("jsonPlayer", mPlayers.get(position).toJSONString());
			f.setArguments(b);
			return f;
		}

		@Override
		public int getCount() {
			return mPlayers.size();
		}
	}
}
