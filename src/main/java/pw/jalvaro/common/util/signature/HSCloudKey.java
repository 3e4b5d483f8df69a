/*
 * Turns a string into a SHA-256 hex digest through DigestUtil. It wraps the checked
 * missing-algorithm exception, so callers of sign need no throws clause.
 */
package pw.jalvaro.common.util.signature;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import pw.jalvaro.core.utils.DigestUtil;

/**
 * Signs a string that already holds the secret key (see SignatureUtils.getSignature): the result is
 * the SHA-256 digest of its UTF-8 bytes as lower-case hex, so both sides compute the same value
 * from the same key and date.
 */
public class HSCloudKey
{
    private static final String ALGORITHM = "SHA-256";

    public String sign(String stringToSign)
    {
        try
        {
            // UTF-8 is fixed rather than left to the platform default, so the same text gives the
            // same bytes, and so the same digest, on every host.
            return DigestUtil.digest(stringToSign.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException("No " + ALGORITHM + " support.", e);
        }
    }
}
