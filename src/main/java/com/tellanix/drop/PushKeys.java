package com.tellanix.drop;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's local key cache, written by the running app and read by the push
 * service to decrypt incoming messages.
 *
 * <p>Per-conversation AES keys are stored in private shared preferences under
 * {@code conversationId:keyVersion}.</p>
 */
final class PushKeys {
	private static final String PREFS = "drop_conversation_keys";
	// Must match the additional authenticated data the sender sealed with, or GCM rejects the tag.
	private static final String AAD_PREFIX = "vaidik/msg/v1|";

	private PushKeys() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static void save(Context context, String conversationId, int keyVersion, String rawKeyBase64) {
		// Key name is "conversationId:keyVersion", for example "abc:2". Saving the same pair again
		// overwrites the key.
		prefs(context).edit().putString(conversationId + ":" + keyVersion, rawKeyBase64).apply();
	}

	static void clear(Context context) {
		// Removes every stored key. Later pushes then show their fallback text.
		prefs(context).edit().clear().apply();
	}

	/**
	 * Decrypt one message. Returns {@code null} when the key is not on this device
	 * or the payload is missing or cannot be decrypted; the caller then shows the
	 * push's fallback text instead.
	 */
	static String open(Context context, String conversationId, int keyVersion, String ivB64, String ctB64) {
		String keyB64 = prefs(context).getString(conversationId + ":" + keyVersion, null);
		// Check every input before decoding anything.
		if (keyB64 == null || ivB64 == null || ctB64 == null) return null;

		try {
			SecretKeySpec key = new SecretKeySpec(Base64.decode(keyB64, Base64.DEFAULT), "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Uses a 128-bit tag. Java's GCM expects the tag appended to the ciphertext passed to
			// doFinal.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(ivB64, Base64.DEFAULT)));
			// Binds the ciphertext to this conversation, so a payload sealed for another
			// conversation fails the tag check even under the same key.
			cipher.updateAAD((AAD_PREFIX + conversationId).getBytes(StandardCharsets.UTF_8));
			// Throws when the tag does not match, so altered text never reaches the notification.
			byte[] plain = cipher.doFinal(Base64.decode(ctB64, Base64.DEFAULT));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A wrong tag, a malformed packet or a bad key are all the same to
			// the user: unreadable here.
			return null;
		}
	}
}
