/*
 * Supplies HttpWebViewFragment with its layout, the ACTION_GET_FACEBOOK_URL request action and the
 * string resource for a failed fetch.
 */
package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

public class Facebook extends HttpWebViewFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.activiteitenbank;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_FACEBOOK_URL";
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.facebook_get_error;
    }

}
