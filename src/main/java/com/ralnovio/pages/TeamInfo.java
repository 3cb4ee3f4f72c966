package com.ralnovio.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fresh.mavie.R;

/**
 * Info tab of a team overview: the team photo and its description. When the team has neither a
 * description nor players ("no_info"), a notice says there is no information yet.
 */
public class TeamInfo extends RalnovioPage {

	private View mRootView;
	private String mPhotoUrl;
	private String mDescription;
	private boolean mNoInfo;

	@Override
	protected int getLayoutId() {
		return R.layout.team_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read once here; a missing bundle gives no photo, no description and no
		// notice.
		mPhotoUrl = getArguments() != null ? getArguments().getString("photo_url") : null;
		mDescription = getArguments() != null ? getArguments().getString("contact_info") : null;
		mNoInfo = getArguments() != null && getArguments().getBoolean("no_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// RalnovioPage inflates the view once and hands the same view back, detached, on later
		// calls; it is filled only the first time.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (mRootView == null) {
			mRootView = view;
			mRootView.setBackgroundResource(android.R.color.transparent);
			mRootView.findViewById(R.id.llTeamInfo).setPadding(
					getRalnovioApp().getPaddingLeft(),
					getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(),
					getRalnovioApp().getPaddingBottom());

			ImageView ivPhoto = (ImageView) mRootView.findViewById(R.id.ivTeamPhoto);
			// With an empty or missing URL the image view is hidden instead of loaded.
			if (!TextUtils.isEmpty(mPhotoUrl)) {
				getRalnovioApp().getImageLoader().displayImage(mPhotoUrl, ivPhoto);
			} else {
				ivPhoto.setVisibility(View.GONE);
			}

			TextView tvInfo = (TextView) mRootView.findViewById(R.id.tvTeamInfo);
			tvInfo.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			tvInfo.setLinkTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
			// A description takes precedence over the no_info notice. With neither, the text view
			// is hidden.
			if (!TextUtils.isEmpty(mDescription)) {
				// The description may hold HTML; plain line breaks are kept as <br/>.
				tvInfo.setText(Html.fromHtml(mDescription.replace("\n", "<br/>")));
				// Needed so links in the HTML respond to taps.
				tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
			} else if (mNoInfo) {
				tvInfo.setText(R.string.team_no_info);
			} else {
				tvInfo.setVisibility(View.GONE);
			}
		}
		return mRootView;
	}
}
