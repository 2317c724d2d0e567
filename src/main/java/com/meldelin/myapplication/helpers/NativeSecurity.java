// Stands in for the native security library's checks: the AES-GCM cipher and a known-answer decrypt.
package com.meldelin.myapplication.helpers;

/**
 * getSecurityStatus combines the result bits into one code.
 */
public class NativeSecurity {
    static final int NO_CIPHER = 1, SELF_CHECK_FAILED = 2;

    // 0 when all checks pass, else the bits of the failed ones
    public static int getSecurityStatus() {
        // Decrypts a fixed sample keyed with "self-check" in place of a device id. The check
        // passes only if the plaintext equals "ok"; a null result also fails it.
        boolean known = "ok".equals(SecureDecrypt.safeDecrypt("YLY=", "CrMGgjA1Zhu426Ic",
                "70MNqN8SRnK3C9AcNHwetO==", "self-check"));
        return (SecureDecrypt.isLibraryReady() ? 0 : NO_CIPHER) | (known ? 0 : SELF_CHECK_FAILED);
    }

    public static String describeStatus() {
        int status = getSecurityStatus();
        if (status == 0) return "security checks passed";
        // Without the cipher the self-check cannot decrypt either, so every nonzero status carries
        // SELF_CHECK_FAILED. For example, 3 gives "AES-GCM cipher unavailable; decrypt self-check
        // failed" and 2 gives only the last part.
        return ((status & NO_CIPHER) != 0 ? "AES-GCM cipher unavailable; " : "") + "decrypt self-check failed";
    }
}
