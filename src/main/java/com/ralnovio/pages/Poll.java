/*
 * Shows one poll from the server on an Android page, either as a free-text question or as a list
 * of choices, and posts the user's answer back. onResume does one of three things: it shows
 * progress for a request still in flight, calls loadData, or redraws from the state it already
 * holds. A GET response passes through addAnswers, which fills type, question, pollid and answers,
 * and then through updateLayoutForPollType, which makes one of five panes visible. Tapping a
 * choice row sets mcselected, and each send button goes through postPollAnswer. A successful post
 * replaces the input controls with a success message. The raw GET body is kept so the answers can
 * be parsed again after the fragment is recreated.
 */
package com.ralnovio.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.PollAnswer;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that loads, renders and answers a poll, keeping the parsed poll in fields shared by the
 * lifecycle callbacks, the layout code and the click listeners.
 */
public class Poll extends HttpFragment {
	
	// Base for the view ids of the multiple choice answers (first answer gets base + 1)
	private static final int ANSWERID_MC_DEFAULT = 11110;
	
	/**
	 * Root layout returned by onCreateView; updateLayoutForPollType searches it for the question
	 * views and the choice container.
	 */
	private LinearLayout mLayoutView;
	/**
	 * Exactly one of these five panes is made visible by updateLayoutForPollType, according to the
	 * answered flag and the poll type.
	 */
	private View mViewNoPoll;
	private View mViewPollOpen;
	private View mViewPollOpenAnswered;
	private View mViewPollMc;
	private View mViewPollMcAnswered;
	
	private String type;
	private String question;
	private int pollid;
	/**
	 * Server answerid of the chosen multiple-choice answer, not its list index; 0 means no choice
	 * has been made yet.
	 */
	private int mcselected;
	private ArrayList<PollAnswer> answers;
	/**
	 * Raw GET body; it is non-null only after a GET succeeded, and onSaveInstanceState saves state
	 * only in that case.
	 */
	private String mStrResponse;
	private ColorDrawable divider;
	
	ProgressDialog pollPostingProgressDialog;
	
	/**
	 * Text size in pixels of question_open as inflated, read before onCreateView resizes it; the
	 * choice rows use it as their base size with COMPLEX_UNIT_PX.
	 */
	private float defaultTextSize = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.poll;
	}
	/**
	 * The same action string is written out as a literal in onHttpResponseSuccess, so the two must
	 * stay equal or the GET response is not handled.
	 */
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_POLL";
	}
	@Override
	protected int getErrorMessageId() {
		return R.string.poll_get_error;
	}
	
	/**
	 * Resets answers, then reads type, question and pollid from the JSON; only an "mc" poll fills
	 * answers, in server order. A missing key throws JSONException, which is only printed, so
	 * fields set before the failure keep their new values and the list may be partly filled. A
	 * null response leaves answers empty and the other fields unchanged.
	 */
	private void addAnswers(JSONObject jsonResponse) {
		try {
			if (answers == null) {
				answers = new ArrayList<PollAnswer>();
			} else {
				answers.clear();
			}
			if (jsonResponse != null) {
				type = jsonResponse.getString("type");
				question = jsonResponse.getString("question");
				pollid = jsonResponse.getInt("pollid");
				if (type.equals("mc")) {
					JSONArray jsonAnswers = jsonResponse.getJSONArray("answers");
					for (int i = 0; i < jsonAnswers.length(); i++) {
						// Each entry needs an int "answerid" and a string "answer"; the id is what
						// gets posted, the text is what gets shown.
						answers.add(new PollAnswer(jsonAnswers.getJSONObject(i).getInt("answerid"), jsonAnswers.getJSONObject(i).getString("answer")));
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when a response was saved; addAnswers then parses the saved body again,
		// which rebuilds answers and sets type, question and pollid a second time from the JSON.
		if (savedInstanceState != null && savedInstanceState.getString("strResponse") != null) {
			type = savedInstanceState.getString("type");
			question = savedInstanceState.getString("question");
			mcselected = savedInstanceState.getInt("mcselected");
			pollid = savedInstanceState.getInt("pollid");
			mStrResponse = savedInstanceState.getString("strResponse");
			try {
				JSONObject jsonResponse = new JSONObject(mStrResponse);
				addAnswers(jsonResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Empty question is the signal onResume uses to start the first load.
			type = "";
			question = "";
			mcselected = 0;
			pollid = 0;
			answers = new ArrayList<PollAnswer>();
		}
		
		// One ColorDrawable instance in the content text color is shared by every divider
		// ImageView, both in onCreateView and in each choice row.
		divider = new ColorDrawable(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mStrResponse != null) {
			outState.putString("type", type);
			outState.putString("question", question);
			outState.putInt("mcselected",mcselected);
			outState.putInt("pollid",pollid);
			outState.putString("strResponse", mStrResponse);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A pending GET only needs the spinner, because the response will render the poll.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
		} else if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), "ACTION_POST_POLL_ANSWER")) {
			// A post still running after a pause gets a new blocking dialog here, since onPause
			// dismissed the old one; the post response handler dismisses this new dialog.
			pollPostingProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.poll_send_title), getString(R.string.poll_send_msg), true, false);
			removeSpinner();
		}
		else if (question.equals("")) {
			// Load data when the screen is first shown
			loadData();
		} else {
			// Poll data already held, as after a restore or a return to the screen, is redrawn
			// without a new request.
			removeSpinner();
			updateLayoutForPollType();
		}
	}

	@Override
	public void onPause() {
		// Closes the progress dialog while the fragment is paused so it does not stay attached to
		// the activity; onResume shows it again if the post is still running.
		if (pollPostingProgressDialog != null && pollPostingProgressDialog.isShowing()) {
			pollPostingProgressDialog.dismiss();
		}
		
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		mViewNoPoll = mLayoutView.findViewById(R.id.empty_list_view_message);
		mViewPollOpen = mLayoutView.findViewById(R.id.svPollOpen);
		mViewPollOpenAnswered = mLayoutView.findViewById(R.id.llPollOpenAnswered);
		mViewPollMc = mLayoutView.findViewById(R.id.svPollMc);
		mViewPollMcAnswered = mLayoutView.findViewById(R.id.llPollMcAnswered);
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		TextView tvQuestionOpen = ((TextView) mLayoutView.findViewById(R.id.question_open));
		// Captured before the next line changes the size, so it holds the layout's original pixel
		// size.
		defaultTextSize = tvQuestionOpen.getTextSize();
		// Sizes given as int through setTextSize without a unit are read as scaled pixels; here
		// DIP is stated explicitly.
		tvQuestionOpen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
		tvQuestionOpen.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		final EditText etAnswerOpen = ((EditText) mLayoutView.findViewById(R.id.answer_open));
		if (etAnswerOpen != null) {
			etAnswerOpen.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_input_background")));
			etAnswerOpen.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_input_text")));
		}
		
		((ImageView) mLayoutView.findViewById(R.id.poll_open_question_divider)).setImageDrawable(divider);
		
		
		Button btnSendPollOpen = (Button) mLayoutView.findViewById(R.id.btn_send_poll_open);
		if (btnSendPollOpen != null) {
			btnSendPollOpen.setTypeface(titleFont);
			btnSendPollOpen.setTextSize(getRalnovioApp().getInt("title_size"));
			btnSendPollOpen.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
			btnSendPollOpen.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
			// Local copy so the anonymous listener can reach the layout; the EditText text is read
			// at click time, not when the view is built.
			final View layoutView = mLayoutView;
			
			btnSendPollOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        String answer = ((EditText) layoutView.findViewById(R.id.answer_open)).getText().toString();
			        postPollAnswer(answer);
				}
			});
		}
		
		
		TextView tvQuestionOpenAnswered = ((TextView) mLayoutView.findViewById(R.id.question_open_answered));
		tvQuestionOpenAnswered.setTypeface(titleFont);
		tvQuestionOpenAnswered.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		tvQuestionOpenAnswered.setTextSize(getRalnovioApp().getInt("title_size"));
		
		((ImageView) mLayoutView.findViewById(R.id.answered_divider)).setImageDrawable(divider);
		
		TextView tvAnsweredOpen = ((TextView) mLayoutView.findViewById(R.id.answered_open));
        tvAnsweredOpen.setText(getString(R.string.poll_already_answered));
        tvAnsweredOpen.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
		
		
		TextView tvQuestionMc = ((TextView) mLayoutView.findViewById(R.id.question_mc));
        // Question is usually still empty here on a first load; updateLayoutForPollType sets the
        // text again once data arrives.
        tvQuestionMc.setText(question);
        tvQuestionMc.setTypeface(titleFont);
        tvQuestionMc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
        tvQuestionMc.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
        
        ((ImageView) mLayoutView.findViewById(R.id.poll_mc_question_divider)).setImageDrawable(divider);
		
        Button btnSendPollMc = (Button) mLayoutView.findViewById(R.id.btn_send_poll_mc);
        if (btnSendPollMc != null) {
            btnSendPollMc.setTypeface(titleFont);
            btnSendPollMc.setTextSize(getRalnovioApp().getInt("title_size"));
            btnSendPollMc.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
            btnSendPollMc.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));

            btnSendPollMc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            // Tapping send before choosing an answer does nothing, because mcselected is
		            // still 0.
		            if (mcselected != 0) {
		            	// The answerid is posted as its decimal string, so answerid 7 is sent as
		            	// "7".
		            	postPollAnswer(mcselected+"");
		            }
				}
			});
        }
        
		((TextView) mLayoutView.findViewById(R.id.empty_list_view_message)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
        
        
        mViewPollOpen.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollOpenAnswered.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollMc.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
        mViewPollMcAnswered.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());

        mLayoutView.findViewById(R.id.poll_container).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
        mLayoutView.findViewById(R.id.poll_container).setBackgroundResource(getResources().getColor(R.color.transparent));
		return mLayoutView;
	}

	/**
	 * Shared by both send buttons: an open poll posts the typed text and a multiple-choice poll
	 * posts the answerid string.
	 */
	public void postPollAnswer(String answer) {
		Log.v("answer", "test" + answer);
		
    	// Indeterminate and not cancelable, so the user cannot dismiss it; only the post success
    	// or error handler closes it.
    	pollPostingProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.poll_send_title), getString(R.string.poll_send_msg), true, false);
    	// The result comes back through onHttpResponseSuccess or onHttpResponseError with action
    	// ACTION_POST_POLL_ANSWER.
    	HttpRequestServiceHelper.postPollAnswer(getRalnovioApp(), getSubAppCode(), getPageId(), pollid, answer);
	}
	
	/**
	 * Replaces the choice list and the send button with a success line inside their shared parent;
	 * getView() must still exist when this runs.
	 */
	public void setMcAnswerSend() { 
		LinearLayout parent = (LinearLayout) ((LinearLayout) getView().findViewById(R.id.answers_mc)).getParent();
		parent.removeView(getView().findViewById(R.id.answers_mc));
		parent.removeView(getView().findViewById(R.id.btn_send_poll_mc));
		TextView view = new TextView(getActivity());
		view.setText(R.string.poll_send_success);
		view.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 10dp to pixels for the side margins; at density 2.0 this gives 20.0 and the
        // cast keeps 20.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.setMargins(pixels, 0, pixels, 0);
        view.setLayoutParams(lp);
		
		
		parent.addView(view);
	}
	
	/**
	 * Same swap as setMcAnswerSend, but for the free-text field and its send button.
	 */
	public void setOpenAnswerSend() {
		LinearLayout formAnswerOpen = (LinearLayout)((EditText) getView().findViewById(R.id.answer_open)).getParent();
		formAnswerOpen.removeView(getView().findViewById(R.id.answer_open));
		formAnswerOpen.removeView(getView().findViewById(R.id.btn_send_poll_open));
		TextView view = new TextView(getActivity());
		view.setText(R.string.poll_send_success);
		view.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.setMargins(pixels, 0, pixels, 0);
        view.setLayoutParams(lp);
        
		formAnswerOpen.addView(view);
	}
	
	private void updateLayoutForPollType() {
		final SharedPreferences settings = getRalnovioApp().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Reads a per-page preference and compares it with the current pollid as a string; the
		// default "NOT_ANSWERED" never equals a number, so an unset key means not answered.
		final String answered = settings.getString("poll"+getPageId(), "NOT_ANSWERED");
		Log.i("pollanswer", answered);
		// check if poll was already answered
		if (answered.equals(pollid+"")) {
			((TextView) mLayoutView.findViewById(R.id.question_open_answered)).setText(question);

			mViewNoPoll.setVisibility(View.GONE);
			mViewPollOpen.setVisibility(View.GONE);
			mViewPollOpenAnswered.setVisibility(View.VISIBLE);
			mViewPollMc.setVisibility(View.GONE);
			mViewPollMcAnswered.setVisibility(View.GONE);
		} else {
			if (type.equals("mc")) {
				((TextView) mLayoutView.findViewById(R.id.question_mc)).setText(question);
				LinearLayout answersContainer = ((LinearLayout) mLayoutView.findViewById(R.id.answers_mc));
				// Clears rows from a previous render so redrawing in onResume or after a new GET
				// does not duplicate choices.
				answersContainer.removeAllViews();
				Typeface titleFont = getRalnovioApp().getTitleFont();
				
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for (int i = 0; i < answers.size(); i++) {
					// Inflated with no parent, so the layout params of the row root are not
					// applied from a container; the row is attached later by answersContainer.addView.
					final LinearLayout answer = (LinearLayout) inflater.inflate(R.layout.poll_mc_answer, null, false);
					((TextView) answer.findViewById(R.id.answer)).setText(answers.get(i).getAnswer());
		            ((TextView) answer.findViewById(R.id.answer)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
					((TextView) answer.findViewById(R.id.number)).setTypeface(titleFont);
					((TextView) answer.findViewById(R.id.number)).setTextSize(getRalnovioApp().getInt("title_size"));
					((TextView) answer.findViewById(R.id.number)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
					
					((ImageView) answer.findViewById(R.id.poll_mc_divider)).setImageDrawable(divider);
					
					// Letters are assigned only for the first four answers; a fifth or later
					// answer is shown without a letter. Every row gets the id
					// ANSWERID_MC_DEFAULT + i + 1.
					if (i == 0) {
						((TextView) answer.findViewById(R.id.number)).setText("A.");
						answer.setId(ANSWERID_MC_DEFAULT + 1);
					} else if (i == 1) {
						((TextView) answer.findViewById(R.id.number)).setText("B.");
						answer.setId(ANSWERID_MC_DEFAULT + 2);
					} else if (i == 2) {
						((TextView) answer.findViewById(R.id.number)).setText("C.");
						answer.setId(ANSWERID_MC_DEFAULT + 3);
					}else if (i == 3) {
						((TextView) answer.findViewById(R.id.number)).setText("D.");
						answer.setId(ANSWERID_MC_DEFAULT + 4);
					}
					// This line fixes the final id, so the id set inside the branches above is
					// always the same value.
					answer.setId(ANSWERID_MC_DEFAULT + i + 1);
					answer.setClickable(true);
					answer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every row is reset to the default color and size before the clicked
							// one is highlighted, so exactly one answer appears selected. The
							// lookup by ANSWERID_MC_DEFAULT + j + 1 finds every row.
							for (int j = 0; j < answers.size(); j++) {
								((TextView) ((View) v.getParent().getParent()).findViewById(ANSWERID_MC_DEFAULT + j + 1).findViewById(R.id.number)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
								((TextView) ((View) v.getParent().getParent()).findViewById(ANSWERID_MC_DEFAULT + j + 1).findViewById(R.id.answer)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
								((TextView) ((View) v.getParent().getParent()).findViewById(ANSWERID_MC_DEFAULT + j + 1).findViewById(R.id.number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
								((TextView) ((View) v.getParent().getParent()).findViewById(ANSWERID_MC_DEFAULT + j + 1).findViewById(R.id.answer)).setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
							}
							((TextView) v.findViewById(R.id.number)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
							((TextView) v.findViewById(R.id.answer)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_textlink")));
							((TextView) v.findViewById(R.id.number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(defaultTextSize * 1.2));
							((TextView) v.findViewById(R.id.answer)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(defaultTextSize * 1.2));
							// The clicked row's id minus ANSWERID_MC_DEFAULT minus 1 gives its
							// list index, e.g. id 11112 maps to index 1. Every row gets such an
							// id, so this mapping holds for all answers.
							mcselected = answers.get(v.getId() - ANSWERID_MC_DEFAULT - 1).getId();
						}
					});
					// Row i is added at position i, matching answers.get(i), which keeps the
					// id-to-index mapping used by the click handler valid.
					answersContainer.addView(answer);
				}

				// A multiple-choice poll shows only the choice pane; the open branch and the
				// fallback below likewise leave exactly one pane visible.
				mViewNoPoll.setVisibility(View.GONE);
				mViewPollOpen.setVisibility(View.GONE);
				mViewPollOpenAnswered.setVisibility(View.GONE);
				mViewPollMc.setVisibility(View.VISIBLE);
				mViewPollMcAnswered.setVisibility(View.GONE);
			} else if (type.equals("open")) {
				((TextView) mLayoutView.findViewById(R.id.question_open)).setText(question);

				mViewNoPoll.setVisibility(View.GONE);
				mViewPollOpen.setVisibility(View.VISIBLE);
				mViewPollOpenAnswered.setVisibility(View.GONE);
				mViewPollMc.setVisibility(View.GONE);
				mViewPollMcAnswered.setVisibility(View.GONE);
			} else {
				// Any type other than "mc" or "open", including the empty string set in onCreate,
				// shows the no-poll message.
				mViewNoPoll.setVisibility(View.VISIBLE);
				mViewPollOpen.setVisibility(View.GONE);
				mViewPollOpenAnswered.setVisibility(View.GONE);
				mViewPollMc.setVisibility(View.GONE);
				mViewPollMcAnswered.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("Poll", "http response success");
		// A successful post swaps the controls on both the open and the multiple-choice panes,
		// whichever type is showing, then closes the dialog shown by postPollAnswer.
		if (requestAction.equals("ACTION_POST_POLL_ANSWER")) {
			setOpenAnswerSend();
			setMcAnswerSend();
			pollPostingProgressDialog.dismiss();
			Toast toast = Toast.makeText(getActivity(), getString(R.string.poll_send_success), Toast.LENGTH_SHORT);  
			toast.show();
		} else if (requestAction.equals("ACTION_GET_POLL")) {
			// Stored before parsing so onSaveInstanceState can save this body for a later restore.
			mStrResponse = strResponse;
			addAnswers(jsonResponse);
			updateLayoutForPollType();
			// The base handler is called only for the GET branch; the post branch handles its own
			// dialog and toast.
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}
	
	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		Log.i("Poll", "http response error");
		// A failed post shows the error and closes the blocking dialog but keeps the input
		// controls, so the user can send again; errors for any other action go to the base class.
		if (requestAction.equals("ACTION_POST_POLL_ANSWER")) {
			showError();
			pollPostingProgressDialog.dismiss();
		} else {
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}
}
