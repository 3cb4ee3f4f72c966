/*
 * Holds process-wide state and helpers for the app. On start it prepares the styles directory
 * under the private files directory, sets up the shared image loader, picks the active style from
 * saved preferences and wipes the request service preferences. Style-specific lookups build
 * resource and asset names by prefixing the active style, so setStyle must have run before them.
 * Favorites, read message ids and news categories are stored as Java-serialized files, each family
 * under its own lock. Category and team id lists are kept as comma strings in the Prefs
 * preferences, while drawables, padding, the cookie header, suggestions and contractions live only
 * in memory.
 */
package com.ralnovio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnovio.models.AgendaCategory;
import com.ralnovio.models.Contraction;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.NewsCategory;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fresh.mavie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates one instance per process before any activity, so these fields act as app-wide
 * state reachable through any component's application context.
 */
public class RalnovioApplication extends Application {

	private static final String						IMAGE_CACHE_BASEDIR	= "/httpimage";
	/**
	 * Shared Universal Image Loader singleton; it cannot display images until init runs in
	 * onCreate, and getImageLoader hands out this same instance.
	 */
	private ImageLoader								mImageLoader		= ImageLoader.getInstance();

	public ImageLoader getImageLoader() {
		return mImageLoader;
	};

	private Resources								mResources;
	/**
	 * Prefix for every style-specific resource and asset name; set only through setStyle, so it
	 * always holds an entry of R.array.styles or the default style.
	 */
	private String									mStyle;
	private ArrayList<SuggestionItem>				mSuggestions;

	private String mPackageName;

	/**
	 * Kept only in memory, so it is null until first set and gone once the process dies.
	 */
	private String									cookieHeader;

	/**
	 * Replaced wholesale by setStyleStart and setStyleContent; both start empty so their getters
	 * never return null.
	 */
	private HashMap<String, String>	styleStart	= new HashMap<String, String>();
	private HashMap<String, String>	styleContent	= new HashMap<String, String>();

	/**
	 * Lives only for the life of the process; getContractions returns this live list, so callers
	 * see and change the same contents.
	 */
	private ArrayList<Contraction>		mContractions = new ArrayList<Contraction>();

	public static final String					STYLES_BASEDIR	= "styles";

	/**
	 * All five padding values stay zero until setPadding is called; the getters just return what
	 * was stored.
	 */
	private int paddingLeft = 0;
	private int paddingTop = 0;
	private int paddingRight = 0;
	private int paddingBottom = 0;
	private int paddingBetween = 0;

	private GradientDrawable contentBlockBackground;
	/**
	 * Cache for getContentBackgroundDrawable; once filled it is returned for any style code until
	 * resetContentBackgroundDrawable clears it.
	 */
	private BackgroundBitmapDrawable contentBlockBackgroundDrawable;
	private StateListDrawable listItemBackground;

	/**
	 * Three separate monitors, so the favorites, read message ids and news categories files each
	 * serialize their own readers and writers without blocking the other two.
	 */
	private final Object lockFavorites = new Object();
	private final Object lockMessageIds = new Object();
	private final Object locknewscategories = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		mResources = this.getResources();
		mPackageName = this.getPackageName();

		mSuggestions = new ArrayList<SuggestionItem>();

		// Logos, backgrounds, icons and news categories all live under filesDir/styles; creating
		// it here lets writeNewsCategories open files with a plain FileOutputStream, which fails
		// when the parent directory is missing.
		File stylesDir = new File(this.getFilesDir() + "/" + STYLES_BASEDIR);
		if (!stylesDir.exists()) {
			stylesDir.mkdirs();
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayWidth = display.getWidth();

		// Default options for every display call: memory and disc caching, 16-bit RGB_565 bitmaps
		// that use half the memory of ARGB_8888 and carry no alpha, and scaling to the exact
		// target size.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory()
		                                                               .cacheOnDisc()
		                                                               .bitmapConfig(Bitmap.Config.RGB_565)
		                                                               .imageScaleType(ImageScaleType.EXACTLY)
		                                                               .build();

		// The custom downloader replaces the library's default one, so every image request goes
		// through it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
																	  .imageDownloader(new AuthImageDownloader(getApplicationContext(), 1000, 1000))
																	  .defaultDisplayImageOptions(options)
																	  .build();
		// init must run once before any display call; doing it in onCreate guarantees that for
		// every component.
		mImageLoader.init(config);


		SharedPreferences prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		// With no saved value the lookup yields NoStyle, and setStyle replaces any name missing
		// from R.array.styles with the default style.
		setStyle(prefs.getString("style", "NoStyle"));

		SharedPreferences httpRequestServicePreferences = this.getSharedPreferences("HttpRequestServicePreferences", MODE_PRIVATE);
		// The request service preferences are cleared on each process start, so nothing stored
		// there survives a restart.
		httpRequestServicePreferences.edit().clear().commit();

	}

	public String getCookieHeader() {
		return cookieHeader;
	}

	public void setCookieHeader(String cookieHeader) {
		this.cookieHeader = cookieHeader;
	}

	/**
	 * Only names listed in R.array.styles are accepted, found by a linear search; e.g. a saved
	 * 'dark' that is not in the array makes mStyle the value of R.string.default_style.
	 */
	public void setStyle(String style) {
		String[] styles = this.mResources.getStringArray(R.array.styles);
		if (Arrays.asList(styles).contains(style)) {
			mStyle = style;
		}
		else {
			mStyle = this.mResources.getString(R.string.default_style);
		}
	}

	public ArrayList<SuggestionItem> getSuggestions() {
		return mSuggestions;
	}

	public void setSuggestions(ArrayList<SuggestionItem> suggestions) {
		mSuggestions = suggestions;
	}

	/**
	 * The fresh map is assigned before it is filled, so a JSONException on any required key leaves
	 * a map holding only the keys copied before it, and the exception is only printed.
	 * background_image is the one optional key; all values are kept as strings, numbers included.
	 */
	public void setStyleStart(JSONObject style) {
		try {
			styleStart = new HashMap<String, String>();
			styleStart.put("background_color", style.getString("background_color"));
			if (style.has("background_image")) {
				styleStart.put("background_image", style.getString("background_image"));
			}
			styleStart.put("icon_is_full", style.getString("icon_is_full"));
			styleStart.put("icon_has_overlay", style.getString("icon_has_overlay"));
			styleStart.put("icon_overlay", style.getString("icon_overlay"));
			styleStart.put("icon_title", style.getString("icon_title"));
			styleStart.put("icon_background_color", style.getString("icon_background_color"));
			styleStart.put("icon_background_alpha", style.getString("icon_background_alpha"));
			styleStart.put("icon_background_border", style.getString("icon_background_border"));
			styleStart.put("icon_background_border_width", style.getString("icon_background_border_width"));
			styleStart.put("icon_background_border_alpha", style.getString("icon_background_border_alpha"));
			styleStart.put("icon_background_corner_radius", style.getString("icon_background_corner_radius"));
			styleStart.put("header_background", style.getString("header_background"));
			styleStart.put("header_background_alpha", style.getString("header_background_alpha"));
			styleStart.put("header_icon_overlay", style.getString("header_icon_overlay"));
			styleStart.put("message_background", style.getString("message_background"));
			styleStart.put("message_background_alpha", style.getString("message_background_alpha"));
			styleStart.put("message_border_width", style.getString("message_border_width"));
			styleStart.put("message_border_alpha", style.getString("message_border_alpha"));
			styleStart.put("message_border_color", style.getString("message_border_color"));
			styleStart.put("message_text_color", style.getString("message_text_color"));
			styleStart.put("circle_indicator", style.getString("circle_indicator"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, String> getStyleStart() {
		return styleStart;
	}

	/**
	 * Same pattern as setStyleStart: container_background_image is optional, every other key is
	 * required, and a missing one stops the filling at that point.
	 */
	public void setStyleContent(JSONObject style) {
		try {
			styleContent = new HashMap<String, String>();
			styleContent.put("header_background", style.getString("header_background"));
			styleContent.put("header_background_alpha", style.getString("header_background_alpha"));
			styleContent.put("header_title", style.getString("header_title"));
			styleContent.put("header_icon_overlay", style.getString("header_icon_overlay"));
			styleContent.put("container_background_color", style.getString("container_background_color"));
			if (style.has("container_background_image")) {
				styleContent.put("container_background_image", style.getString("container_background_image"));
			}
			styleContent.put("content_background", style.getString("content_background"));
			styleContent.put("content_background_alpha", style.getString("content_background_alpha"));
			styleContent.put("content_background_selected", style.getString("content_background_selected"));
			styleContent.put("content_border", style.getString("content_border"));
			styleContent.put("content_corner_radius", style.getString("content_corner_radius"));
			styleContent.put("content_border_width", style.getString("content_border_width"));
			styleContent.put("content_border_alpha", style.getString("content_border_alpha"));
			styleContent.put("content_title", style.getString("content_title"));
			styleContent.put("content_text", style.getString("content_text"));
			styleContent.put("content_textlink", style.getString("content_textlink"));
			styleContent.put("content_button_background", style.getString("content_button_background"));
			styleContent.put("content_button_text", style.getString("content_button_text"));
			styleContent.put("content_input_background", style.getString("content_input_background"));
			styleContent.put("content_input_text", style.getString("content_input_text"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, String> getStyleContent() {
		return styleContent;
	}

	/**
	 * getIdentifier yields 0 for an unknown name and getBoolean(0) then throws
	 * Resources.NotFoundException, so use the two-argument form when the resource may be absent.
	 */
	public boolean getGlobalBool(String name) {
		return mResources.getBoolean(mResources.getIdentifier(mPackageName + ":bool/" + name, null, null));
	}

	/**
	 * e.g. an undefined name gives id 0, and defaultBoolean is returned instead of an exception.
	 */
	public boolean getGlobalBool(String name, boolean defaultBoolean) {
		int intRes = mResources.getIdentifier(mPackageName + ":bool/" + name, null, null);
		return intRes != 0 ? mResources.getBoolean(intRes) : defaultBoolean;
	}

	/**
	 * No common_ prefix is added here, unlike getCommonBool and the methods below; the name is
	 * used as given and a missing string throws.
	 */
	public String getCommonString(String name) {
		return mResources.getString(mResources.getIdentifier(mPackageName + ":string/" + name, null, null));
	}

	public int getGlobalInt(String name) {
		return mResources.getInteger(mResources.getIdentifier(mPackageName + ":integer/" + name, null, null));
	}

	public boolean getCommonBool(String name) {
		return mResources.getBoolean(mResources.getIdentifier(mPackageName + ":bool/common_" + name, null, null));
	}

	/**
	 * e.g. name 'padding' resolves to integer/common_padding; the common_ family is shared by
	 * every style and missing entries throw.
	 */
	public int getCommonInt(String name) {
		return mResources.getInteger(mResources.getIdentifier(mPackageName + ":integer/common_" + name, null, null));
	}

	public int getCommonColor(String name) {
		return mResources.getColor(mResources.getIdentifier(mPackageName + ":color/common_" + name, null, null));
	}

	public float getCommonDimension(String name) {
		return mResources.getDimension(mResources.getIdentifier(mPackageName + ":dimen/common_" + name, null, null));
	}

	/**
	 * Loads a new Typeface from assets on each call; nothing is cached.
	 */
	public Typeface getCommonTitleFont() {
		return Typeface.createFromAsset(getAssets(), "common_TitleFont.ttf");
	}

	/**
	 * Returns the resource id rather than the image; 0 means no common_ drawable of that name
	 * exists.
	 */
	public int getCommonImage(String name) {
		return mResources.getIdentifier(mPackageName + ":drawable/common_" + name, null, null);
	}

	/**
	 * An unknown name passes id 0 to getDrawable, which throws Resources.NotFoundException.
	 */
	public Drawable getCommonDrawable(String name) {
		return mResources.getDrawable(getCommonImage(name));
	}

	/**
	 * Style-specific lookup: with mStyle 'blue' and name 'show_icons' the resource is
	 * bool/blue_show_icons; a missing one yields false instead of throwing.
	 */
	public boolean getBool(String name) {
		int intRes = mResources.getIdentifier(mPackageName + ":bool/" + mStyle + "_" + name, null, null);
		return intRes == 0 ? false : mResources.getBoolean(intRes);
	}

	public int getInt(String name) {
		// Resolves integer/<style>_<name>; every missing name other than regular_text_size gives
		// 0.
		int intRes = mResources.getIdentifier(mPackageName + ":integer/" + mStyle + "_" + name, null, null);
		// without a style value, the regular text size falls back to 14
		return intRes == 0 ? (name.equals("regular_text_size") ? 14 : 0) : mResources.getInteger(intRes);
	}

	public int getColor(String name) {
		int intRes = mResources.getIdentifier(mPackageName + ":color/" + mStyle + "_" + name, null, null);
		// A missing color yields 0, which as an ARGB int is fully transparent black.
		return intRes == 0 ? 0 : mResources.getColor(intRes);
	}

	public String getColorHtml(String name) {
		// Resolves the name as type/name with mPackageName as the default package instead of the
		// package-qualified form used elsewhere, and reads the resource through getString; an
		// unknown name gives id 0 and throws.
		return mResources.getString(mResources.getIdentifier("color/" + mStyle + "_" + name, null, mPackageName));
	}

	/**
	 * Needs an asset named <style>_TitleFont.ttf for the active style; createFromAsset fails when
	 * that asset is absent.
	 */
	public Typeface getTitleFont() {
		return Typeface.createFromAsset(getAssets(), mStyle + "_TitleFont.ttf");
	}

	public int getDrawableImage(String name) {
		// Returns 0 when the active style has no such drawable.
		return mResources.getIdentifier(mPackageName + ":drawable/" + mStyle + "_" + name, null, null);
	}

	public Drawable getDrawable(String name) {
		return mResources.getDrawable(getDrawableImage(name));
	}

	/**
	 * Returns the drawable id of <style>_tab_title_selector, not a color state list.
	 */
	public int getTabColorStateList() {
		return getDrawableImage("tab_title_selector");
	}

	/**
	 * Both getLogo overloads read filesDir/styles/<code>_logo.data; this one uses the given
	 * context's files directory. An absent file gives null, and decodeFile also returns null for
	 * data it cannot decode.
	 */
	public Bitmap getLogo(Context context, String appCode) {
		File imgFile = new File(context.getFilesDir() + "/" + STYLES_BASEDIR + "/" + appCode + "_logo.data");
		return !imgFile.exists() ? null : BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	/**
	 * Returns true when there is no file, so false only means an existing file could not be
	 * deleted.
	 */
	public boolean removeLogo(Context context, String appCode) {
		File logo = new File(context.getFilesDir() + "/" + STYLES_BASEDIR + "/" + appCode + "_logo.data");
		return !logo.exists() ? true : logo.delete();
	}


	/**
	 * Overwrites Favorites3.data with the serialized list, since MODE_PRIVATE truncates the old
	 * contents; items must be Serializable or writeObject throws, and that failure is only
	 * printed.
	 */
	public void writeFavorites(ArrayList<FavoritesItem> obj) {

		synchronized (lockFavorites) {
			ObjectOutputStream oos = null;
			try {
				FileOutputStream fos = this.openFileOutput("Favorites3.data", Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (oos != null) oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An absent file gives an empty list; read and class errors are printed and also end in an
	 * empty list, so callers cannot tell unreadable data from no favorites.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<FavoritesItem> readFavorites() {
		synchronized (lockFavorites) {
			ObjectInputStream ois = null;
			ArrayList<FavoritesItem> list = null;
			try {
				// getFileStreamPath points into the same private directory that openFileOutput
				// writes to, so this reads the file that writeFavorites produces.
				File file = this.getApplicationContext().getFileStreamPath("Favorites3.data");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
					list = (ArrayList<FavoritesItem>) ois.readObject();
				}
				else {
					list = new ArrayList<FavoritesItem>();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return list != null ? list : new ArrayList<FavoritesItem>();
		}
	}

	/**
	 * Linear scan over a fresh read of the file; returns the first item whose code equals the
	 * argument, or null. Java monitors are reentrant, so the nested lock in readFavorites does not
	 * block this thread.
	 */
	public FavoritesItem getFavoriteByCode(String code) {
		synchronized(lockFavorites) {
			ArrayList<FavoritesItem> fList = this.readFavorites();
			FavoritesItem fi = null;

			for (int i = 0; i < fList.size(); i++) {
				if (fList.get(i).getCode().equals(code)) {
					fi = fList.get(i);
					break;
				}
			}

			return fi;
		}
	}

	/**
	 * Replaces the stored item that has the same code and rewrites the whole file; if no item
	 * matches, nothing is written, so this never adds a new favorite.
	 */
	public void writeFavoritesItem(FavoritesItem fi) {
		synchronized(lockFavorites) {
			ArrayList<FavoritesItem> fList = this.readFavorites();

			for (int i = 0; i < fList.size(); i++) {
				FavoritesItem currentItem = fList.get(i);

				if (currentItem.getCode().equals(fi.getCode())) {
					// Removing and re-adding at the same index keeps the order, and the break
					// right after means the shifted entries are never revisited.
					fList.remove(i);
					fList.add(i, fi);

					this.writeFavorites(fList);

					break;
				}
			}
		}
	}

	/**
	 * One file per app code, e.g. appCode 'abc' writes abc_readmsgs.data in the private files
	 * directory, replacing its earlier contents.
	 */
	public void writeMessageIdsRead(String appCode, ArrayList<Integer> obj) {
		synchronized(lockMessageIds) {
			ObjectOutputStream oos = null;
			try {
				FileOutputStream fos = this.openFileOutput(appCode + "_" + "readmsgs.data", Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null) oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Integer> readMessageIdsRead(String appCode) {
		synchronized(lockMessageIds) {
			ObjectInputStream ois = null;
			ArrayList<Integer> list = null;
			try {
				File file = this.getApplicationContext().getFileStreamPath(appCode + "_" + "readmsgs.data");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
					list = (ArrayList<Integer>) ois.readObject();
				}
				else {
					list = new ArrayList<Integer>();
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return list != null ? list : new ArrayList<Integer>();
		}
	}

	/**
	 * Removes the app's read ids file when present; the result of delete is ignored.
	 */
	public void deleteMessageIdsRead(String appCode) {
		synchronized(lockMessageIds) {
			ObjectInputStream ois = null;
			try {
				File file = this.getApplicationContext().getFileStreamPath(appCode + "_" + "readmsgs.data");
				if (file.exists()) {
					file.delete();
				}
			}
			finally {
				try {
					if (ois != null) ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same path and null rules as the context overload, using this application's own files
	 * directory.
	 */
	public Bitmap getLogo(String styleCode) {
		File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_logo.data");
		return !imgFile.exists() ? null : BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	public boolean removeLogo(String styleCode) {
		File logo = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_logo.data");
		return !logo.exists() ? true : logo.delete();
	}

	/**
	 * Background images follow the same naming, filesDir/styles/<code>_background.data, and give
	 * null when absent.
	 */
	public Bitmap getBackground(String styleCode) {
		File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_background.data");
		return !imgFile.exists() ? null : BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	public boolean removeBackground(String styleCode) {
		File background = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_background.data");
		return !background.exists() ? true : background.delete();
	}

	/**
	 * Decodes the file again on every call; getContentBackgroundDrawable is the cached path.
	 */
	public Bitmap getContentBackground(String styleCode) {
		File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_contentbackground.data");
		return !imgFile.exists() ? null : BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	/**
	 * Call after the stored content background changes or the style switches, otherwise the old
	 * drawable keeps being returned.
	 */
	public void resetContentBackgroundDrawable() {
		this.contentBlockBackgroundDrawable = null;
	}

	/**
	 * Uses the cached drawable whenever one exists, whatever styleCode is passed; otherwise it
	 * decodes filesDir/styles/<code>_contentbackground.data once and caches it. A missing file
	 * returns null and leaves the cache empty, so the next call checks the file again.
	 */
	public Drawable getContentBackgroundDrawable(String styleCode) {
		Drawable d = null;

		if(this.contentBlockBackgroundDrawable != null) {
			d = this.contentBlockBackgroundDrawable;
		}
		else {
			File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_contentbackground.data");

			if (!imgFile.exists()) {
				return null;
			}

			Bitmap bmBackground = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			// The same wrapped instance is then handed to every caller until the cache is reset.
			contentBlockBackgroundDrawable = new BackgroundBitmapDrawable(this.getResources(), bmBackground);

			d = contentBlockBackgroundDrawable;
		}

		return d;
	}

	public boolean removeContentBackground(String styleCode) {
		File contentBackground = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_contentbackground.data");
		return !contentBackground.exists() ? true : contentBackground.delete();
	}


	/**
	 * Icon files have no extension: style 'x' and icon 'home' map to filesDir/styles/x_icon_home.
	 */
	public Bitmap getIcon(String styleCode, String iconName) {
		File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_icon_" + iconName);
		return !imgFile.exists() ? null : BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	}

	/**
	 * Same path as getIcon, but the bitmap is wrapped in a new BitmapDrawable on each call, built
	 * with the app resources so it takes their screen density.
	 */
	public Drawable getDrawableIcon(String styleCode, String iconName) {
		File imgFile = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + styleCode + "_icon_" + iconName);

		if (!imgFile.exists()) {
			return null;
		}

		Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

		return new BitmapDrawable(this.getResources(), bm);
	}

	/**
	 * Applies the style's badge text size, text color and background color; setTextSize reads the
	 * integer as scaled pixels.
	 */
	public void styleMessagesBadge(TextView messagesBadge) {
		messagesBadge.setTextSize(getInt("messages_badge_text_size"));
		messagesBadge.setTextColor(getColor("messages_badge_text"));
		// The badge resource is a layer list whose second layer, index 1, must be a
		// GradientDrawable; only that layer, recolored, becomes the view background.
		GradientDrawable sd = (GradientDrawable) ((LayerDrawable) this.getResources().getDrawable(R.drawable.background_message_badge)).getDrawable(1);
		sd.setColor(getColor("messages_badge_background"));
		messagesBadge.setBackgroundDrawable(sd);
	}

	/**
	 * Returns the position in the stored list or -1 when absent; each call reads the preferences
	 * again.
	 */
	public int getIndexOfFavoriteTeam(int teamId) {
		return getFavoriteTeamIds().indexOf(String.valueOf(teamId));
	}

	public boolean isFavoriteTeamId(int teamId) {
		return getFavoriteTeamIds().contains(String.valueOf(teamId));
	}

	/**
	 * New ids go to the front, so the list runs newest first; an id already present stays where it
	 * is.
	 */
	public void addFavoriteTeamId(int teamId) {
		if (!isFavoriteTeamId(teamId)) {
			List<String> favoriteTeamIds = getFavoriteTeamIds();
			favoriteTeamIds.add(0, String.valueOf(teamId));
			writeFavoriteTeamIds(favoriteTeamIds);
		}
	}

	public void removeFavoriteTeamId(int teamId) {
		if (isFavoriteTeamId(teamId)) {
			List<String> favoriteTeamIds = getFavoriteTeamIds();
			// Removes by value, not by index; String.valueOf makes e.g. 42 match the stored '42'.
			favoriteTeamIds.remove(String.valueOf(teamId));
			writeFavoriteTeamIds(favoriteTeamIds);
		}
	}

	/**
	 * Each id is written with a leading comma, so ['9', '5'] becomes ',9,5'; commit writes
	 * synchronously before returning.
	 */
	private void writeFavoriteTeamIds(List<String> favoriteTeamIds) {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		StringBuilder builder = new StringBuilder();
		for (String s : favoriteTeamIds) {
			builder.append(",");
			builder.append(s);
		}
		prefs.edit().putString("favoriteTeamIds", builder.toString()).commit();

	}

	/**
	 * Splits on commas with any surrounding whitespace; ',9,5' gives an empty string, '9' and '5',
	 * and an unset value gives one empty string. The LinkedList copy makes the result resizable,
	 * which Arrays.asList alone is not.
	 */
	private List<String> getFavoriteTeamIds() {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		final String CSV_TEAM_IDS = prefs.getString("favoriteTeamIds", "");
		return new LinkedList<String>(Arrays.asList(CSV_TEAM_IDS.split("\\s*,\\s*")));
	}

	/**
	 * Stores the five values as given; no unit conversion happens here.
	 */
	public void setPadding(int left, int top, int right, int bottom, int between) {
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
		this.paddingBetween = between;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	public int getPaddingRight() {
		return paddingRight;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public int getPaddingBetween() {
		return paddingBetween;
	}

	/**
	 * The same object is returned to every caller of the getter until it is replaced.
	 */
	public void setContentBlockBackground(GradientDrawable contentBlockBackground) {
		this.contentBlockBackground = contentBlockBackground;
	}

	public GradientDrawable getContentBlockBackground() {
		return this.contentBlockBackground;
	}

	public void setListItemBackground(StateListDrawable listItemBackground) {
		this.listItemBackground = listItemBackground;
	}

	public StateListDrawable getListItemBackground() {
		return this.listItemBackground;
	}

	/**
	 * Stored per sub-app and page: code 'news' with page 3 writes
	 * filesDir/styles/news_3_newscategories, replacing earlier contents; it depends on onCreate
	 * having created the styles directory.
	 */
	public void writeNewsCategories(ArrayList<NewsCategory> obj, String subAppCode, int pageId) {

		synchronized(locknewscategories) {
			ObjectOutputStream oos = null;
			try {
				File output = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/" + subAppCode + "_" + pageId + "_newscategories");
				FileOutputStream fos = new FileOutputStream(output);

				oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
			}
			catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (oos != null) oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unlike readFavorites, a read or class error leaves the list null and null is returned; only
	 * an absent file yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<NewsCategory> readNewsCategories(String subAppCode, int pageId) {

		synchronized(locknewscategories) {
			ObjectInputStream ois = null;
			ArrayList<NewsCategory> list = null;
			try {
				File file = new File(this.getFilesDir() + "/" + STYLES_BASEDIR + "/"+ subAppCode + "_" + pageId + "_newscategories");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
					list = (ArrayList<NewsCategory>) ois.readObject();
				}
				else {
					list = new ArrayList<NewsCategory>();
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return list;
		}
	}

	/**
	 * Saves the ids of inactive categories only, each followed by a comma: inactive ids 3 and 7
	 * give '3,7,', and none inactive gives an empty string.
	 */
	public void writeUnFavoriteNewsCategories(List<NewsCategory> categories) {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		StringBuilder builder = new StringBuilder();
		for (NewsCategory cat : categories) {
			if (!cat.isActive()) {
				builder.append(cat.getId());
				builder.append(",");
			}
		}
		String cats = builder.toString();
		prefs.edit().putString("unFavoriteNewsCatIds", cats).commit();
	}

	/**
	 * '3,7,' splits into '3' and '7' because split drops trailing empty strings; an empty value
	 * gives one empty entry whose NumberFormatException is swallowed, so the result is an empty
	 * list, and any other non-numeric entry is skipped the same way.
	 */
	public List<Integer> getUnFavoriteNewsCategoryIds() {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		String strCatIds = prefs.getString("unFavoriteNewsCatIds", "");

		String[] split = strCatIds.split(",");

		List<Integer> catIds = new ArrayList<Integer>();
		for (String strId : split) {
			try {
				catIds.add(Integer.valueOf(strId));
			}
			catch (NumberFormatException nfe) {
			}
		}
		return catIds;
	}

	/**
	 * Produces the same 'id,' format that is stored, e.g. [3, 7] gives '3,7,', so
	 * splitUnFavoriteCategoryString turns it back into the list.
	 */
	public String concatUnFavoriteAgendaCategoryIds(List<Integer> catIds) {
		StringBuilder builder = new StringBuilder();
		for (Integer catId : catIds) {
			builder.append(catId);
			builder.append(",");
		}
		return builder.toString();
	}

	/**
	 * Keeps only inactive categories, in list order, each id followed by a comma.
	 */
	public String concatUnFavoriteAgendaCategories(List<AgendaCategory> categories) {
		StringBuilder builder = new StringBuilder();
		for (AgendaCategory cat : categories) {
			if (!cat.isActive()) {
				builder.append(cat.getId());
				builder.append(",");
			}
		}
		return builder.toString();
	}

	/**
	 * commit blocks until the value is written, so a read right after sees it.
	 */
	public void writeUnFavoriteAgendaCategories(List<AgendaCategory> categories) {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String cats = concatUnFavoriteAgendaCategories(categories);
		prefs.edit().putString("unFavoriteAgendaCatIds", cats).commit();
	}

	public String getUnFavoriteAgendaCategoryString() {
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return prefs.getString("unFavoriteAgendaCatIds", "");
	}

	/**
	 * Same parsing as getUnFavoriteNewsCategoryIds: entries that are not integers are dropped
	 * silently.
	 */
	public List<Integer> splitUnFavoriteCategoryString(String strCatIds){
		String[] split = strCatIds.split(",");
		List<Integer> catIds = new ArrayList<Integer>();
		for (String strId : split) {
			try {
				catIds.add(Integer.valueOf(strId));
			}
			catch (NumberFormatException nfe) {
			}
		}
		return catIds;
	}
	/**
	 * Reads the stored agenda string and parses it with the same splitter.
	 */
	public List<Integer> getUnFavoriteAgendaCategoryIds() {
		String strCatIds = getUnFavoriteAgendaCategoryString();
		return splitUnFavoriteCategoryString(strCatIds);
	}

	/**
	 * Appends to the in-memory list only; nothing is persisted, so each new process starts with an
	 * empty list.
	 */
	public void addContraction(Contraction contraction) {
		this.mContractions.add(contraction);
	}
	public ArrayList<Contraction> getContractions() {
		return this.mContractions;
	}
	/**
	 * Clears the same list object that getContractions returns, so any caller holding that
	 * reference sees it empty.
	 */
	public void emptyContractions() {
		this.mContractions.clear();
	}
}
