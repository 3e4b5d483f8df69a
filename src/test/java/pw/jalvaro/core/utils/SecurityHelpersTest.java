package pw.jalvaro.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.session.mgt.DefaultSessionManager;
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
        assertEquals("58219fc6a9ae75e5e56f466ffa25377461b3f430c338de60bf8ca6da80f15908",
            SignatureUtils.getSignature(" k ", "d"));
        assertEquals("f034575ce78b93c67e2417e294c34ed40c5dea9ad8289304aa8d35e92d6cc97b",
            SignatureUtils.getSignature(null, null));
        
        Map<String, String> headers = SignatureUtils.getAppAuthHeader("app-1", "s3cret");
        String date = headers.get("Date");
        assertTrue(date, date.endsWith(" GMT"));
        long sent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(date).getTime();
        assertTrue(date, Math.abs(System.currentTimeMillis() - sent) < 5000);
        assertEquals("application,app-1," + SignatureUtils.getSignature("s3cret", date), headers.get("Authorization"));
        assertNotEquals(headers.get("Authorization"),
            SignatureUtils.getAppAuthHeader("app-1", "other").get("Authorization"));
    }
    
    @Test
    public void sessionIdsAndDigests() throws Exception
    {
        MemorySessionDAO sessions = new MemorySessionDAO();
        sessions.setSessionIdGenerator(new SecRandomSessionIdGenerator());
        DefaultSessionManager manager = new DefaultSessionManager();
        manager.setSessionValidationSchedulerEnabled(false);
        manager.setSessionDAO(sessions);
        Session first = manager.start(new DefaultSessionContext());
        Session second = manager.start(new DefaultSessionContext());
        assertTrue(String.valueOf(first.getId()), first.getId().toString().matches("[0-9A-F]{64}"));
        assertNotEquals(first.getId(), second.getId());
        assertEquals(first.getId(), sessions.readSession(first.getId()).getId());
        manager.destroy();
        
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DigestUtil.digestPassword("abc"));
        try
        {
            DigestUtil.digest(new byte[1], "NO-SUCH-DIGEST");
            fail("an unknown algorithm must be refused");
        }
        catch (NoSuchAlgorithmException e)
        {
            assertTrue(e.getMessage().contains("NO-SUCH-DIGEST"));
        }
        assertEquals("aGVsbG8gd29ybGQ=", Base64Utils.encode("hello world".getBytes(StandardCharsets.UTF_8)));
        byte[] binary = {0, -1, 17, -128, 127};
        assertArrayEquals(binary, Base64Utils.decode(Base64Utils.encode(binary)));
    }
    
    @Test
    public void textSizeAndFontHelpers()
    {
        assertEquals("1024B", FileSizeUtil.format(1024));
        assertEquals("1.5 KB", FileSizeUtil.format(1536));
        assertEquals("3.0 MB", FileSizeUtil.format(3L * 1024 * 1024));
        assertEquals("2.25 MB", FileSizeUtil.byteToMBString(2359296));
        assertEquals("", FileSizeUtil.byteToMBString(0));
        assertEquals("512.0B", FileSizeUtil.spaceAutoConvert(512, 0));
        assertEquals(String.format("%.2fGB", 1.5f), FileSizeUtil.spaceAutoConvert(1536, 2));
        assertEquals("-", FileSizeUtil.spaceAutoConvert(-1, 0));
        assertEquals("0B", FileSizeUtil.spaceAutoConvert(1, 5));
        
        assertEquals("a b", TrimUtils.trimToEmpty(" \t a b \n"));
        assertEquals("", TrimUtils.trimToEmpty("   "));
        assertEquals("", TrimUtils.trimToEmpty(null));
        String trimmed = "x";
        assertSame(trimmed, TrimUtils.trimToEmpty(trimmed));
        
        assertEquals("/api/v2/nodes/*/children/*", MatcherUtils.replace("/api/v2/nodes/123/children/45"));
        assertEquals("/api/v2/nodes", MatcherUtils.replace("/api/v2/nodes"));
        
        assertEquals("Arial", FontTypeHelper.getFirstFont());
        for (int i = 0; i < 20; i++)
        {
            assertTrue(Arrays.asList("Arial", "Courier", "Courier New").contains(FontTypeHelper.getRandom()));
        }
    }
    
    @Test
    public void loopbackChecks() throws Exception
    {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            port = server.getLocalPort();
            assertTrue(NetCheckUtils.isReachable("127.0.0.1", port, 1000));
        }
        assertFalse(NetCheckUtils.isReachable("127.0.0.1", port, 500));
        assertTrue(NetCheckUtils.isReachable(1000, "127.0.0.1", " "));
        assertTrue(NetCheckUtils.isIPv4LiteralAddress("127.0.0.1"));
        assertFalse(NetCheckUtils.isIPv4LiteralAddress("127.0.1"));
        assertFalse(NetCheckUtils.ipV4AddressCheck("256.0.0.1", 3));
        assertFalse(NetCheckUtils.ipV4AddressCheck("127.0.0.1", 0));
    }
}
