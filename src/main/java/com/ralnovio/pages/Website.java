/*
 * Supplies the layout, the request action and the error message string to the web-view HTTP
 * fragment base class.
 */
package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

public class Website extends HttpWebViewFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.activiteitenbank;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_WEBSITE_URL";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.website_get_error;
	}
}
