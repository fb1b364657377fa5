/*
 * Consumes the gold purchases the user still owns on Google Play and reports each one to Unity.
 * ConsumeOwnItems replaces any previous IabHelper with one built from base64EncodedPublicKey and
 * starts setup. A successful setup queries the inventory, and the inventory listener picks the
 * first owned SKU in SKUList order. It sends that purchase's receipt and signature to the Unity
 * object named by gameObjectName, then starts consumption. The consume listener clears the key and
 * object name once consumption succeeds. The three public static fields are state shared between
 * the callers and these callbacks.
 */
package jp.alrelio.decopri;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import jp.alrelio.decopri.util.Base64;
import jp.alrelio.decopri.util.IabHelper;
import jp.alrelio.decopri.util.IabResult;
import jp.alrelio.decopri.util.Inventory;
import jp.alrelio.decopri.util.Purchase;

public class Consumption {
	
	private static final String TAG = "Consumption";
	
	public static IabHelper mHelper;
	public static String base64EncodedPublicKey;
	public static String gameObjectName;
	
	/**
	 * Product ids are checked in this order, and only the first one found owned is handled per
	 * inventory query.
	 */
	private static List<String> SKUList =
		Arrays.asList("jp.alrelio.decopri.gold.tier1",
					  "jp.alrelio.decopri.gold.tier3",
					  "jp.alrelio.decopri.gold.tier5",
					  "jp.alrelio.decopri.gold.tier10",
					  "jp.alrelio.decopri.gold.tier25",
					  "jp.alrelio.decopri.gold.tier40",
					  "jp.alrelio.decopri.gold.tier54");
	
	// Listener that's called when we finish querying the items we own
    public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		// Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            
            for (int i = 0; i < SKUList.size(); i++)
            {
            	final String sku = SKUList.get(i);
            	Purchase goldPurchase = inventory.getPurchase(sku);
                if (goldPurchase != null)
                {
                	Log.d(TAG, "We have Gold. Consuming it.");
                	
                	// レシート
                	String receipt = goldPurchase.getOriginalJson();
                	// 署名
                	String signature = goldPurchase.getSignature();
                	
                	// Unity is told of the purchase before consumeAsync runs, so it gets the
                	// receipt even if consumption later fails; the receipt JSON is Base64-encoded
                	// from getBytes in the platform default charset.
                	Consumption.SendFinishPurchase(true, Base64.encode(receipt.getBytes()), signature);
                	
                    mHelper.consumeAsync(goldPurchase, mConsumeFinishedListener);
                    // Returning here means at most one purchase is consumed per ConsumeOwnItems
                    // call; any other owned SKUs stay owned until it is called again.
                    return;
                }
            }
        }
    };
    
    // Callback for when a consumption is finished
    public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                // On success the stored key and object name are set to empty strings, so later
                // calls use those unless the fields are set again.
                Log.d(TAG, "Consumption successful. Provisioning.");
                
               	// 消費情報クリア
               	base64EncodedPublicKey = "";
                gameObjectName = "";
            }
            else {
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Android所持購入情報全消費
     */
	public static void ConsumeOwnItems()
	{
		Context mainActivity = UnityPlayer.currentActivity.getApplicationContext();
		
		// 課金購入情報のリスト
		if (mHelper != null) mHelper.dispose();
		// The previous helper was disposed just above, so only one helper is live; the new one
		// uses the application context, not the activity.
		mHelper = new IabHelper(mainActivity, base64EncodedPublicKey);
		Log.d(TAG, "Starting setup.");
		
		// 購入情報一覧取得
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        Log.d(TAG, "Setup finished.");
		        if (!result.isSuccess()) {
		            // Oh noes, there was a problem.
		            Log.d(TAG, "Problem setting up in-app billing: " + result);
		            return;
		        }
		        // Have we been disposed of in the meantime? If so, quit.
		        if (mHelper == null) return;
		        // IAB is fully set up!
		        Log.d(TAG, "Setup successful. Querying inventory.");
		        mHelper.queryInventoryAsync(mGotInventoryListener);
		        
		    }
		});
	}
	
	/**
	 * GooglePlay 購入情報の消費完了 Unityに通知
	 * @param isSuccess
	 * @param base64ReceiptString
	 */
	static public void SendFinishPurchase(final boolean isSuccess, final String base64ReceiptString, final String signature)
	{
		// Unity's SendFinishPurchase receives isSuccess, receipt and signature joined by
		// "+:+:+:+", for example true+:+:+:+<receipt>+:+:+:+<signature>, for the Unity side to
		// split.
		Log.d(TAG, "SendFinishPurchase | gameObjectName:" + gameObjectName + " ,result:" + isSuccess + " ,receipt:" + base64ReceiptString + ", signature:" + signature);
		// unityに購入消費済み情報送信
		UnityPlayer.UnitySendMessage(gameObjectName, "SendFinishPurchase", isSuccess + "+:+:+:+" + base64ReceiptString + "+:+:+:+" + signature);
	}
}
