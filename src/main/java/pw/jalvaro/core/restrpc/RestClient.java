/*
 * Wraps a pooled Apache HttpClient so callers can send DELETE, GET, POST and PUT requests and get
 * back text, binary or stream response objects. Setters hold the settings, and init() must run
 * before any request: it builds the TLS context from classpath key and trust stores, the
 * connection pool, the client and a shared RequestConfig. Every public call takes the same path.
 * The URI is built, performProtocol sets the config and headers, an optional entity is attached,
 * and performRequest loops over execRequest, which follows 307 responses, turns 5xx into
 * ServiceException and parses everything else into the response object. destroy() closes the
 * client and the pool.
 */
package pw.jalvaro.core.restrpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.restrpc.domain.BaseResponse;
import pw.jalvaro.core.restrpc.domain.BinaryResponse;
import pw.jalvaro.core.restrpc.domain.StreamResponse;
import pw.jalvaro.core.restrpc.domain.TextResponse;
import pw.jalvaro.core.restrpc.exception.ServiceException;
import pw.jalvaro.core.utils.EDToolsEnhance;
import pw.jalvaro.core.utils.JsonUtils;

public class RestClient {
    public static final String HTTP_ACCEPT = "Accept";

    public static final String JSON_TYPE = "application/json";

    /**
     * Only the starting size of the header map in convertHeadersToMap; a response with more
     * headers simply grows the map.
     */
    private static final int INITIAL_CAPACITIES = 10;

    /**
     * Copies response headers into a map keyed by the exact name the server sent. When a name
     * repeats, the later value overwrites the earlier one. For example, two Set-Cookie headers
     * leave only the second in the map.
     */
    private static Map<String, String> convertHeadersToMap(Header[] headers) {
        Map<String, String> result = new HashMap<String, String>(
                INITIAL_CAPACITIES);
        for (Header header : headers) {
            result.put(header.getName(), header.getValue());
        }
        return result;
    }

    private static Logger logger = LoggerFactory.getLogger(RestClient.class);

    private static final class IgnoreValidateX509TrustManager implements
            X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Copied on set and handed to SSLConnectionSocketFactory in init; changing it after init has
     * no effect on the built factory.
     */
    private String[] cipherSuites;

    /**
     * Created in init and closed in destroy, after the client that uses it.
     */
    private PoolingHttpClientConnectionManager connectionManager;

    /**
     * This and the other timeouts are in milliseconds, as RequestConfig takes them. They are read
     * once in init and baked into requestConfig.
     */
    private int connectionRequestTimeout;

    private int connectTimeout;

    /**
     * Per-route pool limit; maxTotal caps all routes together. Both are applied only in init.
     */
    private int defaultMaxPerRoute;

    /**
     * Number of 307 redirects execRequest will follow for one call before it throws.
     */
    private int defaultRedirectMax = 5;

    private String[] enabledProtocols;

    private CloseableHttpClient httpClient;

    /**
     * keyPass and keyPassKey are passed together to EDToolsEnhance.decode to get the password for
     * the private key. The same pairing holds for the key store and trust store passwords below.
     */
    private String keyPass;

    private String keyPassKey;

    private String keyStorePass;

    private String keyStorePassKey;

    /**
     * A classpath resource name, not a file path; it is resolved through this class's class
     * loader.
     */
    private String keyStorePath;

    private int maxTotal;

    /**
     * Built in init and set on every request by performProtocol, so it is null for any request
     * sent before init.
     */
    private RequestConfig requestConfig;

    /**
     * When false, initKeyManagers returns null and no key store or key password is needed.
     */
    private boolean requireClientCert = false;

    /**
     * Prefix joined as is to apiPath by the non-ByUri methods, so any slash between them must
     * already be in one of the two strings.
     */
    private String serviceDomain;

    /**
     * Set by destroy and read from request threads, hence volatile. Its only effect is to silence
     * the debug logs of failures during shutdown.
     */
    private volatile boolean shuttingDown = false;

    private int socketTimeout;

    private String trustStorePass;

    private String trustStorePassKey;

    private String trustStorePath;

    /**
     * Selects both the trust managers in initTrustManagers and the hostname verifier in init. When
     * true, a trust store path and password pair must be configured.
     */
    private boolean validateServerCert = true;

    /**
     * Marks shutdown before closing, so requests that fail because the client is closing do not
     * log their release message. If close throws, the error is logged and the pool is still
     * closed.
     */
    @PreDestroy
    public void destroy() {
        shuttingDown = true;
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("error occur when close", e);
        }
        connectionManager.close();
    }

    /**
     * Must run after all setters. Key and trust material is loaded first, because the socket
     * factory, registry, pool and client are built from that TLS context in that order. Missing or
     * blank store settings fail here with IllegalArgumentException rather than on the first
     * request.
     */
    @PostConstruct
    public void init() throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, IOException,
            CertificateException, UnrecoverableKeyException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets SSLContext use its default source; null key managers mean no
        // client certificate is offered.
        sslContext.init(initKeyManagers(), initTrustManagers(), null);
        // The hostname verifier follows validateServerCert: browser-compatible checking when true,
        // ALLOW_ALL when false.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslContext, enabledProtocols, cipherSuites,
                validateServerCert ? SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
                        : SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        // Plain sockets serve http URIs and the TLS factory serves https; any other scheme has no
        // factory in this registry.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", sslsf).build();
        connectionManager = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry);

        // Disables Nagle's algorithm so that small request writes are sent at once.
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true)
                .build();
        connectionManager.setDefaultSocketConfig(socketConfig);

        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(defaultMaxPerRoute);

        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager).build();
        // Timeouts go into a RequestConfig that performProtocol attaches to each request, not into
        // the client defaults.
        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout).build();
    }

    /**
     * Relative-path form: prefixes serviceDomain and delegates. Every non-ByUri public method
     * below follows this pattern.
     */
    public TextResponse performDelete(String apiPath,
            Map<String, String> headers) throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performDeleteByUri(requestUri, headers);
    }

    /**
     * DELETE sends no entity, yet performProtocol still sets a JSON Content-Type header on it.
     */
    public TextResponse performDeleteByUri(String requestUri,
            Map<String, String> headers) throws ServiceException {
        HttpDelete httpRequest = new HttpDelete(requestUri);
        performProtocol(httpRequest, headers);

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }

    /**
     * Same GET as the text variant; only the response type differs, and it decides how parseBody
     * reads the entity.
     */
    public BinaryResponse performGetBinary(String apiPath,
            Map<String, String> headers) throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performGetBinaryByUri(requestUri, headers);
    }

    public BinaryResponse performGetBinaryByUri(String requestUri,
            Map<String, String> headers) throws ServiceException {
        HttpGet httpRequest = new HttpGet(requestUri);
        performProtocol(httpRequest, headers);

        BinaryResponse response = new BinaryResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public StreamResponse performGetStream(String apiPath,
            Map<String, String> headers) throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performGetStreamByUri(requestUri, headers);
    }

    /**
     * Returns a StreamResponse whose body handling is left to that class through needParseBody and
     * closeWhenBodyParsed.
     */
    public StreamResponse performGetStreamByUri(String requestUri,
            Map<String, String> headers) {
        HttpGet httpRequest = new HttpGet(requestUri);
        performProtocol(httpRequest, headers);

        StreamResponse response = new StreamResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public TextResponse performGetText(String apiPath,
            Map<String, String> headers) throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performGetTextByUri(requestUri, headers);
    }

    public TextResponse performGetTextByUri(String requestUri,
            Map<String, String> headers) throws ServiceException {
        HttpGet httpRequest = new HttpGet(requestUri);
        performProtocol(httpRequest, headers);

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public BinaryResponse performJsonPostBinaryResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPostBinaryResponseByUri(requestUri, headers,
                requestBody);
    }

    /**
     * When requestBody is null the POST is sent with no entity, though the JSON Content-Type
     * header is still present.
     */
    public BinaryResponse performJsonPostBinaryResponseByUri(
            String requestUri, Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPost httpRequest = new HttpPost(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            // JsonUtils turns the object into a JSON string, which is sent as UTF-8 bytes with an
            // application/json content type on the entity.
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        // The same serialize-then-execute sequence is repeated in every JSON POST and PUT method;
        // only the verb and response class change.
        BinaryResponse response = new BinaryResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public StreamResponse performJsonPostStreamResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPostStreamResponseByUri(requestUri, headers,
                requestBody);
    }

    public StreamResponse performJsonPostStreamResponseByUri(String requestUri,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPost httpRequest = new HttpPost(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        StreamResponse response = new StreamResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public TextResponse performJsonPostTextResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPostTextResponseByUri(requestUri, headers,
                requestBody);
    }

    public TextResponse performJsonPostTextResponseByUri(String requestUri,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPost httpRequest = new HttpPost(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }

    /**
     * PUT twin of the JSON POST methods, with the same null-body rule.
     */
    public BinaryResponse performJsonPutBinaryResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPutBinaryResponseByUri(requestUri, headers,
                requestBody);
    }

    public BinaryResponse performJsonPutBinaryResponseByUri(String requestUri,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPut httpRequest = new HttpPut(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        BinaryResponse response = new BinaryResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public StreamResponse performJsonPutStreamResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPutStreamResponseByUri(requestUri, headers,
                requestBody);
    }

    public StreamResponse performJsonPutStreamResponseByUri(String requestUri,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPut httpRequest = new HttpPut(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        StreamResponse response = new StreamResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public TextResponse performJsonPutTextResponse(String apiPath,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performJsonPutTextResponseByUri(requestUri, headers, requestBody);
    }

    public TextResponse performJsonPutTextResponseByUri(String requestUri,
            Map<String, String> headers, Object requestBody)
            throws ServiceException {
        HttpPut httpRequest = new HttpPut(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            String body = JsonUtils.toJson(requestBody);
            StringEntity se = new StringEntity(body, Consts.UTF_8);
            se.setContentType(new BasicHeader(HttpHeaders.CONTENT_TYPE,
                    ContentType.APPLICATION_JSON.getMimeType()));
            httpRequest.setEntity(se);
        }

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }

    /**
     * @param cipherSuites
     *            The cipherSuites to set.
     */
    public void setCipherSuites(String[] cipherSuites) {
        // Cloned so that later edits to the caller's array cannot change what init reads; null is
        // kept as null.
        if (cipherSuites == null) {
            this.cipherSuites = null;
        } else {
            this.cipherSuites = cipherSuites.clone();
        }
    }

    /**
     * @param connectionRequestTimeout
     *            The connectionRequestTimeout to set.
     */
    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    /**
     * @param connectTimeout
     *            The connectTimeout to set.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * @param defaultMaxPerRoute
     *            The defaultMaxPerRoute to set.
     */
    public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
        this.defaultMaxPerRoute = defaultMaxPerRoute;
    }

    /**
     * Read on every 307, so unlike the TLS and pool settings it takes effect even after init.
     */
    public void setDefaultRedirectMax(int defaultRedirectMax) {
        this.defaultRedirectMax = defaultRedirectMax;

    }

    /**
     * @param enabledProtocols
     *            The enabledProtocols to set.
     */
    public void setEnabledProtocols(String[] enabledProtocols) {
        if (enabledProtocols == null) {
            this.enabledProtocols = null;
        } else {
            this.enabledProtocols = enabledProtocols.clone();
        }
    }

    /**
     * @param keyPass
     *            The keyPass to set.
     */
    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    /**
     * @param keyPassKey
     *            The keyPassKey to set.
     */
    public void setKeyPassKey(String keyPassKey) {
        this.keyPassKey = keyPassKey;
    }

    /**
     * @param keyStorePass
     *            The keyStorePass to set.
     */
    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    /**
     * @param keyStorePassKey
     *            The keyStorePassKey to set.
     */
    public void setKeyStorePassKey(String keyStorePassKey) {
        this.keyStorePassKey = keyStorePassKey;
    }

    /**
     * @param keyStorePath
     *            The keyStorePath to set.
     */
    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * @param maxTotal
     *            The maxTotal to set.
     */
    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    /**
     * @param requireClientCert
     *            The requireClientCert to set.
     */
    public void setRequireClientCert(boolean requireClientCert) {
        this.requireClientCert = requireClientCert;
    }

    /**
     * @param serviceDomain
     *            The serviceDomain to set.
     */
    public void setServiceDomain(String serviceDomain) {
        this.serviceDomain = serviceDomain;
    }

    /**
     * @param socketTimeout
     *            The socketTimeout to set.
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * @param trustStorePass
     *            The trustStorePass to set.
     */
    public void setTrustStorePass(String trustStorePass) {
        this.trustStorePass = trustStorePass;
    }

    /**
     * @param trustStorePassKey
     *            The trustStorePassKey to set.
     */
    public void setTrustStorePassKey(String trustStorePassKey) {
        this.trustStorePassKey = trustStorePassKey;
    }

    /**
     * @param trustStorePath
     *            The trustStorePath to set.
     */
    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    /**
     * @param validateServerCert
     *            The validateServerCert to set.
     */
    public void setValidateServerCert(boolean validateServerCert) {
        this.validateServerCert = validateServerCert;
    }

    /**
     * One attempt. It returns false only after a 307, when the request URI has been moved to the
     * Location target, which tells performRequest to send again. It returns true once a non-5xx
     * response is parsed. The response is stored in loopContext before any check, so
     * setServiceExceptionStatusCode can read its status after a throw.
     */
    private boolean execRequest(LoopContext loopContext,
            HttpUriRequest httpMethod, BaseResponse resp)
            throws ClientProtocolException, IOException, URISyntaxException {
        boolean needClose = false;
        try {
            loopContext.setCloseableHttpResponse(httpClient.execute(httpMethod));
            resp.setResponse(loopContext.getCloseableHttpResponse());
            int statusCode = loopContext.getCloseableHttpResponse()
                    .getStatusLine().getStatusCode();
            // A 307 is followed here rather than left to the caller. The response is closed in
            // finally because the same resp object is filled again on the next attempt.
            if (statusCode == 307) {
                needClose = true;
                resetRequestLocation(httpMethod,
                        loopContext.getCloseableHttpResponse());

                loopContext.setRedirectCount(loopContext.getRedirectCount() + 1);
                // The count is raised before the check. With the default of 5, five 307s are
                // followed, and the sixth makes the count 6 and throws.
                if (loopContext.getRedirectCount() > defaultRedirectMax) {
                    throw new ServiceException(
                            "Exceeded 307 redirect limit ("
                                    + defaultRedirectMax + ").");
                }
                return false;
            }
            // Any status of 500 or above becomes an exception carrying that status. Codes below
            // 500 other than 307, 4xx included, are returned to the caller as parsed responses.
            if (statusCode >= 500) {
                needClose = true;
                // The error body is read before the finally block closes the response; a blank
                // body gives the shorter message.
                String msg = getErrorBody(resp.getResponse());
                if (StringUtils.isBlank(msg)) {
                    throw new ServiceException(
                            "Encountered in an error when Performing "
                                    + httpMethod.getMethod()
                                    + " request for '"
                                    + httpMethod.getURI().toString(), statusCode);
                }
                throw new ServiceException(
                        "Encountered in an error when Performing "
                                + httpMethod.getMethod() + " request for '"
                                + httpMethod.getURI().toString()
                                + ", response is " + msg, statusCode);
            }
            parseResponse(httpMethod, resp);
            return true;
        } finally {
            // Redirects and 5xx close the response at once. Success, and exceptions thrown by
            // execute itself, leave closing to the response object after its body is parsed.
            if (needClose) {
                IOUtils.closeQuietly(resp);
            } else {
                resp.closeWhenBodyParsed();
            }
        }
    }

    /**
     * Class loader used to find the store resources. A null loader throws instead of falling back
     * to another loader.
     */
    private ClassLoader getClassLoader() {
        ClassLoader classLoader = getClass().getClassLoader();
        if (classLoader == null) {
            throw new IllegalStateException("can not get class loader for "
                    + getClass().getName());
        }
        return classLoader;
    }

    /**
     * Reads the whole entity as a string, using its declared charset or the EntityUtils default.
     * With no entity the result is empty, which leads to the shorter error message.
     */
    private String getErrorBody(CloseableHttpResponse response)
            throws IOException {
        HttpEntity body = response.getEntity();
        String errorBody = "";
        if (body != null) {
            errorBody = EntityUtils.toString(body);
        }
        return errorBody;
    }

    /**
     * Loads a store of the JVM default type from the URL's stream. The stream is closed quietly
     * even when load fails, and the load exception still propagates.
     */
    private KeyStore getKeyStore(URL url, String password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = null;
        try {
            in = url.openStream();
            keyStore.load(in, password.toCharArray());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return keyStore;
    }

    /**
     * Both the stored value and its key must be non-blank. The message says null, but blank values
     * such as spaces are rejected the same way.
     */
    private String getRealKeyPass() {
        if (StringUtils.isBlank(keyPass)) {
            throw new IllegalArgumentException("keyPass is null");
        }
        if (StringUtils.isBlank(keyPassKey)) {
            throw new IllegalArgumentException("keyPassKey is null");
        }
        return EDToolsEnhance.decode(keyPass, keyPassKey);
    }

    private String getRealKeyStorePass() {
        if (StringUtils.isBlank(keyStorePass)) {
            throw new IllegalArgumentException("keyStorePass is null");
        }
        if (StringUtils.isBlank(keyStorePassKey)) {
            throw new IllegalArgumentException("keyStorePassKey is null");
        }
        return EDToolsEnhance.decode(keyStorePass, keyStorePassKey);
    }

    private String getRealTrustStorePass() {
        if (StringUtils.isBlank(trustStorePass)) {
            throw new IllegalArgumentException("trustStorePass is null");
        }
        if (StringUtils.isBlank(trustStorePassKey)) {
            throw new IllegalArgumentException("trustStorePassKey is null");
        }
        return EDToolsEnhance.decode(trustStorePass, trustStorePassKey);
    }

    /**
     * Builds key managers only when client certificates are required. The key store password and
     * the private key password are separate pairs, both decoded just before use.
     */
    private KeyManager[] initKeyManagers() throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException {
        if (!requireClientCert) {
            return null;
        }
        if (StringUtils.isBlank(keyStorePath)) {
            throw new IllegalArgumentException("keyStorePath is null");
        }
        ClassLoader classLoader = getClassLoader();
        // Resolved from the classpath, so a file outside it is reported as not existing.
        URL url = classLoader.getResource(keyStorePath);
        if (url == null) {
            throw new IllegalArgumentException("keystore " + keyStorePath
                    + " is not exist");
        }
        String realKeyStorePass = getRealKeyStorePass();
        KeyStore keyStore = getKeyStore(url, realKeyStorePass);

        KeyManagerFactory kmfactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        String realKeyPass = getRealKeyPass();
        kmfactory.init(keyStore, realKeyPass.toCharArray());
        return kmfactory.getKeyManagers();
    }

    /**
     * With validation off, the trust store settings are never read and the single
     * IgnoreValidateX509TrustManager is used. With validation on, path, resource and password must
     * all be present, in that order of checks.
     */
    private TrustManager[] initTrustManagers() throws KeyStoreException,
            IOException, NoSuchAlgorithmException, CertificateException {
        if (!validateServerCert) {
            return new TrustManager[] { new IgnoreValidateX509TrustManager() };
        }
        ClassLoader classLoader = getClassLoader();
        if (StringUtils.isBlank(trustStorePath)) {
            throw new IllegalArgumentException("trustStorePath is null");
        }
        URL url = classLoader.getResource(trustStorePath);
        if (url == null) {
            throw new IllegalArgumentException("trust store " + trustStorePath
                    + " is not exist");
        }
        String realTrustStorePass = getRealTrustStorePass();
        KeyStore trustStore = getKeyStore(url, realTrustStorePass);
        TrustManagerFactory tmfactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust store initialized without a password, since the factory only needs the
        // certificates.
        tmfactory.init(trustStore);
        return tmfactory.getTrustManagers();
    }

    /**
     * The body is parsed only when the response type asks for it. For a TextResponse with a status
     * other than 200 or 201, such as 404 or 204, the parsed body is logged as a warning; the
     * response is still returned.
     */
    private void parseBody(BaseResponse resp, int statusCode) throws IOException {
        if (resp.needParseBody()) {
            resp.parseBody();
            if (statusCode != 200 && statusCode != 201) {
                if (resp instanceof TextResponse) {
                    logger.warn("Return msg is: "
                            + ((TextResponse) resp).getResponseBody());
                }
            }
        }
    }

    /**
     * 解析Response对应的数据
     * 
     * @param httpMethod
     * @param resp
     * @throws IOException
     */
    private void parseResponse(HttpUriRequest httpMethod, BaseResponse resp)
            throws IOException {
        // Status, headers and content type are stored on resp before parseBody runs, so the
        // response object can use them while it parses.
        int statusCode = resp.getResponse().getStatusLine().getStatusCode();
        resp.setStatusCode(statusCode);
        resp.setResponseHeaders(convertHeadersToMap(resp.getResponse()
                .getAllHeaders()));

        // Stays an empty string, never null, when the server sends no Content-Type.
        String contentType = StringUtils.EMPTY;
        if (resp.getResponse()
                .getFirstHeader(HttpHeaders.CONTENT_TYPE) != null) {
            contentType = resp.getResponse()
                    .getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
        }
        resp.setContentType(contentType);
        parseBody(resp, statusCode);

        if (logger.isDebugEnabled()) {
            logger.debug("Response for '" + httpMethod.getMethod()
                    + "'. Content-Type: " + contentType + ", Headers: "
                    + Arrays.asList(resp.getResponse().getAllHeaders()));
            logger.debug("Response entity: " + resp.getResponse().getEntity());
            if (resp.getResponse().getEntity() != null) {
                logger.debug("Entity length: "
                        + resp.getResponse().getEntity().getContentLength());
            }
        }
    }

    /**
     * The entity's type replaces the JSON one that performProtocol set, unless the caller set the
     * header: setHeader keeps the caller's name for it, in any letter case.
     */
    private void useEntityContentType(HttpPut httpRequest,
            Map<String, String> headers) {
        if (headers == null || !headers.containsKey(httpRequest
                .getFirstHeader(HttpHeaders.CONTENT_TYPE).getName())) {
            httpRequest.setHeader(httpRequest.getEntity().getContentType());
        }
    }

    /**
     * Order matters. The JSON Content-Type and Accept defaults are set first, and caller headers
     * come after, so a caller entry with the same name replaces the default instead of adding a
     * second header. An empty or null map keeps the defaults. The protocol is always forced to
     * HTTP/1.1.
     */
    private void performProtocol(HttpRequestBase httpRequest,
            Map<String, String> headers) {
        httpRequest.setConfig(requestConfig);
        httpRequest.setHeader(HttpHeaders.CONTENT_TYPE, JSON_TYPE);
        httpRequest.setHeader(HTTP_ACCEPT, JSON_TYPE);

        if (headers != null) {
            for (Entry<String, String> entry : headers.entrySet()) {
                httpRequest.setHeader(entry.getKey(), entry.getValue());
            }
        }
        httpRequest.setProtocolVersion(HttpVersion.HTTP_1_1);
    }

    /**
     * 执行请求
     * 
     * @param httpMethod
     * @param resp
     * @throws ServiceException
     */
    private void performRequest(HttpUriRequest httpMethod, BaseResponse resp)
            throws ServiceException {
        // Holds the redirect count and the latest response across attempts. Starting the response
        // at null is how setServiceExceptionStatusCode tells that no response ever arrived.
        LoopContext loopContext = new LoopContext();
        loopContext.setRedirectCount(0);
        loopContext.setCloseableHttpResponse(null);

        try {
            // Logs the method, URI and headers before every attempt, so each redirected attempt is
            // logged with its new URI.
            do {
                if (logger.isDebugEnabled()) {
                    logger.debug("Performing " + httpMethod.getMethod()
                            + " request for '"
                            + httpMethod.getURI().toString() + "'.");
                    logger.debug("Headers: "
                            + Arrays.asList(httpMethod.getAllHeaders()));
                }
            } while (!execRequest(loopContext, httpMethod, resp));
        } catch (ServiceException e) {
            if (logger.isDebugEnabled() && !shuttingDown) {
                logger.debug("Releasing HttpClient connection after error: "
                        + e.getMessage());
            }

            // Aborting releases the connection from the pool for this request on any failure path.
            httpMethod.abort();
            setServiceExceptionStatusCode(loopContext, e);
            throw e;
        } catch (Exception t) {
            if (logger.isDebugEnabled() && !shuttingDown) {
                logger.debug("Releasing HttpClient connection after error: "
                        + t.getMessage());
            }
            httpMethod.abort();
            ServiceException serviceException = new ServiceException(
                    "Encountered in an error when Performing "
                            + httpMethod.getMethod() + " request for '"
                            + httpMethod.getURI().toString(), t);
            setServiceExceptionStatusCode(loopContext, serviceException);
            throw serviceException;
        }
    }

    /**
     * Replaces the request URI with the Location header value, found without regard to case, so
     * the next attempt keeps the same method, headers and entity. Requests of other types are left
     * unchanged, and the loop then resends the same URI.
     */
    private void resetRequestLocation(HttpUriRequest httpMethod,
            CloseableHttpResponse response) throws URISyntaxException {
        Header locationHeader = response.getFirstHeader("location");
        if (httpMethod instanceof HttpRequestBase) {
            ((HttpRequestBase) httpMethod).setURI(new URI(locationHeader
                    .getValue()));
        } else if (httpMethod instanceof HttpRequestWrapper) {
            ((HttpRequestWrapper) httpMethod).setURI(new URI(locationHeader
                    .getValue()));
        }
    }

    /**
     * Copies the status of the last response received onto the exception. A connection that never
     * got a response leaves the exception's status as it was. A 307 overflow is reported with
     * status 307.
     */
    private void setServiceExceptionStatusCode(LoopContext loopContext,
            ServiceException serviceException) {
        if (loopContext.getCloseableHttpResponse() == null) {
            return;
        }
        StatusLine statusLine = loopContext.getCloseableHttpResponse()
                .getStatusLine();
        if (statusLine != null) {
            serviceException.setStatusCode(statusLine.getStatusCode());
        }
    }

    public TextResponse performStreamPutTextResponse(String apiPath,
            Map<String, String> headers, InputStream in, long length)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performStreamPutTextResponseByUri(requestUri, headers, in,
                length);

    }

    /**
     * A negative length passed to InputStreamEntity marks the length as unknown. The stream is
     * read when the request is sent, so it must remain open until this call returns.
     */
    public TextResponse performStreamPutTextResponseByUri(String requestUri,
            Map<String, String> headers, InputStream in, long length)
            throws ServiceException {
        HttpPut httpRequest = new HttpPut(requestUri);
        performProtocol(httpRequest, headers);

        if (in != null) {
            // The entity carries application/octet-stream, and useEntityContentType then moves
            // that type into the header unless the caller supplied one.
            InputStreamEntity se = new InputStreamEntity(in, length,
                    ContentType.APPLICATION_OCTET_STREAM);
            httpRequest.setEntity(se);
            // Without this step the request would still carry the JSON Content-Type from
            // performProtocol even though the body is raw bytes.
            useEntityContentType(httpRequest, headers);
        }

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }

    public TextResponse performBinaryPutTextResponse(String apiPath,
            Map<String, String> headers, byte[] requestBody)
            throws ServiceException {
        String requestUri = serviceDomain + apiPath;
        return performBinaryPutTextResponseByUri(requestUri, headers,
                requestBody);
    }

    /**
     * Same flow as the stream variant, but the whole byte array is in memory, so its length is
     * known exactly.
     */
    public TextResponse performBinaryPutTextResponseByUri(String requestUri,
            Map<String, String> headers, byte[] requestBody)
            throws ServiceException {
        HttpPut httpRequest = new HttpPut(requestUri);
        performProtocol(httpRequest, headers);

        if (requestBody != null) {
            // A null array sends the PUT with no entity and leaves the JSON Content-Type header in
            // place.
            ByteArrayEntity entity = new ByteArrayEntity(requestBody,
                    ContentType.APPLICATION_OCTET_STREAM);
            httpRequest.setEntity(entity);
            useEntityContentType(httpRequest, headers);
        }

        TextResponse response = new TextResponse();
        performRequest(httpRequest, response);
        return response;
    }
}
