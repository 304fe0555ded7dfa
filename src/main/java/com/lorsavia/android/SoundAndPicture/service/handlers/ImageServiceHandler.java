/*
 * Delivers one downloaded image to its view and tells a weakly held delegate whether loading
 * succeeded or failed. A success message is applied only if its URL matches the view's current URL
 * and the handler ids agree; the bitmap is then shown, or an unavailable marker is added when it
 * is null. After the first message that gets past these checks the view and delegate are cleared,
 * so later messages reach neither.
 */
package com.lorsavia.android.SoundAndPicture.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.SoundAndPicture.service.ImageServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.operations.ImageServiceOperation;
import com.lorsavia.android.SoundAndPicture.widgets.WSImageView;

import java.lang.ref.WeakReference;

public class ImageServiceHandler extends LorsaviaServiceHandler
{	
	private static final String logTag = "ImageServiceHandler";
	protected WSImageView wsImageView;
	/**
	 * Held weakly so a pending handler does not keep the delegate from being collected.
	 */
	protected WeakReference<ImageServiceDelegate> delegate;
	
	public ImageServiceHandler(WSImageView wsImageView)
	{
		this.wsImageView = wsImageView;
	}
	
	public ImageServiceHandler(ImageServiceDelegate delegate)
	{
		this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
	}
	
	public ImageServiceHandler(WSImageView wsImageView, ImageServiceDelegate delegate)
	{
		this.wsImageView = wsImageView;
		this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
	}
	
	@Override
	public void handleMessage(Message msg) {
		try
		{
			if(msg.what == SUCCESS) 
			{
				Bundle b = msg.getData();
				if(b != null) 
				{
					if(wsImageView != null)
					{
						// A reply for a URL the view no longer shows is dropped.
						if(!b.getString(URL_MESSAGE_KEY).equals(wsImageView.getImageUrl()))
						{
							return;
						}
					}
						
					// Stays ERROR when the view is set but the bitmap is null or applying it
					// throws; the bundle's status is used only without a view or with a non-null
					// bitmap.
					int status = ERROR;
					if (wsImageView == null)
					{
						status = b.getInt(STATUS_MESSAGE_KEY);
					}
					else
					{
						//ignore messages meant for another handler
						if((handlerId > 0 && wsImageView.handlerId > 0) && wsImageView.handlerId != handlerId)
						{
							return;
						}
						try
						{
							Bitmap bitmap = b.getParcelable(PAYLOAD_MESSAGE_KEY);
							if(bitmap != null)
							{
								status = b.getInt(STATUS_MESSAGE_KEY);
							}
						
							if(wsImageView != null)
							{
								if(bitmap == null)
								{
									wsImageView.addImageUnavailable();
								}
								else
								{
									wsImageView.setImageBitmap(bitmap,b.getBoolean(ImageServiceOperation.USE_CACHE_KEY, true));
									// Moves off the first child once an image is set; a view
									// already past child 0 is left as is.
									if(wsImageView.getDisplayedChild() == 0)
							    	{
							    		wsImageView.showNext();
							    	}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							status = ERROR;
						}
					}
					if(status == SUCCESS)
					{
						if(delegate != null && delegate.get() != null)
						{
							delegate.get().didFinishLoadingImage(b.getString(URL_MESSAGE_KEY),wsImageView);
						}
					}
					else if(status == ERROR)
					{
						if(delegate != null && delegate.get() != null)
						{
							delegate.get().didFailLoadingImage(b.getString(URL_MESSAGE_KEY),wsImageView);
						}
					}
					//break the cycle in the delegate reference
					wsImageView = null;
					delegate = null;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	WSImageView getImageView()
	{
		return wsImageView;
	}

	public void setDelegate(ImageServiceDelegate delegate)
	{
		this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
	}

    public ImageServiceDelegate getDelegate()
    {
        return (delegate != null ? delegate.get() : null);
    }
}
