/*
 * Gets one picture by either of two routes, the camera or a gallery content picker, each started
 * for a result with its own request code, and forwards the chosen Uri to ImageShare before
 * closing. For the camera route the target file Uri is built before launching and kept in
 * mPhotoUri. The result is read from that field rather than from the returned intent, so it is
 * saved and restored across recreation.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralnovio.GlobalActivity;
import com.ralnovio.ImageShare;

import fresh.mavie.R;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user take a picture (camera devices only) or choose one from the gallery for the
 * picture timeline, and hands the chosen picture to ImageShare, which uploads it; the same way
 * Main offers a photo for an album page.
 */
public class PictureTimelinePicker extends GlobalActivity {
	private static final int ACTION_TAKE_PHOTO = 1;
	private static final int ACTION_PICK_FROM_GALLERY = 2;

	private Uri mPhotoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturetimelinepicker);
		// Restores the camera target, which would otherwise be lost if the activity is recreated
		// while the camera app is in front.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
		}

		Button takePicture = (Button) findViewById(R.id.btn_takepicture);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			takePicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
				}
			});
		} else {
			takePicture.setVisibility(View.GONE);
		}
		findViewById(R.id.btn_pickpicture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, ACTION_PICK_FROM_GALLERY);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("photoUri", mPhotoUri);
		super.onSaveInstanceState(outState);
	}

	private void takePhoto() {
		File photoDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		try {
			// Fails when there is no external pictures folder or it cannot be created; the catch
			// below then shows a toast instead of starting the camera.
			if (photoDir == null || !(photoDir.exists() || photoDir.mkdirs())) {
				throw new IOException("no picture folder");
			}
			// Only a unique name is reserved; the camera app writes the photo there.
			File photoFile = File.createTempFile("timeline", ".jpg", photoDir);
			photoFile.delete();
			mPhotoUri = Uri.fromFile(photoFile);
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(cameraIntent, ACTION_TAKE_PHOTO);
		} catch (IOException e) {
			Toast.makeText(this, R.string.camera_picture_not_made, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results change nothing and leave the picker open.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri picture = null;
		if (requestCode == ACTION_TAKE_PHOTO) {
			picture = mPhotoUri;
		} else if (requestCode == ACTION_PICK_FROM_GALLERY && data != null) {
			picture = data.getData();
		}
		if (picture != null) {
			Intent share = new Intent(this, ImageShare.class);
			share.setData(picture);
			startActivity(share);
			// Closes the picker only after a picture was handed on.
			finish();
		}
	}
}
