package com.ralnovio;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader for the image loader: loads http(s) images like BaseImageDownloader (with the
 * given connect and read timeouts in milliseconds), and for an image URL that carries credentials
 * (https://user:password@host/...) sends them as HTTP basic authentication, which
 * HttpURLConnection does not do by itself.
 */
public class AuthImageDownloader extends BaseImageDownloader {

	public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url) throws IOException {
		HttpURLConnection conn = super.createConnection(url);
		String userInfo = Uri.parse(url).getUserInfo();
		if (userInfo != null && userInfo.length() > 0) {
			String credentials = Base64.encodeToString(Uri.decode(userInfo).getBytes("UTF-8"), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + credentials);
		}
		return conn;
	}
}
