/*
 * Builds a team competition page from a JSON argument with up to four optional sections: ranking,
 * results, program and full program. Each section becomes a tab, with a menu item in a grid and
 * one content view. onCreate turns the JSON into an ordered tab list. onCreateView builds the menu
 * and content once through initContent and shows the first tab; touching a menu item then switches
 * which content view is visible. Content is a web view, a ranking table, or a program table whose
 * extra columns sit in hidden sub rows. Tapping a location in a sub row starts a coordinates
 * request under a progress dialog, and the success callback offers to open a route in a maps app.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tab list, tab views and content views are all keyed by the tab_type string, so selection can
 * find a tab's menu item and content from that one value.
 */
public class TeamCompetition extends HttpFragment {
	/**
	 * Set as this page's id in onCreateView; getPageId() is later sent along with the location
	 * request.
	 */
	public static final int PAGE_ID = 1332345672;

	private Context context;
	private ViewGroup mRootView;
	private ViewGroup mRootLinearLayout;
	private LinearLayout mllTeamMenu;
	private LinearLayout mllContent;

	/**
	 * Section objects in the fixed order ranking, results, program, fullprogram; onCreate adds
	 * tab_type and title into each one.
	 */
	private ArrayList<JSONObject> tabs;
	private HashMap<String, View> tabViews;
	/**
	 * addCompetitionContentItem registers a view here even when building the content fails, so a
	 * tab whose view was built always has an entry.
	 */
	private HashMap<String, View> contentViews;
	private String mTeamName;
	private String title;

	/**
	 * Returning true consumes the touch, and the selection is applied on every event of the
	 * gesture, not only on release.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			onCompetitionTabSelected(view);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		mTeamName = getArguments().getString("teamName");
		title = getArguments().getString("title");

		tabs = new ArrayList<JSONObject>();
		tabViews = new HashMap<String, View>();
		contentViews = new HashMap<String, View>();

		try {
			// If the json argument is not valid JSON, the JSONException is caught and tabs keeps
			// whatever was added so far, possibly nothing, which makes tab selection a no-op.
			JSONObject json = new JSONObject(getArguments().getString("json"));
			// The order of these checks fixes the tab order and so the default tab: JSON with only
			// results and program gives tabs [results, program], and results is shown first.
			if (json.has("ranking")) {
				JSONObject tabJson = json.getJSONObject("ranking");
				// Writing tab_type and title into the section object lets the rest of the code
				// carry them alongside the content data.
				tabJson.put("tab_type", "ranking");
				tabJson.put("title", getActivity().getString(R.string.team_ranking));
				tabs.add(tabJson);
			}
			if (json.has("results")) {
				JSONObject tabJson = json.getJSONObject("results");
				tabJson.put("tab_type", "results");
				tabJson.put("title", getActivity().getString(R.string.team_results));
				tabs.add(tabJson);
			}
			if (json.has("program")) {
				JSONObject tabJson = json.getJSONObject("program");
				tabJson.put("tab_type", "program");
				tabJson.put("title", getActivity().getString(R.string.team_program));
				tabs.add(tabJson);
			}
			if (json.has("fullprogram")) {
				JSONObject tabJson = json.getJSONObject("fullprogram");
				tabJson.put("tab_type", "fullprogram");
				tabJson.put("title", getActivity().getString(R.string.team_fullprogram));
				tabs.add(tabJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// show the progress dialog again if the location request is still running
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			showProgressDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: the dialog is closed while paused and shown again on resume if the
		// request has not finished.
		dismissProgressDialog();
	}

	/**
	 * Holds only the most recent dialog, since showProgressDialog replaces the reference on each
	 * call.
	 */
	ProgressDialog getAddressProgressDialog;

	private void showProgressDialog() {
		// Indeterminate and not cancelable, so the user cannot close it; only
		// dismissProgressDialog on pause or on a response closes it.
		getAddressProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.team_address_progress_title),
				getString(R.string.team_address_progress_message), true, false);
	}

	private void dismissProgressDialog() {
		// The null check covers a pause before any dialog was ever shown.
		if (getAddressProgressDialog != null) {
			getAddressProgressDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Re-use the root view and detach it from its old parent
		if (mRootView == null) {
			// The root view is kept in a field so the built tabs and their selection survive when
			// the fragment's view is recreated.
			mRootView = (ViewGroup) inflater.inflate(R.layout.team_competition, container, false);
			mRootLinearLayout = (ViewGroup) mRootView.getChildAt(0);
			mllTeamMenu = (LinearLayout) mRootView.findViewById(R.id.llTeamMenu);
			mllContent = (LinearLayout) mRootView.findViewById(R.id.llContent);

			initContent();
			// Passing null selects the first tab in the list.
			onCompetitionTabSelected(null);
		} else {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}

		setPageId(PAGE_ID);
		return mRootView;
	}

	/**
	 * Reads the active tab_type from the touched view's tag (set in addCompetitionMenuItem), or
	 * takes the first tab when view is null. It then marks only that tab's menu item as pressed
	 * and shows only its content, hiding the others. Example: tabs ranking and results with
	 * results touched leaves ranking unpressed and GONE, and results pressed and VISIBLE.
	 */
	public void onCompetitionTabSelected(View view) {
		// No tabs so no meaningful action
		if (tabs.size() == 0) {
			return;
		}

		try {
			String activeTabType;
			if (view == null) {
				activeTabType = tabs.get(0).getString("tab_type");
			} else {
				activeTabType = (String) view.getTag();
			}

			for (JSONObject object : tabs) {
				String tabType = object.getString("tab_type");
				boolean active = tabType.equals(activeTabType);
				tabViews.get(tabType).setPressed(active);
				contentViews.get(tabType).setVisibility((active) ? View.VISIBLE : View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the menu rows and content views in tab order; both must be filled for
	 * onCompetitionTabSelected to find a view per tab.
	 */
	private void initContent() {
		try {
			LinearLayout llMenuRow = new LinearLayout(getActivity());
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llMenuRow.setLayoutParams(layoutParams);
			llMenuRow.setOrientation(LinearLayout.HORIZONTAL);

			for (JSONObject tabJson : tabs) {
				// at most three menu items per row
				if (llMenuRow.getChildCount() == 3) {
					mllTeamMenu.addView(llMenuRow);
					llMenuRow = new LinearLayout(getActivity());
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llMenuRow.setLayoutParams(layoutParams);
					llMenuRow.setOrientation(LinearLayout.HORIZONTAL);
				}
				addCompetitionMenuItem(tabJson.getString("tab_type"), tabJson.getString("title"), llMenuRow);
				// Reads the section's type key; a JSONException here ends the loop, so later tabs
				// get neither menu item nor content.
				addCompetitionContentItem(tabJson.getString("tab_type"), tabJson.getString("type"), tabJson, mllContent);
			}
			// Attaches the last, partly filled row; with no tabs this adds an empty row.
			mllTeamMenu.addView(llMenuRow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private WebView getWebViewWithUrl(final String url) {
		WebView webView = new WebView(context);
		LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				);
		webView.clearView();
		webView.setLayoutParams(itemImageParams);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		String mUrl = url;
		// A URL ending in .pdf is URL-encoded and passed as a parameter to an embedded document
		// viewer, with JavaScript enabled only in that case. The suffix check is case sensitive,
		// so a name ending in .PDF is loaded directly.
		if (mUrl.endsWith(".pdf")) {
			webView.getSettings().setJavaScriptEnabled(true);
			try {
				mUrl = URLEncoder.encode(mUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mUrl = "http://docs.google.com/gview?embedded=true&url=" + mUrl;
		}

		// On an SSL error the load is cancelled. Followed links load inside this WebView instead
		// of being handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(mUrl);

		return webView;
	}

	/**
	 * Builds a ranking or results table: a header row, then one row per content array, each
	 * prefixed with its position. Column 1 stretches, which is the first data column because
	 * column 0 holds the position numbers.
	 */
	private TableLayout getTableLayoutFromJsonObject(JSONObject json)
	throws JSONException {

		TableLayout tableLayout = new TableLayout(context);
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT
				);
		tableLayout.setLayoutParams(layoutParams);
		tableLayout.setColumnStretchable(1, true);

		TableRow tableRowHeader = new TableRow(context);
		JSONArray tableHeader = json.getJSONArray("table_header");

		// An empty header cell sits above the position column so the header titles line up with
		// the data columns.
		TextView tv = new TextView(context);
		tableRowHeader.addView(tv);

		for (int i = 0; i < tableHeader.length(); i++) {
			tv = new TextView(context);
			tv.setText(tableHeader.getString(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
			tv.setPadding(5, 15, 5, 15);
			tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			// The first title is left-aligned and ellipsized for long names; all other columns are
			// centered.
			if (i > 0) {
				tv.setGravity(Gravity.CENTER);
			} else {
				tv.setEllipsize(TextUtils.TruncateAt.END);
			}
			tableRowHeader.addView(tv);
		}

		tableLayout.addView(tableRowHeader);

		JSONArray tableContent = json.getJSONArray("table_content");

		for (int i = 0; i < tableContent.length(); i++) {
			JSONArray teamStandingRow = tableContent.getJSONArray(i);
			TableRow tableRow = new TableRow(context);
			// Even indices are rows shown as 1., 3., 5. and so on, so the odd-numbered positions
			// get the team_list_uneven background.
			if (i % 2 == 0) {
				tableRow.setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("team_list_uneven"));
			}

			tv = new TextView(context);
			tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			// Position text is 1-based: i = 0 shows "1. ".
			tv.setText((i + 1) + ". ");
			tv.setPadding(5, 15, 0, 15);
			tableRow.addView(tv);
			for (int j = 0; j < teamStandingRow.length(); j++) {
				tv = new TextView(context);
				tv.setText(teamStandingRow.getString(j));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tv.setPadding(5, 15, 5, 15);
				tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				if (j > 0) {
					tv.setGravity(Gravity.CENTER);
				} else {
					tv.setEllipsize(TextUtils.TruncateAt.END);
				}
				tableRow.addView(tv);
			}
			tableLayout.addView(tableRow);
		}

		return tableLayout;
	}

	/**
	 * Builds a program table that shows the first three columns and places each further entry of a
	 * row into a hidden sub row. The header and every content row must have at least three
	 * entries, or getString throws JSONException.
	 */
	private TableLayout getProgramTableLayoutFromJsonObject(JSONObject json)
	throws JSONException {

		TableLayout tableLayout = new TableLayout(context);
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT
				);
		tableLayout.setLayoutParams(layoutParams);
		tableLayout.setColumnStretchable(0, true);
		tableLayout.setColumnStretchable(1, true);
		tableLayout.setColumnStretchable(2, true);

		TableRow tableRowHeader = new TableRow(context);
		JSONArray tableHeader = json.getJSONArray("table_header");

		TableRow.LayoutParams rowLayoutParams;
		// the first three columns are shown, the rest goes into the expandable sub rows
		for (int i = 0; i < 3; i++) {
			TextView tv = new TextView(context);
			rowLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(rowLayoutParams);
			tv.setText(tableHeader.getString(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
			tv.setPadding(5, 10, 5, 10);
			tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			tv.setGravity(Gravity.LEFT);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tableRowHeader.addView(tv);
		}
		// A blank 30x30 image in the header keeps the header aligned with the info icon column of
		// rows that have extra entries.
		if (tableHeader.length() > 3) {
			ImageView ivDummyInfoIcon = new ImageView(context);
			rowLayoutParams = new TableRow.LayoutParams(30, 30);
			rowLayoutParams.weight = 0;
			rowLayoutParams.gravity = Gravity.CENTER;
			rowLayoutParams.setMargins(5, 0, 5, 0);
			ivDummyInfoIcon.setLayoutParams(rowLayoutParams);
			tableRowHeader.addView(ivDummyInfoIcon);
		}

		tableLayout.addView(tableRowHeader);

		JSONArray tableContent = json.getJSONArray("table_content");
		for (int i = 0; i < tableContent.length(); i++) {
			// One params object is shared by the row's three text cells: width 0 with weight 1
			// splits them evenly, at a height of 56 dip.
			rowLayoutParams = new TableRow.LayoutParams(0, Utils.dipToPixels(getActivity().getApplication(), 56));
			rowLayoutParams.weight = 1;
			JSONArray teamProgramRow = tableContent.getJSONArray(i);
			TableRow tableRow = new TableRow(context);
			tableRow.setGravity(Gravity.CENTER_VERTICAL);
			if (i % 2 == 0) {
				tableRow.setBackgroundColor(
						((RalnovioApplication) context.getApplicationContext()).getColor("team_list_uneven"));
			}

			int j;
			for (j = 0; j < 3; j++) {
				TextView tv = new TextView(context);
				tv.setLayoutParams(rowLayoutParams);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				tv.setPadding(10, 0, 10, 0);
				tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(teamProgramRow.getString(j));
				tableRow.addView(tv);
			}
			// j is 3 here, so the info icon and click toggle exist only for rows with more than
			// three entries.
			if (j < teamProgramRow.length()) {
				ImageView ivInfoIcon = new ImageView(context);
				rowLayoutParams = new TableRow.LayoutParams(
						Utils.dipToPixels(getActivity().getApplication(), 21),
						Utils.dipToPixels(getActivity().getApplication(), 21)
						);
				rowLayoutParams.weight = 0;
				rowLayoutParams.gravity = Gravity.CENTER;
				rowLayoutParams.setMargins(5, 0, 5, 0);
				ivInfoIcon.setLayoutParams(rowLayoutParams);
				ivInfoIcon.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("info"));
				// toggle the sub rows that directly follow this row
				final int subRowCount = teamProgramRow.length() - j;
				tableRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TableLayout tl = (TableLayout) v.getParent();
						int positionInLayout = tl.indexOfChild(v);

						// Only rows with extra columns get this listener, and their sub rows are
						// added right after them, so the next subRowCount children are this row's
						// sub rows. Inserting any other view between them breaks the toggle.
						for (int k = 1; k <= subRowCount; k++) {
							TableRow tr = (TableRow) tl.getChildAt(positionInLayout + k);
							tr.setVisibility((tr.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
						}
					}
				});
				tableRow.addView(ivInfoIcon);
			}
			tableLayout.addView(tableRow);

			// Continues from j = 3, adding each extra entry as its own hidden sub row with the
			// same background as its parent row. Entries that are not location objects leave an
			// empty sub row that is still toggled.
			for (; j < teamProgramRow.length(); j++) {
				TableRow subTableRow = new TableRow(context);
				if (i % 2 == 0) {
					subTableRow.setBackgroundColor(
							((RalnovioApplication) context.getApplicationContext()).getColor("team_list_uneven"));
				}
				Object obj = teamProgramRow.get(j);
				// A JSON object entry without a type key throws here and aborts the whole table;
				// addCompetitionContentItem then registers an empty view instead.
				if (obj instanceof JSONObject && ((JSONObject) obj).getString("type").equals("location")) {
					final String location = ((JSONObject) obj).getString("location");
					final String locationId = ((JSONObject) obj).getString("locationid");

					TextView tv = new TextView(context);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv.setPadding(5, 0, 5, 0);
					tv.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setText(location + " > ");

					ImageView ivNavIcon = new ImageView(context);
					rowLayoutParams = new TableRow.LayoutParams(
							Utils.dipToPixels(getActivity().getApplication(), 21),
							Utils.dipToPixels(getActivity().getApplication(), 21)
					);
					ivNavIcon.setLayoutParams(rowLayoutParams);
					ivNavIcon.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("maps_marker"));
					LinearLayout ll = new LinearLayout(context);
					rowLayoutParams = new TableRow.LayoutParams(
							0,
							Utils.dipToPixels(getActivity().getApplication(), 28)
					);
					rowLayoutParams.weight = 1;
					ll.setLayoutParams(rowLayoutParams);
					ll.setGravity(Gravity.TOP);
					ll.setPadding(10, 0, 10, 0);

					ll.addView(ivNavIcon);
					ll.addView(tv);
					subTableRow.addView(ll);
					// Tapping the location shows the progress dialog and starts the coordinates
					// request; the result arrives in onHttpResponseSuccess or onHttpResponseError.
					ll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgressDialog();
							HttpRequestServiceHelper.getTeamsMatchLocationCoordinates(getRalnovioApp(), getSubAppCode(), getPageId(), location, locationId);
						}
					});
				}
				subTableRow.setVisibility(View.GONE);
				tableLayout.addView(subTableRow);
			}
		}

		return tableLayout;
	}

	/**
	 * The tag set here is the tab_type that onCompetitionTabSelected reads back from the touched
	 * view.
	 */
	private TextView addCompetitionMenuItem(String tabType, String title,
			LinearLayout parent) {
		LayoutInflater inflater = (LayoutInflater) getActivity().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView tv = (TextView) inflater.inflate(R.layout.team_menu_item, parent, false);
		tv.setText(title);
		tv.setTag(tabType);
		tv.setOnTouchListener(mOnTouchListener);
		parent.addView(tv);
		tabViews.put(tabType, tv);

		return tv;
	}

	/**
	 * Picks the content by type. A url section gets a web view. A native section gets the program
	 * table for program and fullprogram tabs and the ranking table for others. Any other type gets
	 * an empty View.
	 */
	private View addCompetitionContentItem(String tabType, String type, JSONObject json,
			ViewGroup parent) {

		View view = null;
		try {
			if (type.equals("url")) {
				String pdfUrl = json.getString("url");
				view = getWebViewWithUrl(pdfUrl);
			} else if (type.equals("native")) {
				if (tabType.equals("program") || tabType.equals("fullprogram")) {
					view = getProgramTableLayoutFromJsonObject(json);
				} else {
					view = getTableLayoutFromJsonObject(json);
				}
			} else {
				view = new View(context);
			}
			// If building the view throws, an empty view is registered instead.
			contentViews.put(tabType, view);
			parent.addView(view);
		} catch (JSONException e) {
			e.printStackTrace();
			view = new View(context);
			contentViews.put(tabType, view);
			parent.addView(view);
		}

		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.team_competition;
	}

	@Override
	protected String getRequestAction() {
		// onResume compares this action with the running request to decide whether to restore the
		// progress dialog.
		return "ACTION_GET_TEAMS_MATCH_LOCATION";
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.team_address_progress_error;
	}

	@Override
	public void onHttpResponseError(
			String requestAction,
			int statusCode,
			String strResponse,
			JSONObject jsonResponse,
			Intent intent) {

		super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		// Closes the dialog after the base class has handled the error.
		dismissProgressDialog();
	}

	@Override
	public void onHttpResponseSuccess(
			String requestAction,
			String strResponse,
			JSONObject jsonResponse,
			Intent intent) {

		// The dialog is dismissed first, so it closes even if parsing the response below fails.
		dismissProgressDialog();

		try {
			// The location name comes from the request intent's extra and is used as the dialog
			// title. A response without an address throws, and no dialog is shown.
			final String location = intent.getStringExtra("location");
			final String address = jsonResponse.getString("address");

			AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
			aBuilder.setTitle(location);
			aBuilder.setMessage(address + "\n\n\nRoute bepalen met navigatie applicatie?");
			aBuilder.setCancelable(true);
			aBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Builds a directions URL with the address as destination. If UTF-8 encoding
					// is unavailable, the raw address is appended instead.
					String url = "http://maps.google.com/maps?daddr=";
					try {
						url += URLEncoder.encode(address, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						url += address;
					}

					// Check if coarse location permission is granted
					String permission = "android.permission.ACCESS_COARSE_LOCATION";
					// Checks whether this app's package holds the coarse location permission
					// before asking for a network location.
					int res = context.getPackageManager().checkPermission(
							permission, context.getPackageName());

					if (res == PackageManager.PERMISSION_GRANTED) {
						LocationManager locationManager = (LocationManager) getRalnovioApp().getSystemService(Context.LOCATION_SERVICE);
						Location myLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						// The last known location may be null; the URL then has only a
						// destination, and no start point is given.
						if (myLoc != null) {
							url += "&saddr=" + myLoc.getLatitude() + "," + myLoc.getLongitude();
						}
					}

					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
			}
					);
			// A null listener lets the cancel button simply close the dialog.
			aBuilder.setNegativeButton(android.R.string.cancel, null);
			aBuilder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
