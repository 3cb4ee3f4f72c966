/*
 * Supplies HttpAdapterViewFragment with the request action, error text, item list and adapter, and
 * parses each response's items into that list. At most one sponsor is unfolded at a time:
 * mOpenSponsorId holds its id, and a tap toggles it. notifyDataSetChanged then makes getView
 * redraw each row, showing or hiding its details by comparing ids. The open id survives recreation
 * through the saved instance state.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.Sponsor;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of sponsors fetched with ACTION_GET_SPONSORS, answered as
 * {"items":[{"id","title","thumb","image","excerpt","description"}]}. A row shows thumb, title and
 * excerpt; tapping it unfolds the large image and the description, tapping again folds it.
 */
public class Sponsors extends HttpAdapterViewFragment {

	private SponsorListAdapter mAdapter;
	private ArrayList<Sponsor> mItems;
	/** Id of the unfolded sponsor, 0 when none is. */
	private int mOpenSponsorId;

	@Override
	protected int getLayoutId() {
		return R.layout.sponsors;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_SPONSORS";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores which sponsor was unfolded; a fresh fragment starts with 0, so all rows are
			// folded.
			mOpenSponsorId = savedInstanceState.getInt("openSponsorId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("openSponsorId", mOpenSponsorId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected SponsorListAdapter getAdapter() {
		// Built once on the list from getItems, so sponsors later added to mItems show after
		// notifyDataSetChanged without a new adapter.
		if (mAdapter == null) {
			mAdapter = new SponsorListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<Sponsor> getItems() {
		// Created lazily, so the adapter and the parsing in addItems work on the same list.
		if (mItems == null) {
			mItems = new ArrayList<Sponsor>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// A missing key or wrong type throws and stops parsing at that entry; sponsors added
			// before it stay. New entries are appended without clearing the list.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				mItems.add(new Sponsor(tmp.getInt("id"), tmp.getString("title"),
						tmp.getString("thumb"), tmp.getString("image"),
						tmp.getString("excerpt"), tmp.getString("description")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int sponsorId = mItems.get(position).getId();
				// Toggle: with sponsor 7 open, tapping 7 gives 0 (all folded) and tapping 9 gives
				// 9, which folds 7 at the same time.
				mOpenSponsorId = sponsorId == mOpenSponsorId ? 0 : sponsorId;
				// Redraws every row so the old row folds and the new one unfolds.
				getAdapter().notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.sponsors_get_error;
	}

	private class SponsorListAdapter extends ArrayAdapter<Sponsor> {
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;

		public SponsorListAdapter(Context context, ArrayList<Sponsor> items) {
			super(context, R.layout.sponsoritem, items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageLoader = getRalnovioApp().getImageLoader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Font, colours and title size are applied only when a row is inflated; a recycled row
			// already has them.
			if (view == null) {
				view = mInflater.inflate(R.layout.sponsoritem, parent, false);
				TextView title = (TextView) view.findViewById(R.id.title);
				title.setTypeface(getRalnovioApp().getTitleFont());
				title.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				int textColor = Color.parseColor(getRalnovioApp().getStyleContent().get("content_text"));
				((TextView) view.findViewById(R.id.text)).setTextColor(textColor);
				((TextView) view.findViewById(R.id.description)).setTextColor(textColor);
			}
			// Each row gets its own copy of the list item background, so row states stay apart.
			view.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());

			Sponsor sponsor = getItem(position);
			((TextView) view.findViewById(R.id.title)).setText(sponsor.getTitle());
			((TextView) view.findViewById(R.id.text)).setText(Html.fromHtml(sponsor.getExcerpt()));
			mImageLoader.displayImage(sponsor.getThumb(), (ImageView) view.findViewById(R.id.icon));

			View details = view.findViewById(R.id.details);
			// Details are set or hidden on every call, because a recycled row may still carry
			// another sponsor's unfolded state.
			if (sponsor.getId() == mOpenSponsorId) {
				((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(sponsor.getDescription()));
				// The large image is loaded only for the unfolded row.
				mImageLoader.displayImage(sponsor.getImage(), (ImageView) view.findViewById(R.id.image));
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
