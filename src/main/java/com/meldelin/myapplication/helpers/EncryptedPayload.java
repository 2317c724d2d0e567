/*
 * A mutable holder for the three Base64 strings that SecureDecrypt.safeDecrypt takes as separate
 * arguments.
 */
package com.meldelin.myapplication.helpers;

// The server list as the panel sends it: Base64 ciphertext, 12-byte IV and 16-byte GCM tag.
public class EncryptedPayload {
    public String encryptedData, iv, tag;

    public EncryptedPayload(String encryptedData, String iv, String tag) {
        this.encryptedData = encryptedData;
        this.iv = iv;
        this.tag = tag;
    }
}
