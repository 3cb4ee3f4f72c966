/*
 * A base fragment that loads page data through the request service and shows a rotating spinner
 * while it waits. loadData starts the spinner when mHasSpinner is set, then calls
 * performHttpRequest, which hands the sub-app code, the page id and the subclass's request action
 * to HttpRequestServiceHelper. refreshData sends the same request only if none is already counted
 * for the page id, or for the action when the page id is 0. The HttpResponseHandler callbacks stop
 * the spinner and show a toast on error. The code, page id and tag come from the arguments on
 * first creation and from saved state afterwards, and the inflated view is kept between
 * onCreateView calls.
 */
package com.ralnovio.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.pages.RalnovioPage;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * Extend this class for fetching data from webserver
 */
public abstract class HttpFragment extends RalnovioPage implements HttpResponseHandler {

    /**
     * Set only by findAndSetSpinner. startSpinner and removeSpinner use it without a null check,
     * so while mHasSpinner is true the layout must contain the view with id
     * empty_list_view_spinner.
     */
    private ImageView mSpinnerView;
    private View mView;
    private String mSubAppCode;
    private int mPageid;
    /**
     * This must be switched off before onCreateView runs if the layout has no spinner view,
     * because onCreateView looks the view up and sets its image.
     */
    protected boolean mHasSpinner = true;
    private String fragmentTag;

    /**
     * Set this to false if you don't want to use a spinner
     */
    public void setHasSpinner(boolean b) {
        this.mHasSpinner = b;
    }

    public int getPageId() {
        return mPageid;
    }

    public void setPageId(int newId) {
        mPageid = newId;
    }

    protected String getSubAppCode() {
        return mSubAppCode;
    }

    protected String getFragmentTag() {
        return fragmentTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state uses the keys "subAppCode", "pageId" and "fragmentTag", written by
        // onSaveInstanceState. Arguments use the different keys "code" and "pageid".
        if (savedInstanceState != null) {
            mSubAppCode = savedInstanceState.getString("subAppCode");
            mPageid = savedInstanceState.getInt("pageId");
            fragmentTag = savedInstanceState.getString("fragmentTag");
        } else {
            // load from arguments
            Bundle extras = this.getArguments();

            // A page id of 0 means no page; refreshData then checks for running requests by action
            // instead of by page.
            mPageid = 0; //default

            if (extras != null) {
                mSubAppCode = extras.getString("code");

                mPageid = extras.getInt("pageid");

                fragmentTag = extras.getString("fragmentTag");
            }

            // Fallbacks for missing arguments. With no arguments at all the fragment ends up with
            // code "NoCode", page 0 and tag "".
            if (mSubAppCode == null) {
                mSubAppCode = "NoCode";
            }
            if (fragmentTag == null) {
                fragmentTag = "";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved while the code is null. On re-creation the Bundle getters then return
        // null, 0 and null for the three fields.
        if (mSubAppCode != null) {
            outState.putString("subAppCode", mSubAppCode);
            outState.putInt("pageId", mPageid);
            outState.putString("fragmentTag", fragmentTag);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The spinner and the action bar refresh item are reset whenever the page leaves the
        // foreground; a later loadData starts them again.
        if (mHasSpinner) {
            removeSpinner();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("HttpFragment", "onCreateView");
        // The view is built only once per fragment instance, by the superclass.
        if (mView == null) {
            Log.i("HttpFragment", "mView == null");
            mView = super.onCreateView(inflater, container, savedInstanceState);
            if (mHasSpinner) {
                findAndSetSpinner(mView);
                // The spinner image is the drawable named "loader", looked up through the
                // application.
                getSpinner().setImageResource(getRalnovioApp().getDrawableImage("loader"));
            }

        } else {
            Log.i("HttpFragment", "mView != null");
            // Do not inflate the layout again.
            // Re-using the old view after it has been detached means
            // that it will retain the last data shown.
            ((ViewGroup) mView.getParent()).removeView(mView);
        }

        return mView;
    }

    /**
     * Unlike refreshData, this always sends a request, even if one is already running.
     */
    public void loadData() {
        if (mHasSpinner) {
            startSpinner();
        }
        performHttpRequest();
    }

    protected void performHttpRequest() {
        HttpRequestServiceHelper.getByRequestAction(getRalnovioApp(), mSubAppCode, mPageid, getRequestAction());
    }

    /**
     * Performs the request unless one is already running for this page or action
     */
    public void refreshData() {
        int pageId = getPageId();
        // Pages with an id above 0 check by page, page 0 checks by action, and a negative id
        // always requests. For example, page 5 with a request still counted returns without
        // sending.
        if (pageId > 0 && HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), pageId)) {
            return;
        } else if (pageId == 0 && HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
            return;
        }

        performHttpRequest();
    }

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
        // The base success handling only hides the spinner; reading the data is left to
        // subclasses.
        if (mHasSpinner) {
            removeSpinner();
        }
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
        // The service reports status 0 when the request threw, so that case shows a connection
        // message. Any other non-200 code shows the subclass message through showError.
        if (statusCode == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_connection_message), Toast.LENGTH_LONG).show();
        } else {
            showError();
        }
        if (mHasSpinner) {
            removeSpinner();
        }
    }

    protected ImageView findAndSetSpinner(View layoutView) {
        // must point to ImageView in the xml file
        mSpinnerView = (ImageView) layoutView.findViewById(R.id.empty_list_view_spinner);
        return mSpinnerView;
    }

    /**
     * String resource id of the message that showError displays.
     */
    abstract protected int getErrorMessageId();

    protected ImageView getSpinner() {
        return mSpinnerView;
    }

    protected boolean startSpinner() {
        // One full turn about the view's centre every 1200 ms at constant speed. It repeats until
        // removeSpinner clears it.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1200);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setRepeatCount(Animation.INFINITE);
        mSpinnerView.startAnimation(rotation);

        mSpinnerView.setVisibility(View.VISIBLE);

        // Also spin the refresh item in the action bar
        if (refreshItem == null && getActivity() instanceof HttpSherlockFragmentActivity)
            refreshItem = ((HttpSherlockFragmentActivity)getActivity()).getActionBarItemRefresh();
        // The refresh item is looked up once, and only if the activity is an
        // HttpSherlockFragmentActivity. It gets a spinning view only while it has no action view
        // of its own.
        if (refreshItem != null && refreshItem.getActionView() == null) {
            // The inflated image reuses the item's icon and is cached for later calls.
            if (refreshActionView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                refreshActionView = (ImageView)inflater.inflate(R.layout.action_view_refresh, null);
                refreshActionView.setImageDrawable(refreshItem.getIcon());
            }
            if (rotate == null)
            {
                // Loaded once from R.anim.rotate and reused on every later start.
                rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                rotation.setRepeatCount(Animation.INFINITE);
            }
            refreshActionView.startAnimation(rotate);
            // The item now shows the spinning image instead of its icon until removeSpinner sets
            // the action view back to null.
            refreshItem.setActionView(refreshActionView);
        }

        // Always returns true.
        return true;
    }
    /**
     * Cached across startSpinner calls so the item, its view and the animation are looked up or
     * built only once.
     */
    private MenuItem refreshItem;
    private ImageView refreshActionView;
    private Animation rotate;

    protected boolean removeSpinner() {
        mSpinnerView.clearAnimation();
        mSpinnerView.setVisibility(View.GONE);

        // Only acts if startSpinner installed an action view; clearing it restores the plain menu
        // item.
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.getActionView().clearAnimation();
            refreshItem.setActionView(null);
        }

        return true;
    }

    public void showError() {
        // Shows the subclass's message briefly.
        Toast.makeText(getActivity(), getString(getErrorMessageId()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Get the request action
     * Should return a constant from HttpRequestService
     * Must match a broadcastAction that resides in the intent which is received with this broadcast
     * The intent also has to contain a SubAppCode which matches {@link #mSubAppCode}
     */
    abstract protected String getRequestAction();
}
