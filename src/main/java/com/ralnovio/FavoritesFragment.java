/*
 * Shows the user's saved favorites as a list of rows with a logo and a one-line name, styled with
 * colors and sizes from the application's common settings. onCreate reads the favorites and builds
 * the adapter, onCreateView wires the list, its empty message and the tap handler, and onResume
 * rereads the favorites and refills the adapter so changes made elsewhere appear on return.
 * Tapping a row asks the hosting AppSelectActivity to log into that entry by code and name; the
 * HTTP callbacks do nothing.
 */
package com.ralnovio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.pages.RalnovioPage;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavoritesFragment extends RalnovioPage implements HttpResponseHandler {

    private FavoriteListAdapter mAdapter;

    private ArrayList<FavoritesItem> mItems;

    protected int getLayoutId(){
        return R.layout.favoritesfragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItems = getRalnovioApp().readFavorites();

        mAdapter = new FavoriteListAdapter(getActivity(), mItems);

    }


    /**
     * On API 11 and later it resolves the theme's actionBarSize attribute and converts it to
     * pixels for this display; if the attribute doesn't resolve, the result stays 0.
     */
    public int getActionBarHeight() {

        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }
        } else {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return actionBarHeight;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.favoritesfragment, container, false);

        // Starts the list one action bar height below the top of the view.
        view.setPadding(0, getActionBarHeight(), 0, 0);

        ListView listView = (ListView) view.findViewById(R.id.mlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes mItems directly, which matches the adapter because onResume fills
            // the adapter from the same mItems in the same order.
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                ((AppSelectActivity)getActivity()).logintoSubapp(mItems.get(position).getCode(), mItems.get(position).getName(), false, "");
            }
        });

        listView.setDividerHeight(10);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setAdapter(mAdapter);

        TextView emptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
        emptyListView.setTextColor(getRalnovioApp().getCommonColor("text_at_background"));
        // The ListView shows this message instead of rows whenever the adapter holds no items.
        listView.setEmptyView(emptyListView);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        mItems = getRalnovioApp().readFavorites();
        mAdapter.clear();

        // ArrayAdapter.addAll exists only from API 11, so older versions add the items one by one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < mItems.size(); i++){
                mAdapter.add(mItems.get(i));
            }
        } else {
            mAdapter.addAll(mItems);
        }

        mAdapter.notifyDataSetChanged();
    }

    private class FavoriteListAdapter extends ArrayAdapter<FavoritesItem> {
        LayoutInflater mInflater;

        public FavoriteListAdapter(Context context, final ArrayList<FavoritesItem> items) {
            // The list passed here becomes the adapter's backing list, which clear and add/addAll
            // in onResume modify.
            super(context, R.layout.suggestionlistitem, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // With no recycled row, a new one is inflated and its views and fixed text styling are
            // cached in a ViewHolder tag; recycled rows reuse that holder and keep their styling.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.suggestionlistitem, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.logo);

                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.tvTitle.setTextColor(getRalnovioApp().getCommonColor("search_result_text"));
                holder.tvTitle.setTextSize(getRalnovioApp().getCommonInt("suggestions_text_size"));
                holder.tvTitle.setMaxLines(1);
                holder.tvTitle.setSingleLine();

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GradientDrawable mGDRegular = new GradientDrawable();
            mGDRegular.setColor(getRalnovioApp().getCommonColor("search_result_background"));
            mGDRegular.setCornerRadius(10);

            GradientDrawable mGDHighlight = new GradientDrawable();
            mGDHighlight.setColor(getRalnovioApp().getCommonColor("search_result_background_selected"));
            mGDHighlight.setCornerRadius(10);

            StateListDrawable listColor = new StateListDrawable();
            listColor.addState(new int[] {android.R.attr.state_pressed}, mGDHighlight);
            listColor.addState(new int[] {android.R.attr.state_focused}, mGDHighlight);
            listColor.addState(new int[] {android.R.attr.state_selected}, mGDHighlight);
            // StateListDrawable uses the first entry whose states match, so the empty set, which
            // matches anything, must come last; a pressed row hits the first entry and shows the
            // highlight color.
            listColor.addState(new int[] {}, mGDRegular);
            convertView.setBackgroundDrawable(listColor.getConstantState().newDrawable());

            // Name and logo are set on every call because a recycled row still shows the previous
            // item's values.
            holder.tvTitle.setText(getItem(position).getName());
            holder.ivIcon.setImageBitmap(getRalnovioApp().getLogo(getItem(position).getCode()));

            return convertView;
        }
    }

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, final Intent data) {

    }

    /**
     * Holds a row's views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent data) {
    }
}
