/*
 * Starts an HTTP and an HTTPS server on loopback with one handler that answers "METHOD body", plus
 * some special paths. The HTTPS server uses a test key store; the client trusts it through a store
 * whose password is passed in encoded. The Spring context is built only after the domains and
 * encoded password are set as system properties. One test covers each request and response form,
 * the other covers error statuses, 307 redirects and a missing trust store.
 */
package pw.jalvaro.core.restrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import pw.jalvaro.core.restrpc.domain.StreamResponse;
import pw.jalvaro.core.restrpc.exception.ServiceException;
import pw.jalvaro.core.utils.EDToolsEnhance;

/**
 * RestClient against HTTP and HTTPS servers on 127.0.0.1 that answer "METHOD body".
 */
public class RestClientTest
{
    /**
     * Opens the server's key store, and its encoded form becomes the client's trust store
     * password.
     */
    private static final String STORE_PASSWORD = "rest-test-pass";
    
    private static HttpServer http;
    
    private static HttpsServer https;
    
    private static ClassPathXmlApplicationContext context;
    
    private static RestClient client;
    
    @BeforeClass
    public static void start() throws Exception
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = RestClientTest.class.getResourceAsStream("/ssl/rest-test.p12"))
        {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        // Only key managers are set, so the server presents a certificate but does not ask the
        // client for one.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https})
        {
            server.createContext("/", RestClientTest::serve);
            server.start();
        }
        
        // encode returns the encrypted content and its key under "encryptedContent" and
        // "encryptedKey"; both are needed to decode.
        Map<String, String> password = EDToolsEnhance.encode(STORE_PASSWORD);
        System.setProperty("rest.http.domain", "http://127.0.0.1:" + http.getAddress().getPort());
        System.setProperty("rest.https.domain", "https://127.0.0.1:" + https.getAddress().getPort());
        System.setProperty("rest.truststore.password", password.get("encryptedContent"));
        System.setProperty("rest.truststore.password.encodekey", password.get("encryptedKey"));
        // Built last, so the rest.* placeholders resolve to the ports chosen above.
        context = new ClassPathXmlApplicationContext("spring/rest-client.xml");
        client = context.getBean("restClient", RestClient.class);
    }
    
    @AfterClass
    public static void stop()
    {
        context.close();
        http.stop(0);
        https.stop(0);
    }
    
    /**
     * "/fail" gives 503, "/moved" 307 to "/echo", "/moved/loop" 307 to itself, "/empty" 204, "/type"
     * the request's Content-Type.
     */
    private static void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // An empty body gives "GET " with a trailing space, as the first assertion expects.
        String answer = exchange.getRequestMethod() + ' ' + IOUtils.toString(exchange.getRequestBody(), "UTF-8");
        if ("/empty".equals(path))
        {
            // A length of -1 sends 204 with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if ("/type".equals(path))
        {
            answer = exchange.getRequestHeaders().getFirst("Content-Type");
        }
        // "/fail" gives 503, any path starting with "/moved" gives 307 (so "/moved/loop" does
        // too), and everything else gives 200.
        int status = "/fail".equals(path) ? 503 : path.startsWith("/moved") ? 307 : 200;
        if (status == 503)
        {
            answer = "storage down";
        }
        else if (status == 307)
        {
            // Built from the request's Host header so the redirect comes back to this server;
            // "/moved/loop" points at itself, the other "/moved" paths at "/echo".
            exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + ("/moved/loop".equals(path) ? path : "/echo"));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // The exact byte length is sent, so the client reads a body of fixed length.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
    
    @Test
    public void everyMethodWithTextBinaryAndStreamResponses() throws Exception
    {
        assertEquals("GET ", client.performGetText("/echo", null).getResponseBody());
        assertEquals(200, client.performDelete("/echo", null).getStatusCode());
        assertEquals(204, client.performDelete("/empty", null).getStatusCode());
        // A 204 with no body comes back as an empty array, not null.
        assertEquals(0, client.performGetBinary("/empty", null).getResponseBody().length);
        assertEquals("POST {\"id\":\"a\"}",
            client.performJsonPostTextResponse("/echo", null, Collections.singletonMap("id", "a")).getResponseBody());
        assertArrayEquals("PUT [1,2]".getBytes(StandardCharsets.UTF_8),
            client.performJsonPutBinaryResponse("/echo", null, new int[] {1, 2}).getResponseBody());
        assertEquals("PUT streamed", client.performStreamPutTextResponse("/echo", null,
            new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)), 8).getResponseBody());
        // Binary bodies are sent as application/octet-stream when no header is given.
        assertEquals("application/octet-stream",
            client.performBinaryPutTextResponse("/type", null, new byte[] {1}).getResponseBody());
        // A content-type header given in lower case still replaces the default.
        assertEquals("text/csv", client.performStreamPutTextResponse("/type", Collections.singletonMap("content-type",
            "text/csv"), new ByteArrayInputStream(new byte[] {1}), 1).getResponseBody());
        // try-with-resources closes the stream response, which keeps the connection open until
        // then.
        try (StreamResponse stream = client.performJsonPostStreamResponse("/echo", null, "s"))
        {
            assertEquals("text/plain; charset=UTF-8", stream.getContentType());
            assertEquals("POST \"s\"", IOUtils.toString(stream.getResponse().getEntity().getContent(), "UTF-8"));
        }
        
        // HTTPS, trusting the server through the store whose password EDToolsEnhance decodes
        RestClient secure = context.getBean("secureRestClient", RestClient.class);
        assertEquals("POST 7", secure.performJsonPostTextResponse("/echo", null, 7).getResponseBody());
        assertEquals("GET ", new String(secure.performGetBinary("/echo", null).getResponseBody(), StandardCharsets.UTF_8));
    }
    
    @Test
    public void serverErrorsRedirectsAndBadSettings() throws Exception
    {
        // A 503 becomes a ServiceException that carries the status and ends with the response
        // body.
        ServiceException down = assertThrows(ServiceException.class, () -> client.performGetText("/fail", null));
        assertEquals(503, down.getStatusCode());
        assertTrue(down.getMessage(), down.getMessage().endsWith("storage down"));
        // RestClient follows 307 itself where HttpClient does not
        assertEquals("POST 1", client.performJsonPostTextResponse("/moved", null, 1).getResponseBody());
        assertEquals("PUT 2", client.performJsonPutTextResponse("/moved", null, 2).getResponseBody());
        ServiceException loop = assertThrows(ServiceException.class,
            () -> client.performJsonPostTextResponse("/moved/loop", null, 1));
        // "/moved/loop" redirects to itself, so the client stops once its limit of 3 redirects is
        // reached.
        assertTrue(loop.getMessage(), loop.getMessage().contains("307 redirect limit (3)"));
        
        RestClient noStore = new RestClient();
        noStore.setTrustStorePath("ssl/missing.p12");
        // init() fails fast on a trust store path that cannot be found and names the path in its
        // message.
        assertTrue(assertThrows(IllegalArgumentException.class, noStore::init).getMessage().contains("ssl/missing.p12"));
    }
}
