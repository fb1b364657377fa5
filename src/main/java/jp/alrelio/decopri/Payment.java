/*
 * Runs one Google Play in-app purchase for the game as a short-lived activity. Unity calls Init,
 * which starts this activity with the GameObject name, SKU, public key and an optional IS_CONSUMED
 * flag as extras. onCreate stores the unique id, creates IabHelper and starts setup; once setup
 * succeeds the inventory is queried. An owned, unconsumed item of that SKU is reported to the game
 * and consumed; otherwise a new purchase flow starts. Every outcome goes back to Unity through
 * SendFinishPurchase as one joined string, and onDestroy nulls mHelper, which each callback checks
 * before going on.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import jp.alrelio.decopri.util.Base64;
import jp.alrelio.decopri.util.Base64DecoderException;
import jp.alrelio.decopri.util.IabHelper;
import jp.alrelio.decopri.util.IabResult;
import jp.alrelio.decopri.util.Inventory;
import jp.alrelio.decopri.util.Purchase;
import jp.alrelio.decopri.util.Security;

public class Payment extends Activity{
	
	public static final String TAG      = "Payment";
	/**
	 * Overwritten from the launching intent each time SendFinishPurchase runs.
	 */
	public static String gameObjectName;
	/**
	 * Passed to launchPurchaseFlow so the returning result can be matched in handleActivityResult.
	 */
	static final int RC_REQUEST   = 100001;
	/**
	 * Turns on IabHelper debug logging in onCreate.
	 */
	static final boolean IS_DEBUG = true;
	IabHelper mHelper;
	/**
	 * Payload sent with the latest purchase; verifyDeveloperPayload only logs it.
	 */
	private static String developerPayload;
	/**
	 * Set by SetUniqueId and copied into the intent by Init, so SetUniqueId must run before Init
	 * for the id to reach onCreate.
	 */
	private static String uniqueId;
	/**
	 * Products treated as consumables: a finished purchase is consumed only if its SKU appears
	 * here.
	 */
	List<String> SKUList = Arrays.asList("jp.alrelio.decopri.gold.tier1",
	"jp.alrelio.decopri.gold.tier3",
	"jp.alrelio.decopri.gold.tier5",
	"jp.alrelio.decopri.gold.tier10",
	"jp.alrelio.decopri.gold.tier25",
	"jp.alrelio.decopri.gold.tier40",
	"jp.alrelio.decopri.gold.tier54"
	);
	/**
	 * The calling Unity activity, kept in a static field so RemoveUniqueId can reach
	 * SharedPreferences without an instance of this class; it stays null until Init runs.
	 */
	public static Activity act;
	
	// Inventory アイテム情報を照会した時
	// ここではアイテム一覧の情報を持ち
	// アイテムが持っている場合はここで消費処理をかける
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
	new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
		Inventory inventory) {
			Log.d(TAG, "Query inventory finished. SKU:" + getIntent().getStringExtra("SKU"));
			Log.d(TAG, "Query inventory finished. PublicKey:" + getIntent().getStringExtra("PUBLIC_KEY"));
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			
			Log.d(TAG, "Query inventory was successful.");
			
			/*
			* Check for items we own. Notice that for each purchase, we check
			* the developer payload to see if it's correct! See
			* verifyDeveloperPayload().
			*/
			
			// 未消費のゴールドを取得
			String sku         = getIntent().getStringExtra("SKU");
			// Only the SKU requested by the caller is checked, and any other unconsumed items in
			// the inventory are left alone.
			Purchase goldPurchase = inventory.getPurchase(sku);

			if (goldPurchase != null && verifyDeveloperPayload(goldPurchase)) {
				Log.d(TAG, "We have Gold. Consuming it.");
				Log.d(TAG, "Purchase successful.");

				// 購入レシート情報取得
				Purchase purchase          = inventory.getPurchase(sku);
				String originalJson        = purchase.getOriginalJson();
				String signature           = purchase.getSignature();
				// The game is told of success before consumption finishes. The receipt is the
				// purchase JSON, turned into bytes in the platform default charset and then
				// Base64-encoded.
				SendFinishPurchase(true, Base64.encode(originalJson.getBytes()), signature);
				// saveData runs here and again in onConsumeFinished, so a successful consume
				// stores the receipt twice.
				saveData(purchase);

				// ゴールド消費
				mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
			} else {
				// 未消費ゴールドがない場合は新規で購入処理
				boolean isConsumed = getIntent().getBooleanExtra("IS_CONSUMED", false);
				// IS_CONSUMED can be true only through the five-argument Init; it means the caller
				// wanted only the leftover check, so no new purchase is started.
				if(!isConsumed) {
					Log.d(TAG, "onQueryInventoryFinished: SKU:" + sku);
					Purchase(sku);
				}
			}
		}
	};
	
	// User clicked the "Buy Gold" button
	// 購入ボタンを押した時の購入処理（設定からアイテムのリスト一覧）
	public void Purchase(String SKU) {
		// 保存済みのユニークIDをペイロードとして使う
		developerPayload = generateDeveloperPayload();

		// The payload is the unique id read from this activity's preferences, which onCreate has
		// just written from the intent.
		Log.d(TAG, "Buy Gold Button : " + SKU);
		Log.d(TAG, "Launching purchase flow for Golad.");
		// The result comes back through onActivityResult with RC_REQUEST and is passed on to
		// mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(this, SKU, RC_REQUEST,
			mPurchaseFinishedListener, developerPayload);
		}
		
		// 購入完了時の処理
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "Purchase finished: " + result + ", purchase: "
				+ purchase);
				if (mHelper == null)
				return;
				
				// Every failure reports false with an empty receipt and signature to the game.
				if (result.isFailure()) {
					complain("Error purchasing: " + result);
					SendFinishPurchase(false,"","");
					return;
				}
				if(!verifyDeveloperPayload(purchase)) {
					complain("Error purchasing. Authenticity verification failed.");
					SendFinishPurchase(false,"","");
					return;
				}
				
				Log.d(TAG, "Purchase successful.");
				String originalJson = purchase.getOriginalJson();
				String signature    = purchase.getSignature();
				SendFinishPurchase(true, Base64.encode(originalJson.getBytes()), signature);
				// Each listed SKU is compared in turn. A purchased SKU outside SKUList is still
				// reported to the game but is not consumed.
				for (String sku : SKUList)
				if (purchase.getSku().equals(sku)) {
					// bought gold. So consume it.
					Log.d(TAG, "Purchase is gold. Starting gold consumption. SKU:" + sku);
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		};

		// called when we finish a purchase
		// 購入処理の消費が完了した際に呼ばれる
		// ここでゲーム内的に処理を行う
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
		= new IabHelper.OnConsumeFinishedListener() {
			// On success the receipt is saved. On failure only an error is logged, and the game,
			// which was already told of success, hears nothing more.
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d(TAG, "Consumption finished. Purchase: " + purchase
				+ ", result: " + result);
				
				// If we were disposed of in the meantime, quit.
				if (mHelper == null)
					return;
					
				// We know gold was consumed if consumption succeeded.
				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
					saveData(purchase);
				} else {
					complain("Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
			}
			
		};

		/**
		 * Leaves IS_CONSUMED unset, so the inventory listener reads it as false and starts a
		 * purchase when nothing of that SKU is owned.
		 */
		public static void Init(Activity UnityActivity, String name, String SKU, String KEY) {
			Intent myIntent;
			Bundle bundle = new Bundle();
			Log.i(TAG, "init:" + UnityActivity.toString());
			act = UnityActivity;
			myIntent = new Intent(UnityActivity, Payment.class);
			gameObjectName = name;
			myIntent.putExtra("GAMEOBJECT_NAME", name);
			myIntent.putExtra("UNIQUE_ID", uniqueId);
			myIntent.putExtra("SKU", SKU);
			myIntent.putExtra("PUBLIC_KEY", KEY);
			UnityActivity.startActivityForResult(myIntent, 1, bundle);
		}
		
		/**
		 * Same as the four-argument Init, but also passes consumed through as IS_CONSUMED.
		 */
		public static void Init(Activity UnityActivity, String name, String SKU, String KEY, boolean consumed) {
			Intent myIntent;
			Bundle bundle = new Bundle();
			Log.i(TAG, "init:" + UnityActivity.toString());
			act = UnityActivity;
			myIntent = new Intent(UnityActivity, Payment.class);
			gameObjectName = name;
			myIntent.putExtra("GAMEOBJECT_NAME", name);
			myIntent.putExtra("UNIQUE_ID", uniqueId);
			myIntent.putExtra("SKU", SKU);
			myIntent.putExtra("PUBLIC_KEY", KEY);
			myIntent.putExtra("IS_CONSUMED", consumed);
			UnityActivity.startActivityForResult(myIntent, 1, bundle);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			String base64EncodedPublicKey = getIntent().getStringExtra("PUBLIC_KEY");
			// base64EncodedPublicKey is the app-specific public key
			// passed in by the caller.

			String uniqueId = getIntent().getStringExtra("UNIQUE_ID");
			Log.v(TAG, "getIntent-?UniqueId" + uniqueId );
			// When the extra is absent, putString with null removes the key, and getUniqueId then
			// returns an empty string.
			saveUniqueId(uniqueId);
			
			// Create the helper, passing it our context and the public key to verify signatures with
			Context ctx = UnityPlayer.currentActivity.getApplicationContext();
			mHelper = new IabHelper(ctx, base64EncodedPublicKey);
			
			if(IS_DEBUG) mHelper.enableDebugLogging(true);
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return;
					}
					
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
					return;
					
					// IAB is fully set up. Now, let's get an inventory of stuff we
					// own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// The inventory is queried only after setup succeeds; mGotInventoryListener
					// then decides between consuming and buying.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			
			// Pass on the activity result to the helper for handling
			if (mHelper != null) {
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled, so handle it ourselves (here's where you'd
					// perform any handling of activity results not related to in-app
					// billing...
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
				// finish runs after any activity result while the helper exists, whether or not
				// the helper handled it.
				finish();
			}
		}
		
		/**
		 * Returns the id stored by saveUniqueId, or an empty string if none was stored.
		 */
		public String generateDeveloperPayload() {
			return getUniqueId();
		}
		
		public static boolean verifyDeveloperPayload(Purchase p) {
			String payload = p.getDeveloperPayload();
			Log.d(TAG, "verifyDeveloperPayload (purchase p.getDeveloperPayload):" + payload);
			Log.d(TAG, "verifyDeveloperPayload (This.DeveloperPayload):" + developerPayload);
			return true;
		}
		
		/**
		* 購入完了時のUnitySendMessage
		*/
		public void SendFinishPurchase(boolean isSuccess, String receipt, String signature) {
			String result = String.valueOf(isSuccess);
			// The GameObject name is reread from the intent, replacing whatever the static field
			// held.
			gameObjectName = getIntent().getStringExtra("GAMEOBJECT_NAME");
			Log.d(TAG, "SendFinishPurchase | gameObjectName:" + gameObjectName + " ,result:" + result + " ,receipt:" + receipt + ", signature:" + signature);
			// Example: success gives "true+:+:+:+<receipt>+:+:+:+<signature>", and failure gives
			// "false+:+:+:++:+:+:+" because receipt and signature are empty. The +:+:+:+ separator
			// is therefore the split point between the three fields.
			String combineString = result + "+:+:+:+" + receipt + "+:+:+:+" + signature;
			UnityPlayer.UnitySendMessage(gameObjectName,"SendFinishPurchase", combineString);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// very important:
			Log.d(TAG, "Destroying helper.");
			if (mHelper != null) {
				// Disposing the helper and setting it to null is what makes every pending callback
				// return early.
				mHelper.dispose();
				mHelper = null;
			}
		}
		
		static void complain(String message) {
			Log.e(TAG, "**** TrivialDrive Error: " + message);
		}
		
		void alert(String message) {
			Log.d(TAG, "Showing alert dialog: " + message);
		}
		
		String getUniqueId() {
			// getPreferences is scoped to this activity, so this reads the same file that
			// saveUniqueId and saveData write.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			String myUniqueID = pref.getString("KEY_MY_UNIQUEID", "");
			return myUniqueID;
		}
		
		public static void SetUniqueId(String id) {
			uniqueId = id;
		}
		
		void saveUniqueId(String id) {
			Log.v(TAG, "save_uniqueId:" + id );
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor spe = pref.edit();
			spe.putString("KEY_MY_UNIQUEID", id);
			spe.commit();
		}
		
		public static void RemoveUniqueId(){
			Log.v(TAG, "Remove_uniqueId:" );
			uniqueId = "";
			// act must have been set by Init first, since this static method has no activity of
			// its own.
			SharedPreferences pref = act.getSharedPreferences(Payment.class.getSimpleName(), MODE_PRIVATE);
			SharedPreferences.Editor spe = pref.edit();
			spe.putString("KEY_MY_UNIQUEID", "");
			spe.commit();
		}
		
		/**
		* 購入レシート情報を保存
		* @param purchase
		*/
		void saveData(Purchase purchase) {
			String key = "KEY_MY_RECEIPT";
			String stored_data = "dummy";
			String encode_data = "dummy";
			// save the receipt to local preferences.
			if (!purchase.getOriginalJson().isEmpty()){
				stored_data = purchase.getOriginalJson();
				encode_data = Base64.encode(stored_data.getBytes());
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor spe = pref.edit();
			spe.putString(key, encode_data);
			spe.commit();
			Log.d(TAG, "Saved data stored! none encode:: " + stored_data);
			Log.d(TAG, "Saved Encoded data stored! encoded: " + encode_data);
		}

		/**
		 * 購入レシート情報をロード
		 */
		void loadData() {
			String key = "KEY_MY_RECEIPT";
			String encode_data = "";
			String stored_data = "dummy";
			// Load the receipt from local preferences
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			encode_data = pref.getString(key, "");
			// If decoding fails, stored_data stays "dummy"; the result is only logged either way.
			try {
				stored_data = new String(Base64.decode(encode_data));
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Load data |decoded:" + stored_data);
			Log.d(TAG, "Load Encoded data| encoded: " + encode_data);

		}

		
		/*
		責務: IN-APPBILLING　開発プロセスにおいて、データを検証するためのメソッド
		
		シグネチャメソッドは、データが改ざんされているか否かを確認するために利用されます。
		シグネチャ検証には、暗号化署名とデータ検証用の公開キーを利用します。
		データの確認時には、トランザクション情報JSON文字列と、シグネチャを利用します。
		シグネチャが空の場合は検証せずにtrueを返します。
		*/
		public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
			// dataを受け取れなかった場合
			if (signedData == null) {
				// A null payload is rejected before any key work is done.
				Log.e(TAG, "data is null");
				return false;
			}
			
			boolean verified = false;
			// ローカルでシグネチャを検証
			if (!TextUtils.isEmpty(signature)) {
				PublicKey key = Security.generatePublicKey(base64PublicKey);
				// Any mismatch returns false at once; reaching the final return means the
				// signature verified or was empty.
				verified = Security.verify(key, signedData, signature);
				if (!verified) {
					Log.w(TAG, "signature does not match data.");
					return false;
				}
			}
			return true;
		}
	}
