/*
 * Shows one sub-app's messages as a list and opens a single message when a row is tapped. The base
 * fragment calls performHttpRequest, which picks a category-specific or generic request, and the
 * JSON reply reaches addItems, which appends MessageItem objects to mItems. The lazily built
 * MessageListAdapter renders that same list. A click builds arguments from mItems, hides this
 * fragment and adds a Message fragment on the back stack. The category id and title come from the
 * fragment arguments or from saved state, and onSaveInstanceState writes them back so a recreated
 * fragment keeps them.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.MessageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.MessageItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends HttpAdapterViewFragment {
	public static final int PAGE_ID = 1912345670;

	private int mCategoryId;
	ArrayList<Integer> mMessageIdsRead;
	private MessageListAdapter mAdapter;
	private String pageTitle;
	private ArrayList<MessageItem> mItems;

	@Override
	protected int getLayoutId() {
		return R.layout.messages;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MESSAGES";
	}

	@Override
	protected MessageListAdapter getAdapter() {
		// Created once and reused, so every refresh updates the same adapter that is bound to the
		// list. It wraps the list returned by getItems, so rows added to mItems show after
		// notifyDataSetChanged.
		if (mAdapter == null) {
			mAdapter = new MessageListAdapter(getActivity(), getItems());
		}

		return mAdapter;
	}

	@Override
	protected ArrayList<MessageItem> getItems() {
		// Lazily created so that getAdapter and addItems share one list instance no matter which
		// runs first.
		if (mItems == null) {
			mItems = new ArrayList<MessageItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray;

			// The key must match the request chosen in performHttpRequest: a positive category id
			// asks for one category and reads "messages", while zero or a negative id uses the
			// generic action and reads "items".
			if (mCategoryId > 0) {
				jsonarray = jsonItems.getJSONArray("messages");
			} else {
				jsonarray = jsonItems.getJSONArray("items");
			}

			// Entries are appended and never cleared here, so repeated calls accumulate. A
			// JSONException stops the loop but keeps the entries added before the bad one.
			for (int i = 0; i < jsonarray.length(); ++i) {
				JSONObject tmp = jsonarray.getJSONObject(i);

				mItems.add(new MessageItem(tmp.getInt("id"), tmp
						.getString("title"), tmp.getString("content"), tmp
						.getString("date")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPageId(PAGE_ID);

		// Saved state takes precedence over the arguments. On first creation the arguments must be
		// present, or getArguments() returns null.
		if (savedInstanceState != null) {
			mCategoryId = savedInstanceState.getInt("messageCategoryId");
			pageTitle = savedInstanceState.getString("title");
		} else {
			mCategoryId = getArguments().getInt("messageCategoryId");
			pageTitle = getArguments().getString("title");
		}
		setHeaderFooterHack(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("messageCategoryId", mCategoryId);
		outState.putString("title", pageTitle);
		super.onSaveInstanceState(outState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Main, the other host, has no action bar
		if (getActivity() instanceof MessageActivity)
			((MessageActivity) getActivity()).getSupportActionBar().setTitle(
				pageTitle);
		AdapterView listview = getAdapterView();

		// after getting the full view, clicking on one of the items should open
		// the next screen with message details
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// parent list header view
				int i = position - 1;
				Log.i("Messages", "click!");
				String messageFragmentTag = "message";
				Bundle tmpArgs = new Bundle();
				tmpArgs.putString("code", getSubAppCode());
				tmpArgs.putString("fragmentTag", messageFragmentTag);
				tmpArgs.putInt("messageId", mItems.get(i).getId());
				tmpArgs.putString("messageTitle", mItems.get(i).getTitle());
				tmpArgs.putString("messageContent", mItems.get(i).getContent());
				Fragment newfragment = Fragment.instantiate(getActivity(),
						Message.class.getName(), tmpArgs);
				Fragment curFragment = getActivity()
						.getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right,
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				// The list is hidden rather than removed, so popping the back stack shows it again
				// with its state intact.
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment,
						messageFragmentTag);
				transaction.addToBackStack(null);
				transaction.commit();
				((SubTabFragmentHandler) getActivity()).setBackButton();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		// on resume set subtab fragment on activity
		((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
		super.onResume();
	}

	// pops here from the backstack
	public void onFragmentResumeFromBackStack() {
		// refresh view, this list can have updated so force redrawing.
		((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
		// The read-message ids are reloaded because the detail screen just closed may have changed
		// them; the adapter is then redrawn and the data fetched again.
		mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		getAdapter().notifyDataSetChanged();
		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class MessageListAdapter extends ArrayAdapter<MessageItem> {
		Typeface mTitleFont;
		Context context;
		LayoutInflater mInflater;
		/**
		 * Indexed by Calendar.MONTH, which counts from 0, so a date in March (MONTH 2) shows the
		 * third entry.
		 */
		String[] mMonthNames = { getString(R.string.month_jan),
				getString(R.string.month_feb), getString(R.string.month_maa),
				getString(R.string.month_apr), getString(R.string.month_mei),
				getString(R.string.month_jun), getString(R.string.month_jul),
				getString(R.string.month_aug), getString(R.string.month_sep),
				getString(R.string.month_okt), getString(R.string.month_nov),
				getString(R.string.month_dec) };

		public MessageListAdapter(Context context,
				ArrayList<MessageItem> messages) {
			super(context, R.layout.messagelistitem, messages);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The ids are loaded only if nothing has loaded them yet;
			// onFragmentResumeFromBackStack replaces them later.
			if (mMessageIdsRead == null) {
				mMessageIdsRead = getRalnovioApp().readMessageIdsRead(
						getSubAppCode());
			}
			mTitleFont = getRalnovioApp().getTitleFont();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are styled only when first inflated; recycled rows keep their colours and
			// sizes and only get new text.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.messagelistitem,
						parent, false);
				holder = new ViewHolder();
				holder.tvDate = (TextView) convertView.findViewById(R.id.date);
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				// Color.parseColor throws IllegalArgumentException if the style entry is not a
				// valid colour string.
				holder.tvDate.setTextColor(Color
						.parseColor(getRalnovioApp().getStyleContent()
								.get("content_text")));
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.tvText.setTextColor(Color
						.parseColor(getRalnovioApp().getStyleContent()
								.get("content_text")));

				holder.tvTitle.setTextColor(Color
						.parseColor(getRalnovioApp().getStyleContent()
								.get("content_title")));
				holder.tvTitle.setTextSize(((RalnovioApplication) context
						.getApplicationContext()).getInt("title_size"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each row gets its own copy from the shared constant state, because a single Drawable
			// instance cannot be the background of several views at once.
			convertView.setBackgroundDrawable(getRalnovioApp()
					.getListItemBackground().getConstantState().newDrawable());

			// Here the position has no header offset, unlike the click listener.
			MessageItem item = mItems.get(position);

			Calendar date = item.getDate();
			// The date cell shows the day number, a line break and the month name, e.g. "7\n"
			// followed by the seventh-month entry for 7 July.
			holder.tvDate.setText(new StringBuilder().append(
					date.get(Calendar.DAY_OF_MONTH)).append("\n").append(
					mMonthNames[date.get(Calendar.MONTH)]));

			holder.tvText.setText(item.getContent());
			holder.tvTitle.setText(item.getTitle());
			// The style is reset on every bind so a recycled row never keeps a different typeface
			// style.
			holder.tvDate.setTypeface(null, Typeface.NORMAL);
			holder.tvText.setTypeface(null, Typeface.NORMAL);

			holder.tvTitle.setTypeface(null, Typeface.NORMAL);

			return convertView;
		}

		private class ViewHolder {
			TextView tvDate;
			TextView tvText;
			TextView tvTitle;
		}
	}

	@Override
	protected void performHttpRequest() {
		// Same category test as addItems, so the request and the JSON key it expects stay paired.
		if (mCategoryId > 0) {
			HttpRequestServiceHelper.getMessages(getRalnovioApp(),
					getSubAppCode(), getPageId(), mCategoryId);
		} else {
			HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(),
					getSubAppCode(), getPageId(),
					"ACTION_GET_MESSAGES");
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.messages_error;
	}

}
