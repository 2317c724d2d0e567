/*
 * Round-trips a server list through PanelServer.encrypt, which yields three Base64 strings used as
 * ciphertext, IV and tag, and through SecureDecrypt.safeDecrypt keyed by the device id. The
 * matching device gets back the exact text. A different device, a tag with one flipped bit, text
 * that is not Base64, or a null device id each make safeDecrypt return null rather than throw.
 */
package com.meldelin.myapplication.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;
import org.junit.Test;
import panel.PanelServer;

public class SecureDecryptTest {
    static final String SERVERS = "{\"servers\":[{\"Server_Name\":\"Singapore 1\"}]}";

    @Test
    public void decryptsThePanelsListForTheDevice() throws Exception {
        String[] sealed = PanelServer.encrypt(SERVERS, "device-1");
        assertEquals(0, NativeSecurity.getSecurityStatus());
        assertEquals(SERVERS, SecureDecrypt.safeDecrypt(sealed[0], sealed[1], sealed[2], "device-1"));
    }

    @Test
    public void wrongKeyTamperingAndBadInputGiveNull() throws Exception {
        String[] sealed = PanelServer.encrypt(SERVERS, "device-1");
        byte[] tag = Base64.getDecoder().decode(sealed[2]);
        // Flipping the lowest bit of the first tag byte must make the tag check fail.
        tag[0] ^= 1;
        String tampered = Base64.getEncoder().encodeToString(tag);
        assertNull(SecureDecrypt.safeDecrypt(sealed[0], sealed[1], sealed[2], "device-2"));
        assertNull(SecureDecrypt.safeDecrypt(sealed[0], sealed[1], tampered, "device-1"));
        assertNull(SecureDecrypt.safeDecrypt("not base64!", sealed[1], sealed[2], "device-1"));
        assertNull(SecureDecrypt.safeDecrypt(sealed[0], sealed[1], sealed[2], null));
    }
}
