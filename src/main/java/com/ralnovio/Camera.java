/*
 * Takes a photo with the system camera app and uploads it along with the code, page id and
 * assignment id from the launching intent. onResume starts the capture into a temporary file on
 * external storage unless a camera result was already received or an upload is running; the file
 * path and that flag survive recreation through the saved state. The send button downsamples the
 * file on a background thread, JPEG-encodes it as Base64 and hands it to the upload helper. The
 * success callback confirms and closes the screen, while errors show a toast and dismiss the
 * progress dialog.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class Camera extends HttpActivity {

	private Context context;

	/**
	 * With pageid and assignmentid this is sent with the upload; each keeps its default when the
	 * intent has no extras.
	 */
	private int pageid;
	private int assignmentid;
	private ProgressDialog pd;
	private String code;
	/**
	 * Set once the camera returns so onResume doesn't launch it again; saved across recreation.
	 */
	private boolean cameraResultFetched = false;
	private Uri mImageUri;
	/**
	 * Path form of mImageUri; only this string is saved in the bundle, so decoding and upload read
	 * it instead of the Uri.
	 */
	private String mImageUriPath;
	ImageView mImageView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			code = extras.getString("code");
			pageid = extras.getInt("pageid");
			assignmentid = extras.getInt("assignmentid");
		}

		setContentView(R.layout.camera);

		if (savedInstanceState != null) {
			mImageUriPath = savedInstanceState.getString("imageUriPath");
			cameraResultFetched = savedInstanceState
					.getBoolean("cameraResultFetched");
		}

		mImageView = (ImageView) findViewById(R.id.picture);

		context = this;

		((LinearLayout) findViewById(R.id.settings_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("background"));

		((LinearLayout) findViewById(R.id.header_background)).setBackgroundResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("header_background"));

		SharedPreferences pref = getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
		// This local from preferences only picks the logo; the upload uses the code field taken
		// from the intent.
		final String code = pref.getString("code", "NoCode");

		Bitmap bmLogo = ((RalnovioApplication) getApplicationContext()).getLogo(context, code);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		if (bmLogo != null) {
			logo.setImageBitmap(bmLogo);
		} else {
			logo.setImageResource(((RalnovioApplication) getApplicationContext())
					.getDrawableImage("standard_logo"));
		}
		
		if(((RalnovioApplication) getApplicationContext()).getBool("double_logo_bottom_padding")) {
			final float scale = getResources().getDisplayMetrics().density;
			
			// Converts dp to px with rounding: at density 2.0, 5dp gives (int) 10.5 = 10px and
			// 70dp gives 140px.
			int paddingBotom = (int) (5 * scale + 0.5);
			int paddingLeftRight = (int) (70 * scale + 0.5);
			((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBotom);
		}

		final ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		back.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("back"));
		
		final ImageView settings = (ImageView) findViewById(R.id.settings);
		settings.setVisibility(View.GONE);
		settings.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("settings"));

		Button button = (Button) findViewById(R.id.btn_sendpicture);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadPicture();
			}
		});
		button.setText(getString(R.string.picturespotlight_sendpicture));
		
		Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
		button.setTypeface(titleFont);
		
		button.setBackgroundResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("button_background"));
		button.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));	
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("imageUriPath", mImageUriPath);
		outState.putBoolean("cameraResultFetched", cameraResultFetched);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// An upload still in flight after recreation gets its dialog and preview back instead of a
		// new camera launch.
		if (HttpRequestServiceHelper.isRequestingAction(
				getApplicationContext(),
				"ACTION_POST_PICTURE")) {
			pd = ProgressDialog.show(this, "Versturen",
					getString(R.string.camera_send_picture), true, false);

			if (mImageUriPath != null) {
				decodeFile(mImageView, mImageUriPath);
			}
		} else if (!cameraResultFetched) {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				File photo = createTemporaryFile("picture", ".jpg");
				// Deleting right after creation keeps only the unique name, which becomes the
				// camera's output target.
				photo.delete();
				mImageUri = Uri.fromFile(photo);
				mImageUriPath = mImageUri.getPath();
				i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				// The same request code is checked in onActivityResult.
				startActivityForResult(i, 212);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("CAMERA", "Can't create file to take picture!");
				Toast.makeText(
						Camera.this,
						"De foto kan niet gemaakt worden, omdat de sdkaart niet bereikbaar is.",
						Toast.LENGTH_LONG).show();
			}
		} else if (mImageUriPath != null) {
			// Back from the camera with the view rebuilt, so the saved file is decoded again.
			decodeFile(mImageView, mImageUriPath);
		}
	}

	@Override
	public void onPause() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		super.onPause();
	}

	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = new File(
				Environment.getExternalStorageDirectory() + "/temp");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set for every result, including a cancelled capture, so onResume won't reopen the
		// camera.
		cameraResultFetched = true;
		Log.i("Camera", "onActivityResult");

		// Anything other than a successful capture with this request code shows a toast and closes
		// the screen.
		if (requestCode == 212 && resultCode == RESULT_OK) {
			try {
				decodeFile(mImageView, mImageUriPath);
			} catch (Exception e) {
				Toast.makeText(Camera.this,
						R.string.camera_picture_not_loaded, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Camera.this,
					R.string.camera_picture_not_made,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void uploadPicture() {
		// loading dialog
		pd = ProgressDialog.show(this, "Versturen",
				getString(R.string.camera_send_picture), true, false);

		// do upload
		Thread t = new Thread() {
			public void run() {
				try {
					// Decode image size
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mImageUriPath, o);

					Display display = getWindowManager().getDefaultDisplay();
					// The upload target is twice the screen width, so it keeps more detail than
					// the on-screen preview.
					final int REQUIRED_SIZE = display.getWidth() * 2;

					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					// Halves both sides until each is below the target, doubling the sample size:
					// with a 2880 target, 4000x3000 becomes 2000x1500 at scale 2 and stops.
					while (true) {
						if (width_tmp < REQUIRED_SIZE
								&& height_tmp < REQUIRED_SIZE)
							break;
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}

					// decode with inSampleSize
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					Bitmap bmp = BitmapFactory
							.decodeFile(mImageUriPath, o2);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Quality 100 keeps the downsampled pixels; Base64.DEFAULT inserts line breaks
					// into the encoded string.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] ba = baos.toByteArray();

					String imgstr = Base64
							.encodeToString(ba, Base64.DEFAULT);

					HttpRequestServiceHelper.uploadSpotlightPicture(
							((RalnovioApplication) context.getApplicationContext()),
							code, pageid, assignmentid, imgstr);

				} catch (Exception e) {
					e.printStackTrace();
					// The dialog belongs to the UI thread, so dismissal is posted there; showError
					// posts its own toast the same way.
					Camera.this.runOnUiThread(new Runnable() {
						public void run() {
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
					});
					showError();
				}
			}
		};
		t.start();
	}

	public void showError() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast
						.makeText(
								context,
								"Oeps, er is iets fout gegaan met het verzenden van je foto",
								Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Same halving as the upload but to the screen width: a 4000x3000 photo on a 1440-wide screen
	 * samples at 4, about 1000x750. A file that can't be read reports width -1, so the loop stops
	 * at scale 1 and the decode yields null.
	 */
	public void decodeFile(ImageView imgView, String filePath) {
		Log.i("Camera", "decodeFile()");

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		Display display = getWindowManager().getDefaultDisplay();
		final int REQUIRED_SIZE = display.getWidth();

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;

		while (true) {
			if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap bmp = BitmapFactory.decodeFile(filePath, o2);
		imgView.setImageBitmap(bmp);

		Log.i("Camera", "decoded()");
	}

	/**
	 * Any success shows a confirmation and closes the screen; the request action is not checked.
	 */
	protected void onHttpResponseSuccess(String requestAction,
			String strResponse, JSONObject jsonResponse, Intent intent) {

		Toast toast = Toast.makeText(context, "Je foto is verzonden",
				Toast.LENGTH_SHORT);
		toast.show();

		finish();
	}

	/**
	 * Leaves the screen open after the error so the picture can be sent again.
	 */
	protected void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		showError();

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
}
