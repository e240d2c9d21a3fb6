/*
 * Checks PurchaseVerifier.verifyPurchase with an RSA key pair made for the test. The data is
 * signed with SHA1withRSA and only the matching signature is accepted, while changed data or a
 * signature that is not Base64 gives false. With the key AppUtils returns for "upgrade", the call
 * throws IOException instead of returning false.
 */
package com.lorralia.pocketLock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void onlyASignatureOfTheKeyOverTheDataVerifies() throws Exception {
        // A key pair of the test's own, not the store's: the app's key stays empty
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"upgrade\",\"purchaseToken\":\"token\"}";
        // The verifier accepts this signature only if it checks SHA1withRSA over the same bytes of
        // data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, data, signature));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data.replace("upgrade", "other"), signature));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data, "not base64!"));
        assertThrows(IOException.class, () -> PurchaseVerifier.verifyPurchase(AppUtils.getPublicKey("upgrade"), data, signature));
    }
}
