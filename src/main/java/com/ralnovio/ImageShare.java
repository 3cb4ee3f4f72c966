/*
 * Collects images handed over by a send or view intent, shows them as a grid of square thumbnails
 * and uploads each one to a chosen sub app and category through HttpRequestServiceHelper. Choosing
 * a sub app in the first spinner requests that sub app's categories, and the success or error
 * callback rebuilds the category spinner. Upload results come back through onHttpResponseSuccess
 * and onHttpResponseError, and once no share request is still pending the activity either finishes
 * or shows an error dialog. Per-image upload status lives in the static
 * mUploadErrorNumberAtPosition map, keyed by grid position, and the grid adapter reads it on every
 * redraw.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.FavoritesItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageShare extends HttpActivity
{
	/**
	 * Code stored under "code" in the "Prefs" preferences, or "NoCode" if none is stored; it is
	 * passed with every category and upload request.
	 */
	private String mSubAppCode;
	/**
	 * The order of this list fixes the grid positions, which are also the keys of the error map
	 * and the numbers put in front of each description.
	 */
	private ArrayList<Uri> mImageUris;
	private EditText mEtCategory;
	private EditText mEtDescription;
	private Spinner mSpinSubapp;
	private Spinner mSpinCategory;
	private ProgressDialog mProgressDialogCategories;
	private ProgressDialog mProgressDialogUpload;
	private GridView mGvImageContainer;
	/**
	 * Recomputed by the adapter for every cell it draws; it is the side length of each square
	 * thumbnail.
	 */
	int mGridItemHeight;
	private ImageAdapter mAdapter;
	ArrayList<CategoryItem> categories;
	ArrayList<FavoritesItem> favItems;
	private RalnovioApplication mRalnovioApp;
	public int mThumbSize = 0;
	/**
	 * Keyed by grid position. A value of -1 is drawn as a green success badge, and any other value
	 * is an error code shown in red. A missing key means the image has no result yet and is still
	 * due to be sent. Because the field is static it outlives the activity, so onCreate resets it.
	 */
	public static HashMap<Integer, Integer> mUploadErrorNumberAtPosition;
	/**
	 * Read once every upload has answered, to choose between the error dialog and finishing. When
	 * it is true, the next shareImages call first clears the failed entries.
	 */
	public static boolean mUploadErrors;
	AlertDialog mErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshare);
		mImageUris = new ArrayList<Uri>();
		// The static upload state is reset here so results from an earlier share screen do not
		// show on the new grid.
		mUploadErrorNumberAtPosition = new HashMap<Integer, Integer>();
		mUploadErrors = false;
		mRalnovioApp = (RalnovioApplication) getApplication();
		SharedPreferences mPrefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		mSubAppCode = mPrefs.getString("code", "NoCode");
		mGvImageContainer = (GridView) findViewById(R.id.gvImageContainer);
		mSpinSubapp = (Spinner) findViewById(R.id.spinSubapp);
		mSpinCategory = (Spinner) findViewById(R.id.spinCategory);
		mEtCategory = (EditText) findViewById(R.id.etCategory);
		mEtDescription = (EditText) findViewById(R.id.etDescription);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
		logo.setPadding(50, 0, 50, 0);
		mGvImageContainer.setBackgroundResource(mRalnovioApp.getCommonImage("background"));
		Button btn = (Button) findViewById(R.id.btnImageShare);
		btn.setTypeface(mRalnovioApp.getCommonTitleFont());
		btn.setTextColor(mRalnovioApp.getCommonColor("splashscreen_label_color"));
		// get intent data
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			// Handle single image being sent
		    if (type.startsWith("image/"))
		    {
		    	mImageUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		    }
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
		{
		    // Handle multiple images being sent
			if (type.startsWith("image/"))
			{
				// The intent's list replaces the empty one. The adapter is created after this
				// point, so it sees the replacement.
				mImageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}
		} 
		else
		{
		    // Handle other intents, such as being started from the home screen
			if (intent.getData() != null)
			{
				// A plain view intent carries its single image as the intent data.
				mImageUris.add(intent.getData());
			}
		}
		
		// Adapter
		mAdapter = new ImageAdapter(this, mImageUris);
		// The adapter has to be built after mImageUris is final, because its constructor sets the
		// column count from the list size.
		mGvImageContainer.setAdapter(mAdapter);
		categories = new ArrayList<CategoryItem>();	
		favItems = mRalnovioApp.readFavorites();
		
		// Uploads need a favorite sub app as their target, so with no favorites the user is told
		// and the activity is closed.
		if (favItems.size() == 0)
		{
			Toast.makeText(this, "No favorites founds. Please select a sub app first.", Toast.LENGTH_LONG).show();
			finish();
		}
		
		mSpinCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The last category is the free-text entry appended after the server's list. For
				// example, with 3 server categories the size is 4 and position 3 shows
				// mEtCategory.
				if (position == categories.size() - 1)
				{
					mEtCategory.setVisibility(View.VISIBLE);
					mEtCategory.requestFocus();
				}
				else
				{
					mEtCategory.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
		});
		
		// Creating adapter for spinner
        ArrayAdapter<FavoritesItem> subAppAdapter = new ArrayAdapter<FavoritesItem>(this, android.R.layout.simple_spinner_item, favItems);
 
        // Drop down layout style - list view with radio button
        subAppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
        // attaching data adapter to spinner
        mSpinSubapp.setAdapter(subAppAdapter);
        // Each sub app selection reloads the category spinner, because categories belong to a sub
        // app.
        mSpinSubapp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				fillCategorySpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
		});
        // get desired code from preferences or fixed code from global settings
        SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // When the global settings fix a code, that code overwrites the stored one, so the lookup
        // below preselects that sub app.
        if (mRalnovioApp.getGlobalBool("fixed_code"))
        {
        	prefs.edit().putString("code", mRalnovioApp.getCommonString("fixed_code_string")).commit();
        }
		String subappCode = prefs.getString("code", "NoCode");
		// Linear search for the favorite whose code matches the stored code. If the third favorite
		// matches, the index is 2. If nothing matches, the loop ends with the index equal to the
		// list size, and the check below resets it to 0.
		int selectedIndex = 0;
		for (FavoritesItem fav : favItems)
		{
			if (fav.getCode().equals(subappCode))
			{
				break;
			}
			selectedIndex++;
		}
		if (selectedIndex >= favItems.size())
		{
			selectedIndex = 0;
		}
		mSpinSubapp.setSelection(selectedIndex);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// HttpRequestServiceHelper tracks requests that are in flight by action name. Progress
		// dialogs closed in onPause are shown again here if their request is still running.
		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_POST_SHARE_IMAGE"))
		{
			showProgressDialogUpload();
		}
		if (HttpRequestServiceHelper.isRequestingAction(this, "ACTION_GET_IMAGE_CATEGORIES"))
		{
			showProgressDialogCategories();
		}
		else if (categories != null && categories.size() == 0)
		{
			fillCategorySpinner();
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause()
	{
		// Open dialogs are dismissed here so they do not outlive the paused window. The dialog
		// objects are kept so onResume can show them again.
		if (mProgressDialogCategories != null && mProgressDialogCategories.isShowing()) mProgressDialogCategories.dismiss();
		if (mProgressDialogUpload != null && mProgressDialogUpload.isShowing()) mProgressDialogUpload.dismiss();
		if (mErrorDialog != null && mErrorDialog.isShowing()) mErrorDialog.dismiss();
		super.onPause();
	}
	
	private void showProgressDialogUpload()
	{
		// The dialog is created once, then reused through show().
		if (mProgressDialogUpload == null)
		{
			mProgressDialogUpload = ProgressDialog.show(ImageShare.this, getString(R.string.imageshare_upload_progress_title), getString(R.string.imageshare_upload_progress_message), true, false);
		}
		else
		{
			mProgressDialogUpload.show();
		}
	}
	
	private void showProgressDialogCategories()
	{
		if (mProgressDialogCategories == null)
		{
			mProgressDialogCategories = ProgressDialog.show(ImageShare.this, 
					getString(R.string.search_get_app), getString(R.string.login_label_checkingcode), true, false);
		}
		else
		{
			mProgressDialogCategories.show();
		}
	}
	
	/**
	 * Clears the categories right away, so onResume treats them as not loaded until
	 * onHttpResponseSuccess or onHttpResponseError refills the spinner.
	 */
	private void fillCategorySpinner()
	{
		showProgressDialogCategories();
		categories.clear();
		// The spinner adapter wraps favItems, so the selected position indexes favItems directly.
		FavoritesItem fav = favItems.get(mSpinSubapp.getSelectedItemPosition());
		HttpRequestServiceHelper.getImageCategories(mRalnovioApp, mSubAppCode, fav.getCode());
	}
	
	/**
	 * Resolves a content or file URI to a filesystem path. It first tries the MediaStore DATA
	 * column, then falls back to the URI's own path. It returns null if neither yields a path or
	 * if the path resolves inside the app's data directory.
	 */
	private String parseUriToFilename(Uri uri)
	{
		String selectedImagePath = null;
		String filemanagerPath = uri.getPath();
	 
		String[] projection = { MediaStore.Images.Media.DATA };
	 
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		
		// moveToFirst returns false for an empty result, leaving the path null so the fallback
		// below is used.
		if (cursor != null && cursor.moveToFirst())
		{
			int column_index = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			selectedImagePath = cursor.getString(column_index);
		}
		
		// fall back to the plain uri path when no media path was found
		if (selectedImagePath == null)
		{
		    if (filemanagerPath != null)
		    {
		        selectedImagePath = filemanagerPath;
		    }
		    else
		    {
		    	selectedImagePath = null;
		    }
		}
		
		// never hand out files from the application's own data directory
		if (selectedImagePath != null && isInsideAppDataDir(selectedImagePath))
		{
			selectedImagePath = null;
		}
		
		return selectedImagePath;
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The
	 * separator suffix keeps a sibling such as "/d/app2/x" from matching the data directory
	 * "/d/app". A path that cannot be resolved counts as inside, so it is rejected.
	 */
	private boolean isInsideAppDataDir(String path)
	{
		try
		{
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}
	
	/**
	 * Takes a View so it can serve as a button click handler. Checks run in order: images exist, a
	 * sub app is selected, a category is selected, then the category has a positive id or a
	 * suggested name. The first check that fails becomes the toast.
	 */
	public void shareImages(View v)
	{
		String sub_app = null;
		String category = "";
		int category_id = 0;
		String description = "";
		String message = null;
		
		if (mImageUris != null && mImageUris.size() > 0)
		{
			FavoritesItem item = (FavoritesItem) mSpinSubapp.getSelectedItem();
			
			if (item != null)
			{
				sub_app = item.getCode();
				CategoryItem citem = (CategoryItem) mSpinCategory.getSelectedItem();
				
				if (citem != null)
				{
					category_id = citem.id;
					category = mEtCategory.getText().toString().trim();
					description = mEtDescription.getText().toString();
					
					// The free-text entry has id 0, so choosing it with an empty text field fails
					// this check.
					if (category_id <= 0 && category.equals(""))
					{
						message = "Select a category or suggest a new one";
					}
				}
				else
				{
					message = "No category selected";
				}
			}
			else
			{		
				message = "No sub app selected";
			}
		} 
		else
		{
			message = "No images";
		}
		
		if (message != null)
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} 
		else
		{
			showProgressDialogUpload();
			
			// Failed entries (values above -1) are removed so those images are sent again, while
			// success entries stay and are skipped. For example, with three images and map {0:-1,
			// 1:3}, entry 1 is removed and only images 1 and 2 are uploaded.
			if (mUploadErrors)
			{
				int index = 0;
				// clear error entries so that failed images are uploaded again
				for (Uri uri : mImageUris)
				{
					if (mUploadErrorNumberAtPosition.containsKey(index) && mUploadErrorNumberAtPosition.get(index) > -1)
					{
						mUploadErrorNumberAtPosition.remove(index);
					}
					index++;
				}
			}
			
			mUploadErrors = false;
			// Redraws the grid so the badges of the cleared entries disappear before the new
			// results arrive.
			mAdapter.notifyDataSetChanged();
			int index = 0;
			
			for (Uri uri : mImageUris)
			{
				// Each image is its own request, and its grid index is passed along so the result
				// can be tied to that cell. With the description "Beach", the first image is sent
				// as "1. Beach".
				if (!mUploadErrorNumberAtPosition.containsKey(index))
				{
					mUploadErrorNumberAtPosition.remove(index);
					// prefix description with index+1, index = position in gridview
					HttpRequestServiceHelper.shareImage(mRalnovioApp, mSubAppCode, sub_app, category_id, category, "" + (index+1) + ". " + description, parseUriToFilename(uri), index);
				}
				index++;
			}
		}
	}

	@Override
	protected void onHttpResponseSuccess(String action, String response, JSONObject jsonResponse, Intent intent)
	{
		// The response is expected to hold a "categories" array of objects, each with an "id" and
		// a "title".
		if (action.equals("ACTION_GET_IMAGE_CATEGORIES"))
		{
			categories.clear();
			try
			{
				JSONArray catarray = (JSONArray) jsonResponse.get("categories");
				for (int i = 0; i < catarray.length(); i++)
				{
					JSONObject cat = catarray.getJSONObject(i);
					categories.add(new CategoryItem(cat.getInt("id"), cat.getString("title")));
				}
				// The id-0 entry must stay last, because the spinner listener finds it by its
				// position and shareImages finds it by its id. If parsing throws, any entries
				// added before the error remain and this entry is not added.
				categories.add(new CategoryItem(0, "Anders..."));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			ArrayAdapter<CategoryItem> dataAdapter = new ArrayAdapter<CategoryItem>(this,
												android.R.layout.simple_spinner_item, categories);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mSpinCategory.setAdapter(dataAdapter);
			if (mProgressDialogCategories != null && mProgressDialogCategories.isShowing()) mProgressDialogCategories.dismiss();
		}
		else if (action.equals("ACTION_POST_SHARE_IMAGE"))
		{
			mAdapter.notifyDataSetChanged(); 
			// Every image answers separately. Only the response that arrives when no share request
			// is pending anymore decides between the error dialog and finishing.
			if (!HttpRequestServiceHelper.isRequestingAction(mRalnovioApp, "ACTION_POST_SHARE_IMAGE"))
			{		
				if (mUploadErrors)
				{
					alertErrors();
				}
				else
				{
					Toast.makeText(this, "Pictures shared", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}	
	}

	@Override
	protected void onHttpResponseError(String action, int statusCode,
			String response, JSONObject jsonResponse, Intent intent)
	{
		// On error the spinner is left empty, so a later shareImages call reports that no category
		// is selected.
		if (action.equals("ACTION_GET_IMAGE_CATEGORIES"))
		{
			categories.clear();
			ArrayAdapter<CategoryItem> dataAdapter = new ArrayAdapter<CategoryItem>(this,
					android.R.layout.simple_spinner_item, categories);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mSpinCategory.setAdapter(dataAdapter);
			if (mProgressDialogCategories != null && mProgressDialogCategories.isShowing()) mProgressDialogCategories.dismiss();
		}
		else if (action.equals("ACTION_POST_SHARE_IMAGE"))
		{	
			mAdapter.notifyDataSetChanged(); 
			// Any failed upload response leads to the error dialog once the last pending request
			// has answered, whatever mUploadErrors holds.
			if (!HttpRequestServiceHelper.isRequestingAction(mRalnovioApp, "ACTION_POST_SHARE_IMAGE"))
			{		
				alertErrors();
			}
		}
	}
	
	/**
	 * Closes the upload progress dialog, then shows a non-cancelable error dialog that is built
	 * once and reused.
	 */
	private void alertErrors()
	{		
		// dismiss dialog
		if (mProgressDialogUpload != null && mProgressDialogUpload.isShowing()) mProgressDialogUpload.dismiss();
		// show errors
		if (mErrorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
		    	.setTitle(this.getString(R.string.imageshare_error_dialog_title))
		    	.setMessage(this.getString(R.string.imageshare_error_dialog_message))
		    	.setPositiveButton(android.R.string.ok, null);
		
			mErrorDialog = builder.create();
		}
		
		mErrorDialog.show();
	}
	
	/**
	 * Shows the images in a grid of up to four square cells per row. Each cell has a result badge,
	 * an error text and a loading spinner.
	 */
	private class ImageAdapter extends ArrayAdapter<Uri>
	{
		Context context;
		LayoutInflater mInflater;
		ImageLoader imageLoader;
		int numColumns = 4;

		public ImageAdapter(Context context, ArrayList<Uri> items)
		{
			super(context, R.layout.imageshareitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// columns
			numColumns = 4;
			// With fewer than four images, each image gets its own column. For example, two images
			// give two columns.
			if (mImageUris.size() < 4)
			{
				numColumns = mImageUris.size();
			}
			mGvImageContainer.setNumColumns(numColumns);
			imageLoader = ((RalnovioApplication) getApplication()).getImageLoader();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			FrameLayout v;
			final ViewHolder holder;

			// Recycled cells keep their ViewHolder in the tag, so child views are looked up only
			// when a cell is first inflated.
			if (convertView == null)
			{
				v = (FrameLayout) mInflater.inflate(R.layout.imageshareitem, parent, false);
				holder = new ViewHolder();
				holder.ivGridItem = (ImageView) v.findViewById(R.id.image);
				holder.pbSpinner = (ProgressBar) v.findViewById(R.id.loading);
				holder.tvError = (TextView) v.findViewById(R.id.tvError);
				holder.ivResult = (ImageView) v.findViewById(R.id.ivResult);			
				// based on the current color, we need to use mutate so
				// that the
				// cached drawable isn't also colored
				((GradientDrawable) holder.ivResult.getDrawable()).mutate();
				v.setTag(holder);
			}
			else
			{
				v = (FrameLayout) convertView;
				holder = (ViewHolder) v.getTag();
			}
			
			if (mUploadErrorNumberAtPosition.containsKey(position))
			{
				int error = mUploadErrorNumberAtPosition.get(position);
				if (error == -1)
				{
					((GradientDrawable) holder.ivResult.getDrawable()).setColor(getResources().getColor(R.color.green));
					holder.tvError.setVisibility(View.GONE);
				}
				else
				{	// error
					((GradientDrawable) holder.ivResult.getDrawable()).setColor(getResources().getColor(R.color.red));
					// The error code selects a string key. For example, code 2 reads
					// "imageshare_error_2".
					holder.tvError.setText(mRalnovioApp.getCommonString("imageshare_error_" + error));
					holder.tvError.setVisibility(View.VISIBLE);
				}
				holder.ivResult.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.tvError.setVisibility(View.GONE);
				holder.ivResult.setVisibility(View.GONE);
			}

			// Cells are squares sized so that numColumns of them fit the grid width, less 20dp
			// shared among the columns. For example, a 1080 px width with 4 columns at density 3
			// gives 1080/4 - round(60/4) = 255 px.
			int screenwidth = mGvImageContainer.getWidth();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			mGridItemHeight = screenwidth / numColumns - Math.round(px / numColumns);
			v.getLayoutParams().height = mGridItemHeight;
			v.getLayoutParams().width = mGridItemHeight;
			
			// A positive id means the application has a placeholder image, which is shown while
			// loading. Otherwise the cell is blanked.
			int dummyImageId = ((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image");
			imageLoader.displayImage(mImageUris.get(position).toString(), holder.ivGridItem, null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0)
					{
						holder.ivGridItem.setImageResource(dummyImageId);
					}
					else
					{
						holder.ivGridItem.setImageBitmap(null);
					}
					holder.pbSpinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUrl, View view,
						FailReason failReason) {
					// The retry call passes no listener, so a second failure triggers no further
					// retry.
					holder.pbSpinner.setVisibility(View.GONE);
					// try again.
					imageLoader.displayImage(imageUrl, holder.ivGridItem);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					holder.pbSpinner.setVisibility(View.GONE);
				}
			});

			return v;
		}

		/**
		 * Holds the child views of one grid cell so getView can update them without repeated
		 * lookups.
		 */
		private class ViewHolder
		{
			ImageView ivGridItem;
			ProgressBar pbSpinner;
			TextView tvError;
			ImageView ivResult;
		}
	}
	
	/**
	 * toString returns the name, which is the text the category spinner's ArrayAdapter shows for
	 * each entry.
	 */
	private class CategoryItem
	{
		public CategoryItem(int i, String n)
		{
			id = i;
			name = n;
		}
		public int id;
		public String name;
		
		@Override
		public String toString()
		{
			return name;
		}
	}
}
