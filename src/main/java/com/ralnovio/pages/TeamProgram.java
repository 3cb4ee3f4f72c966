/*
 * Lists a team's matches, parsed from the JSON array in the "jsonProgram" argument, under sticky
 * headers grouped by match date. onCreate fills mProgramItems and creates the inner adapter, which
 * holds no copy and reads that list through this page on every call. onCreateView attaches the
 * adapter to the list once and reuses the root view afterwards. Tapping a row copies that match's
 * fields into arguments for a TeamMatchPage and asks the hosting activity, which must implement
 * SubTabFragmentHandler, to show it. Rows where either side equals the page's team name get a
 * highlight background.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.models.TeamMatch;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TeamProgram extends RalnovioPage {

	private String mTeamName, mOverviewFragmentTag;
	private String jsonProgram;
	private TeamProgramAdapter mAdapter;
	private StickyListHeadersListView stickyList;
	private ArrayList<TeamMatch> mProgramItems;
	private ViewGroup mRootView;
	
	@Override
	protected int getLayoutId() {
		return R.layout.team_program;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTeamName = getArguments().getString("teamName");
		mOverviewFragmentTag = getArguments().getString("overviewFragmentTag");
		mProgramItems = new ArrayList<TeamMatch>();
		// Parse the json program
		try {
			jsonProgram = getArguments().getString("jsonProgram");
			// If the string is not a valid JSON array, the outer catch leaves the list empty; an
			// element that fails to become a TeamMatch is skipped by the inner catch and the rest
			// are still added.
			JSONArray program = new JSONArray(jsonProgram);
			for (int i = 0; i < program.length(); i++) {
				try {
					mProgramItems.add(new TeamMatch(program.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter = new TeamProgramAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once; on a later call the cached view is removed from its old parent, since
		// Android refuses to add a view that already has one.
		if (mRootView == null) {
			mRootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
			mRootView.setBackgroundColor(Color.TRANSPARENT);
			stickyList = (StickyListHeadersListView) mRootView.findViewById(R.id.slhListView);
			stickyList.setAdapter(mAdapter);
			stickyList.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			// The divider is one pixel high, drawn with the style's drawable.
			stickyList.setDividerHeight(1);

			stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
							Bundle tmpArgs = new Bundle();
							// The clicked position is used directly as an index into
							// mProgramItems, the same list and order the adapter serves.
							tmpArgs.putString("date", mProgramItems.get(position).date);
							tmpArgs.putString("time", mProgramItems.get(position).time);
							tmpArgs.putString("teamHome", mProgramItems.get(position).teamHome);
							tmpArgs.putString("teamAway", mProgramItems.get(position).teamAway);
							tmpArgs.putString("matchid", mProgramItems.get(position).matchid);
							tmpArgs.putString("location", mProgramItems.get(position).location);
							tmpArgs.putString("score", null);
							
							// The new page is created by class name with tmpArgs as its arguments;
							// the cast throws ClassCastException if the activity does not
							// implement SubTabFragmentHandler.
							Fragment newFragment = Fragment.instantiate(getActivity(), TeamMatchPage.class.getName(), tmpArgs);
							// Add the fragment to the stack
							((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, TeamMatchPage.class.getName(), mOverviewFragmentTag);
						}
					});
		} else {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	public class TeamProgramAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private LayoutInflater inflater;

		public TeamProgramAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// An empty program, including one whose JSON failed to parse, shows no rows.
			return mProgramItems.size();
		}

		@Override
		public TeamMatch getItem(int position) {
			return mProgramItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they are not stable if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Colors and the time background are applied only when a row is first inflated;
			// recycled rows keep them and only get new text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.team_program_item, parent, false);
				holder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
				holder.tvCompetition.setTextColor(getRalnovioApp().getColor("team_list_item_competition_text"));
				holder.tvTeamHome = (TextView) convertView.findViewById(R.id.tvTeamHome);
				holder.tvTeamHome.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTime.setTextColor(getRalnovioApp().getColor("team_list_item_time_text"));
				holder.tvTime.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_time_bg"));
				holder.tvTeamAway = (TextView) convertView.findViewById(R.id.tvTeamAway);
				holder.tvTeamAway.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
				holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
				holder.tvLocation.setTextColor(getRalnovioApp().getColor("team_list_item_location_text"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TeamMatch item = getItem(position);

			holder.tvCompetition.setText(item.date);
			holder.tvTeamHome.setText(item.teamHome);
			holder.tvTime.setText(item.time);
			holder.tvTeamAway.setText(item.teamAway);
			holder.tvLocation.setText(item.location);

			// The else branch resets the background to transparent, so a recycled row cannot keep
			// the highlight of the item it showed before.
			if (item.teamHome.equals(mTeamName) || item.teamAway.equals(mTeamName)) {
				convertView.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));
			} else {
				convertView.setBackgroundColor(getRalnovioApp().getResources().getColor(android.R.color.transparent));
			}

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.team_list_header, parent, false);
				// Color.parseColor throws IllegalArgumentException if the style string is not a
				// color it can parse.
				convertView.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
				holder.text = (TextView) convertView.findViewById(R.id.tvHeader);
				holder.text.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			//set header text to the match date
			String date = getItem(position).date;
			holder.text.setText(date);

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			//headers are grouped by date, so the id is the sum of the date's characters
			long id = 0;
			String date = getItem(position).date;
			// For example, "12-05" gives 49+50+45+48+53 = 245, and "21-05" gives the same 245, so
			// two dates with the same characters share an id; an empty date gives 0.
			for(int i=0; i < date.length(); i++) {
				id += date.charAt(i);
			}
			return id;
		}

		/**
		 * Caches the header's TextView in the view's tag so recycled headers skip findViewById.
		 */
		class HeaderViewHolder {
			TextView text;
		}

		/**
		 * Caches the row's five TextViews in the view's tag so recycled rows skip the lookups and
		 * styling.
		 */
		class ViewHolder {
			TextView tvCompetition;
			TextView tvTeamHome;
			TextView tvTime;
			TextView tvTeamAway;
			TextView tvLocation;
		}
	}
}
