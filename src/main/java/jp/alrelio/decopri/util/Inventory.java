/*
 * Maps each SKU to its Purchase. A second purchase with the same SKU replaces the first, and
 * getPurchase returns null for a SKU not held.
 */
package jp.alrelio.decopri.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases whose signatures verified, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
