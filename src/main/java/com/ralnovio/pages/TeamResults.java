/*
 * Shows a team's match results as a list grouped under sticky date headers, built from a JSON
 * array string passed in the fragment arguments. onCreate parses that string into TeamMatch
 * objects and creates the adapter before any view exists, and onCreateView builds the list once
 * and keeps it. The inner adapter reads the shared result list for both rows and headers, and
 * tints rows that involve the named team. A tap hands the whole JSON string and the tapped
 * position to the match pager activity.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovio.TeamMatchPagerActivity;
import com.ralnovio.models.TeamMatch;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TeamResults extends RalnovioPage {

	private ViewGroup mRootView;
	private TeamResultsAdapter mAdapter;
	private ArrayList<TeamMatch> mResultItems;
	private String jsonResults;
	private StickyListHeadersListView stickyList;
	private String mTeamName;
	private String mOverviewFragmentTag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments Bundle, since getArguments() is read
		// directly here.
		mTeamName = getArguments().getString("teamName");
		mOverviewFragmentTag = getArguments().getString("overviewFragmentTag");
		
		mResultItems = new ArrayList<TeamMatch>();
		// There are two levels of error handling: a malformed item is reported and skipped while
		// the rest are kept, but if the string is not a JSON array at all the list stays empty and
		// the page shows no rows.
		try{
			jsonResults = getArguments().getString("jsonResults");
			JSONArray results = new JSONArray(jsonResults);
	        for (int i = 0; i < results.length(); i++){
	            try {
	            	mResultItems.add(new TeamMatch(results.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		// The adapter keeps no copy of the results; it reads the outer mResultItems field on every
		// call.
		mAdapter = new TeamResultsAdapter(getActivity());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.team_results;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The list, adapter and click listener are set up only on the first call. Later calls
		// first detach the kept view from its old parent, because Android will not add a view that
		// still has a parent to another container.
		if(mRootView == null)
		{
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			mRootView.setBackgroundColor(Color.TRANSPARENT);
			
			stickyList = (StickyListHeadersListView) mRootView.findViewById(R.id.slhListView);
			
			stickyList.setAdapter(this.mAdapter);
			stickyList.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			stickyList.setDividerHeight(1);
	        
			stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listView, View view,
						int position, long id) {
					// Positions map straight onto mResultItems because this list has no header
					// rows added in front of the items. The results open in the match pager, so
					// the other results are a swipe away.
					Intent intent = new Intent(getActivity(), TeamMatchPagerActivity.class);
					// The unparsed JSON string is sent, so the receiving activity gets every
					// result, with position marking the tapped one.
					intent.putExtra("jsonMatches", jsonResults);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}
		else
		{
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}
	
	

	/**
	 * Serves rows from the outer mResultItems list and gives StickyListHeaders a header view and a
	 * header id for each position; neighbouring rows with equal ids share one header.
	 */
	public class TeamResultsAdapter extends BaseAdapter implements StickyListHeadersAdapter{

		private LayoutInflater inflater;
		
	    public TeamResultsAdapter(Context context) {
	        this.inflater = LayoutInflater.from(context);
	    }

        @Override
        public int getCount() {
            return mResultItems.size();
        }

        @Override
        public TeamMatch getItem(int position) {
            return mResultItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change if the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Text colours and the score background are applied only when a row is inflated.
            // Recycled rows keep them, and only the texts are reset below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.team_results_item, parent, false);
                holder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
                holder.tvCompetition.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                holder.tvTeamHome = (TextView) convertView.findViewById(R.id.tvTeamHome);
                holder.tvTeamHome.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                holder.tvScore = (TextView) convertView.findViewById(R.id.tvScore);
                holder.tvScore.setTextColor(getRalnovioApp().getColor("team_list_item_score_text"));
                holder.tvScore.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_score_bg"));
                holder.tvTeamAway = (TextView) convertView.findViewById(R.id.tvTeamAway);
                holder.tvTeamAway.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
                holder.tvLocation.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TeamMatch item = getItem(position);
            // The view named tvCompetition receives the match date.
            holder.tvCompetition.setText(item.date);
            holder.tvTeamHome.setText(item.teamHome);
            holder.tvScore.setText(item.score);
            holder.tvTeamAway.setText(item.teamAway);
            holder.tvLocation.setText(item.location);
            
            // Rows where either side equals mTeamName exactly (case-sensitive) get the highlight
            // colour. The else branch resets recycled rows to transparent; without it, a reused
            // highlighted row would keep its colour for an unrelated match.
            if (item.teamHome.equals(mTeamName) || item.teamAway.equals(mTeamName)) {
				convertView.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));
            }
            else {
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
                // Header styling is likewise applied only on inflation. The header text is the
                // date, the same value getHeaderId hashes, so each header labels the rows grouped
                // under it.
                convertView.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
                holder.text = (TextView) convertView.findViewById(R.id.tvHeader);
                holder.text.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            String headerText = getItem(position).date;
            holder.text.setText(headerText);

            return convertView;
		}

		@Override
		public long getHeaderId(int position) 
		{
			// Example: date "ab" gives 97*31 + 98 = 3105. Equal dates always give equal ids, an
			// empty date gives 0, and the long arithmetic wraps silently on very long strings.
			long id = 0;
			String date = getItem(position).date;
			// Position-dependent hash so that different dates get different header ids
			for(int i=0; i<date.length(); i++)
			{
				id = id * 31 + (long)date.charAt(i);
			}
			return id;
		}
		
	    /**
	     * Caches a row's text views in its tag, so recycled rows skip repeated findViewById
	     * lookups.
	     */
	    class ViewHolder {
	        TextView tvCompetition;
	        TextView tvTeamHome;
	        TextView tvScore;
	        TextView tvTeamAway;
	        TextView tvLocation;
	    }
	    
	    class HeaderViewHolder {
	        TextView text;
	    }
	}

}
