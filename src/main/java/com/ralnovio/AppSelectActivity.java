/*
 * Hosts a tabbed screen for choosing a sub-app: a ViewPager of three or four fragments (search, an
 * optional near-me page, suggestions, favorites), kept in step with action bar tabs. The pager
 * adapter fills the fragment fields, and HTTP responses that reach the activity are forwarded to
 * those fields. A login-to-sub-app request, started from a launch extra or through logintoSubapp,
 * shows a progress dialog until its response either starts the Start activity or shows a toast.
 * The near-me resource flag sets the tab count, tab order and adapter positions, so onCreate,
 * getItem, getCount and instantiateItem must all agree on it.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.http.HttpResponseHandler;
import com.ralnovio.http.HttpSherlockFragmentActivity;
import com.ralnovio.models.FavoritesItem;

import fresh.mavie.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectActivity extends HttpSherlockFragmentActivity  {

	/**
	 * Builds and reuses the page fragments and records them in the handler fields below.
	 */
	PagerAdapter mPagerAdapter;
	ViewPager mViewPager;	
	/**
	 * The handler fields stay null until the adapter creates or restores the fragment, and
	 * responses meant for a null handler are dropped; mFavoritesFragment is only ever assigned in
	 * getItem.
	 */
	HttpResponseHandler mSearchFragment;
	HttpResponseHandler mSuggestionsFragment;
	HttpResponseHandler mNearMeFragment;
	HttpResponseHandler mFavoritesFragment;

	RalnovioApplication mRalnovioApp;

	/**
	 * Shared by setLayoutLoggingIn, onPause and onResume, so at most one login progress dialog is
	 * shown at a time.
	 */
	private ProgressDialog mLogintoSubAppProgressDialog;
	private AlertDialog mReplacedAppDialog;
	/**
	 * When true, page 1 is the near-me page and suggestions and favorites move up one position.
	 */
	boolean hasNearMeScreen = false;
	boolean hasCategorySearch = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {    
        // action bar overlays the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        final ActionBar actionBar = getSupportActionBar();        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_select);

        // Read before the adapter is created, because getCount and getItem branch on both flags.
        hasNearMeScreen = getResources().getBoolean(R.bool.has_near_me_screen);
        hasCategorySearch = getResources().getBoolean(R.bool.has_category_search);
        
        mRalnovioApp = (RalnovioApplication) this.getApplication();
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        
        
        // Moves the tab selection with each swipe; when the near-me page comes into view, the
        // near-me fragment is asked whether it needs to show a dialog.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
                if(position == 1 && hasNearMeScreen && mNearMeFragment != null) {
                	((NearMeFragment) mNearMeFragment).checkDialogNeeded();
                }
            }
        });
                    
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Selecting a tab moves the pager, and the page listener above moves the tab back to
		// match, so the two stay in step both ways.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		        mViewPager.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {	
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {	
			}
		};

		// This count must equal getCount, or the tabs and pages fall out of step.
		int screens = 3;
		
		if(hasNearMeScreen) {
			screens = 4;
		}
		
		// Tabs are added in the same order as getItem positions: with near-me, Search, Near me,
		// Suggestions, Favorites; without it, Search, Suggestions, Favorites.
		for (int i = 0; i < screens; i++) {
			
			if(hasNearMeScreen) {
			
				if(i==0) {
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_search)).setTabListener(tabListener));
				} else if(i==1) {
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_nearme)).setTabListener(tabListener));
				} else if(i==2) {			
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_suggestions)).setTabListener(tabListener));
				} else {			
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_favorites)).setTabListener(tabListener));
				}
				
			} else {
			
				if(i==0) {
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_search)).setTabListener(tabListener));
				} else if(i==1) {

					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_suggestions)).setTabListener(tabListener));
				} else {
			
					actionBar.addTab(actionBar.newTab().setText(getString(R.string.app_select_favorites)).setTabListener(tabListener));
				}
				
			}			
		}
		
        // The pager background comes from the app's common image named "background".
        Bitmap bmBackground = BitmapFactory.decodeResource(getResources(), mRalnovioApp.getCommonImage("background"));      
        BackgroundBitmapDrawable mBBD = new  BackgroundBitmapDrawable(getResources(), bmBackground);
        mViewPager.setBackgroundDrawable(mBBD);
        
		// workaround to ensure the tabs don't overlap the fragment content
		mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			        // Before Jelly Bean the removal method has this older name.
			        mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } else {
			        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
			    mViewPager.setPadding(0, getSupportActionBar().getHeight(), 0, 0);
			}
		});
		// end workaround
		
		// delete style files of apps that are no longer in the favorites
		deleteOutdatedFiles();
		
		// A non-empty "logincode" extra starts a sub-app login at once; a missing or empty code
		// does nothing.
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			String logincode = extras.getString("logincode");
			if(logincode!=null) {
				Log.v("logincode",""+logincode);
				if ((logincode != null) && (!logincode.equals(""))) {
					Log.v("logincode",logincode);
					logintoSubapp(logincode, "", false, "");
				}
			}
		}

	}    
    
    /**
     * Only calls super; nothing extra is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
	public void onResume() {      
        super.onResume();

        Log.v("onResumeAppSelectActivity","onResumeAppSelectActivity");
        
        // see if we are still loading
        if(HttpRequestServiceHelper.isRequestingAction(getApplicationContext(), "ACTION_LOGINTO_SUBAPP")) {
        	setLayoutLoggingIn(true);
        }
                
    }
    
    @Override
    public void onPause() {            
        super.onPause();
        
        // Both dialogs are closed while paused so none stays attached to an activity that has left
        // the screen.
        if(mLogintoSubAppProgressDialog!=null && mLogintoSubAppProgressDialog.isShowing()) {
	        mLogintoSubAppProgressDialog.dismiss();
        }

        if(mReplacedAppDialog!=null && mReplacedAppDialog.isShowing()) {
	        mReplacedAppDialog.dismiss();
        }
        
        setLayoutLoggingIn(false);
                
    }
        
    /**
     * Showing or hiding is done only when needed, so repeated calls leave a single dialog at most;
     * when shown, the dialog is indeterminate and the user cannot cancel it.
     */
    public void setLayoutLoggingIn(boolean loggingIn) {

    	if(loggingIn) {
    		if(mLogintoSubAppProgressDialog==null || !mLogintoSubAppProgressDialog.isShowing()) {
        		mLogintoSubAppProgressDialog = ProgressDialog.show(this, getString(R.string.search_get_app), getString(R.string.login_label_checkingcode), true, false);	                    		
    		}
    	} else {
    		if(mLogintoSubAppProgressDialog!=null && mLogintoSubAppProgressDialog.isShowing()) {
    			mLogintoSubAppProgressDialog.dismiss();
        	}
    	}
    }
    
    /**
     * The code must not be null. An empty code shows a prompt toast; with replaced set, the user
     * is asked to confirm first; otherwise the progress dialog is shown and the request is sent,
     * and the response arrives in onHttpResponseSuccess or onHttpResponseError.
     */
    public void logintoSubapp(String code, String title, boolean replaced, String replacedName) {
    	if(code.equals("")) {
			Toast.makeText(AppSelectActivity.this, getString(R.string.login_label_givecode), Toast.LENGTH_SHORT).show();
    	} else {
    		if(replaced) {
    			showReplacedAppDialog(code);
            } else {
            	setLayoutLoggingIn(true);
            	HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, false, 0);
            }
    	}    	
        
    }
    
    /**
     * Builds the dialog only when none is showing. "Yes" calls logintoSubapp again with replaced
     * false, so it goes straight to the request; "No" just closes the dialog.
     */
    private void showReplacedAppDialog(final String code) {
        if (mReplacedAppDialog == null || !mReplacedAppDialog.isShowing()) {
            mReplacedAppDialog =  new AlertDialog.Builder(this).setTitle(R.string.search_app_not_available_title).setMessage(R.string.search_app_not_available_msg)
                    .setPositiveButton(R.string.search_app_not_available_yes, new DialogInterface.OnClickListener() {
        				@Override
                        public void onClick(DialogInterface dialog, int which) {        	                
                        	logintoSubapp(code, "", false, "");
                        }
                    }).setNegativeButton(R.string.search_app_not_available_no, null)
                    .create();
        }
        
        if (!mReplacedAppDialog.isShowing()) {
        	mReplacedAppDialog.show();
        }
        
    }
    
    /**
     * Suggestion and near-me responses go to their fragments when those exist; every other action,
     * including the login action, goes to the search fragment. For example, ACTION_GET_SUGGESTIONS
     * arriving while mSuggestionsFragment is still null falls into the else branch and reaches the
     * search fragment.
     */
    @Override
    protected void onHttpResponseSuccess(String requestAction, String strResponse,
            JSONObject jsonResponse, Intent intent) {
    	
    	if(requestAction.equals("ACTION_GET_SUGGESTIONS") && mSuggestionsFragment!=null) {
    		mSuggestionsFragment.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
    	} else if(requestAction.equals("ACTION_GET_NEAR_ME") && mNearMeFragment!=null) {
    		mNearMeFragment.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);    		
    	} else {
    		if(mSearchFragment!=null) {
    			mSearchFragment.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);    	    			
    		}    		
    	}
    	
    	// The login result is handled here as well as being forwarded above.
    	if(requestAction.equals("ACTION_LOGINTO_SUBAPP")) {

			try {
				// A missing "available" key throws JSONException, which only hides the progress
				// dialog.
				boolean available = jsonResponse.getBoolean("available");
				
				if(available) {
					Intent startIntent = new Intent(this, Start.class);

					// The extra is added only when the keep_search_screen global is off.
					if(!mRalnovioApp.getGlobalBool("keep_search_screen")) {
						startIntent.putExtra("came_from_app_select_activity", true);
					}
					startActivity(startIntent);
					
					setLayoutLoggingIn(false);

				} else {
	            	
	                setLayoutLoggingIn(false);				
					Toast.makeText(AppSelectActivity.this, getString(R.string.app_not_available), Toast.LENGTH_LONG).show();

				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				setLayoutLoggingIn(false);
			}
			
		}

    }

    /**
     * Unlike the success path, the search fragment receives every error, including those already
     * passed to the suggestions or near-me fragment.
     */
    @Override
    protected void onHttpResponseError(String requestAction, int statusCode, 
            String strResponse, JSONObject jsonResponse, Intent intent) {
    	if(requestAction.equals("ACTION_GET_SUGGESTIONS") && mSuggestionsFragment!=null) {
    		mSuggestionsFragment.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
    	} else if(requestAction.equals("ACTION_GET_NEAR_ME") && mNearMeFragment!=null) {
    		mNearMeFragment.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);    		
    	}
		if(mSearchFragment!=null) {
			mSearchFragment.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);	
		}
    }

	/**
	 * No refresh item is offered in this screen's action bar.
	 */
	@Override
	public MenuItem getActionBarItemRefresh() {
		return null;
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only when no fragment for a position exists in the
	 * FragmentManager; otherwise the existing one is reused, which is why instantiateItem also
	 * records the handlers.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
        
		public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	// Page 0 is a search fragment chosen in this priority order: search_letsgo global,
        	// then the login_screen resource, then the search_hotspots global, then category
        	// search, and otherwise plain search. Each fragment is created only if its field is
        	// still null, and the default branch repeats page 0 for any position outside the
        	// count.
        	Fragment fragment = null;  
        	if(hasNearMeScreen) {
	        	switch (i) {
	        	case 0:
		        	if(mSearchFragment==null) {
			        	if(mRalnovioApp.getGlobalBool("search_letsgo")) {
			        		mSearchFragment = new AppSelectLetsGoFragment();
			        	} else {
				            if(getResources().getBoolean(R.bool.login_screen)) {
				            	mSearchFragment = new AppSelectLoginFragment();
							} else {
								if(mRalnovioApp.getGlobalBool("search_hotspots")) {
									mSearchFragment = new AppSelectHotspotsFragment();		        	
								} else {
									if (hasCategorySearch) {
										mSearchFragment = new AppSelectSearchCategoryFragment();
									} else {
										mSearchFragment = new AppSelectSearchFragment();
									}
								}
							}
			        	}
		        	}
		        	fragment = (Fragment) mSearchFragment;
		        	break;
	        	case 1:
		        	if(mNearMeFragment==null) {
		        		mNearMeFragment = new NearMeFragment();
		        	}
		        	fragment = (Fragment) mNearMeFragment;
		        	break;
	        	case 2:
	        		if(mSuggestionsFragment==null) {
	        			mSuggestionsFragment = new SuggestionsFragment();
	        		}
	        		fragment = (Fragment) mSuggestionsFragment;
	        		break;
	        	case 3:
	        		if(mFavoritesFragment==null) {
	        			mFavoritesFragment = new FavoritesFragment();
	        		}
	        		fragment = (Fragment) mFavoritesFragment;
	        		break;
	        	default:
	        		if(mSearchFragment==null) {
			        	if(mRalnovioApp.getGlobalBool("search_letsgo")) {
			        		mSearchFragment = new AppSelectLetsGoFragment();
			        	} else {
				            if(getResources().getBoolean(R.bool.login_screen)) {
				            	mSearchFragment = new AppSelectLoginFragment();
							} else {
								if(mRalnovioApp.getGlobalBool("search_hotspots")) {
									mSearchFragment = new AppSelectHotspotsFragment();		        	
								} else {
									if (hasCategorySearch) {
										mSearchFragment = new AppSelectSearchCategoryFragment();
									} else {
										mSearchFragment = new AppSelectSearchFragment();
									}
								}
							}
			        	}
		        	}
		        	fragment = (Fragment) mSearchFragment;
	        		break;			
	        	}
        	} else {
	        	// The same mapping without the near-me page: 0 search, 1 suggestions, 2 favorites.
	        	switch (i) {
	        	case 0:
		        	if(mSearchFragment==null) {
			        	if(mRalnovioApp.getGlobalBool("search_letsgo")) {
			        		mSearchFragment = new AppSelectLetsGoFragment();
			        	} else {
							if(getResources().getBoolean(R.bool.login_screen)) {
							    	mSearchFragment = new AppSelectLoginFragment();
							} else {
									if(mRalnovioApp.getGlobalBool("search_hotspots")) {
									mSearchFragment = new AppSelectHotspotsFragment();		        	
								} else {
									if (hasCategorySearch) {
										mSearchFragment = new AppSelectSearchCategoryFragment();
									} else {
										mSearchFragment = new AppSelectSearchFragment();
									}
								}
							}
			        	}
		        	}
		        	fragment = (Fragment) mSearchFragment;
		        	break;
	        	case 1:
	        		if(mSuggestionsFragment==null) {
	        			mSuggestionsFragment = new SuggestionsFragment();
	        		}
	        		fragment = (Fragment) mSuggestionsFragment;
	        		break;
	        	case 2:
	        		if(mFavoritesFragment==null) {
	        			mFavoritesFragment = new FavoritesFragment();
	        		}
	        		fragment = (Fragment) mFavoritesFragment;
	        		break;
	        	default:
	        		if(mSearchFragment==null) {
			        	if(mRalnovioApp.getGlobalBool("search_letsgo")) {
			        		mSearchFragment = new AppSelectLetsGoFragment();
			        	} else {
							if(getResources().getBoolean(R.bool.login_screen)) {
					            	mSearchFragment = new AppSelectLoginFragment();
							} else {
									if(mRalnovioApp.getGlobalBool("search_hotspots")) {
									mSearchFragment = new AppSelectHotspotsFragment();		        	
								} else {
									if (hasCategorySearch) {
										mSearchFragment = new AppSelectSearchCategoryFragment();
									} else {
										mSearchFragment = new AppSelectSearchFragment();
									}
								}
							}
			        	}
		        	}
		        	fragment = (Fragment) mSearchFragment;
	        		break;
	        	}
        	}
        	return fragment;
        }
        
        /**
         * Must match the number of tabs added in onCreate.
         */
        @Override   
        public int getCount() {
        	if(hasNearMeScreen) {
        		return 4;
        	} else {
        		return 3;
        	}
        }
        
        /**
         * Fragments restored by the FragmentManager come back through here without calling
         * getItem, so the handler fields are rebound to them. Without near-me, position 1 fails
         * the second test and matches the third, giving suggestions; with near-me, 1 is near-me
         * and 2 is suggestions. Favorites is not rebound here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	Fragment fragment = (Fragment) super.instantiateItem(container, position);
        	if (position == 0) {
        		mSearchFragment = (HttpResponseHandler) fragment;
        	} else if (position == 1 && hasNearMeScreen) {
        		mNearMeFragment = (HttpResponseHandler) fragment;
        	} else if (position == (hasNearMeScreen ? 2 : 1)) {
        		mSuggestionsFragment = (HttpResponseHandler) fragment;
        	}
			return fragment;
        }
    }

	/**
	 * Lists the styles folder under the app's files directory and returns if the list is null. A
	 * file is kept when its name starts with any favorite's code and is deleted otherwise, so with
	 * no favorites every file is removed; favorites are read again for each file, and the delete
	 * result is not checked.
	 */
	public void deleteOutdatedFiles() {
		  final File dirFiles = new File(mRalnovioApp.getFilesDir()+ "/styles");
		  String[] fileNames = dirFiles.list();
		  if(fileNames == null) {
			  return;
		  }
		  for(String strFile : fileNames) {
			  ArrayList<FavoritesItem> favorites = mRalnovioApp.readFavorites();
			  Boolean found = false;
			  for(FavoritesItem favorite : favorites) {				 
				  // This is a prefix match, so a file named with a code followed by any suffix
				  // counts as belonging to that favorite.
				  if(strFile.startsWith(favorite.getCode())) {
					found = true;
					break;
				  }				  
			  }
			  if(!found) {
				File file = new File(mRalnovioApp.getFilesDir()+ "/styles/"+strFile);
				file.delete();
			  }
			Log.v("imagefile",strFile);
		  }
	}	
}
