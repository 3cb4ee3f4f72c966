package com.ralnovio.http;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Receives the outcome of a request made through HttpRequestService.
 */
public interface HttpResponseHandler {

    /**
     * Called when the request returns status 200; jsonResponse is null when the body is not a JSON
     * object.
     */
    public void onHttpResponseSuccess(String requestAction, String responseStr, JSONObject jsonResponse, Intent intent);

    public void onHttpResponseError(String requestAction, int statusCode, String responseStr, JSONObject jsonResponse, Intent intent);
}
