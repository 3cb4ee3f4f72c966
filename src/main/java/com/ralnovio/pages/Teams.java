/*
 * Loads the team list through the HTTP adapter fragment base class and shows each team with its
 * name, description and a thumbnail loaded by Universal Image Loader. addItems parses the response
 * and keeps teams the app marks as favourites at the head of the list. A tap opens a TeamOverview
 * fragment through the hosting SubTabFragmentHandler and moves that team to the top as a
 * favourite. mItems is the one list shared by parsing, the adapter and the click handler.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.RalnovioPageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.TeamItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import edu.emory.mathcs.backport.java.util.Collections;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Teams extends HttpAdapterViewFragment {

	private TeamsListAdapter mAdapter;
	private ArrayList<TeamItem> mItems;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private String pageTitle;
	
	@Override
	protected int getLayoutId() {
		return R.layout.teams;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TEAMS";
	}
	
	@Override
	protected TeamsListAdapter getAdapter() {
    	// getAdapter() calls getItems(), so asking for the adapter is what creates mItems;
    	// addItems writes to mItems directly and relies on that.
    	if (mAdapter == null) {
    		mAdapter = new TeamsListAdapter(getActivity(), getItems());
    	}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<TeamItem> getItems() {
		if(mItems == null){
			mItems = new ArrayList<TeamItem>();
		}
		return mItems;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHeaderFooterHack(true);
		// The title at creation time is kept so that onCreateView can set it again each time the
		// view is built.
		pageTitle = (String)(((RalnovioPageActivity)getActivity()).getSupportActionBar().getTitle());
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		// Favourites are collected separately and moved in front only after the loop. A
		// JSONException part way through therefore keeps the non-favourite teams read so far but
		// drops the favourites.
		ArrayList<TeamItem> favoriteTeams = new ArrayList<TeamItem>();
		try { 
	        JSONArray jsonarray = jsonItems.getJSONArray("items"); 
	        for (int i = 0; i < jsonarray.length(); i++) { 
	        	JSONObject tmp = jsonarray.getJSONObject(i);
	        	String description;
	        	// A team without a description shows its name in the description line. id, name
	        	// and thumbnail are required, and a missing one ends parsing.
	        	if(tmp.has("description")){
	        		description = tmp.getString("description");
	        	}
	        	else
	        	{
	        		description = tmp.getString("name");
	        	}
	        	TeamItem teamItem = new TeamItem(tmp.getInt("id"),tmp.getString("name"),description,tmp.getString("thumbnail"));
	        	if (getRalnovioApp().isFavoriteTeamId(teamItem.getId())) {
	        		teamItem.setIsFavorite(true);
	        		favoriteTeams.add(teamItem);
	        	}
	        	else {
	        		mItems.add(teamItem);
	        	}
	        } 
	        // The comparator sorts by descending favourite index, reverse makes the order
	        // ascending, and inserting each team at index 0 flips it again. Example: indices 0, 1,
	        // 2 become [2,1,0], then [0,1,2], and the front of mItems then reads 2, 1, 0.
	        Collections.sort(favoriteTeams, new favoriteComparator());
	        Collections.reverse(favoriteTeams);
	        for(int i=0;i<favoriteTeams.size();i++) {
	        	mItems.add(0, favoriteTeams.get(i));	        	
	        }
		} catch (JSONException e) { 
			e.printStackTrace(); 
		}
	}
	
	public class favoriteComparator implements Comparator<TeamItem>
	{
		@Override
	    public int compare(TeamItem teamItem1, TeamItem teamItem2)
	    {
	        // Returns a positive value when teamItem2 has the larger favourite index, which sorts
	        // larger indices first.
	        return getRalnovioApp().getIndexOfFavoriteTeam(teamItem2.getId()) - 
	    	       getRalnovioApp().getIndexOfFavoriteTeam(teamItem1.getId());
	    }	   
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if (pageTitle != null) {
			((RalnovioPageActivity)getActivity()).getSupportActionBar().setTitle(pageTitle);
		}
		
		ListView listView = (ListView) getAdapterView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list position is one ahead of the mItems index, so position 1 is
				// mItems.get(0).
				int i = position-1;
				int teamId = mItems.get(i).getId();
				String fragmentTag = "team-" + mItems.get(i).getName();
				Bundle tmpArgs = new Bundle();
				tmpArgs.putInt("teamId", teamId);
				tmpArgs.putString("teamName", mItems.get(i).getName());
				tmpArgs.putString("fragmentTag", fragmentTag);
				tmpArgs.putString("code", getSubAppCode());
				Fragment newFragment = Fragment.instantiate(getActivity(), TeamOverview.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, fragmentTag, getFragmentTag());
				((SubTabFragmentHandler) getActivity()).setBackButton();
				
				// The tapped team is flagged as a favourite and moved to index 0; whichever item
				// then sits at index 3 is unflagged and removed from the app's favourites.
				// Example: with [A,B,C,D,E] and favourites A, B and C, tapping E (position 5, i =
				// 4) gives [E,A,B,C,D], and C loses its mark.
				mItems.get(i).setIsFavorite(true);
				getRalnovioApp().addFavoriteTeamId(mItems.get(i).getId());
				TeamItem team = mItems.get(i);
				mItems.remove(i);
				mItems.add(0, team); // Move clicked team to top of list
				if (mItems.size()>=4) {
					getRalnovioApp().removeFavoriteTeamId(mItems.get(3).getId());
					mItems.get(3).setIsFavorite(false);
				}
				// The adapter was built on this same list object, so notifying it redraws the new
				// order.
				mAdapter.notifyDataSetChanged();
			}
		});
		
		view.findViewById(R.id.edittext_container_container).setPadding(
				getRalnovioApp().getPaddingLeft(), 
				getRalnovioApp().getPaddingTop(), 
				getRalnovioApp().getPaddingRight(), 
				0);

		view.findViewById(R.id.edittext_container).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		
		((ImageView)view.findViewById(R.id.searchicon)).setImageResource(getRalnovioApp().getCommonImage("search_icon"));
		
		// The shared ImageLoader singleton is configured each time the view is built, with memory
		// and disk caching as the default for the adapter's displayImage calls.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		imageLoader.init(config);
		return view;
	}
	
	private class TeamsListAdapter extends ArrayAdapter<TeamItem> { 

		LayoutInflater mInflater;
		Context context;

		public TeamsListAdapter(Context context, 
				ArrayList<TeamItem> items) { 
			super(context, R.layout.teamlistitem, items); 
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService( 
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			View view;
			if (convertView == null) { 
				view = mInflater.inflate(R.layout.teamlistitem,
						parent, false);		 
			} else { 
				view = convertView;		 
			}
			
	    	Typeface titleFont = ((RalnovioApplication)context.getApplicationContext()).getTitleFont();
			((TextView)view.findViewById(R.id.title)).setText(mItems.get(position).getName()); 
			((TextView)view.findViewById(R.id.title)).setTypeface(titleFont);
			((TextView)view.findViewById(R.id.title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			((TextView)view.findViewById(R.id.title)).setMaxLines(1);
			((TextView)view.findViewById(R.id.title)).setSingleLine();
			((TextView)view.findViewById(R.id.text)).setText(mItems.get(position).getDescription()); 

			// A resource id above zero is shown as a placeholder while the thumbnail loads.
			// Otherwise the image is cleared, so a recycled row does not briefly show the previous
			// team's picture. Failed loads show the platform's delete icon.
			final int dummyImageId = ((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image");
			imageLoader.displayImage(mItems.get(position).getThumbnail(), (ImageView)view.findViewById(R.id.icon), null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					}
					else {
						((ImageView) view).setImageBitmap(null);
					}
				}
		
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					((ImageView) view).setImageResource(android.R.drawable.ic_delete);
				}
		
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			// Each row gets a new Drawable from the shared constant state, because one Drawable
			// instance cannot back several views: each view sets its own bounds and state on it.
			view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			
			return view; 
		} 
	} 
	
	@Override
	protected int getErrorMessageId() {
		return R.string.teams_get_error;
	}
}
