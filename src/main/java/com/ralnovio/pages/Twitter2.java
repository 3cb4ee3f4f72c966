/*
 * Supplies HttpWebViewFragment with this page's layout, the ACTION_GET_TWITTER_USERNAME_URL
 * request action, and the messages for a failed request and for an empty URL.
 */
package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

public class Twitter2 extends HttpWebViewFragment
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.twitter2;
    }

    @Override
    protected String getRequestAction()
    {
        return "ACTION_GET_TWITTER_USERNAME_URL";
    }

    @Override
    protected int getErrorMessageId()
    {
        return R.string.twitter_get_error;
    }

    @Override
    protected int getUrlEmptyErrorMessageId()
    {
        return R.string.twitter_not_found;
    }
}
