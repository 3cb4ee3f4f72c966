/*
 * Shows one player's details: onCreate parses the player JSON passed in the arguments into a
 * TeamPlayer. onCreateView builds a styled background, the player's picture and name, and one
 * label and value pair for each field the player has. The root view is built once and kept; on
 * later calls it is detached from its old parent and returned again.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.Utils;
import com.ralnovio.models.TeamPlayer;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamPlayerPage extends RalnovioPage {

    /**
     * Built on the first onCreateView call and reused after that.
     */
    private ViewGroup mRootView;
    private TeamPlayer mTeamPlayer;

    @Override
    protected int getLayoutId() {
        return R.layout.team_player_page;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "jsonPlayer" argument is required. If parsing fails, the exception is only logged
        // and mTeamPlayer stays null, but onCreateView reads it without a null check.
        String jsonPlayer = getArguments().getString("jsonPlayer");
        try {
            mTeamPlayer = new TeamPlayer(new JSONObject(jsonPlayer));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = (ViewGroup) super.onCreateView(inflater, container,
                    savedInstanceState);

            mRootView.setBackgroundResource(android.R.color.transparent);
            LinearLayout llBackground = (LinearLayout) mRootView
                    .findViewById(R.id.llBackground);
            // The style color is always set first; a background image replaces it only when the
            // style defines container_background_image.
            llBackground.setBackgroundColor(Color.parseColor(getRalnovioApp()
                    .getStyleContent().get("container_background_color")));
            // The sub-app code is read from the "Prefs" preferences under "code", falling back to
            // "NoCode", and is used to pick the background drawable.
            String mSubAppCode = getActivity()
                    .getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code",
                            "NoCode");

            if (getRalnovioApp().getStyleContent().containsKey(
                    "container_background_image")) {
                llBackground
                        .setBackgroundDrawable(getRalnovioApp()
                                .getContentBackgroundDrawable(
                                        mSubAppCode));
            }
            llBackground.setPadding(getRalnovioApp().getPaddingLeft(),
                    getRalnovioApp().getPaddingTop(), getRalnovioApp()
                            .getPaddingRight(), getRalnovioApp()
                            .getPaddingBottom());
            LinearLayout llBackgroundContent = (LinearLayout) mRootView
                    .findViewById(R.id.llBackgroundContent);
            // newDrawable gives this view its own instance, so changing it leaves the app's shared
            // block background as it is.
            llBackgroundContent.setBackgroundDrawable(getRalnovioApp()
                    .getContentBlockBackground().getConstantState().newDrawable());
            // The app's image loader puts picture_url into ivPicture.
            getRalnovioApp()
                    .getImageLoader()
                    .displayImage(
                            mTeamPlayer.picture_url,
                            (ImageView) mRootView
                                    .findViewById(R.id.ivPicture));

            TextView tvName = (TextView) mRootView.findViewById(R.id.tvName);
            tvName.setTextColor(Color.parseColor(getRalnovioApp()
                    .getStyleContent().get("content_title")));

            tvName.setText(mTeamPlayer.name);

            LinearLayout fieldsContainer = (LinearLayout) mRootView
                    .findViewById(R.id.fieldscontainer);

            // The entries are copied into a list so they can be read by index; their order is the
            // iteration order of the map returned by getFields().
            List<Map.Entry<String, String>> fieldlist = new ArrayList<Map.Entry<String, String>>(
                    mTeamPlayer.getFields().entrySet());

            for (int i = 0; i < fieldlist.size(); i++) {
                Map.Entry<String, String> entry = fieldlist
                        .get(i);
                // Each field is a vertical block with the label above the value.
                LinearLayout field = new LinearLayout(getActivity());
                field.setOrientation(LinearLayout.VERTICAL);

                TextView fieldKey = new TextView(getActivity());
                fieldKey.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                fieldKey.setText(entry.getKey());
                // Label padding is 10, 5, 10, 5 passed through Utils.dipToPixels; the value below
                // uses a bottom padding of 15 instead, which leaves a gap before the next field.
                fieldKey.setPadding(Utils.dipToPixels(getActivity(), 10),
                        Utils.dipToPixels(getActivity(), 5), Utils.dipToPixels(
                                getActivity(), 10), Utils.dipToPixels(
                                getActivity(), 5));
                // Labels use the button colors and values the text color; each style key must hold
                // a string that Color.parseColor can read.
                fieldKey.setBackgroundColor(Color.parseColor(getRalnovioApp()
                        .getStyleContent().get("content_button_background")));
                fieldKey.setTextColor(Color.parseColor(getRalnovioApp()
                        .getStyleContent().get("content_button_text")));

                TextView fieldValue = new TextView(getActivity());
                fieldValue.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                fieldValue.setText(entry.getValue());
                fieldValue.setPadding(Utils.dipToPixels(getActivity(), 10),
                        Utils.dipToPixels(getActivity(), 5), Utils.dipToPixels(
                                getActivity(), 10), Utils.dipToPixels(
                                getActivity(), 15));
                fieldValue.setTextColor(Color.parseColor(getRalnovioApp()
                        .getStyleContent().get("content_text")));

                field.addView(fieldKey);
                field.addView(fieldValue);

                fieldsContainer.addView(field);
            }

        } else if (mRootView.getParent() != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);

        }

        // Detaching the reused root from its old parent in the branch above is needed because a
        // view that already has a parent cannot be added to another one.
        return mRootView;
    }

}
