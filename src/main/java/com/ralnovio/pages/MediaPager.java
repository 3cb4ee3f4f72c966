/*
 * Shows the items handed over from the grid as swipeable pages, starting at the tapped index.
 * onCreate reads the "items", "position" and "subAppCode" arguments, falling back to an empty
 * list, 0 and "" when there are none, and builds the pager adapter. onCreateView attaches that
 * adapter to the ViewPager and jumps to the start page. Each page is inflated on demand: image
 * items open a zoom activity and share the downloaded bitmap, while video items start a YouTube
 * player and share a text link. The inner adapter reads the outer fragment's items, app reference
 * and sub-app code, so onCreate must run before any page is built.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.MediaImageItem;
import com.ralnovio.models.MediaItem;
import com.ralnovio.models.MediaVideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

public class MediaPager extends RalnovioPage
{
	private MediaAdapter 		 		 	 mAdapter;
	private ArrayList<MediaItem>  	     items;
	/**
	 * Index of the first page shown; 0 when no arguments were given.
	 */
	private int						 			 start 	= 0;
	private RalnovioApplication	         mRalnovioApp;
	/**
	 * Looked up as a favourite whose name is put into the share subjects.
	 */
	private String						 	 mSubAppCode;
	
	@SuppressWarnings("unchecked")
	@Override
   public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Unchecked cast: the "items" argument must be the ArrayList of MediaItem that Media puts
		// there.
		items		 	= (ArrayList<MediaItem>) (getArguments()!=null?getArguments().get("items"):new ArrayList<MediaItem>());
		// Bundle.getInt returns 0 when "position" is absent.
		start		 	= (getArguments()!=null?getArguments().getInt("position"):0);
		mSubAppCode = (getArguments()!=null?getArguments().getString("subAppCode"):"");
		mRalnovioApp 	= ((RalnovioApplication)getActivity().getApplicationContext());
		mAdapter  	= new MediaAdapter(this.getActivity(), items);
	}  

	
	@Override
	protected int getLayoutId()
	{ 
		return R.layout.mediapager; 
	}

	
	@Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
		View view=super.onCreateView(inflater, container, savedInstanceState);

		ViewPager vp = (ViewPager) view.findViewById (R.id.viewpager);
		vp.setAdapter(mAdapter);
		// Must follow setAdapter, because the pager checks the index against the adapter's page
		// count.
		vp.setCurrentItem(start);
	    
   	return view;
   }
	
	
	private class MediaAdapter extends PagerAdapter
	{
	    	Context 		  context; 
	    	LayoutInflater mInflater;
	    	ImageLoader    imageLoader;
	    

	   	/**
	   	 * Keeps the inflater and the app-wide image loader; each page reads its data from the
	   	 * enclosing fragment's items field.
	   	 */
	   	public MediaAdapter(Context pContext, ArrayList<MediaItem> items) 
	    	{
	        	context    = pContext;
	      	mInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      	imageLoader= ((RalnovioApplication)pContext.getApplicationContext()).getImageLoader();
	    	}

         
	    	@SuppressLint("DefaultLocale") @SuppressWarnings("deprecation")
	      @Override
	    	public Object instantiateItem(ViewGroup container, final int position) 
	    	{
	        	// Inflated without a parent; the page is attached with addView at the end of this
	        	// method.
	        	FrameLayout view = (FrameLayout) mInflater.inflate(R.layout.mediapageritem, null);
	        	view.findViewById(R.id.content_holder).setBackgroundDrawable(mRalnovioApp.getContentBlockBackground());	 
			      view.findViewById(R.id.content).setPadding(mRalnovioApp.getPaddingLeft(), mRalnovioApp.getPaddingTop(),
			    	         mRalnovioApp.getPaddingRight(), mRalnovioApp.getPaddingBottom());

			      ImageButton shareButton = (ImageButton) view.findViewById(R.id.btnShare);
			      Drawable drawable       = mRalnovioApp.getDrawable("share");
			      // Multiplies the share icon with the style colour "content_button_background".
			      // Color.parseColor throws IllegalArgumentException if that value is not a colour
			      // string.
			      drawable.setColorFilter(Color.parseColor(mRalnovioApp.getStyleContent().get("content_button_background")), PorterDuff.Mode.MULTIPLY);
			      shareButton.setBackgroundDrawable(drawable);
			      ImageView imageView = ((ImageView)view.findViewById(R.id.image));
			      ImageView ivVideoOverlay = ((ImageView)view.findViewById(R.id.ivVideoOverlay));
			      final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
			      
			      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			      
			      // In landscape the image is capped at a third of the width and the full height,
			      // otherwise at a third of the height and the full width. Example: a 1280x720
			      // landscape display caps it at 426 by 720.
			      if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			      {
			         imageView.setMaxWidth(display.getWidth()/3);
			         imageView.setMaxHeight(display.getHeight());
			      }
			      else
			      {
			         imageView.setMaxHeight(display.getHeight()/3);
			         imageView.setMaxWidth(display.getWidth());
			      }
			      
            // Only "image" and "video" items get a picture, click handling and share setup; a page
            // of any other type shows only its title and description.
            if(items.get(position).getType().equals("image"))
			   {
					ivVideoOverlay.setVisibility(View.GONE);

					imageView.setOnClickListener(new View.OnClickListener()
			      {
				   	 @Override
				   	 public void onClick(View arg0)
		          {
				   	 	// MediaPagerImageZoom reads the URL from the "imageurl" extra.
				   	 	Intent intent= new Intent(context, MediaPagerImageZoom.class);
				   	 	intent.putExtra("imageurl", ((MediaImageItem)items.get(position)).getImage());
				      	context.startActivity(intent);
				    }	    	
		       });

					// EXTRA_STREAM is overwritten with the saved bitmap's URI when share is
					// clicked; NEW_TASK lets the intent start from a non-activity context.
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         intent.putExtra(Intent.EXTRA_STREAM, "");
					intent.setType("image/*");
					   
					String subject = getActivity().getResources().getString(R.string.image_share_subject);
					// As in NewsItem, a sub-app that is no favourite has no name here: the title
					// alone is the subject then.
					if (mRalnovioApp.getFavoriteByCode(mSubAppCode) == null) {
						subject = items.get(position).getTitle();
					} else {
					// "SUB_APP_NAME" must be replaced before "APP_NAME", since it contains
					// "APP_NAME" and would otherwise be half replaced.
					subject = subject.replace("SUB_APP_NAME", mRalnovioApp.getFavoriteByCode(mSubAppCode).getName());
					subject = subject.replace("APP_NAME", mRalnovioApp.getCommonString("app_name"));
					subject = subject + " " + items.get(position).getTitle();
					}
						
		         intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		         // Subject and description are wrapped in paragraphs and passed through
		         // Html.fromHtml, so markup in the description is sent as plain text, with the
		         // paragraphs split by line breaks.
		         String content = "<p>"+subject+"</p>";
		         content += "<p>"+items.get(position).getDescription()+"</p>";
		         content = Html.fromHtml(content).toString();
		         intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			      final List<ResolveInfo> activities = mRalnovioApp.getPackageManager().queryIntentActivities(intent, 0);
			      boolean isIntentSafe = activities.size() > 0;
				   
			      if(!isIntentSafe)
			      {
			    	   shareButton.setVisibility(View.GONE);
			      }
			      else
			      {
			    	   shareButton.setVisibility(View.VISIBLE);
			      }

					// The share click handler is set only when the full image has loaded, because
					// it saves that bitmap; until then this code gives the button no listener.
					imageLoader.displayImage(((MediaImageItem)items.get(position)).getImage(), imageView, null, new SimpleImageLoadingListener()
			      {
					   @Override
					   public void onLoadingStarted(String imageUri, View view)
					   {
						   if(dummyImageId>0)
							  ((ImageView)view).setImageResource(dummyImageId);
						   else
						     ((ImageView)view).setImageBitmap(null);
					}

				   @Override
				   public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				   {
					   imageLoader.displayImage(imageUri, ((ImageView)view));
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
					{
				    	shareButton.setOnClickListener(new View.OnClickListener()
						{
				     	    @Override
				       	    public void onClick(View v)
				        	{
				      		// Each click saves the bitmap to the device's shared image store under
				      		// the item title. The call returns the new content URI as a string, or
				      		// null if saving failed.
				      		String pathofBmp =
				          		MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), loadedImage,
				     					items.get(position).getTitle(), null);
				         	if (pathofBmp == null)
				    	  	{
				          		Toast.makeText(mRalnovioApp, getString(R.string.saving_image_failed), Toast.LENGTH_LONG).show();
				    	  	}
				         	else
				    	  	{
				          		Uri bmpUri = Uri.parse(pathofBmp);
				          		// Changes the intent built for this page, so later clicks share
				          		// the newest saved copy.
				          		intent.putExtra(Intent.EXTRA_STREAM, bmpUri);

				          		String title = getResources().getString(R.string.image_share_chooser_title);
				          		Intent chooser = Intent.createChooser(intent, title);
				          		startActivity(chooser);
							    }
							}
					    });
					}
				});
			}
			else if(items.get(position).getType().equals("video"))
   	   {
				ivVideoOverlay.setVisibility(View.VISIBLE);

				// Used both as the player URI's id and in the watch link that is shared.
				final String videoid = ((MediaVideoItem)items.get(position)).getVideo();
				imageView.setOnClickListener(new View.OnClickListener()
		      {
				   @Override
				   public void onClick(View v) 
					{
						// Starts playback on a completed tap, so a swipe to another page does not.
							Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + videoid), context, OpenYouTubePlayerActivity.class);
							context.startActivity(lVideoIntent); 
					}
				});

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Plain text is enough here, because a video is shared as a link rather than as a
				// file.
				intent.setType("text/plain");
				 
				String subject = getActivity().getResources().getString(R.string.video_share_subject);
				if (mRalnovioApp.getFavoriteByCode(mSubAppCode) == null) {
					subject = items.get(position).getTitle();
				} else {
				subject = subject.replace("SUB_APP_NAME", mRalnovioApp.getFavoriteByCode(mSubAppCode).getName());
				subject = subject.replace("APP_NAME", mRalnovioApp.getCommonString("app_name"));
				subject = subject + " " + items.get(position).getTitle();
				}
					
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

				String content = "<p>"+subject+"</p>";
				// The watch link sits between the subject and the description in the shared text.
				content += "<p>"+"http://www.youtube.com/watch?v="+videoid+"</p>";
				content += "<p>"+items.get(position).getDescription()+"</p>";
				content = Html.fromHtml(content).toString();
				intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				final List<ResolveInfo> activities = mRalnovioApp.getPackageManager().queryIntentActivities(intent, 0);
				boolean isIntentSafe = activities.size() > 0;
				 
				if(!isIntentSafe)
				{
					shareButton.setVisibility(View.GONE);
				}
				else
				{
					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(new View.OnClickListener()
					{
					   @Override
					 	public void onClick(View v)
					 	{
					      String title = getResources().getString(R.string.video_share_chooser_title);
					      Intent chooser = Intent.createChooser(intent, title);
					      startActivity(chooser);
					   }
					});
				}
				   	  	
				// Every "1.jpg" in the thumbnail URL becomes "hqdefault.jpg" to request a larger
				// frame; a URL without "1.jpg" is loaded unchanged.
				imageLoader.displayImage(((MediaVideoItem)items.get(position)).getThumbnail().replace("1.jpg", "hqdefault.jpg"),
			   	                        imageView, null, new SimpleImageLoadingListener()
		      {
					public void onLoadingStarted(String imageUri, View view)
					{
						if(dummyImageId>0)
							((ImageView)view).setImageResource(dummyImageId);
						else
							((ImageView)view).setImageBitmap(null);
					}	
 
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						imageLoader.displayImage(imageUri, ((ImageView)view));
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
					}
				});
			}

			TextView tvTitle = (TextView) view.findViewById(R.id.title);
		   tvTitle.setTypeface(mRalnovioApp.getTitleFont());
		   tvTitle.setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_title")));
		   // Title size is in dip from "title_size", while the description below uses TextView's
		   // default unit (sp).
		   tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mRalnovioApp.getInt("title_size"));
		   tvTitle.setText(items.get(position).getTitle());
		   	
		   final TextView tvDescription = (TextView) view.findViewById(R.id.description);
			tvDescription.setText(items.get(position).getDescription());
		   tvDescription.setTextSize(mRalnovioApp.getInt("regular_text_size"));
		   tvDescription.setTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_text")));
		   tvDescription.setLinkTextColor(Color.parseColor(mRalnovioApp.getStyleContent().get("content_textlink")));
		   // Turns web addresses, email addresses, phone numbers and map addresses in the
		   // description into tappable links in the "content_textlink" colour.
		   Linkify.addLinks(tvDescription, Linkify.ALL);
		   
		   ((ImageView)view.findViewById(R.id.divider)).setVisibility(View.GONE);
		   
		   ((ViewPager) container).addView(view, 0);
		   // The page view itself is the key object the pager stores, which isViewFromObject
		   // compares by identity.
		   return view;
	   }

		 
	   @Override
	   public int getCount()
	   {
	   	return items.size();
	   }
	
		
	   @Override
	   public boolean isViewFromObject(View pView, Object pObject)
	   {
	      // Identity comparison: true only for the exact view returned by instantiateItem.
	      return pView == ((FrameLayout) pObject);
	   }
 
 
	   /**
	    * Removes a page the pager discards; pages are always rebuilt from scratch by
	    * instantiateItem.
	    */
	   @Override
	   public void destroyItem(View pView, int position, Object pObject) 
	   {
	   	((ViewPager) pView).removeView((View) pObject);
	   }
	 } 	
}
