/*
 * Exception carrying an IabResult; every constructor funnels into the (IabResult, Exception) form,
 * which uses the result's message as the exception message and stores the result for getResult.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

public class IabException extends Exception {
	IabResult result;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabResult getResult() {
		return result;
	}
}
