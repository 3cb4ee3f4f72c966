// Stand-in for the com.keyes.youtube player (OpenYouTubePlayerActivity), which is not served and
// would stream from YouTube. A plain activity that shows which video it was asked for: the id
// from the intent data ytv://<id> and the watch address of that video.
package com.keyes.youtube;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		String videoId = (data != null && "ytv".equals(data.getScheme())) ? data.getSchemeSpecificPart().replaceFirst("^//", "") : null;

		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setPadding(24, 24, 24, 24);
		if (videoId == null || videoId.length() == 0) {
			tv.setText("Geen video opgegeven");
		} else {
			tv.setText("Video " + videoId + "\nhttp://www.youtube.com/watch?v=" + videoId);
		}
		setContentView(tv);
		setTitle(videoId == null ? "Video" : "Video " + videoId);
	}
}
