/*
 * Wraps android.util.Base64. encode emits one unbroken line (NO_WRAP) and decode reads DEFAULT
 * input, turning its IllegalArgumentException into the checked Base64DecoderException.
 */
package jp.alrelio.decopri.util;

/**
 * Base64 without line breaks, as the receipts sent to Unity and the billing keys use it.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
