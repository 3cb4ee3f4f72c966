/*
 * Requests ACTION_GET_TWITTER_USERNAME and then swaps itself out for the page that fits the reply.
 * A reply with "tweets" opens TwitterSingleTimeline and one with "url" opens TwitterWebView, both
 * through the activity's SubTabFragmentHandler.replaceFragment. title, image, text and items
 * survive recreation through the saved-state bundle. onResume uses title, image and items to
 * choose between showing the spinner, loading, or removing the spinner.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AboutItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitter3 extends HttpFragment
{
    private LinearLayout itemcontainer;
    private TextView empty_list_view_message;
    private String title;
    private ArrayList<AboutItem> items;
    private String text;
    private ImageView mImage;
    private String image;
    private LinearLayout textcontainer;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activiteitenbank;
    }

    @Override
    protected String getRequestAction()
    {
        return "ACTION_GET_TWITTER_USERNAME";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields after recreation; on a first start they get empty values, which
        // onResume reads as nothing loaded.
        if (savedInstanceState != null) {
            image = savedInstanceState.getString("image");
            text = savedInstanceState.getString("text");
            title = savedInstanceState.getString("title");
            items =  (ArrayList<AboutItem>) savedInstanceState.get("items");
        } else {
            image = "";
            text = "";
            title = "";
            items =  new ArrayList<AboutItem>();
        }
    }
    
    /**
     * Stores the same four values onCreate restores, with items written as a Serializable
     * ArrayList.
     */
    @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("image", image);
            outState.putString("text", text);
            outState.putString("title", title);
            outState.putSerializable("items", items);

            super.onSaveInstanceState(outState);
        }

    
    /**
     * A running request for this action shows the spinner. Otherwise data loads only when title,
     * image and items are all empty, and in every other case the spinner is removed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        //check if is currently requesting.
        if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
            // Start Spinner
            startSpinner();
        }
        else if (title.equals("") && image.equals("") && items.size() == 0){
            // Reload all data
            loadData();
        }
        else {
            // End Spinner
            removeSpinner();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set Background color
        v.setBackgroundResource(getResources().getColor(R.color.transparent));
        
        return v;
    }

    /**
     * Acts only on ACTION_GET_TWITTER_USERNAME replies; for any other action nothing runs, the
     * superclass handler included.
     */
    @Override
    public void onHttpResponseSuccess(String action, String responseRaw, JSONObject responseObj, Intent responseIntent) {
        Log.i("Twitter", "http response success");
        if (action.equals("ACTION_GET_TWITTER_USERNAME")) {
            if (responseObj != null) {
                try {
                    // When a reply has both keys, "tweets" wins and the URL is ignored; a null
                    // object, or a reply with neither key, replaces nothing.
                    if (responseObj.has("tweets")) {
                        String fragmentTag = "TwitterSingleTimeline"; 
                        Bundle tmpArgs = new Bundle();
                        // A Bundle has no JSON type, so the array travels as its JSON text,
                        // together with the new page's fragmentTag and the sub-app code.
                        tmpArgs.putString("tweets", responseObj.getJSONArray("tweets").toString());
                        tmpArgs.putString("fragmentTag", fragmentTag);
                        tmpArgs.putString("code", getSubAppCode());
                        Fragment newFragment = Fragment.instantiate(getActivity(), TwitterSingleTimeline.class.getName(), tmpArgs);
                        
                        getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
                        ((SubTabFragmentHandler)getActivity()).replaceFragment(newFragment, fragmentTag,getFragmentTag());
                        
                    } else if (responseObj.has("url")) {
                        
                        String fragmentTag = "TwitterWebView"; 
                        Bundle tmpArgs = new Bundle();
                        tmpArgs.putString("url", responseObj.getString("url"));
                        tmpArgs.putString("fragmentTag", fragmentTag);
                        tmpArgs.putString("code", getSubAppCode());
                        Fragment newFragment = Fragment.instantiate(getActivity(), TwitterWebView.class.getName(), tmpArgs);
                        
                        getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
                        ((SubTabFragmentHandler)getActivity()).replaceFragment(newFragment, fragmentTag,getFragmentTag());
                        
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The superclass handler runs after any replacement was requested, and also when
            // reading the JSON failed.
            super.onHttpResponseSuccess(action, responseRaw, responseObj, responseIntent);
        }
    }

    @Override
    protected int getErrorMessageId()
    {
        return R.string.twitter_get_error;
    }
    
}
