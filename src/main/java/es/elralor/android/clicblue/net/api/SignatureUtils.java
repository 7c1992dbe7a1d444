/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of the value, keyed by the UTF-8 bytes of the key,
 * and writes each of the 32 digest bytes as two hex digits, 64 characters in all.
 */
package es.elralor.android.clicblue.net.api;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures: HMAC-SHA256 of a value under the session key, as lower-case hex.
 */
public class SignatureUtils {

    private static final String ALGORITHM = "HmacSHA256";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String calculateSignature(String key, String value) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(UTF8), ALGORITHM));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(UTF8))) {
                // Masking gives a value from 0 to 255, and %02x pads it to two digits, so 10
                // prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a refused key ends in an unchecked exception rather than a
            // checked one.
            throw new IllegalStateException("Couldn't sign with " + ALGORITHM, e);
        }
    }
}
