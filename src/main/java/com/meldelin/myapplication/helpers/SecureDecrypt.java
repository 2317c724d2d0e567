// Stands in for the native decrypt library: AES-256-GCM keyed by SHA-256 of the device id.
package com.meldelin.myapplication.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureDecrypt {
    /**
     * True when the platform can supply an AES/GCM/NoPadding cipher.
     */
    public static boolean isLibraryReady() {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The plaintext of Base64 ciphertext, IV and tag, or null on any failure (bad input, wrong key, tampering).
    public static String safeDecrypt(String encryptedData, String iv, String tag, String deviceId) {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] data = b64.decode(encryptedData), t = b64.decode(tag);
            // The Java GCM cipher expects the tag after the ciphertext, so the tag is appended.
            // For example, 5 data bytes and a 16-byte tag make a 21-byte input.
            byte[] sealed = Arrays.copyOf(data, data.length + t.length);
            System.arraycopy(t, 0, sealed, data.length, t.length);
            // SHA-256 yields 32 bytes, which makes the SecretKeySpec an AES-256 key. A null
            // deviceId throws here and ends in null.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits and must match the 16-byte tag appended above.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b64.decode(iv)));
            // doFinal checks the tag before returning anything. A wrong key or altered bytes throw
            // AEADBadTagException, which the catch below turns into null.
            return new String(c.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
