package com.dranofen.mobi360.util;

import android.util.Base64;

import com.dranofen.mobi360.AppController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs text with the app's RSA private key, read from the asset PRIVATE_KEY_ASSET (PEM, PKCS#8).
 * The key is not shipped with the sources: without it sign returns null and the signature is left
 * out of the request.
 */
public class RsaSigner {
    private static final String PRIVATE_KEY_ASSET = "rsa_private_key.pem";
    private static final String SIGN_ALGORITHM = "SHA1withRSA";

    /**
     * Returns the Base64 signature of the UTF-8 bytes of data, or null when the key is missing or
     * signing fails.
     */
    public static String sign(String data) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(loadPrivateKey());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("Sign failed: " + e);
            return null;
        }
    }

    private static PrivateKey loadPrivateKey() throws Exception {
        InputStream in = AppController.instance.getAssets().open(PRIVATE_KEY_ASSET);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }

        String pem = out.toString("UTF-8")
                .replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT));
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
    }
}
