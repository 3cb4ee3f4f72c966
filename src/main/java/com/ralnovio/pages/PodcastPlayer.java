/*
 * Streams one audio item from a URL given in the fragment arguments and shows its title,
 * description, date, elapsed and total time, a play/pause button and a seek bar. onCreate reads
 * the arguments and keeps the screen on, and onCreateView builds the view once and reuses it.
 * onResume hides the button, creates and prepares a fresh MediaPlayer in the background and starts
 * a 100 ms timer; onPrepared then shows the button. While playing, the timer moves the seek bar
 * and the elapsed-time label, and user drags on the seek bar seek the player. onPause stops the
 * timer and releases the player, and mMediaPlayerReleased tells later callbacks not to touch it.
 */
package com.ralnovio.pages;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;

import fresh.mavie.R;

import java.io.IOException;

public class PodcastPlayer extends RalnovioPage implements OnPreparedListener, OnCompletionListener, OnErrorListener, OnSeekBarChangeListener
{
/**
 * Recreated by prepareMediaPlayer on each onResume and released in onPause, so it is only usable
 * between those two calls.
 */
private MediaPlayer mMediaPlayer;
private View mView;
private ImageView playpause;
private SeekBar mSeekBar;
private String mTitle;
private String mDescription;
private String mUrl;
/**
 * Held in milliseconds after onCreate scales the seconds argument; it is both the seek bar maximum
 * and the source of the end-time label.
 */
private int mDuration;
private String mDate;
private int current = 0;
/**
 * Set true in onPause after release and false again in prepareMediaPlayer; the timer and onPause
 * check it before using the player.
 */
private boolean mMediaPlayerReleased = false;
private ProgressBar prepareindicator;
private TextView tvCurrentTime; 

private Handler mHandler = new Handler();

    private Runnable UpdateTimer = new Runnable()
    {
        @Override
        public void run()
        {
            // The seek bar follows the player position in milliseconds, matching the maximum set
            // in onPrepared.
            if (!mMediaPlayerReleased && mSeekBar != null)
            {
                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
            }
            if (!mMediaPlayerReleased && mMediaPlayer.isPlaying())
            {
                updateTime();
            }
            // Reposts itself every 100 ms until onPause removes it.
            mHandler.postDelayed(this, 100);
        }
    };
    
	@Override
	protected int getLayoutId()
	{
		return R.layout.podcastplayer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		mTitle =  (getArguments() != null)?getArguments().getString("title"):"";
		mDescription = (getArguments()  != null)?getArguments().getString("description"):"";
		mUrl = (getArguments() != null)?getArguments().getString("url"):"";
		mDuration = (getArguments() != null)?getArguments().getInt("duration"):0;
		// A duration argument of 90 becomes 90000 ms, shown as 1:30; a missing or zero value falls
		// back to 100000 ms, shown as 1:40.
		mDuration*=1000;
		if (mDuration==0)
		mDuration = 100000;
		mDate = (getArguments() != null)?getArguments().getString("date"):"";
	
		// Cleared again in onDetach.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();    
        // The button stays hidden until onPrepared, so it can't be pressed before the new player
        // is prepared.
        playpause.setVisibility(View.GONE);
        prepareindicator.setVisibility(View.VISIBLE);
        prepareMediaPlayer();
        updateTime();
        // The timer reposts itself every 100 ms until onPause removes it; the
        // mMediaPlayerReleased checks inside run() keep it off a released player.
        mHandler.postDelayed(UpdateTimer,100);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the timer before the release stops it from reposting against the player being
		// freed.
		mHandler.removeCallbacks(UpdateTimer);

		if (!mMediaPlayerReleased)
		{
	        // Detached so that seek bar changes can no longer reach the released player.
	        mSeekBar.setOnSeekBarChangeListener(null);
	        mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayerReleased = true;
			playpause.setImageResource(R.drawable.mediaplayer_play);
		}
	}

	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setHasOptionsMenu(false);		
		// The view is cached in mView, so the text setup below runs only on the first call and
		// later calls reuse it.
		if (mView == null)
		{
			mView = super.onCreateView(inflater, container, savedInstanceState);
			((TextView)mView.findViewById(R.id.title)).setTypeface(getRalnovioApp().getTitleFont());
			((TextView)mView.findViewById(R.id.title)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_title")));
			((TextView)mView.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			((TextView)mView.findViewById(R.id.title)).setText(mTitle);
			
			((TextView)mView.findViewById(R.id.description)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)mView.findViewById(R.id.description)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			((TextView)mView.findViewById(R.id.description)).setText(mDescription);
			((TextView)mView.findViewById(R.id.date)).setTextColor(Color.parseColor(getRalnovioApp().getStyleContent().get("content_text")));
			((TextView)mView.findViewById(R.id.date)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			((TextView)mView.findViewById(R.id.date)).setText(mDate);
			tvCurrentTime = ((TextView)mView.findViewById(R.id.currenttime));
			tvCurrentTime.setTextColor(Color.WHITE);
			tvCurrentTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			tvCurrentTime.setText("0:00");
			((TextView)mView.findViewById(R.id.endtime)).setTextColor(Color.WHITE);
			((TextView)mView.findViewById(R.id.endtime)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			((TextView)mView.findViewById(R.id.endtime)).setText(intToTime(mDuration));

		}
		mView.findViewById(R.id.content_container2).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
	
		mView.findViewById(R.id.content_container)
			.setPadding(getRalnovioApp().getPaddingLeft(),  
						getRalnovioApp().getPaddingTop(),
						getRalnovioApp().getPaddingRight(),  
						getRalnovioApp().getPaddingBottom());
		mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		mView.setFadingEdgeLength(0);
		  // Looked up and rewired on every call, because onResume and onPrepared rely on this
		  // field.
		  playpause = (ImageView)mView.findViewById(R.id.playpause);
	        playpause.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					
			        // Toggles between pausing and starting the current player and swaps the icon
			        // to match.
			        if (mMediaPlayer.isPlaying()) 
			        {
			        	mMediaPlayer.pause();
			        	((ImageView)v).setImageResource(R.drawable.mediaplayer_play);
			        }
			        else
			        {
			        	mMediaPlayer.start();
			        	((ImageView) v).setImageResource(R.drawable.mediaplayer_pause);
			        	Log.v("start player", "start player");
			        }
				}
	        	
	        });
	        prepareindicator = (ProgressBar)mView.findViewById(R.id.prepareindicator);

		
		return mView;
	}

	
	public void prepareMediaPlayer()
	{
		
	
		 // Creates a new player on each call. The caller must have released the previous one
		 // first, as onPause does.
		 mMediaPlayer = new MediaPlayer();
		 mMediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
		 mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 mMediaPlayer.setOnPreparedListener(this);
		 mMediaPlayer.setOnCompletionListener(this);
		 mMediaPlayer.setOnErrorListener(this);
		 
	        // On any exception the stack trace is printed and prepareAsync is not reached.
	        // onPrepared then never fires, so the button stays hidden and the progress indicator
	        // stays visible.
	        try
			{
				mMediaPlayer.setDataSource(mUrl);
				 mMediaPlayer.prepareAsync();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	                
	        // The seek bar's listener is reattached here because onPause removed it. Its maximum
	        // is set only later, in onPrepared.
	        mSeekBar = (SeekBar)mView.findViewById(R.id.progress_bar); 
	        mSeekBar.setOnSeekBarChangeListener(this);
	        mMediaPlayerReleased=false;
	       
	}
	

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) 
	{
		menu.clear();// Remove all default items.
	}

    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
        // Returning false means the error is not handled, so the player then calls onCompletion,
        // which does nothing here.
        return false;
    }
    public void onCompletion(MediaPlayer _mediaPlayer)
    {
 
        
    }
 
    public void onPrepared(MediaPlayer mediaplayer)
    { 
        // Called when media is ready to be played
    	Log.v("mpprepared", "prepared!");
    	// The maximum comes from the duration argument, not from the player. A wrong argument
    	// therefore makes the bar end before or after the real end of the stream.
    	mSeekBar.setMax(mDuration);
    	playpause.setVisibility(View.VISIBLE);
    	prepareindicator.setVisibility(View.GONE);
    }
    /**
     * Turns milliseconds into m:ss, or h:mm:ss when there is an hour part. For example, 65000
     * gives 1:05 and 3725000 gives 1:02:05. Hours wrap at 24.
     */
    private String intToTime(int d)
    {
    	int cSeconds = (d/1000) % 60;
        int cMinutes = (d/ 60000) % 60;
        int cHours = (d/3600000) % 24;
        String cTime = "";
        if (cHours == 0) cTime = String.format("%01d:%02d", cMinutes, cSeconds);
        else cTime = String.format("%01d:%02d:%02d", cHours, cMinutes, cSeconds);
        return cTime;
    }
    /**
     * Also called once from onResume, before preparation finishes, which resets the label from the
     * new player.
     */
    private void updateTime() {
        current = mMediaPlayer.getCurrentPosition();
        Log.v("updatetime", "update: " + current);
        tvCurrentTime.setText(intToTime(current));
    }
    
    public void onProgressChanged(SeekBar seek, int p, boolean user) {
        // Only drags by the user seek. The timer's own setProgress calls pass false, so they do
        // not feed back into seekTo.
        if (user == true) {
            mMediaPlayer.seekTo(p);
            seek.setProgress(p);
        }
    }

    public void onStartTrackingTouch(SeekBar arg0) {
    }

    public void onStopTrackingTouch(SeekBar arg0) {
    }
}
