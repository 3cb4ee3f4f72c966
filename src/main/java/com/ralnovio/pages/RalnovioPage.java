package com.ralnovio.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralnovio.RalnovioApplication;

/**
 * Base fragment that caches its view across re-creation and applies the page background from app
 * settings.
 */
public abstract class RalnovioPage extends SherlockFragment {
    /** Reference to the RalnovioApplication */
    private RalnovioApplication mRalnovioApp;
    /** The current view, cached for Fragment re-use */
    private View mView;

    /**
     * Get the layout for this page
     */
    protected abstract int getLayoutId();

    /**
     * Return the ralnovio application
     */
    protected RalnovioApplication getRalnovioApp() {
        // Null until onCreate has run.
        return mRalnovioApp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the global app
        mRalnovioApp = (RalnovioApplication) getActivity().getApplication();
    }

    /**
     * Create the fragment view. Inherited classes that are going to override this
     * function, should it return the result from this super.onCreateView()!
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Check if there already was a View created for this Fragment
        if (mView == null) {
            // Inflate the specified layout
            mView = inflater.inflate(getLayoutId(), container, false);

            // Apply background etc
            if (mRalnovioApp.getBool("has_page_background_image")) {
                // A background image takes priority over the background color.
                mView.setBackgroundResource(mRalnovioApp.getDrawableImage("page_background"));
            } else {
                // A color of 0 means no color is set, so the layout's own background is kept.
                if (mRalnovioApp.getColor("page_background_color") != 0) {
                    mView.setBackgroundColor(mRalnovioApp.getColor("page_background_color"));
                }
            }
        } else if (mView.getParent() != null) {
            // When we re-use a Fragment, detach it from other parent
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        // The same View instance is returned on every call while the fragment lives.
        return mView;
    }
}
