package com.brarotra.payments.checkout3v;

/**
 * The outcome of a billing operation: a response code of the store (0 is success) or of
 * IabHelper (negative), and a message.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		// Only 0 counts as success. Any store error and every helper code is a failure.
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return mMessage;
	}
}
