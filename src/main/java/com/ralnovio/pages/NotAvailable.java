package com.ralnovio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovio.http.HttpResponseHandler;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * Placeholder for a page type this app has no page for; it tells the user so and makes no
 * request.
 */
public class NotAvailable extends RalnovioPage implements HttpResponseHandler {

	@Override
	protected int getLayoutId() {
		return R.layout.notavailable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A missing argument bundle or pageType fills the message with an empty name instead of
		// the text "null".
		String pageType = getArguments() != null ? getArguments().getString("pageType") : null;
		((TextView) view.findViewById(R.id.text)).setText(getString(
				R.string.page_not_available, pageType != null ? pageType : ""));
		return view;
	}

	/**
	 * This page sends no request, so responses the host passes on are not for it.
	 */
	@Override
	public void onHttpResponseSuccess(String requestAction, String responseStr,
			JSONObject jsonResponse, Intent intent) {
	}

	/**
	 * Errors are ignored for the same reason; this page never asked for anything.
	 */
	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String responseStr, JSONObject jsonResponse, Intent intent) {
	}
}
