package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code
 * (an integer) and possibly a message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You can also inquire whether
 * a result is a success or a failure by calling {@link #isSuccess()} or {@link #isFailure()}.
 */
public class IabResult {
	int response;
	String message;

	/**
	 * A null or blank message is replaced by the standard description for the code. Otherwise,
	 * that description is appended, giving "msg (response: desc)".
	 */
	public IabResult(int response, String message) {
		this.response = response;
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}
	public int getResponse() {
		return response;
	}
	public String getMessage() {
		return message;
	}
	public boolean isSuccess() {
		// Only response code 0 is success; every other code, including negative ones, is a
		// failure.
		return response == 0;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
