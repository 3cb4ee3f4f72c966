/*
 * Shows a team's program, passed as a JSON string argument, either as a web page or as a native
 * three-column table. onCreate parses the arguments. onCreateView then builds the content once and
 * keeps the root view for later recreations. In the native table, a row with extra entries gets
 * hidden info rows that a tap on the row toggles. Tapping a location entry starts an HTTP request
 * with a progress dialog. The response callbacks dismiss the dialog, and on success they offer to
 * open a navigation app with the returned address.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HttpFragment overrides at the end give the base class this page's layout, request action and
 * error message. The two onHttpResponse methods receive the location request's outcome.
 */
public class TeamProgram_oud extends HttpFragment {

    /**
     * Set as the page id in onCreateView and sent along with the location request through
     * getPageId().
     */
    public static final int PAGE_ID = 1332345671;
    private String title, mTeamName;

    private Context context;
    /**
     * Parsed in onCreate and stays null when the "jsonProgram" argument is not valid JSON.
     */
    private JSONObject program;

    /**
     * mRootView is cached so the built table or WebView survives view recreation.
     * mRootLinearLayout is its first child and holds the program view.
     */
    private ViewGroup mRootLinearLayout, mRootView;
    private View mProgramView;
    /**
     * Holds the most recently shown dialog. It is shown on a location tap or on resume while a
     * request is pending, and dismissed on pause, success and error.
     */
    ProgressDialog getAddressProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSpinner(false);

        context = this.getActivity();

        // Needs the arguments "teamName", "title" and "jsonProgram"; getArguments must not be null
        // here.
        mTeamName = getArguments().getString("teamName");

        title = getArguments().getString("title");

        try{
            program = new JSONObject(getArguments().getString("jsonProgram"));
        } catch (JSONException e) {e.printStackTrace();}
    }

    public void onResume(){
        super.onResume();
        // onPause dismissed the dialog, so if the location request is still running when the
        // fragment comes back, the dialog is shown again.
        if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())){
            showProgressDialog();
        }
    }

    public void onPause(){
        super.onPause();
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        // Indeterminate and not cancelable, so only dismissProgressDialog removes it.
        getAddressProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.team_address_progress_title), getString(R.string.team_address_progress_message), true, false);
    }

    private void dismissProgressDialog(){
        // The dialog may never have been shown, for example when paused before any location tap.
        if (getAddressProgressDialog!=null) {
            getAddressProgressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The first call builds everything. Later calls detach the cached view from its old
        // parent, because a view that still has a parent cannot be added to a new container.
        if (mRootView == null) {
            mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
            mRootLinearLayout = (ViewGroup) mRootView.getChildAt(0);
            initContent();
            // Needed because the WebView is created GONE; this makes the program view visible.
            onCompetitionTabSelected(null);

        } else {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        setPageId(PAGE_ID);
        return mRootView;
    }

    /**
     * The view argument is not used; it only reveals mProgramView when one exists.
     */
    public void onCompetitionTabSelected(View v) {
        if (mProgramView != null) {
            mProgramView.setVisibility(View.VISIBLE);
        }
    }

    private void initContent(){
        try{
            // "url" gives a WebView with id 1, "native" gives the table, and any other type gives
            // an empty View. A missing key or bad native data throws JSONException, and then
            // nothing is added.
            if(program.getString("type").equals("url")){
                mProgramView = getWebViewWithUrlAndId(program.getString("url"), 1);
            }else if(program.getString("type").equals("native")){
                mProgramView = getTableLayoutFromJsonObject(program);
            }else{
                mProgramView = new View(context);
            }
            mRootLinearLayout.addView(mProgramView);
        } catch (JSONException e) {e.printStackTrace();}
    }

    private WebView getWebViewWithUrlAndId(String url, int id) {

        WebView webView = new WebView(context);
        LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,    LinearLayout.LayoutParams.MATCH_PARENT);
        webView.clearView();
        webView.setLayoutParams(itemImageParams);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            // Cancelling stops loading any page whose certificate check fails.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            // Links tapped inside the page open in an external ACTION_VIEW activity, and returning
            // true keeps the WebView on its current page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(url);
        webView.setId(id);
        // Starts hidden until onCompetitionTabSelected shows it.
        webView.setVisibility(View.GONE);
        return webView;
    }

    /**
     * Expects "table_header", an array of at least three strings, and "table_content", an array of
     * row arrays. Each row's first three entries are its columns and any later entries become info
     * rows added directly after it. Example: a row with 5 entries yields one visible row followed
     * by 2 hidden info rows.
     */
    private TableLayout getTableLayoutFromJsonObject(JSONObject json) throws JSONException{
        TableLayout tableLayout = new TableLayout(context);
        tableLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnStretchable(1, true);
        tableLayout.setColumnStretchable(2, true);

        TableRow tableRowHeader = new TableRow(context);

        JSONArray headers = json.getJSONArray("table_header");
        TableRow.LayoutParams headerParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);

        // Exactly three header cells are read; fewer than three entries throws JSONException.
        for(int i=0;i<3;i++){
            TextView header = new TextView(context);
            header.setLayoutParams(headerParams);
            header.setText(headers.getString(i));
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            header.setTypeface(Typeface.SERIF, Typeface.BOLD);
            header.setPadding(5, 10, 5, 10);
            header.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("title_color"));
            header.setGravity(Gravity.LEFT);
            header.setEllipsize(TextUtils.TruncateAt.END);
            tableRowHeader.addView(header);
        }

        if(headers.length()>3){
            // Niet vullen als er 3 kolommen zijn
            ImageView ivDummyInfoIcon = new ImageView(context);
            // An empty 30x30 spacer in the header, keeping it aligned with the info icon column of
            // the data rows.
            TableRow.LayoutParams ivParams = new TableRow.LayoutParams(30, 30);
            ivParams.weight = 0;
            ivParams.gravity = Gravity.CENTER;
            ivParams.setMargins(5, 0, 5, 0);
            ivDummyInfoIcon.setLayoutParams(ivParams);
            tableRowHeader.addView(ivDummyInfoIcon);
        }

        tableLayout.addView(tableRowHeader);

        JSONArray rows = json.getJSONArray("table_content");
        // One params object shared by every column cell: fixed 56dp height with weight 1, so the
        // three cells split the width equally.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, Utils.dipToPixels(getRalnovioApp(), 56));

        for(int i=0;i<rows.length();i++){
            rowParams.weight = 1;
            JSONArray row = rows.getJSONArray(i);

            // ROW
            TableRow tableRow = new TableRow(context);
            tableRow.setGravity(Gravity.CENTER_VERTICAL);
            // Rows 0, 2, 4 and so on are shaded. Their info rows at the later check get the same
            // color, so a row and its details read as one band.
            if(i%2==0){
                tableRow.setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("team_list_uneven"));
            }

            // COLUMNS
            for(int j=0;j<3;j++){
                TextView column = new TextView(context);
                column.setLayoutParams(rowParams);
                column.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                column.setPadding(10, 0, 10, 0);
                column.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
                column.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                column.setEllipsize(TextUtils.TruncateAt.END);
                column.setText(row.getString(j));
                tableRow.addView(column);
            }


            // Only rows with info entries get the icon and the toggle listener.
            if(row.length()>3) {
                // INFO ICON
                ImageView ivInfoIcon = new ImageView(context);
                TableRow.LayoutParams ivParams = new TableRow.LayoutParams(Utils.dipToPixels(getRalnovioApp(), 21), Utils.dipToPixels(getRalnovioApp(), 21));
                ivParams.weight = 0;
                ivParams.gravity = Gravity.CENTER;
                ivParams.setMargins(5, 0, 5, 0);
                ivInfoIcon.setLayoutParams(ivParams);
                ivInfoIcon.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("info"));

                // Number of info rows following this row, e.g. 5 entries gives 2.
                final int subRowCount = row.length() - 3;
                tableRow.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The row's index is looked up at click time, and the info rows sit at the
                        // next subRowCount positions. Example: a row at child index 3 with 2 info
                        // rows toggles children 4 and 5.
                        TableLayout tl = (TableLayout) v.getParent();
                        int index = tl.indexOfChild(v);

                        // The info rows for this row are added right after it, one for each
                        // info value, and all of them are toggled.
                        for (int k = 1; k <= subRowCount; k++) {
                            TableRow tr = (TableRow) tl.getChildAt(index+k);
                            tr.setVisibility(tr.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
                        }
                    }
                });

                tableRow.addView(ivInfoIcon);
            }
            tableLayout.addView(tableRow);

            // INFO ROW
            for(int j=3;j<row.length();j++){
                TableRow tableInfoRow = new TableRow(context);
                if(i%2==0){
                    tableInfoRow.setBackgroundColor(((RalnovioApplication) context.getApplicationContext()).getColor("team_list_uneven"));
                }
                Object mes = row.get(j);
                // Only a JSONObject whose "type" is "location" gets content. Such an object must
                // also have "location" and "locationid", or the JSONException ends the whole table
                // build.
                if(mes instanceof JSONObject && ((JSONObject)mes).getString("type").equals("location")){
                    final String location = ((JSONObject)mes).getString("location");
                    final String locationId = ((JSONObject)mes).getString("locationid");
                    TextView tvMessage = new TextView(context);
                    tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    tvMessage.setPadding(5, 0, 5, 0);
                    tvMessage.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
                    tvMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    tvMessage.setEllipsize(TextUtils.TruncateAt.END);
                    tvMessage.setText(location+" > ");

                    ImageView ivNavIcon = new ImageView(context);
                    TableRow.LayoutParams ivParams = new TableRow.LayoutParams(Utils.dipToPixels(getRalnovioApp(), 21), Utils.dipToPixels(getRalnovioApp(), 21));
                    ivNavIcon.setLayoutParams(ivParams);
                    ivNavIcon.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("maps_marker"));

                    LinearLayout ll = new LinearLayout(context);
                    TableRow.LayoutParams llParams = new TableRow.LayoutParams(0, Utils.dipToPixels(getRalnovioApp(), 28));
                    llParams.weight = 1;
                    ll.setLayoutParams(llParams);
                    ll.setGravity(Gravity.TOP);
                    ll.setPadding(10, 0, 10, 0);
                    ll.addView(ivNavIcon);
                    ll.addView(tvMessage);
                    tableInfoRow.addView(ll);

                    // onHttpResponseSuccess reads a "location" extra from the response intent and
                    // an "address" field from the JSON, and uses them to build the navigation
                    // dialog.
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProgressDialog();
                            HttpRequestServiceHelper.getTeamsMatchLocationCoordinates(getRalnovioApp(), getSubAppCode(), getPageId(), location, locationId);
                        }
                    });
                }
                // Info rows start hidden; the parent row's click listener toggles them.
                tableInfoRow.setVisibility(View.GONE);

                tableLayout.addView(tableInfoRow);
            }
        }

        return tableLayout;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.team_program;
    }

    @Override
    protected String getRequestAction() {
        // Also used in onResume to check whether this request is still running.
        return "ACTION_GET_TEAMS_MATCH_LOCATION";
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.team_address_progress_error;
    }

    public void onHttpResponseError(final String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent){
        super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
        // The base class handles the error first, then the blocking dialog is removed.
        dismissProgressDialog();
    }

    public void onHttpResponseSuccess(final String requestAction, String strResponse, JSONObject jsonResponse, Intent intent){
        // Dismissed before parsing, so the dialog also closes when "address" is missing and no
        // alert is shown.
        dismissProgressDialog();

        try {
            String location = intent.getStringExtra("location");
            final String address = jsonResponse.getString("address");

            AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
            aBuilder.setTitle(location);
            aBuilder.setMessage(address + "\n\n\nRoute bepalen met navigatie applicatie?");
            aBuilder.setCancelable(true);

            aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The destination is the URL-encoded address. If encoding fails, the raw
                    // address is appended instead.
                    String url = "http://maps.google.com/maps?daddr=";
                    try{
                        url+=URLEncoder.encode(address , "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        url+=address;
                    }

                    // A start point is added only when coarse location permission is granted and
                    // the network provider has a last known fix. For example, the URL becomes
                    // "...daddr=<address>&saddr=<lat>,<lng>". Otherwise the maps app chooses the
                    // start itself.
                    String permission = "android.permission.ACCESS_COARSE_LOCATION";
                    int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
                    if(res == PackageManager.PERMISSION_GRANTED){
                        LocationManager lm = (LocationManager)getRalnovioApp().getSystemService(Context.LOCATION_SERVICE);
                        // This local Location shadows the outer String location, which is only
                        // used for the dialog title.
                        Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if(location!=null){
                            url += "&saddr="+location.getLatitude()+","+location.getLongitude();
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
            // Cancel just closes the dialog without opening anything.
            aBuilder.setNegativeButton(android.R.string.cancel, null);

            aBuilder.create().show();
        } catch (JSONException e) {e.printStackTrace();}
    }
}
