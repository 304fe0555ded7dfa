/*
 * Turns a JSON reply from a service message into a typed payload for a weakly held delegate, and
 * can cache the reply text. handleMessage rewrites empty objects to null, parses with
 * populatePayload, checks the type with verifyPayload, notifies the delegate, then writes the
 * cache file, plain or encrypted. Every outcome that does not return early reaches the error
 * branch at the end: a non-success status, a missing or non-object payload, or an exception, which
 * also deletes the cache file.
 */
package com.lorsavia.android.SoundAndPicture.service.handlers;

import android.os.Bundle;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.SoundAndPicture.auth.EncryptionHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.operations.ServiceOperationImpl;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONServiceHandler extends LorsaviaServiceHandler
{
	private static final String logTag = "JSONServiceHandler";
	protected WeakReference<ServiceDelegate> delegate;
	/**
	 * Expected payload type; it is both the map value type used for parsing and the class whose
	 * simple name is the top-level JSON key.
	 */
	public final Class payloadClass;
	/**
	 * Shared by every instance; unknown JSON properties are ignored rather than failing the parse.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * A JSON string, or an empty object "{}" outside any string.
	 */
	private static final Pattern stringOrEmptyObject = Pattern.compile("\"(?:[^\"\\\\]++|\\\\.)*+\"|\\{\\}");
	
	static
	{
		mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S ZZZ"));
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public JSONServiceHandler(ServiceDelegate delegate, Class payloadClass)
	{
		this.delegate = new WeakReference<ServiceDelegate>(delegate);
		this.payloadClass = payloadClass;
	}
	
	@Override
	public void handleMessage(Message msg) {

		Bundle b = msg.getData();
		
		int status = ERROR;
		if (b != null)
		{
			status = b.getInt(STATUS_MESSAGE_KEY);
		}
		
		if(status == SUCCESS)
		{
			
			String json = b.getString(PAYLOAD_MESSAGE_KEY);
			
			if(json != null)
			{
				json = json.trim();
				// Only text wrapped in braces is parsed; anything else is logged and falls through
				// to the error response.
				if(json.startsWith("{") && json.endsWith("}"))
				{
					try
					{
						// Every "{}" outside a string becomes null, for example {"A":{}} becomes
						// {"A":null}. The rewritten text is also what gets cached.
						Matcher matcher = stringOrEmptyObject.matcher(json);
						StringBuffer rewritten = new StringBuffer();
						while(matcher.find())
						{
							// Strings come first in the alternation, so a "{}" inside a string is
							// consumed with it and put back unchanged via $0; {"a":"{}","b":{}}
							// becomes {"a":"{}","b":null}.
							matcher.appendReplacement(rewritten, matcher.group().equals("{}") ? "null" : "$0");
						}
						String jsonData = matcher.appendTail(rewritten).toString();
		
						WSBase payload = populatePayload(jsonData, mapper);
						boolean isValid = verifyPayload(payload);
						
						// A null payload also fails the instance check and is reported as finished
						// with null; a payload of another type is reported as a failure.
						if(!isValid)
						{
							if(delegate != null && delegate.get() != null)
							{
								if(payload != null)
								{
									LogWrapper.e(logTag,"Wrong return from webservice, expecting " + payloadClass.getName() + " but got " + payload.getClass().getName());
									delegate.get().didFailServiceOperation(payload,msg.what);
								}
								else
								{
									delegate.get().didFinishServiceOperation(payload,msg.what);
								}
							}
							return;
						}

						if(payload != null)
						{
							if(delegate != null && delegate.get() != null) 
							{
								// An exception thrown by the delegate is only printed, so caching
								// below still runs.
								try
								{
									delegate.get().didFinishServiceOperation(payload,msg.what);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					
						
						if(b.getBoolean(CACHE_DATA))
						{
							if(b.getBoolean(ENCRYPT_DATA))
							{
								EncryptionHelper.encryptFile(new ByteArrayInputStream(jsonData.getBytes("UTF-8")), 
										new FileOutputStream(b.getString(CACHE_FILE_MESSAGE_KEY)), 
										EncryptionHelper.getEncryptCipher());
							}
							else
							{
								ServiceOperationImpl.writeStringToFile(jsonData,b.getString(CACHE_FILE_MESSAGE_KEY));
							}
						}
						return;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Removes the cache file named in the bundle, then control falls through to
					// the error response below.
					deleteCacheFile(b);
				}
			}
			else
			{
				LogWrapper.e(logTag,"invalid json data");
			}
				
		}
	}
	
	// Reached for every non-success outcome; the bundle's error text is used when present and
	// non-empty, otherwise a fixed message.
	if(delegate != null)
	{
		String error = "JSONServiceHandler Message data is null";
		if(b != null)
		{
			error = b.getString(ERROR_MESSAGE_KEY);
			if(error == null || error.length() == 0)
			{
				error = "JSONServiceHandler WS error";
			}
		}
		sendErrorResponse(msg,error);
	}
	
}

public boolean verifyPayload(WSBase payload)
{
		// isInstance is false for null, so a reply without the expected key counts as invalid.
		return payloadClass.isInstance(payload);
}

/**
 * Returns true only when the named file existed and was deleted; a missing path or any exception
 * gives false.
 */
private boolean deleteCacheFile(Bundle b)
{
	try
	{
		String cacheFile = b.getString(CACHE_FILE_MESSAGE_KEY);
		if(cacheFile != null)
		{
			File cache = new File(cacheFile);
			if(cache.exists())
			{
				return cache.delete();
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return false;
}

private void sendErrorResponse(Message msg, String error)
{

	WSBase payload = new WSBase();
	// The status is set to the key string itself, "com.lorsavia.error".
	payload.setStatus(ERROR_MESSAGE_KEY);
	payload.setMessage(error);
	if(delegate != null && delegate.get() != null)
	{
		delegate.get().didFailServiceOperation(payload,msg.what);
	}
}

public WSBase populatePayload(String jsonData, ObjectMapper mapper) throws Exception
{		
	// Every top-level value is parsed as payloadClass; for a class named com.example.Foo the reply
	// {"Foo":{...}} yields that object, and a reply without a "Foo" key yields null.
	JavaType type = mapper.getTypeFactory().constructMapType(Map.class, String.class, payloadClass);
	Map<String, Object> result = mapper.readValue(jsonData, type);
	String fullName = payloadClass.getName();
	// A name without a dot is used whole.
	String simpleName = fullName.lastIndexOf('.') > 0 ? (fullName.substring(fullName.lastIndexOf('.')+1)) : fullName;
	
	return (WSBase)result.get(simpleName);
}

    public ServiceDelegate getDelegate()
	{
        if (delegate != null && delegate.get() != null)
        {
            return delegate.get();
        }

        return null;
	}


	public void setDelegate(ServiceDelegate delegate)
	{
        this.delegate = new WeakReference<ServiceDelegate>(delegate);
    }
}
