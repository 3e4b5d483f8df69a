/*
 * Shiro session id generator that fills 32 bytes from a random source and converts them with
 * EncryptHelper.parseByte2HexStr. The constructor prefers a SHA1PRNG SecureRandom and falls back
 * to the platform default, logging an error; setRandom can replace the source later, and
 * generateId always reads it through getRandom.
 */
package pw.jalvaro.core.utils;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionIdGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wcc.crypt.EncryptHelper;

public class SecRandomSessionIdGenerator implements SessionIdGenerator {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SecRandomSessionIdGenerator.class);

    /**
     * The default secure random number generator algorithm name to use.
     */
    private static final String RANDOM_NUM_GENERATOR_ALGORITHM_NAME = "SHA1PRNG";

    /**
     * The random.
     */
    private Random random;

    public SecRandomSessionIdGenerator() {
        try {
            this.random = SecureRandom.getInstance(RANDOM_NUM_GENERATOR_ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            String msg = "The SecureRandom " + RANDOM_NUM_GENERATOR_ALGORITHM_NAME
                + " algorithm is not available on the current platform.  Using the platform's default SecureRandom "
                + "algorithm.";
            LOGGER.error(msg);
            // The fallback keeps construction from failing, and ids are still produced, only by a
            // different algorithm.
            this.random = new SecureRandom();
        }
    }

    /**
     * Returns the SecureRandom.
     * 
     * @return the SecureRandom
     */
    public Random getRandom() {
        return this.random;
    }

    /**
     * Sets the SecureRandom for random number generation when generating session ids.  By default the constructor
     * creates an instance with the {@link #RANDOM_NUM_GENERATOR_ALGORITHM_NAME} algorithm.
     *
     * @param random the SecureRandom instance used to generate session ids.
     */
    public void setRandom(Random random) {
        // Any Random is accepted, including null, which makes the next generateId call throw
        // NullPointerException.
        this.random = random;
    }

    /**
     * @see org.apache.shiro.session.mgt.eis.SessionIdGenerator#generateId(org.apache.shiro.session.Session)
     */
    public Serializable generateId(Session session) {
        // Each call draws 32 fresh bytes, 256 bits, from the shared random source.
        byte[] keyBytes = new byte[32];
        getRandom().nextBytes(keyBytes);
        return EncryptHelper.parseByte2HexStr(keyBytes);
    }
}
