/*
 * Assembles one picture from several downloads: each success message carries the bitmap for one of
 * the compound view's URLs, and bitmaps are kept by URL until every URL has one. They are then
 * combined in list order, shown, and reported to the delegate. It reuses the base class's view,
 * weak delegate, handlerId filter and bundle keys, but keeps the view and delegate after each
 * message because one instance must take every part.
 */
package com.lorsavia.android.SoundAndPicture.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.SoundAndPicture.service.ImageServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.operations.ImageServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.android.SoundAndPicture.widgets.WSCompoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CompoundImageServiceHandler extends ImageServiceHandler
{	
	private static final String logTag = "CompoundImageServiceHandler";
	/**
	 * Bitmaps received so far, keyed by URL; only URLs in the view's list are stored, and the
	 * first bitmap for a URL is kept over later ones.
	 */
	private HashMap<String,Bitmap> bitmaps = new HashMap<String,Bitmap>();
	
	/**
	 * Target size of the combined picture; zero or less means the view's max width and height are
	 * used when combining.
	 */
	private int totalWidth;
	private int totalHeight;
	
	public CompoundImageServiceHandler(WSCompoundImageView wsImageView, ImageServiceDelegate delegate)
	{
		super(wsImageView,delegate);
	}

	@Override
	public void handleMessage(Message msg) {
		
		if(msg.what == SUCCESS) 
		{
			Bundle b = msg.getData();
			if(b != null) 
			{
				String urlKey = b.getString(URL_MESSAGE_KEY);
                ArrayList<String> imageUrls = ((WSCompoundImageView)wsImageView).getImageUrls();
				// A part is taken only for a URL the view still lists, and is skipped when both
				// handler ids are positive and differ, e.g. handler 3 and view 4.
				if(imageUrls.contains(urlKey) && 
                   !((handlerId > 0 && wsImageView.handlerId > 0) && wsImageView.handlerId != handlerId))
				{
					Bitmap bitmap = b.getParcelable(PAYLOAD_MESSAGE_KEY);
					if(bitmap != null)
					{
						
						int status = b.getInt(STATUS_MESSAGE_KEY);
						if (status == ERROR)
						{
							if(delegate != null && delegate.get() != null)
							{
								delegate.get().didFailLoadingImage(b.getString(URL_MESSAGE_KEY),wsImageView);
							}
						}
						else
						{
							
							//Keep the bitmap for its URL until all parts have arrived
					    	if(!bitmaps.containsKey(urlKey))
					    	{
					    		bitmaps.put(urlKey, bitmap);
					    	}
					    			
					    	// With URLs [a,b,c], messages for a and b leave the size at 2 and
					    	// nothing happens; the message for c brings it to 3 and starts
					    	// assembly.
					    	if(bitmaps.size() >= imageUrls.size())
					    	{
					    		ArrayList<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
					    		// Bitmaps are gathered in the view's URL order, not arrival order,
					    		// so the combined layout follows the list; a listed URL without a
					    		// bitmap reports failure and stops.
					    		for(String key : imageUrls)
					    		{
					    			Bitmap bmap = bitmaps.get(key);
					    			if(bmap == null)
					    			{
					    				LogWrapper.w(logTag,"image is missing:" + key);
										if(delegate != null && delegate.get() != null)
										{
											delegate.get().didFailLoadingImage(b.getString(URL_MESSAGE_KEY),wsImageView);
										}
										return;
					    			}
					    			imageBitmaps.add(bmap);
					    			
					    		}
								if(wsImageView != null)
								{
									if(totalWidth <= 0)
									{
										totalWidth = wsImageView.getMaxWidth();
									}
									if(totalHeight <= 0)
									{
										totalHeight = wsImageView.getMaxHeight();
									}
									Bitmap combinedBitmap = ImageServiceOperation.combineImages(imageBitmaps, totalWidth, totalHeight);
					    		
									bitmaps.clear();
									bitmaps = null;
									if(combinedBitmap != null)
									{
										wsImageView.setImageBitmap(combinedBitmap, b.getBoolean(ImageServiceOperation.USE_CACHE_KEY, true));
										if(wsImageView.getDisplayedChild() == 0)
								    	{
								    		wsImageView.showNext();
								    	}
									}
									else
									{
										wsImageView.addImageUnavailable();
									}
								}
								// Success is reported with the URL of the part that completed the
								// set.
								if(status == SUCCESS)
								{
									if(delegate != null && delegate.get() != null)
									{
										delegate.get().didFinishLoadingImage(b.getString(URL_MESSAGE_KEY),wsImageView);
									}
								}
							}
						}
					}
					else
					{
						if(wsImageView != null)
						{
							wsImageView.addImageUnavailable();
						}
					}
				}
			}
		}
		
	}
	
	public int getTotalWidth() {
		return totalWidth;
	}

	public void setTotalWidth(int totalWidth) {
		this.totalWidth = totalWidth;
	}

	public int getTotalHeight() {
		return totalHeight;
	}

	public void setTotalHeight(int totalHeight) {
		this.totalHeight = totalHeight;
	}

}
