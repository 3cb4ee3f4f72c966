/*
 * Lists document categories for the request action ACTION_GET_DOCUMENTS, using the
 * HttpAdapterViewFragment base, and opens a Documents page for the tapped category.
 * onActivityCreated parses any JSON response the base holds into mItems. DocumentListAdapter,
 * built over that same list, shows one styled title row per category. A click passes that
 * category's documents and the sub-app code on to the next page under the same fragment tag.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.Document;
import com.ralnovio.models.DocumentCategory;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentCategories extends HttpAdapterViewFragment
{
	private DocumentListAdapter mAdapter;
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place rather than
	 * replaced once the adapter exists.
	 */
	private ArrayList<DocumentCategory> mItems = new ArrayList<DocumentCategory>();

	@Override
	protected int getLayoutId()
	{
		return R.layout.documentcategories;
	}

	@Override
	protected String getRequestAction()
	{
		return "ACTION_GET_DOCUMENTS";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mItems = new ArrayList<DocumentCategory>();
		setHeaderFooterHack(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getJsonResponse() != null)
		{
			// Clearing first keeps a repeated onActivityCreated with the same response from
			// doubling the categories.
			mItems.clear();
			addItems(getJsonResponse());
		}
	}
	
	protected DocumentListAdapter getAdapter()
	{
		// Created once over getItems(), so later changes to mItems show through this adapter.
		if (mAdapter == null)
			mAdapter = new DocumentListAdapter(getActivity(), getItems());
		
		return mAdapter;
	}
	
	protected ArrayList<DocumentCategory> getItems()
	{
		if (mItems == null)
			mItems = new ArrayList<DocumentCategory>();

		return mItems;
	}

	/**
	 * Expects categories as an array of objects with id, title and a files array, each file having
	 * id, title, description, icon, type and url. On a JSONException, parsing stops: categories
	 * already added stay, and the category being read is dropped along with its partial file list.
	 */
	protected void addItems(JSONObject jsonItems)
	{
		try
		{
			JSONArray jsonarray = jsonItems.getJSONArray("categories");
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject tmp = jsonarray.getJSONObject(i);
				JSONArray files = tmp.getJSONArray("files");
				ArrayList<Document> documentArray = new ArrayList<Document>();
				for (int j = 0; j < files.length(); j++)
				{
					JSONObject tmpFile = files.getJSONObject(j);
					documentArray.add(new Document(tmpFile.getInt("id"), tmpFile.getString("title"), tmpFile.getString("description"), tmpFile.getString("icon"), tmpFile
							.getString("type"), tmpFile.getString("url")));
				}
				mItems.add(new DocumentCategory(tmp.getInt("id"), tmp.getString("title"), documentArray));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listView = (ListView) getAdapterView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle tmpArgs = new Bundle();
				tmpArgs.putString("subAppCode", getSubAppCode());
				// Row positions are one ahead of mItems, so row 0 is never a category, and
				// position 3 reads mItems index 2. The documents are passed on as a Serializable
				// list.
				tmpArgs.putSerializable("items", mItems.get(position-1).getDocuments());

				Fragment newFragment = Fragment.instantiate(getActivity(), Documents.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, getFragmentTag());
				((SubTabFragmentHandler) getActivity()).setBackButton();
			}
		});
		
		return view;
	}

	@Override
	protected int getErrorMessageId()
	{
		return R.string.documents_get_error;
	}

	/***************************
	 * Special adapter class
	 ***************************/

	private class DocumentListAdapter extends ArrayAdapter<DocumentCategory>
	{
		/**
		 * Loaded once per adapter and applied to each newly inflated row.
		 */
		Typeface titleFont; 

		LayoutInflater mInflater;
		Context context;

		public DocumentListAdapter(Context context, ArrayList<DocumentCategory> items)
		{
			super(context, R.layout.newslistitem, items);
			titleFont = getRalnovioApp().getTitleFont();

			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Styling is applied only when a row is first inflated; recycled rows keep it and find
			// their title through the ViewHolder stored as the tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.documentcategorylistitem, parent, false);

				holder = new ViewHolder();

				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind with a new drawable from the shared constant state, so rows do not
			// share one drawable instance.
			convertView.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());

			holder.tvTitle.setText(this.getItem(position).getTitle());

			return convertView;
		}		
	}

	/**
	 * Caches the title view so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		TextView  tvTitle;
	}

}
