/*
 * Encrypts and decrypts strings with AES/CBC under one 128-bit key held in private preferences.
 * encrypt puts a fresh 16-byte IV in front of the cipher text and Base64-encodes the whole;
 * decrypt splits those first 16 bytes back off as the IV. Both get their key from getKey, which
 * creates and stores it on the first call, so once that preference is cleared, earlier outputs can
 * no longer be decrypted. Any failure comes back as IllegalStateException.
 */
package hk.com.dalnenor.imobility.encrypt;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import hk.com.dalnenor.imobility.app.CustomApplication;

/**
 * Reversible encryption of stored login credentials: AES/CBC with a random IV put in front of the
 * cipher text, Base64 encoded. The key is made on first use and kept in the app's own preferences.
 * An empty string stays empty both ways, so an unset preference decrypts to "".
 */
public class PasswordEncryptHandler {

	private static final String PREF_NAME = "encrypt";
	private static final String KEY_PREF_KEY = "key";

	public static String encrypt(String plain) {
		if (plain == null || plain.length() == 0) {
			return "";
		}
		try {
			byte[] iv = new byte[16];
			// A new random IV on every call means the same password encrypts to a different string
			// each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
			// Layout is IV then cipher text: a 5-byte UTF-8 input pads to 16 bytes, giving 32
			// bytes in all and 44 Base64 characters.
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null || encrypted.length() == 0) {
			return "";
		}
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Input shorter than 16 decoded bytes fails here and is reported as
			// IllegalStateException, like a wrong key or bad padding.
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException("decrypt failed", e);
		}
	}

	/**
	 * Synchronized so that two first calls cannot each generate a key, with one overwriting the
	 * other after it has been used; commit writes the key before it is returned.
	 */
	private static synchronized SecretKeySpec getKey() throws GeneralSecurityException {
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String key = _pref.getString(KEY_PREF_KEY, null);
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			_pref.edit().putString(KEY_PREF_KEY, key).commit();
		}
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}
}
