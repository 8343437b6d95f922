/*
 * Signs a purchase JSON with a freshly generated RSA key pair and checks that
 * PurchaseVerifier.verifyPurchase accepts only that exact data with its signature. The public key
 * is passed as Base64 of its X.509 encoding, which is what getEncoded returns for an RSA public
 * key.
 */
package app.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void acceptsOnlyDataSignedByTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"pro\",\"purchaseState\":0}";
        // SHA1withRSA over the data's bytes in the platform's default charset; the JSON here is
        // ASCII, so the charset does not change those bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(PurchaseVerifier.verifyPurchase(key, data, signature));
        // Data changed after signing, an empty signature and one that is not Base64 must each give
        // false rather than throw.
        assertFalse(PurchaseVerifier.verifyPurchase(key, data.replace("pro", "themes"), signature));
        assertFalse(PurchaseVerifier.verifyPurchase(key, data, ""));
        assertFalse(PurchaseVerifier.verifyPurchase(key, data, "not base64 !"));
    }
}
