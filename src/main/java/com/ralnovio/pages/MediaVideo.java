/*
 * Full-screen activity that plays a stream whose address arrives in the launching intent's "rtsp"
 * extra, under a themed header. onCreate does all the work in one pass. It skins the header, logo,
 * back button and background from drawables the application object looks up by name, then hands
 * the address to the VideoView with a MediaController and starts playback. The back button just
 * finishes the activity.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

import java.io.File;

public class MediaVideo extends Activity  {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediavideo);

        ((LinearLayout) findViewById(R.id.header_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("header_background"));

        // A logo file saved in the app's private files directory takes precedence over the bundled
        // "standard_logo" drawable.
        File imgFile = new  File(getFilesDir() + "/logo.data");
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView logo = (ImageView) findViewById(R.id.logo);
            logo.setImageBitmap(myBitmap);
        }
        else {
            ((ImageView) findViewById(R.id.logo)).setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("standard_logo"));
        }
        if(((RalnovioApplication) getApplicationContext()).getBool("double_logo_bottom_padding")) {
        	// Converts dp to pixels, rounding to nearest: at density 2.0, 5 dp gives (int)(10 +
        	// 0.5) = 10 px and 70 dp gives 140 px.
        	int paddingBottom = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
            int paddingLeftRight = (int) (70 * getResources().getDisplayMetrics().density + 0.5);
            ((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight,0,paddingLeftRight,paddingBottom);
        }

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        back.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("back"));
        ((ImageView) findViewById(R.id.settings)).setVisibility(View.GONE);

        ((LinearLayout) findViewById(R.id.video_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("background"));
        
        // getExtras() must be non-null, so the starting intent has to carry an extras bundle
        // holding "rtsp".
        String rtsp = getIntent().getExtras().getString("rtsp");
        VideoView vv = (VideoView) findViewById(R.id.video);
        vv.setVideoPath(rtsp);
        // The controller supplies the play/pause and seek overlay attached to the VideoView.
        MediaController mediaController = new MediaController(this);
        vv.setMediaController(mediaController);
        Uri video = Uri.parse(rtsp);
        vv.setVideoURI(video);
        // Focus lets key events reach the VideoView and its controller.
        vv.requestFocus();
        vv.start();

    }
}
