/*
 * Robolectric tests for Payment, the activity Unity's Init starts to buy one SKU, and for
 * Consumption, which reports and consumes an owned gold item. The play object is registered to
 * answer the bind to the Play Store package. It holds owned purchases and shows what remains after
 * consumption. Purchases are signed with a generated RSA pair whose Base64 public key goes to
 * Payment, while a second pair makes signatures that must fail. On success Unity receives
 * SendFinishPurchase on the named game object with true, the Base64 purchase JSON and the
 * signature, joined by "+:+:+:+".
 */
package jp.alrelio.decopri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import jp.alrelio.decopri.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	static final String SKU = "jp.alrelio.decopri.gold.tier5";
	/**
	 * Made on the first setUp and reused by later tests through these static fields.
	 */
	static KeyPair keys, otherKeys;
	Activity unity;
	BillingServiceStandIn play;
	String key;

	@Before
	public void setUp() throws Exception {
		if (keys == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keys = gen.generateKeyPair();
			otherKeys = gen.generateKeyPair();
		}
		key = Base64.encode(keys.getPublic().getEncoded());
		unity = Unity.start();
		play = new BillingServiceStandIn(unity.getApplication());
		// Binds to this Play Store component are answered by play.
		shadowOf(unity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), play);
	}

	static String json(String sku) {
		// The purchase JSON for a SKU. Its payload, user-42, equals the unique id that init sets.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"developerPayload\":\"user-42\"}";
	}

	/**
	 * Signs the way Security.verify checks: SHA1withRSA over default-charset bytes, then Base64
	 * without line breaks.
	 */
	static String sign(KeyPair pair, String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pair.getPrivate());
		s.update(data.getBytes());
		return Base64.encode(s.sign());
	}

	static String finished(String name, String data, String signature) {
		// The success message. The cancel test expects false with both fields empty.
		return name + ".SendFinishPurchase(true+:+:+:+" + Base64.encode(data.getBytes()) + "+:+:+:+" + signature + ")";
	}

	/** Unity's Init, then Android starting the Payment activity that it asked for. */
	Payment init(boolean consumed) {
		Payment.SetUniqueId("user-42");
		Payment.Init(unity, "Shop", SKU, key, consumed);
		// Init only asks for the Payment activity, so the test builds it from that intent and runs
		// it through setup.
		Intent started = shadowOf(unity).getNextStartedActivityForResult().intent;
		Payment payment = Robolectric.buildActivity(Payment.class, started).setup().get();
		Unity.received();
		return payment;
	}

	Intent purchaseScreen(Payment payment) {
		ShadowActivity.IntentSenderRequest request = shadowOf(payment).getLastIntentSenderRequest();
		// Null when Payment never launched a purchase flow.
		if (request == null) return null;
		assertEquals(Payment.RC_REQUEST, request.requestCode);
		// Sending the request lets play start its purchase screen, whose intent is then read back.
		request.send();
		return shadowOf(unity.getApplication()).getNextStartedActivity();
	}

	/** The purchase data that the billing service still holds as owned. */
	List<String> owned() {
		// Same arguments as IabHelper's getPurchases call, with no continuation token.
		return play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	@Test
	public void ownedSignedPurchaseIsReportedToUnityAndConsumed() throws Exception {
		String sig = sign(keys, json(SKU));
		play.addOwnedPurchase(json(SKU), sig);

		Payment payment = init(false);

		assertEquals("[" + finished("Shop", json(SKU), sig) + "]", Unity.received().toString());
		// Already owned and verified at init, so it is reported and consumed without opening a
		// purchase screen.
		assertTrue(owned().isEmpty());
		assertNull(shadowOf(payment).getLastIntentSenderRequest());
	}

	@Test
	public void purchaseWithAWrongSignatureIsNotReported() throws Exception {
		// Signed with the other key, so verification fails: nothing is reported and the item stays
		// owned.
		play.addOwnedPurchase(json(SKU), sign(otherKeys, json(SKU)));
		init(false);
		assertTrue(Unity.received().isEmpty());
		assertFalse(owned().isEmpty());
	}

	@Test
	public void withNothingOwnedThePurchaseScreenOpensAndItsResultIsReportedAndConsumed() throws Exception {
		Payment payment = init(false);
		Intent screen = purchaseScreen(payment);
		// The buy intent carries the SKU and, as developer payload, the unique id from init.
		assertEquals(SKU, screen.getStringExtra("sku"));
		assertEquals("user-42", screen.getStringExtra("developerPayload"));

		String sig = sign(keys, json(SKU));
		// Made owned before the result arrives, so the consume that follows has something to
		// remove.
		play.addOwnedPurchase(json(SKU), sig);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(SKU)).putExtra("INAPP_DATA_SIGNATURE", sig);
		payment.onActivityResult(Payment.RC_REQUEST, Activity.RESULT_OK, result);

		assertEquals("[" + finished("Shop", json(SKU), sig) + "]", Unity.received().toString());
		assertTrue(owned().isEmpty());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void cancelledOrUnverifiedPurchaseReportsFalseAndConsumedInitOpensNoScreen() throws Exception {
		Payment payment = init(false);
		purchaseScreen(payment);
		// A cancel, then a RESULT_OK whose signature comes from the other key. Each reports false
		// with empty fields.
		payment.onActivityResult(Payment.RC_REQUEST, Activity.RESULT_CANCELED, null);
		Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", json(SKU)).putExtra("INAPP_DATA_SIGNATURE", sign(otherKeys, json(SKU)));
		payment.onActivityResult(Payment.RC_REQUEST, Activity.RESULT_OK, forged);
		assertEquals("[Shop.SendFinishPurchase(false+:+:+:++:+:+:+), Shop.SendFinishPurchase(false+:+:+:++:+:+:+)]", Unity.received().toString());

		assertNull(purchaseScreen(init(true)));
	}

	@Test
	public void withoutABillingServiceToBindSetupFailsAndNothingHappens() {
		// Makes bindService return false, which sends IabHelper.startSetup down its
		// BILLING_UNAVAILABLE branch. Payment is expected only to log the failure.
		shadowOf(unity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertNull(purchaseScreen(init(false)));
		assertTrue(Unity.received().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Payment").stream().anyMatch(l -> l.msg.contains("Problem setting up in-app billing")));
	}

	@Test
	public void consumeOwnItemsReportsAndConsumesTheFirstOwnedGold() throws Exception {
		// tier10 is added first, yet the test expects tier5 to be reported and consumed and tier10
		// to stay owned.
		String tier10 = json("jp.alrelio.decopri.gold.tier10");
		play.addOwnedPurchase(tier10, sign(keys, tier10));
		play.addOwnedPurchase(json(SKU), sign(keys, json(SKU)));
		// Consumption reads these static fields, so they are set before the call.
		Consumption.gameObjectName = "Shop";
		Consumption.base64EncodedPublicKey = key;

		Consumption.ConsumeOwnItems();

		assertEquals("[" + finished("Shop", json(SKU), sign(keys, json(SKU))) + "]", Unity.received().toString());
		assertEquals("[" + tier10 + "]", owned().toString());
	}

	@Test
	public void consumeOwnItemsSendsNothingWhenNothingIsOwned() {
		Consumption.gameObjectName = "Shop";
		Consumption.base64EncodedPublicKey = key;
		Consumption.ConsumeOwnItems();
		assertTrue(Unity.received().isEmpty());
	}

	@Test
	public void verifyPurchaseAcceptsAMatchingOrEmptySignatureOnly() throws Exception {
		String data = json(SKU);
		assertTrue(Payment.verifyPurchase(key, data, sign(keys, data)));
		assertTrue(Payment.verifyPurchase(key, data, ""));
		assertFalse(Payment.verifyPurchase(key, data, sign(otherKeys, data)));
		assertFalse(Payment.verifyPurchase(key, null, sign(keys, data)));
	}

	@Test
	public void removeUniqueIdEmptiesTheStoredId() {
		Payment payment = init(true);
		assertEquals("user-42", payment.getUniqueId());
		// RemoveUniqueId is static, yet the instance sees the change, so the id is not held per
		// instance.
		Payment.RemoveUniqueId();
		assertEquals("", payment.getUniqueId());
	}
}
