/*
 * Web-view page that names the shop-URL request action, its layout and its error message for
 * HttpWebViewFragment to use.
 */
package com.ralnovio.pages;

import com.ralnovio.http.HttpWebViewFragment;

import fresh.mavie.R;

public class Shop extends HttpWebViewFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.activiteitenbank;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_SHOP_URL";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.shop_get_error;
	}
	

}
