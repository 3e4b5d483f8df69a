/*
 * Calls small helpers directly with fixed inputs and checks their exact results: request
 * signatures and the app auth header, Shiro session ids, digests, Base64, size text, trimming,
 * path masking, font choice and reachability. No application context is used, and the only outside
 * resource is a loopback server socket that the last test opens and closes.
 */
package pw.jalvaro.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.MemorySessionDAO;
import org.junit.Test;

import pw.jalvaro.common.util.signature.SignatureUtils;
import pw.jalvaro.core.verifycode.FontTypeHelper;

/**
 * App signatures, session ids, digests and the small text, size and network helpers.
 */
public class SecurityHelpersTest
{
    @Test
    public void appSignatureHeader() throws Exception
    {
        // SHA-256 of "k_sep_d"
        assertEquals("58219fc6a9ae75e5e56f466ffa25377461b3f430c338de60bf8ca6da80f15908",
            SignatureUtils.getSignature(" k ", "d"));
        Map<String, String> headers = SignatureUtils.getAppAuthHeader("app-1", "s3cret");
        String date = headers.get("Date");
        // The date is parsed with an English-locale pattern, so the check works under any default
        // locale.
        long sent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(date).getTime();
        // The date must be stated in GMT and lie within 5 s of now.
        assertTrue(date, date.endsWith(" GMT") && Math.abs(System.currentTimeMillis() - sent) < 5000);
        // The header is "application", then the app id, then the secret's signature over the exact
        // Date text that was sent.
        assertEquals("application,app-1," + SignatureUtils.getSignature("s3cret", date), headers.get("Authorization"));
        assertNotEquals(headers.get("Authorization"), SignatureUtils.getAppAuthHeader("app-1", "x").get("Authorization"));
    }
    
    @Test
    public void sessionIdsDigestsAndBase64() throws Exception
    {
        MemorySessionDAO sessions = new MemorySessionDAO();
        // Ids come from SecRandomSessionIdGenerator: each is 64 upper-case hex digits, and each
        // session gets a different one.
        sessions.setSessionIdGenerator(new SecRandomSessionIdGenerator());
        Serializable first = sessions.create(new SimpleSession());
        assertTrue(first.toString(), first.toString().matches("[0-9A-F]{64}"));
        assertNotEquals(first, sessions.create(new SimpleSession()));
        
        // This is the standard SHA-256 test vector for "abc", in lower-case hex.
        assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", DigestUtil.digestPassword("abc"));
        assertThrows(NoSuchAlgorithmException.class, () -> DigestUtil.digest(new byte[1], "NO-SUCH-DIGEST"));
        assertEquals("aGVsbG8gd29ybGQ=", Base64Utils.encode("hello world".getBytes(StandardCharsets.UTF_8)));
        byte[] binary = {0, -1, 17, -128, 127};
        assertArrayEquals(binary, Base64Utils.decode(Base64Utils.encode(binary)));
    }
    
    @Test
    public void textSizeFontAndLoopbackHelpers() throws Exception
    {
        // Sizes step by 1024: 1536 = 1.5 × 1024 gives "1.5 KB", and 2359296 = 2.25 × 1048576 gives
        // "2.25 MB".
        assertEquals("1.5 KB", FileSizeUtil.format(1536));
        assertEquals("2.25 MB", FileSizeUtil.byteToMBString(2359296));
        // String.format builds "1.50GB" here, so the expected text uses the default locale's
        // decimal mark.
        assertEquals(String.format("%.2fGB", 1.5f), FileSizeUtil.spaceAutoConvert(1536, 2));
        assertEquals("-", FileSizeUtil.spaceAutoConvert(-1, 0));
        
        assertEquals("a b", TrimUtils.trimToEmpty(" \t a b \n"));
        assertEquals("", TrimUtils.trimToEmpty(null));
        assertEquals("/api/v2/nodes/*/children/*", MatcherUtils.replace("/api/v2/nodes/123/children/45"));
        assertEquals("Arial", FontTypeHelper.getFirstFont());
        assertTrue(Arrays.asList("Arial", "Courier", "Courier New").contains(FontTypeHelper.getRandom()));
        
        int port;
        // Port 0 gets a free loopback port. The port must be reachable while the socket listens
        // and unreachable within 500 ms once the socket is closed.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = server.getLocalPort();
            assertTrue(NetCheckUtils.isReachable("127.0.0.1", port, 1000));
        }
        assertFalse(NetCheckUtils.isReachable("127.0.0.1", port, 500));
        assertTrue(NetCheckUtils.isReachable(1000, "127.0.0.1", " "));
        // These must be rejected: an address with only three parts, an octet of 256, and any
        // address given 0 as the second argument.
        assertFalse(NetCheckUtils.isIPv4LiteralAddress("127.0.1"));
        assertFalse(NetCheckUtils.ipV4AddressCheck("256.0.0.1", 3));
        assertFalse(NetCheckUtils.ipV4AddressCheck("127.0.0.1", 0));
    }
}
