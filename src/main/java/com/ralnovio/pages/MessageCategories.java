package com.ralnovio.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.RalnovioGCMIntentService;
import com.ralnovio.MessageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.MessageCategoryItem;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the push message categories of the current sub app. Each row shows a title, an
 * unread-count badge and a checkbox that subscribes the category to push notifications. Tapping a
 * row opens the Messages fragment for that category.
 */
public class MessageCategories extends HttpAdapterViewFragment{
	//The Id for the Page
	public static final int PAGE_ID = 1912345669;
	
	//PRIVATE VARS
	private ArrayList<MessageCategoryItem> mItems;
	private MessageCategoryListAdapter mAdapter;
	/**
	 * Shared with the adapter. It is first loaded in the adapter constructor and reloaded in
	 * onFragmentResumeFromBackStack, so unread counts reflect messages opened since.
	 */
	ArrayList<Integer> mMessageIdsRead;
	
	/**
	 * For holding the display of Message Category Items.
	 */
	private class MessageCategoryListAdapter extends ArrayAdapter<MessageCategoryItem> {
		Context context;
	    Typeface mTitleFont;
	    LayoutInflater mInflater;
		
		public MessageCategoryListAdapter(Context context, ArrayList<MessageCategoryItem> items) {
	        super(context, R.layout.messagecategorylistitem, items);
	        this.context = context;
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        //Title Font
	        mTitleFont = getRalnovioApp().getTitleFont();
	        
	        //Read previously read messageIds in from file
	        mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Views are inflated and styled only for new rows. Recycled rows keep their styling
			// through the ViewHolder tag and only get new values below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.messagecategorylistitem, parent, false);
				holder = new ViewHolder();
				holder.cbMsgCatPush = (CheckBox)convertView.findViewById(R.id.cbMsgCatPush);
				holder.tvMessagesBadge = (TextView)convertView.findViewById(R.id.tv_messages_badge);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				
				//Set the color of listitems to the "Content Text" color
				RalnovioApplication app = getRalnovioApp();
				holder.tvTitle.setTextColor(Color.parseColor(
						app.getStyleContent().get("content_text")));
				//Style the Title tvTitle
				holder.tvTitle.setTextSize(((RalnovioApplication)context.getApplicationContext()).getInt("title_size"));
				holder.tvTitle.setTypeface(mTitleFont, Typeface.NORMAL);
				
				convertView.setTag(holder);
	        
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			//BG each time just in case it might change
			convertView.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			
			//Now Set the Values
			final MessageCategoryItem item = mItems.get(position);
			holder.tvTitle.setText(item.getTitle());
			
			//Now check if messageIds are read, and show/hide unread messages badge if necessary
			int numUnreadMessages = 0;
			ArrayList<Integer> messageIds = item.getMessageIds();
			// Unread means the id is missing from mMessageIdsRead. For example, ids [4, 7, 9] with
			// read [7] give a count of 2.
			for (int messageId : messageIds) {
				if (!mMessageIdsRead.contains(messageId))
					numUnreadMessages++;
			}
			if (numUnreadMessages > 0) {
				((RalnovioApplication)getActivity().getApplicationContext()).styleMessagesBadge(holder.tvMessagesBadge);
				holder.tvMessagesBadge.setText(String.valueOf(numUnreadMessages));
				// Both branches leave the badge GONE, so the count is set but not shown.
				holder.tvMessagesBadge.setVisibility(View.GONE);
			} else
				holder.tvMessagesBadge.setVisibility(View.GONE);
			
			final String regId = RalnovioGCMIntentService.getRegistrationId(getRalnovioApp());
			
			// A new listener is attached before setChecked. This keeps a recycled row from firing
			// the previous item's listener, but setChecked below still calls this listener with
			// the item's own state.
			holder.cbMsgCatPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final RalnovioApplication app = getRalnovioApp(); 
					// Subscribing needs the sub app to be in favorites. If it isn't, the checkbox
					// is flipped back, which fires this listener once more with the opposite
					// value, and a dialog explains why.
					if (app.getFavoriteByCode(getSubAppCode()) == null) {
						//The app has to be added to the favorites first
						buttonView.setChecked(!isChecked);
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setTitle(getResources().getString(R.string.first_add_to_favorites_dialog_title));
						alertDialog.setMessage(getResources().getString(R.string.first_add_to_favorites_dialog_msg));
						
						// Add the buttons
						alertDialog.setCancelable(true);
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//Do Nothing
								}
							});
						
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.show();
					} else {
						//Register or unregister this category for push notifications
						//first set global active or not
						RalnovioGCMIntentService.setNotificationsActive(getRalnovioApp(), isChecked);
						//then call server
						HttpRequestServiceHelper.registerCategory(getRalnovioApp(), getSubAppCode(), getSubAppCode(), regId, item.getId(), isChecked);
					}
				}
				
			});
			holder.cbMsgCatPush.setChecked(item.getActive());
		
			holder.tvTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMessages(item.getId(), item.getTitle(), false);
				}
			});
			return convertView;
		}
		
		private class ViewHolder {
			CheckBox cbMsgCatPush;
			TextView tvMessagesBadge;
			TextView tvTitle;
		}
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.message_categories_error;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.messagecategories;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_REGISTERED_CATS_BY_CODE";
	}
	
	@Override
	protected void performHttpRequest() {
		String regId = RalnovioGCMIntentService.getRegistrationId(getRalnovioApp());
		HttpRequestServiceHelper.getRegisteredCategoriesByCode(getRalnovioApp(), getSubAppCode(), getSubAppCode(), regId);
	}
	
	@Override
	protected MessageCategoryListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new MessageCategoryListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<MessageCategoryItem> getItems() {
		// Created lazily so that getAdapter and addItems always get the same list, even before the
		// first response.
		if (mItems == null) {
			mItems = new ArrayList<MessageCategoryItem>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject items) {
		try {
			final JSONArray categories = items.getJSONArray("categories");
			JSONObject category;
			// This set is never filled, so duplicate ids from the server are all added. Items are
			// appended to mItems, not replaced.
			Set<Integer> ids = new HashSet<Integer>();
			int id;
			String title;
			boolean active;
			// A JSONException on any entry stops the loop. Entries before it remain in mItems and
			// later ones are dropped.
			for (int i = 0; i < categories.length(); i++) {
				category = categories.getJSONObject(i);
				id = category.getInt("id");
				title = category.getString("title");
				// Only the value 1 counts as active. Any other integer means inactive.
				active = category.getInt("active") == 1 ? true : false;
				
				mItems.add(new MessageCategoryItem(
						id,
						title,
						active));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageId(PAGE_ID);
		setHeaderFooterHack(true);
		
		//Also add all categories to the push service in case we have none yet
		String regId = RalnovioGCMIntentService.getRegistrationId(getRalnovioApp());
		// This request is sent on every creation, before and apart from performHttpRequest. Its
		// response comes back through onHttpResponseSuccess with the same action.
		HttpRequestServiceHelper.getRegisteredCategoriesByCode(getRalnovioApp(), getSubAppCode(), getSubAppCode(), regId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		//Change the Title
		// Main, the other host, has no action bar
		if (getActivity() instanceof MessageActivity)
			((MessageActivity)getActivity()).getSupportActionBar().setTitle(
				getResources().getString(R.string.messages_title));
		
		getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//Don't forget the Header Footer Hack
				int i = position - 1;
				showMessages(
						mItems.get(i).getId(),
						mItems.get(i).getTitle(),
						false);
			}
		});
		
		//Set the color of the Intro-Text
		TextView cats_intro = (TextView)view.findViewById(R.id.message_categories_intro);
		cats_intro.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		return view;
	}
	
	/**
	 * Adds the Messages fragment over this one on the back stack. When
	 * removeCategoriesFromBackstack is true, the previous back stack entry is popped and this
	 * fragment is removed instead of hidden. Every call site shown passes false.
	 */
	private void showMessages(int categoryId, String title, boolean removeCategoriesFromBackstack) {
		String messagesFragmentTag = "messages";
		
		//Create Messages Fragment
		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("code", getSubAppCode());
		tmpArgs.putString("fragmentTag", messagesFragmentTag);
		tmpArgs.putInt("messageCategoryId", categoryId);
		tmpArgs.putString("title", title);
		Fragment newfragment = Fragment.instantiate(getActivity(), Messages.class.getName(), tmpArgs);
		
		//Get Handle for Current Fragment from the Activity
		FragmentManager fragmentManager = ((FragmentActivity)getActivity()).getSupportFragmentManager();
		// curFragment must be found under getFragmentTag(). If it is null, hide and remove would
		// fail.
		Fragment curFragment = fragmentManager.findFragmentByTag(getFragmentTag());

		if (removeCategoriesFromBackstack) {
			//Do NOT put MessageCategoriesFragment on the backstack
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		//Do the transaction of switching Fragments
		FragmentManager transactionManager = ((FragmentActivity)getActivity()).getSupportFragmentManager();
		FragmentTransaction transaction = transactionManager.beginTransaction();
		
		transaction.setCustomAnimations(
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right,
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		
		if (removeCategoriesFromBackstack) {
			//Remove MessageCategoriesFragment (We are still one level below in the navigation)
			transaction.remove(curFragment);
			transaction.hide(((SubTabFragmentHandler)getActivity()).getLastTabFragment());
		} else {
			transaction.hide(curFragment);
		}
		
		//add the Messages Fragment to the UI
		transaction.add(android.R.id.tabcontent, newfragment, messagesFragmentTag);
		
		// Pressing back pops this transaction, which removes Messages and shows the categories
		// again.
		transaction.addToBackStack(null);
		transaction.commit();
		
		((SubTabFragmentHandler)getActivity()).setBackButton();
	}
	
	@Override
	public void onResume() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(this);
		super.onResume();
	}
	
	/**
	 * Runs when Messages is popped. It rereads the read ids so badges drop messages opened
	 * meanwhile, then refetches the categories.
	 */
	public void onFragmentResumeFromBackStack() {
		((SubTabFragmentHandler)getActivity()).setSubTabFragment(this);
		
		//Re-read previously read messageIds in from file, and refresh adapter
		mMessageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		getAdapter().notifyDataSetChanged();
		refreshData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String response, JSONObject responseObj, Intent intentOrigin) {
		//Specific Handling for this Request
		if (requestAction.equals(getRequestAction())) {
			super.onHttpResponseSuccess(requestAction, response, responseObj, intentOrigin);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String response, JSONObject responseObj, Intent intentOrigin) {
		//Specific Handling for this Request
		if (requestAction.equals(getRequestAction())) {
			super.onHttpResponseError(requestAction, statusCode, response, responseObj, intentOrigin);
		}
	}
}
