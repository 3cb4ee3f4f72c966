package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.TeamPlayerPagerActivity;
import com.ralnovio.models.TeamPlayer;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Players tab of a team overview: the players of "jsonPlayers" with picture and name. Tapping a
 * player opens TeamPlayerPagerActivity on that player, with the others a swipe away.
 */
public class TeamPlayers extends RalnovioPage {

	private View mRootView;
	private String mJsonPlayers;
	private ArrayList<TeamPlayer> mPlayers;

	@Override
	protected int getLayoutId() {
		return R.layout.team_players;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the raw string because the pager is given this same text, not the parsed
		// players.
		mJsonPlayers = getArguments() != null ? getArguments().getString("jsonPlayers") : null;
		// Parsed the same way as TeamPlayerPagerActivity does, skipping the same bad entries, so a
		// list position is also the player's page in the pager.
		mPlayers = new ArrayList<TeamPlayer>();
		// A missing argument leaves the list empty.
		if (mJsonPlayers != null) {
			try {
				JSONArray players = new JSONArray(mJsonPlayers);
				for (int i = 0; i < players.length(); i++) {
					// A bad entry is skipped so later players still appear. The pager skips the
					// same entries, which keeps positions aligned.
					try {
						mPlayers.add(new TeamPlayer(players.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// RalnovioPage inflates the view once and hands the same view back, detached, on later
		// calls; it is filled only the first time.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (mRootView == null) {
			mRootView = view;
			mRootView.setBackgroundResource(android.R.color.transparent);

			ListView listView = (ListView) mRootView.findViewById(R.id.lvPlayers);
			listView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
			// A transparent divider with the app's spacing as its height turns dividers into plain
			// gaps between rows.
			listView.setDivider(getResources().getDrawable(android.R.color.transparent));
			listView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			listView.setAdapter(new TeamPlayersAdapter(getActivity()));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getActivity(), TeamPlayerPagerActivity.class);
					// The whole JSON and the tapped position are passed rather than the player, so
					// the pager can open on this player with the others around it.
					intent.putExtra("jsonPlayers", mJsonPlayers);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}
		return mRootView;
	}

	private class TeamPlayersAdapter extends ArrayAdapter<TeamPlayer> {

		private LayoutInflater mInflater;

		public TeamPlayersAdapter(Context context) {
			// Backed by mPlayers itself, which onCreate fills before this adapter is built.
			super(context, R.layout.team_player_item, mPlayers);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are restyled on every call, since font and colour are applied before
			// the data below.
			View view = convertView != null ? convertView
					: mInflater.inflate(R.layout.team_player_item, parent, false);
			TeamPlayer player = mPlayers.get(position);

			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			tvName.setTypeface(getRalnovioApp().getTitleFont());
			tvName.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			tvName.setText(player.name);

			getRalnovioApp().getImageLoader().displayImage(player.picture_url,
					(ImageView) view.findViewById(R.id.ivPicture));

			// Each row gets its own copy of the list background, so pressing one row changes
			// only that row.
			view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			return view;
		}
	}
}
