/*
 * Fetches news items and their categories, lists the items, and opens a NewsItem page when one is
 * tapped. addItems keeps two lists: mItems holds every parsed item, and mSelectedItems holds only
 * items whose category is not in the app's unfavourite ids. getItems returns mSelectedItems, so
 * the adapter shows only the filtered list. Parsed categories feed a NewsDrawer in the right
 * drawer and enable the settings menu item. updateList later refilters mItems after the
 * unfavourite ids change. A stored JSON response lets onCreate and onActivityCreated rebuild the
 * lists after recreation without a new request.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.RalnovioPageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.NewsCategory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends HttpAdapterViewFragment {
	/**
	 * Set only when the host is a RalnovioPageActivity. It stays null in other hosts, which
	 * disables the drawer and the refresh hand-off.
	 */
	private RalnovioPageActivity mActivity;
	private MenuItem actionItemSettings;
	private NewsListAdapter mAdapter;
	private ArrayList<com.ralnovio.models.NewsItem> mItems = new ArrayList<com.ralnovio.models.NewsItem>();
	private ArrayList<NewsCategory> mCategories = new ArrayList<NewsCategory>();
	/**
	 * Category ids the user marked as unfavourite, read from the application. They drive both item
	 * filtering and the favourite flag of each NewsCategory.
	 */
	List<Integer> mUnfavNewsCatIds = new ArrayList<Integer>();
	private ArrayList<com.ralnovio.models.NewsItem> mSelectedItems;

	@Override
	protected int getLayoutId() {
		return R.layout.news;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_NEWS";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When state is restored, categories are rebuilt from the stored response. mActivity is
		// already set by onAttach at this point, so the drawer can be loaded here too.
		mCategories = new ArrayList<NewsCategory>();
		if (savedInstanceState != null) {
			JSONObject jsonResponse = getJsonResponse();
			if (jsonResponse != null) {
				parseCategories(jsonResponse);
			}
		}
		setHeaderFooterHack(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof RalnovioPageActivity)
			mActivity = (RalnovioPageActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The ids are read before addItems runs, so filtering uses the current preferences.
		mUnfavNewsCatIds = getRalnovioApp().getUnFavoriteNewsCategoryIds();
		// rebuild the item and category lists from a previously stored json
		// response
		if (getJsonResponse() != null) {
			// All three lists are cleared first so rebuilding from the stored response does not
			// duplicate entries.
			mItems.clear();
			getItems().clear();
			mCategories.clear();
			addItems(getJsonResponse());
		}

	}

	@Override
	protected NewsListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new NewsListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<com.ralnovio.models.NewsItem> getItems() {
		// mSelectedItems is the list the adapter and click handler use; mItems is only the
		// unfiltered source for updateList.
		if (mSelectedItems == null) {
			mSelectedItems = new ArrayList<com.ralnovio.models.NewsItem>();
		}
		return mSelectedItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); ++i) {
				JSONObject tmp = jsonarray.getJSONObject(i);

				// A missing "categoryid", "itemid" or other required key throws JSONException.
				// That ends parsing, and categories are then not parsed either.
				int catId = tmp.getInt("categoryid");
				// Two separate NewsItem objects with equal values are built, one kept in the full
				// list and one in the shown list. "url" is optional and becomes null when absent.
				mItems.add(new com.ralnovio.models.NewsItem(tmp.getInt("itemid"), tmp
						.getString("excerpt"), tmp.getString("thumbnail"), tmp
						.getString("content"), tmp.getString("title"), tmp
						.getLong("date"), (tmp.has("url") ? tmp
						.getString("url") : null), tmp.getString("caption"),
						catId));
				// only items of categories not marked as unfavorite are shown
				if (!mUnfavNewsCatIds.contains(catId)) {
					mSelectedItems.add(new com.ralnovio.models.NewsItem(tmp.getInt("itemid"), tmp
							.getString("excerpt"),
							tmp.getString("thumbnail"), tmp
									.getString("content"), tmp
									.getString("title"), tmp.getLong("date"),
							(tmp.has("url") ? tmp.getString("url") : null), tmp
									.getString("caption"), catId));
				}
			}

			// Get categories
			parseCategories(jsonItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseCategories(JSONObject jsonItems) {
		try {
			// Categories are replaced only when the key exists; a response without it keeps the
			// previous categories.
			if (jsonItems.has("categories")) {
				mCategories.clear();
				JSONArray categoryArray = jsonItems.getJSONArray("categories");
				for (int i = 0; i < categoryArray.length(); ++i) {
					JSONObject tmp = categoryArray.getJSONObject(i);

					// The third argument is true when the category is not unfavourite, so a
					// category with id 4 listed in mUnfavNewsCatIds is created with false.
					mCategories.add(new NewsCategory(tmp.getInt("id"), tmp
							.getString("title"), !mUnfavNewsCatIds
							.contains(tmp.getInt("id"))));

				}
				// The settings item is only enabled once categories exist; if the menu is not yet
				// created, onPrepareOptionsMenu enables it later.
				// the category drawer is the page screen's: Main has none
				if (mCategories.size() > 0 && mActivity != null) {
					loadDrawer();
					if (actionItemSettings != null) {
						actionItemSettings.setEnabled(true);
						actionItemSettings.setVisible(true);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) getAdapterView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// parent list header view
				int i = position - 1;
				Bundle tmpArgs = new Bundle();
				tmpArgs.putString("thumbnail", mSelectedItems.get(i)
						.getThumbnail());
				tmpArgs.putString("title", mSelectedItems.get(i).getTitle());
				tmpArgs.putString("content", mSelectedItems.get(i).getContent());
				tmpArgs.putLong("timestamp", mSelectedItems.get(i)
						.getTimestamp());
				tmpArgs.putString("url", mSelectedItems.get(i).getUrl());
				tmpArgs.putString("caption", mSelectedItems.get(i).getCaption());
				tmpArgs.putString("subAppCode", getSubAppCode());
				Fragment newFragment = Fragment.instantiate(getActivity(),
						NewsItem.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(
						newFragment, null, getFragmentTag());
				((SubTabFragmentHandler) getActivity()).setBackButton();
			}
		});
		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.news_get_error;
	}

	public void loadDrawer() {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		String fragmentTag = "news_drawer";
		// An existing drawer found by tag is only shown again, not rebuilt with the new
		// categories.
		Fragment f = fm.findFragmentByTag(fragmentTag);

		if (f == null) {
			f = NewsDrawer.newInstance(mCategories);
			ft.add(R.id.right_drawer, f, fragmentTag);
		}
		ft.show(f);
		ft.commit();
	}

	/**
	 * Rebuilds the shown list from mItems using freshly read unfavourite ids. The categories
	 * argument is not read. For example, items in categories 1, 2 and 3 with 2 unfavourite leave
	 * only the items of 1 and 3. Without an application nothing changes.
	 */
	public void updateList(ArrayList<NewsCategory> categories) {
		if (getRalnovioApp() != null) {
			mSelectedItems.clear();
			mUnfavNewsCatIds = getRalnovioApp().getUnFavoriteNewsCategoryIds();
			for (int i = 0; i < mItems.size(); i++) {
				if (!mUnfavNewsCatIds.contains(mItems.get(i).getCategoryId())) {
					mSelectedItems.add(mItems.get(i));
				}
			}

			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items from other fragments or earlier inflations from appearing
		// twice.
		menu.clear();
		inflater.inflate(R.menu.news, menu);

		Drawable refreshIcon = getRalnovioApp().getDrawableIcon(getSubAppCode(),
				"android_refresh");
		// MULTIPLY tints the icon with the style colour; parseColor throws if the style entry is
		// not a valid colour.
		refreshIcon.setColorFilter(Color.parseColor(getRalnovioApp()
				.getStyleContent().get("header_icon_overlay")),
				PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_refresh).setIcon(refreshIcon);
		if (mActivity != null)
			mActivity.setActionBarItemRefresh(menu.findItem(R.id.action_refresh));

		// Kept so parseCategories can enable the item if categories arrive after the menu is
		// created.
		actionItemSettings = menu.findItem(R.id.action_settings);
		Drawable settingsIcon = getRalnovioApp().getDrawableIcon(getSubAppCode(),
				"android_settings");
		settingsIcon.setColorFilter(Color.parseColor(getRalnovioApp()
				.getStyleContent().get("header_icon_overlay")),
				PorterDuff.Mode.MULTIPLY);

		actionItemSettings.setIcon(settingsIcon);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// actionItemSettings is set by onCreateOptionsMenu, which runs before this method, so it
		// is non-null here.
		if (mCategories != null && mCategories.size() > 0) {
			actionItemSettings.setEnabled(true);
			actionItemSettings.setVisible(true);
		}
	}

	private class NewsListAdapter extends ArrayAdapter<com.ralnovio.models.NewsItem> {
		Typeface titleFont;
		Context context;
		LayoutInflater mInflater;
		ImageLoader imageLoader;

		public NewsListAdapter(Context context, ArrayList<com.ralnovio.models.NewsItem> news) {
			super(context, R.layout.newslistitem, news);

			titleFont = getRalnovioApp().getTitleFont();
			imageLoader = getRalnovioApp().getImageLoader();

			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Styling happens only for new rows; sizes are in dip, titles are single-line and
			// excerpts are cut to five lines.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newslistitem, parent,
						false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);

				holder.tvTitle
						.setTextColor(Color
								.parseColor(getRalnovioApp()
										.getStyleContent().get(
												"content_title")));
				holder.tvTitle.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvText.setMaxLines(5);
				holder.tvText
						.setTextColor(Color
								.parseColor(getRalnovioApp()
										.getStyleContent().get("content_text")));

				holder.tvText.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						getRalnovioApp().getInt("regular_text_size"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each row gets its own drawable copy, since one Drawable cannot back several views.
			convertView.setBackgroundDrawable(getRalnovioApp()
					.getListItemBackground().getConstantState().newDrawable());
			holder.tvTitle.setText(getItem(position).getTitle());
			// Excerpts contain HTML markup, which is rendered into styled text rather than shown
			// raw.
			holder.tvText.setText(Html.fromHtml(getItem(position).getExcerpt()));

			// A lookup result of zero or less means no placeholder image exists, and the start
			// callback then clears the image instead.
			final int dummyImageId = getRalnovioApp().getDrawableImage(
					"dummy_image");
			imageLoader.displayImage(getItem(position).getThumbnail(),
					holder.ivIcon, null, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Runs when loading starts, so a recycled row never shows the previous
							// row's picture while the new one loads.
							if (dummyImageId > 0) {
								((ImageView) view).setImageResource(dummyImageId);
							} else {
								((ImageView) view).setImageBitmap(null);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// On failure the same URI is requested again through the overload
							// without this listener, so that second attempt shows no placeholder.
							imageLoader.displayImage(imageUri,
									(ImageView) view);
						}
					});
			return convertView;
		}

		private class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvText;
		}
	}
}
