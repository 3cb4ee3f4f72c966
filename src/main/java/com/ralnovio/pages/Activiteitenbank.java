/*
 * Web view page that only supplies its layout, request action and error message to
 * HttpWebViewFragment, which does the loading and display.
 */
package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

public class Activiteitenbank extends HttpWebViewFragment {
	 
	
	@Override
	protected int getLayoutId() {
		return R.layout.activiteitenbank;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_ACTIVITEITEN_URL";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.activiteitenbank_error;
	}

}
