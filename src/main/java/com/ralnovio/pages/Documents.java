/*
 * Shows a list of documents passed in the fragment arguments and downloads a document through the
 * system DownloadManager when its row is tapped. onCreate reads the list and wraps it in
 * DocumentListAdapter. onCreateView builds and styles the ListView once, caches it in mView, and
 * attaches a click listener that enqueues the tapped item's URL. The adapter inflates and styles
 * each row once and keeps its subviews in a ViewHolder tag. On every bind it sets the title, the
 * HTML description and an icon loaded by the shared ImageLoader behind a placeholder.
 */
package com.ralnovio.pages;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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

import com.ralnovio.models.Document;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

public class Documents extends RalnovioPage {

	/**
	 * Backing list shared with the adapter; click positions index into it directly, so it must
	 * keep the same order as the adapter's rows.
	 */
	private ArrayList<Document> items;
	private DocumentListAdapter adapter;
	private View mView;
	
	/**
	 * Fetched again on each click; enqueue then holds the ID that DownloadManager returned for the
	 * most recent request.
	 */
	private DownloadManager dm;
	private long enqueue;

	@Override
	protected int getLayoutId() {
		return R.layout.menuitems;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments an empty list is used; otherwise the "items" entry is cast unchecked
		// to the document list.
		items = (ArrayList<Document>) (getArguments() != null ? getArguments().get("items") : new ArrayList<Document>());
		adapter = new DocumentListAdapter(getActivity(), items);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view and list setup are built only on the first call; later calls return the cached
		// view, so the adapter and click listener are attached once.
		if (mView == null) {
			mView = super.onCreateView(inflater, container, savedInstanceState);

			ListView lv = (ListView) mView.findViewById(R.id.mlist);
			lv.setAdapter(adapter);
	
			lv.setDividerHeight(0);			
			// Apply background margins
			lv.setPadding(
						getRalnovioApp().getPaddingLeft(),
						getRalnovioApp().getPaddingTop(),
						getRalnovioApp().getPaddingRight(),
						getRalnovioApp().getPaddingBottom()
					);
			// Apply divider height
			lv.setDivider(getResources().getDrawable(android.R.color.transparent));
			// A transparent divider with the app's spacing height turns the dividers into plain
			// gaps between rows.
			lv.setDividerHeight(getRalnovioApp().getPaddingBetween());
		
			lv.setHeaderDividersEnabled(false);
			lv.setFooterDividersEnabled(false);
			lv.setFadingEdgeLength(0);
			lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {				
					dm = (DownloadManager)Documents.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	
					// The list position indexes items directly.
					// VISIBILITY_VISIBLE_NOTIFY_COMPLETED keeps the notification shown while
					// downloading and after completion.
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(items.get(position).getUrl()));
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	
					enqueue = dm.enqueue(request);
				}
			});
		}
		
		// Fix background
		mView.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));

		return mView;
	}
	
	private class DocumentListAdapter extends ArrayAdapter<Document> {
		LayoutInflater mInflater;
		Context context;
		Typeface titleFont;
		ImageLoader imageLoader;
		
		public DocumentListAdapter(Context context, ArrayList<Document> items) {
			super(context, R.layout.documentlistsubitem, items);
			
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			titleFont = getRalnovioApp().getTitleFont();
			imageLoader = getRalnovioApp().getImageLoader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A new row is inflated and styled once; a recycled row reuses the ViewHolder stored
			// as its tag, so the font, colour and size setup is skipped on rebinds.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newslistitem, parent, false);

				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvTitle.setTypeface(titleFont);
				holder.tvTitle.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
				holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
				holder.tvTitle.setMaxLines(1);
				holder.tvTitle.setSingleLine();
				holder.tvText = (TextView) convertView.findViewById(R.id.text);
				holder.tvText.setMaxLines(5);
				holder.tvText.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
				convertView.setTag(holder);
			} else {
	            holder = (ViewHolder) convertView.getTag();
			}			
			
			// Listitem color
			convertView.setBackgroundDrawable(getRalnovioApp().getListItemBackground().getConstantState().newDrawable());
			
			// The row background is a fresh drawable from the shared one's constant state, so rows
			// do not share one Drawable instance; the title and description are rebound on every
			// call, with the description parsed as HTML.
			holder.tvTitle.setText(getItem(position).getTitle());
			holder.tvText.setText(Html.fromHtml(getItem(position).getDescription()));
			
			int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			// While loading, the placeholder is shown when dummyImageId is positive and the image
			// is cleared otherwise; on failure the same URI is requested again with the loader's
			// default options and no listener.
			imageLoader.displayImage(getItem(position).getIcon(), holder.ivIcon, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0)
						((ImageView) view).setImageResource(dummyImageId);
					else
						((ImageView) view).setImageBitmap(null);
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageLoader.displayImage(imageUri, (ImageView) view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Holds a row's subviews so that getView avoids findViewById on recycled rows.
	 */
	private class ViewHolder {
	    ImageView ivIcon;
	    TextView tvTitle;
	    TextView tvText;
    }
}
