/*
 * Holds Play's response code and a message that the constructor suffixes with the code, e.g.
 * "Success (response: 0)". Only 0 counts as success, so every negative local code is a failure.
 */
package jp.alrelio.decopri.util;

/**
 * The outcome of an IabHelper operation: Google Play's response code and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
