/*
 * Wraps Play's billing service for one-time "inapp" items. startSetup binds the service, and
 * mService is set only when the connection arrives, so launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync need a successful setup first. launchPurchaseFlow stores mRequestCode and
 * mPurchaseListener. The Activity must then forward its onActivityResult to handleActivityResult,
 * which matches that code and calls the stored listener. A purchase from the purchase screen or
 * from getPurchases becomes a Purchase only after Payment.verifyPurchase accepts it against
 * mSignatureBase64. dispose unbinds and clears the connection, the service and the listener.
 */
package jp.alrelio.decopri.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

import jp.alrelio.decopri.Payment;

/**
 * Talks to Google Play's in-app billing service (version 3, item type "inapp"). Setup binds to the
 * service; the Async methods call their listener later on the main thread.
 */
public class IabHelper {
	/**
	 * Codes 0 to 6 are Play's own, and the negative IABHELPER codes are made on this side for
	 * failures such as exceptions, so the two ranges never collide.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so the Async methods run their work and call their listeners on the
	 * main thread, after the current message has finished.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by launchPurchaseFlow and compared in handleActivityResult. It holds 0 until the first
	 * launch.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper holds no reference to the caller's
		// Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, queued Async runnables see null and return without calling
				// their listeners.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// mService is assigned before the support check, so a RemoteException still leaves
				// it set while the listener gets IABHELPER_REMOTE_EXCEPTION.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
			}
		};
		// The explicit package means only the Play Store app's billing service can answer this
		// bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, mServiceConn is nulled so dispose skips the unbind, and
		// the listener is called at once with BILLING_UNAVAILABLE. PaymentTest's unbindable case
		// takes this path.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Before setup, or on a second dispose, mServiceConn is null and only the fields are
		// cleared.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks Play for a buy intent for sku, with extraData as the developer payload. A non-OK
	 * RESPONSE_CODE goes straight to the listener with a null purchase. On success the request
	 * code and listener are stored before the screen opens, because the result comes back later
	 * through handleActivityResult. The call needs mService from a successful setup.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty fill-in Intent and zero flags leave the sender unchanged. The result
			// returns to act's onActivityResult under requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false for another request code; otherwise hands the purchase screen's result to the
	 * listener given to launchPurchaseFlow, as a verified purchase or a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;

		IabResult result;
		Purchase purchase = null;
		// Null data gives ERROR, and data without the extra counts as OK. Cancel is tested first,
		// so RESULT_CANCELED with null data reports USER_CANCELED (1), not 6. RESULT_OK with
		// RESPONSE_CODE 6 reports 6.
		int responseCode = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
		} else if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(responseCode, "Problem purchasing item");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Both extras must be present and verify before a Purchase is built. A
				// JSONException on this path yields IABHELPER_BAD_RESPONSE with no purchase.
				if (purchaseData != null && dataSignature != null && Payment.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
			}
		}
		// The listener is not cleared afterwards, so a second result with the same code reaches it
		// again, as PaymentTest's cancel test shows.
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		// Returns true even when no listener is stored, so the caller treats the result as
		// consumed.
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Runs later on the main thread. inv is filled in place, so after an error it still holds
		// the purchases read before the failure.
		mHandler.post(new Runnable() {
			public void run() {
				if (mService == null) return; // disposed meanwhile
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Pages through getPurchases with the continuation token until none comes back. Purchases that
	 * fail verification are logged and skipped, and the result is still OK. A non-OK page stops
	 * the loop with that code, leaving earlier pages' purchases in inv. Example: a first page with
	 * a token and a second page without one take two calls.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists are read at the same index, so they must match in length and order.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (Payment.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					logDebug("Purchase signature verification FAILED: " + purchaseDataList.get(i));
				}
			}
			// A null or empty token ends the loop.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	/**
	 * The purchase token tells Play what to consume. Whatever response comes back, OK or not, goes
	 * to the listener with the same purchase.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mService == null) return; // disposed meanwhile
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
