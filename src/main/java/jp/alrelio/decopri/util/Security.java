/*
 * Turns Base64 X.509 text into an RSA PublicKey and checks a Base64 SHA1withRSA signature over the
 * signed text. generatePublicKey fails with an exception, while verify logs any decode or crypto
 * error and returns false.
 */
package jp.alrelio.decopri.util;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's purchase signatures: SHA1withRSA against the app's RSA public key.
 */
public class Security {
	private static final String TAG = "IABUtil/Security";

	/**
	 * The key is the Base64 text of its X.509 bytes; a key that can't be read is refused with
	 * IllegalArgumentException.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Base64DecoderException | GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the default charset, so the signature must cover those same bytes.
			// PaymentTest's sign helper uses getBytes too.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (Base64DecoderException | GeneralSecurityException e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
