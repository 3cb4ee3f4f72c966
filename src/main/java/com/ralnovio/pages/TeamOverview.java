/*
 * Shows one team's information as swipeable pages with a title indicator and a button to follow or
 * unfollow the team. onCreate reads the team id, name and tag from the arguments, and onCreateView
 * wires the pager and the favorite icon. onResume either waits on a request already in flight or
 * calls loadData. When the team-info response arrives, its JSON is stored in fields and
 * fillViewsWithContent rebuilds mTeamPageMenuItems, the list the pager adapter reads. Agenda and
 * file responses are passed on to the page at index 1 when that page is a TeamAgenda.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.RalnovioPageActivity;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.viewpagerindicator.TitlePageIndicator;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamOverview extends HttpFragment {
    /**
     * Set as the page id in onCreate, then sent with the team-info request and checked by
     * isRequestingForPageId, so requests in flight are matched to this screen.
     */
    public static final int PAGE_ID = 1212345671;
    /**
     * Set after a team-info response has been handled, even when parsing threw; onResume uses it
     * to skip a second load.
     */
    private boolean dataLoaded = false;
    boolean mVisible = true;
    private ViewGroup mRootView;
    private ViewGroup mContentView;
    private Context mContext;
    private ViewPager mTeamPagePager;
    /**
     * Backing list for the pager, so its order is the page order: info is always at index 0, and
     * agenda is at index 1 only when mHasAgenda is true.
     */
    private List<TeamPageMenuItem> mTeamPageMenuItems;
    private ArrayList<Fragment> mFragments;
    private TeamPageAdapter mTeamPageAdapter;
    private String mFragmentTag;
    private LinearLayout mllTeamMenu;
    private int mTeamId;
    private String mTeamName;
    private boolean mIsFavorite;
    private ArrayList<CompetitionItem> mCompetitions;
    private ImageView mIvIconTeamFavorite;
    private ImageView mIvIconTeamMore;
    private String mTeamPhotoUrl;
    private String mTeamDescription;
    private String mTeamPlayers;
    private String mTeamTraining;
    private String mTeamTrainingType;
    private String mTeamProgram;
    private String mTeamResults;
    private String mTeamRankings;
    private boolean mHasAgenda;
    private String mTeamInfoTitle;
    private String mTeamPlayersTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.team_overview;
    }

    @Override
    protected String getRequestAction() {
        // Must equal the action string tested in onHttpResponseSuccess and onHttpResponseError, or
        // the response is ignored.
        return "ACTION_GET_TEAM_INFO";
    }

    @Override
    protected void performHttpRequest() {
        // Sends mTeamId, which is 0 when the fragment was created without arguments.
        HttpRequestServiceHelper.getTeamInfo(getRalnovioApp(),
                this.getSubAppCode(), getPageId(), mTeamId);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageId(PAGE_ID);

        mTeamPageMenuItems = new ArrayList<TeamPageMenuItem>();
        mContext = getActivity();
        // Without arguments the id falls back to 0 and the name and tag to empty strings.
        mTeamId = getArguments() != null ? getArguments().getInt("teamId")
                : 0;
        mTeamName = getArguments() != null ? getArguments().getString(
                "teamName") : "";
        mFragmentTag = getArguments() != null ? getArguments().getString(
                "fragmentTag") : "";
        // Favorite state is read once here; after that only the dialog's OK button changes it.
        mIsFavorite = getRalnovioApp().isFavoriteTeamId(mTeamId);

    }

    public void onResume() {
        super.onResume();
        ((SubTabFragmentHandler) getActivity()).setSubTabFragment(this);
        // Stores this fragment's tag under "subtag"; commit writes the preference synchronously.
        getRalnovioApp()
                .getSharedPreferences("subtag", Context.MODE_PRIVATE)
                .edit()
                .putString("subtag", this.getTag())
                .commit();

        getRalnovioApp()
                .getSharedPreferences("subtag", Context.MODE_PRIVATE)
                .edit()
                .putString("subtag", this.getTag())
                .commit();
        // Three cases: a request still running shows the spinner and waits for its callback, no
        // data yet starts a load, and data already loaded only removes the spinner.
        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(),
                getPageId())) {
            startSpinner();

        } else {
            if (!dataLoaded) {
                loadData();
            } else {
                removeSpinner();
            }
        }
    }

    public void onPause() {
        ((SubTabFragmentHandler) getActivity()).setSubTabFragment(null);

        super.onPause();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base class inflates the layout on every call, and the action bar title is set each
        // time as well.
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);
        ((RalnovioPageActivity) getActivity()).getSupportActionBar().setTitle(
                mTeamName);
        // The wiring below runs once per fragment instance, while mRootView is still null.
        if (mRootView == null) {
            mRootView = (ViewGroup) v.getChildAt(0);

            // get the view pager
            mTeamPagePager = (ViewPager) mRootView
                    .findViewById(R.id.vpTeamPagePager);
            // fragmentpageradapter
            mTeamPageAdapter = new TeamPageAdapter(getActivity()
                    .getSupportFragmentManager());
            // The adapter is attached while the list is still empty; pages appear only after a
            // response calls notifyDataSetChanged.
            mTeamPagePager.setAdapter(mTeamPageAdapter);
            mTeamPagePager.setBackgroundColor(Color.TRANSPARENT);
            // title page indicator
            TitlePageIndicator titleIndicator = (TitlePageIndicator) mRootView
                    .findViewById(R.id.tpiTitles);
            titleIndicator.setViewPager(mTeamPagePager);
            // The same style value colors the text, the selected title and the footer;
            // Color.parseColor throws IllegalArgumentException if it is not a color string.
            titleIndicator.setTextColor(Color.parseColor(getRalnovioApp()
                    .getStyleContent().get("content_textlink")));
            titleIndicator.setSelectedColor(Color.parseColor(getRalnovioApp()
                    .getStyleContent().get("content_textlink")));
            titleIndicator.setFooterColor(Color.parseColor(getRalnovioApp()
                    .getStyleContent().get("content_textlink")));
            ((TextView) mRootView.findViewById(R.id.tvTeamName))
                    .setText(mTeamName);

            mllTeamMenu = (LinearLayout) mRootView
                    .findViewById(R.id.llTeamMenu);

            mIvIconTeamFavorite = (ImageView) mRootView
                    .findViewById(R.id.ivIconTeamFavorite);

            // The icon starts in the state read in onCreate.
            if (mIsFavorite) {
                mIvIconTeamFavorite.setImageResource(getRalnovioApp()
                        .getDrawableImage("icon_favorite_active"));
            } else {
                mIvIconTeamFavorite.setImageResource(getRalnovioApp()
                        .getDrawableImage("icon_favorite"));
            }

            mIvIconTeamFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog title and message depend on the current state; cancel has no
                    // listener and only closes the dialog.
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(
                            mContext);
                    if (mIsFavorite) {
                        aBuilder.setTitle("Verwijderen uit favorieten");
                        aBuilder.setMessage("Dit team niet meer volgen? Je wordt dan ook afgemeld voor pushberichten over dit team.");
                    } else {
                        aBuilder.setTitle("Toevoegen aan favorieten");
                        aBuilder.setMessage("Dit team volgen? Je wordt dan ook aangemeld van pushberichten over dit team.");
                    }
                    aBuilder.setCancelable(true);
                    aBuilder.setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // OK updates the app's favorite list and the icon to the
                                    // opposite state, then flips mIsFavorite, so the next tap
                                    // opens the other dialog.
                                    if (mIsFavorite) {
                                        getRalnovioApp().removeFavoriteTeamId(
                                                mTeamId);
                                        mIvIconTeamFavorite
                                                .setImageResource(getRalnovioApp()
                                                        .getDrawableImage(
                                                                "icon_favorite"));
                                    } else {
                                        getRalnovioApp()
                                                .addFavoriteTeamId(mTeamId);
                                        mIvIconTeamFavorite
                                                .setImageResource(getRalnovioApp()
                                                        .getDrawableImage(
                                                                "icon_favorite_active"));
                                    }
                                    mIsFavorite = !mIsFavorite;

                                    // Layout is requested on the icon and its parent so the new
                                    // image's size is measured again.
                                    mIvIconTeamFavorite.requestLayout();
                                    mIvIconTeamFavorite.getParent()
                                            .requestLayout();
                                }
                            });
                    aBuilder.setNegativeButton(android.R.string.cancel, null);
                    aBuilder.create().show();
                }
            });

            v.findViewById(R.id.container).setPadding(
                    getRalnovioApp().getPaddingLeft(),
                    getRalnovioApp().getPaddingTop(),
                    getRalnovioApp().getPaddingRight(),
                    getRalnovioApp().getPaddingBottom());

            mContentView = (ViewGroup) v.findViewById(R.id.container2);
            // newDrawable gives this view its own drawable built from the shared constant state,
            // so its bounds and state do not change the app's common background.
            mContentView.setBackgroundDrawable(getRalnovioApp()
                    .getContentBlockBackground().getConstantState().newDrawable());

            v.setBackgroundDrawable(getResources().getDrawable(
                    android.R.color.transparent));
        }

        return v;
    }

    @Override
    public void onHttpResponseSuccess(String requestAction,
            String strResponse, JSONObject jsonResponse, Intent requestIntent) {
        // The base handler runs only for the three actions handled here; any other action is
        // ignored.
        if (requestAction.equals("ACTION_GET_TEAM_INFO")) {
            super.onHttpResponseSuccess(requestAction, strResponse,
                    jsonResponse, requestIntent);
            try {
                // Keys that are missing leave the field null, and fillViewsWithContent treats null
                // as "no page for this".
                mTeamPhotoUrl = jsonResponse.has("image") ? jsonResponse
                        .getString("image") : null;
                mTeamDescription = jsonResponse.has("description") ? jsonResponse
                        .getString("description") : null;
                // Players must be a JSON array: getJSONArray throws JSONException otherwise, and
                // getString returns the array as JSON text. An empty array such as [] gives null,
                // so no players page is added.
                mTeamPlayers = jsonResponse.has("players")
                        && jsonResponse.getJSONArray("players").length() > 0 ? jsonResponse
                        .getString("players") : null;

                mTeamProgram = jsonResponse.has("program") ? jsonResponse
                        .getString("program") : null;
                mTeamResults = jsonResponse.has("results") ? jsonResponse
                        .getString("results") : null;
                mTeamRankings = jsonResponse.has("rankings") ? jsonResponse
                        .getString("rankings") : null;
                mTeamTraining = jsonResponse.has("training") ? jsonResponse
                        .getString("training") : null;
                // optString returns an empty string instead of null when the key is missing.
                mTeamTrainingType = jsonResponse.optString("training_type");

                mHasAgenda = jsonResponse.has("has_agenda") ? jsonResponse
                        .getBoolean("has_agenda") : false;
                // getString throws if info_title or people_title is missing; the catch only logs
                // it, the pages are not rebuilt, and dataLoaded is still set to true.
                mTeamInfoTitle = jsonResponse.getString("info_title");
                mTeamPlayersTitle = jsonResponse.getString("people_title");
                
                this.fillViewsWithContent();

                // Because getItemPosition returns POSITION_NONE, every page is rebuilt from the
                // new list.
                mTeamPageAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataLoaded = true;
        } else if (requestAction.equals("ACTION_GET_TEAM_AGENDA")) {
            super.onHttpResponseSuccess(requestAction, strResponse,
                    jsonResponse, requestIntent);
            // Index 1 holds the agenda only when mHasAgenda is true, and the instanceof check
            // stops the response from reaching another page. For example, with no agenda but with
            // players, index 1 is TeamPlayers and the response is dropped.
            if (mTeamPageAdapter.getCount() > 1) {
                Fragment agendaFragment = mTeamPageAdapter.getItem(1);
                if (agendaFragment instanceof TeamAgenda) {
                    ((TeamAgenda) agendaFragment).onHttpResponseSuccess(
                            requestAction, strResponse, jsonResponse,
                            requestIntent);
                }
            }
        } else if (requestAction.equals("ACTION_GET_FILE")) {
            // File responses are routed the same way, only to an agenda page at index 1.
            super.onHttpResponseSuccess(requestAction, strResponse,
                    jsonResponse, requestIntent);
            if (mTeamPageAdapter.getCount() > 1) {
                Fragment agendaFragment = mTeamPageAdapter.getItem(1);
                if (agendaFragment instanceof TeamAgenda) {
                    ((TeamAgenda) agendaFragment).onHttpResponseSuccess(
                            requestAction, strResponse, jsonResponse,
                            requestIntent);
                }
            }
        }
    }

    @Override
    public void onHttpResponseError(String requestAction, int errorCode,
            String strResponse, JSONObject jsonResponse, Intent requestIntent) {
        // Errors are passed to the base class only for the team-info request; errors for other
        // actions are ignored here.
        if (requestAction.equals("ACTION_GET_TEAM_INFO")) {
            super.onHttpResponseError(requestAction, errorCode, strResponse,
                    jsonResponse, requestIntent);
        }
    }

    /**
     * Rebuilds the pages in a fixed order: info always, then agenda, players, training, program,
     * results and rankings, each only when its data is present. For example, with has_agenda false
     * and only players and results present, the pages are info, players and results at positions
     * 0, 1 and 2.
     */
    private void fillViewsWithContent() {
        // The list is created in onCreate, so it is never null once that has run.
        if (mTeamPageMenuItems != null) {
            mTeamPageMenuItems.clear();
        }
        
        addTeamMenuItem("info", mTeamInfoTitle);

        if (mHasAgenda) {
            addTeamMenuItem("agenda", getRalnovioApp().getString(
                    R.string.team_agenda));
        }

        if (mTeamPlayers != null) {
            addTeamMenuItem("players", mTeamPlayersTitle);
        }

        if (mTeamTraining != null) {
            addTeamMenuItem("training",
                    getRalnovioApp().getString(R.string.team_training));
        }
        
        if (mTeamProgram != null) {
            addTeamMenuItem("program",
                    getRalnovioApp().getString(R.string.team_program));
        }
        if (mTeamResults != null) {
            addTeamMenuItem("results",
                    getRalnovioApp().getString(R.string.team_results));
        }
        if (mTeamRankings != null) {
            addTeamMenuItem("rankings",
                    getRalnovioApp().getString(R.string.team_ranking));
        }

    }

    /**
     * Builds a new page fragment with its arguments for the given type; an unknown type returns
     * null.
     */
    private Fragment getFragment(String type, String title) {
        Bundle tmpArgs;
        Fragment fragment = null;
        
        if (type.equals("info")) {
            tmpArgs = new Bundle();
            tmpArgs.putString("photo_url", mTeamPhotoUrl);
            tmpArgs.putString("contact_info", mTeamDescription);
            tmpArgs.putString("jsonPlayers", mTeamPlayers);
            
            // no_info is set when both description and players are null or empty, for example a
            // description of "" with no players.
            if((mTeamDescription == null || mTeamDescription.isEmpty()) && (mTeamPlayers == null || mTeamPlayers.isEmpty())){
                tmpArgs.putBoolean("no_info", true);
            }
            
            fragment = Fragment.instantiate(getActivity(),
                    TeamInfo.class.getName(), tmpArgs);
        } else if (type.equals("agenda")) {
            tmpArgs = new Bundle();
            tmpArgs.putInt("teamid", mTeamId);
            tmpArgs.putInt("pageid", getPageId());
            // Unlike the other pages, the agenda gets ids and tags rather than JSON from this
            // response; agenda data reaches it only through the forwarding in
            // onHttpResponseSuccess.
            tmpArgs.putString("overviewFragmentTag", mFragmentTag);
            tmpArgs.putString("subappcode", getSubAppCode());
            fragment = Fragment.instantiate(getActivity(),
                    TeamAgenda.class.getName(), tmpArgs);
        } else if (type.equals("players")) {
            tmpArgs = new Bundle();
            tmpArgs.putString("teamName", mTeamName);
            tmpArgs.putString("title", title);
            tmpArgs.putString("jsonPlayers", mTeamPlayers);
            fragment = Fragment.instantiate(getActivity(),
                    TeamPlayers.class.getName(), tmpArgs);
        } else if (type.equals("program")) {

            tmpArgs = new Bundle();
            tmpArgs.putString("teamName", mTeamName);
            tmpArgs.putString("title", title);
            tmpArgs.putString("jsonProgram", mTeamProgram);
            tmpArgs.putString("code", getSubAppCode());
            // The child's own tag is the inherited getFragmentTag() plus a suffix, while
            // overviewFragmentTag passes on the tag this screen received in its arguments.
            tmpArgs.putString("fragmentTag", getFragmentTag() + "-program");
            tmpArgs.putString("overviewFragmentTag", mFragmentTag);
            fragment = Fragment.instantiate(getActivity(),
                    TeamProgram.class.getName(), tmpArgs);
        } else if (type.equals("results")) {
            tmpArgs = new Bundle();
            tmpArgs.putString("teamName", mTeamName);
            tmpArgs.putString("title", title);
            tmpArgs.putString("jsonResults", mTeamResults);
            tmpArgs.putString("code", getSubAppCode());
            tmpArgs.putString("fragmentTag", getFragmentTag() + "-results");
            tmpArgs.putString("overviewFragmentTag", mFragmentTag);
            fragment = Fragment.instantiate(getActivity(),
                    TeamResults.class.getName(), tmpArgs);
        } else if (type.equals("rankings")) {

            tmpArgs = new Bundle();
            tmpArgs.putString("teamName", mTeamName);
            tmpArgs.putString("title", title);
            tmpArgs.putString("jsonRankings", mTeamRankings);
            tmpArgs.putString("code", getSubAppCode());
            tmpArgs.putString("fragmentTag", getFragmentTag() + "-rankings");
            fragment = Fragment.instantiate(getActivity(),
                    TeamRankings.class.getName(), tmpArgs);
        } else if (type.equals("training")) {

            tmpArgs = new Bundle();
            tmpArgs.putString("teamName", mTeamName);
            tmpArgs.putString("title", title);
            tmpArgs.putString("trainingType", mTeamTrainingType);
            tmpArgs.putString("trainingContent", mTeamTraining);
            tmpArgs.putString("code", getSubAppCode());
            tmpArgs.putString("fragmentTag", getFragmentTag() + "-training");
            fragment = Fragment.instantiate(getActivity(),
                    TeamTraining.class.getName(), tmpArgs);
        }
        return fragment;
    }

    /**
     * The fragment is built as soon as its menu item is created, so every page exists once
     * fillViewsWithContent returns.
     */
    private TeamPageMenuItem addTeamMenuItem(String type, String title) {
        TeamPageMenuItem menuItem = new TeamPageMenuItem();
        menuItem.title = title;
        menuItem.type = type;
        menuItem.fragment = getFragment(type, title);
        mTeamPageMenuItems.add(menuItem);

        return menuItem;
    }

    private class CompetitionItem {
        public String name;
        public JSONObject json;

        public CompetitionItem(JSONObject item) {
            try {
                name = item.getString("name");
                json = item;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private class TeamPageMenuItem {
        public String title;
        public String type;
        public Fragment fragment;
    }

    /**
     * Page count, fragments and titles all come straight from mTeamPageMenuItems.
     */
    private class TeamPageAdapter extends FragmentStatePagerAdapter {
        public TeamPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTeamPageMenuItems.size();
        }

        public Fragment getItem(int pagerPosition) {
            // Returns the fragment built in addTeamMenuItem instead of creating a new one.
            return mTeamPageMenuItems.get(pagerPosition).fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTeamPageMenuItems.get(position).title;
        }
    }
    
    @Override
    protected int getErrorMessageId() {
        return R.string.team_get_error;
    }
}
