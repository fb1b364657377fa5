// Stand-in for Google Play's billing service (a billing service is not rebuilt). It answers unpaid:
// nothing is owned until a test's own call to addOwnedPurchase records one. Its buy intent stands
// for Play's purchase screen, whose result Android delivers to the caller.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final ArrayList<String> data = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** Records an owned purchase; only a test calls this. */
	public void addOwnedPurchase(String purchaseData, String signature) {
		data.add(purchaseData);
		signatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" counts as supported here, whereas Play billing version 3 also supports
		// "subs".
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
			.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		// Ignores continuationToken and omits INAPP_PURCHASE_ITEM_LIST and
		// INAPP_CONTINUATION_TOKEN, both of which Play's answer can carry.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < data.size(); i++) {
			try {
				if (new JSONObject(data.get(i)).optString("purchaseToken").equals(purchaseToken)) {
					data.remove(i);
					signatures.remove(i);
					return RESULT_OK;
				}
			} catch (JSONException e) {
				// not a purchase that this token can name
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
