/*
 * Runs a contraction timer. The start and end buttons append timestamped start and end entries to
 * the contraction list held by the app object, which ContractionGraph also reads. Only one of the
 * two buttons is enabled at a time, so entries alternate start, end. Starting posts a 90 second
 * runnable on timerHandler that ends the contraction if the user does not. A manual end, onDestroy
 * and a reset remove that runnable, and onResume closes or re-arms a start left open. After each
 * entry, calculateTimes refreshes one of two averages: the time between starts or the contraction
 * length.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnovio.SubTabFragmentHandler;
import com.ralnovio.models.Contraction;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.Date;

public class Contractiontimer extends RalnovioPage
{
	/**
	 * Show the mm:ss averages written by calculateTimes, contraction length here and
	 * start-to-start time below.
	 */
	private TextView avgContraction;
	private TextView avgBetweenContraction; 
	private Context mActivity;
	private String mSubAppCode;
	/**
	 * Built with the constructing thread's looper; a single handler per page, so removeCallbacks
	 * reaches any pending auto-end.
	 */
	private Handler timerHandler = new Handler();
	private Button endContraction;
	private Button startContraction;
	/**
	 * Passed to replaceFragment when the graph page is opened.
	 */
	private String fragmentTag;

	@Override
	protected int getLayoutId()
	{
		return R.layout.contractiontimer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		
		// Saved state takes priority over arguments; the NoCode and empty defaults are applied
		// only on the arguments path.
		if (savedInstanceState != null)
		{
			mSubAppCode = savedInstanceState.getString("subAppCode");
			fragmentTag = savedInstanceState.getString("fragmentTag");
		}
		else
		{
	        Bundle arguments = getArguments();
	        if (arguments != null)
	        {
				mSubAppCode = arguments.getString("code");
				fragmentTag = arguments.getString("fragmentTag");
			}
	
			if (mSubAppCode == null)
				mSubAppCode = "NoCode";
			
			if (fragmentTag == null)
				fragmentTag = "";
		}
		Log.v("fragmentTag",fragmentTag);
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();

	    final int size = getRalnovioApp().getContractions().size();
	    // There is nothing to restore without entries, or when the last entry is an end.
	    if (size > 0)
	    {
		    Contraction laatsteContraction = getRalnovioApp().getContractions().get(size-1);
		    if (laatsteContraction.isStart())
		    {
			    Date now = new Date();
			    // A start older than 90 seconds is closed now. The 90 second timer posted on start
			    // does not survive the page being left, so this closes it on return, or posts it
			    // again for the time left.
			    if ((now.getTime() - laatsteContraction.getTime()) > (1000 * 60 * 1.5f))
			    	endContraction();
			    else
			    {
					calculateTimes();
					// Restores the button state of an open contraction, since the newly inflated
					// end button starts disabled.
					endContraction.setEnabled(true);
					startContraction.setEnabled(false);
					// Removing first leaves at most one pending auto-end. Example: a start 30
					// seconds old is re-armed for 90000 - 30000 = 60000 ms.
					timerHandler.removeCallbacks(timerRunnable);
					timerHandler.postDelayed(timerRunnable, (long) (1000*60*1.5f) - (now.getTime() - laatsteContraction.getTime()));
			    }
		    }
	    }
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
	    // Keeps a queued auto-end from firing on a destroyed page and touching its buttons.
	    timerHandler.removeCallbacks(timerRunnable);
	    super.onDestroy();
	}
	
	public void startTimer()
	{
		// 1000*60*1.5f is 90000.0f, cast to 90000 ms.
		timerHandler.postDelayed(timerRunnable, (long) (1000*60*1.5f));
	}
	
	/**
	 * Posted only by startTimer and onResume; it takes the same path as pressing the end button.
	 */
	private Runnable timerRunnable = new Runnable() 
	{
		   @Override
		   public void run() 
		   {
			   // end contraction
			   endContraction();
			// timer is done, no call to startTimer() needed
		   }
	};	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View 	mView;
		mView = super.onCreateView(inflater, container, savedInstanceState);

		ImageView image = (ImageView) mView.findViewById(R.id.image);
		image.setImageResource(R.drawable.contractiontimer_top_image);	
		
		Button resetTimer = (Button) mView.findViewById(R.id.resettimer);  
		resetTimer.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
		resetTimer.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
		resetTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmReset();			
			}
			  
		});	
		
		Button graphButton = (Button) mView.findViewById(R.id.graph);
		graphButton.setBackgroundColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_background")));
		graphButton.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
		graphButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle tmpArgs = new Bundle();

				// Arguments are left empty because the graph page reads the contraction list from
				// the app object.
				Fragment newFragment = Fragment.instantiate(getActivity(), ContractionGraph.class.getName(), tmpArgs);
				((SubTabFragmentHandler) getActivity()).replaceFragment(newFragment, null, fragmentTag);
				((SubTabFragmentHandler) getActivity()).setBackButton();
			}
		});	
		
		startContraction = (Button) mView.findViewById(R.id.startcontraction);
		startContraction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	                    
                Date lastContraction = new Date();
				// The start is stored before calculateTimes runs, so the last entry is a start and
				// the between-starts average is the one refreshed.
				getRalnovioApp().addContraction(new Contraction(lastContraction.getTime(), true));

				startTimer();
				calculateTimes();		
					
				endContraction.setEnabled(true);
				startContraction.setEnabled(false);
			}			
		});			
		
		startContraction.setTextColor(Color.WHITE);
		StateListDrawable startStates = new StateListDrawable();
		// A state list takes the first entry that matches, so the disabled gray comes first and
		// the empty set, which matches any state, comes last as the enabled color.
		startStates.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(Color.GRAY));
		startStates.addState(new int[] {}, new ColorDrawable(Color.parseColor("#1bbf13")));
		startContraction.setBackgroundDrawable(startStates); 
		
		endContraction = (Button) mView.findViewById(R.id.endcontraction);
		endContraction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endContraction();
			}			
		});		
	
		endContraction.setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_button_text")));
		StateListDrawable endStates = new StateListDrawable();
		endStates.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(Color.GRAY));
		endStates.addState(new int[] {}, new ColorDrawable(Color.parseColor("#d01816")));
		endContraction.setBackgroundDrawable(endStates); 
		// Disabled until a start exists; onResume enables it again while a start is still open.
		endContraction.setEnabled(false);
		
		avgContraction = (TextView) mView.findViewById(R.id.avgcontraction);
		avgBetweenContraction = (TextView) mView.findViewById(R.id.avgbetweencontraction);
		
		mView.findViewById(R.id.content).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground()); 
		mView.findViewById(R.id.content).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		mView.findViewById(R.id.container2).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		
		mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		mView.setFadingEdgeLength(0);
		
		return mView;
	}

	public void confirmReset() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Timer resetten?");
        alertDialog.setMessage("Weet je zeker dat je de timer wilt resetten?");
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.leftmenu_delete_yes),
			  new DialogInterface.OnClickListener()
			  {
				  public void onClick(DialogInterface dialog, int which)
				  {
						// Ending first cancels the pending auto-end and resets the buttons; the
						// end entry it appends is then cleared with the rest of the list. On an
						// empty list, calculateTimes sees one end entry and counts nothing.
						endContraction();
						getRalnovioApp().emptyContractions();
						avgContraction.setText("");
						avgBetweenContraction.setText("");
				  }
			  });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.leftmenu_delete_no),
			  new DialogInterface.OnClickListener()
			  {
				  public void onClick(DialogInterface dialog, int which)
				  {
				  }
			  });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        refresh.setVisible(false);
	}
	
	/**
	 * Needs at least one entry, since it reads the last one. Both branches look only at indexes
	 * above size-11, the last ten entries, and take at most five intervals. The average is shown
	 * in whole seconds as mm:ss.
	 */
	public void calculateTimes()
	{
		final ArrayList<Contraction> mContractions = getRalnovioApp().getContractions();
		if (mContractions.get(mContractions.size()-1).isStart())
		{
			int times = 0;
			long totaltime = 0;
			// The loop steps over starts, from index i back to i-2. Only indexes inside the last
			// ten entries that still have an entry two back are counted.
			for (int i=mContractions.size()-1; i>=0; i-=2)
			{
				// Example with seven entries S E S E S E S: i runs 6, 4, 2, 0, and 6, 4 and 2
				// pass, adding the start gaps 6-4, 4-2 and 2-0, so times is 3.
				if (i > (mContractions.size()-11) && i > 1)
				{
					times++;
					totaltime += mContractions.get(i).getTime() - mContractions.get(i-2).getTime();
				}
			}
			
			if (times > 0)
			{
				Log.v("between: ",""+((int) (totaltime/times/1000)));
				// The int cast applies to totaltime before the divisions; 95000 ms over one
				// interval gives 95 seconds, shown as 01:35.
				int totalseconds = ((int) totaltime/times/1000);
				int minutes = totalseconds/60;
				int seconds = totalseconds-(minutes*60);
				avgBetweenContraction.setText(""+String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + " minuten");
			}
			
		}
		else 
		{
			int times = 0;
			long totaltime = 0;
			// Each counted index is an end, and the extra i-- inside skips its start, so the loop
			// steps by two only while inside the window.
			for (int i=mContractions.size()-1; i>=0; i--)
			{
				if (i > (mContractions.size()-11) && i > 0)
				{
					times++;
					// Adds the end minus the start just before it. Six entries S E S E S E count
					// indexes 5, 3 and 1, giving three durations.
					totaltime += mContractions.get(i).getTime() - mContractions.get(i-1).getTime();
					Log.v("c: ","times: "+times + " ,"+((int) totaltime/1000) );
					i--;
				}
			}
			
			if (times > 0)
			{
				Log.v("contraction: ",""+((int) (totaltime/times/1000)));
				int totalseconds = ((int) totaltime/times/1000);
				int minutes = totalseconds/60;
				int seconds = totalseconds-(minutes*60);
				avgContraction.setText(""+String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + " minuten");
			}
		}
	}
	
	/**
	 * Called by the end button, the auto-end runnable, onResume and reset, and it needs the views
	 * from onCreateView. The end time is the moment of the call, so a start closed on return from
	 * another page records the whole time away, past 90 seconds.
	 */
	public void endContraction()
	{
		Date lastContraction = new Date();
		getRalnovioApp().addContraction(new Contraction(lastContraction.getTime(), false));
		calculateTimes();
		
		endContraction.setEnabled(false);
		startContraction.setEnabled(true);
		
		// A manual end must cancel the queued auto-end, or the auto-end would later append a
		// second end.
		timerHandler.removeCallbacks(timerRunnable);
	}
}
