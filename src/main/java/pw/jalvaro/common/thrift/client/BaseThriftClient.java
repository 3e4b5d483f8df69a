/*
 * Opens a Thrift client over either a TLS socket or a framed plain socket, chosen by the
 * thrift.use.ssl property each time an instance is built. Both paths wrap the transport in a
 * binary protocol multiplexed by service name, exposed through getProtocol. For TLS, one
 * SSLSocketFactory is built on first use and then shared by all instances. It comes from a
 * classpath keystore and truststore whose passwords are stored encoded and decoded with their
 * encodekey properties. open, validate and close act on each instance's own transport.
 */
package pw.jalvaro.common.thrift.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.hw.TFramedTransport;
import org.apache.thrift.transport.hw.TSSLTransportFactory;
import org.apache.thrift.transport.hw.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.utils.CommonPropertiesUtils;
import pw.jalvaro.core.utils.EDToolsEnhance;

public class BaseThriftClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseThriftClient.class);

    /**
     * Built lazily by getSSLSocketFactory and shared by every SSL client; volatile so the unlocked
     * read sees a fully built factory.
     */
    private static volatile SSLSocketFactory sslSocketFactory = null;

    private static final Object LOCK = new Object();

    private TProtocolDecorator protocol;

    private TTransport transport;

    /** 
     * ssl参数
     */
    private boolean useSSL;

    public BaseThriftClient(String serverIp, int serverPort, int timeout,
        String serviceName)
        throws TTransportException {
        // Any value other than true, ignoring case, selects the plain path, and so does the
        // default.
        String propUseSSL = CommonPropertiesUtils.getProperty("thrift.use.ssl", "false");
        this.useSSL = Boolean.parseBoolean(propUseSSL);

        if (this.useSSL) {
            // Both lists are comma-separated and must be set when SSL is on, since split runs on
            // them directly; entries are not trimmed, so TLSv1.2,TLSv1.3 gives two protocols but a
            // space after the comma stays in the second.
            String cipherSuiteStr = CommonPropertiesUtils.getProperty("thrift.ssl.cipherSuite");
            String[] cipherSuites = cipherSuiteStr.split(",");
            String enabledProtocolStr = CommonPropertiesUtils.getProperty("thrift.ssl.enabledProtocol");
            String[] enabledProtocols = enabledProtocolStr.split(",");

            TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters(
                "TLS", cipherSuites);
            params.setEnabledProtocols(enabledProtocols);
            // The first SSL client pays for loading the stores; a failure there leaves this
            // constructor as an unchecked exception.
            SSLSocketFactory factory = getSSLSocketFactory();
            transport = TSSLTransportFactory.getClientSocket(serverIp, serverPort, timeout,
                params, factory);
            LOGGER.debug("UFM SSL Thirft INFO : "
                + "serverIp:" + serverIp + " |serverPort:" + serverPort + " |timeout:" + timeout);
            protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport), serviceName);
        } else {
            // Only the plain path adds framing; the SSL transport is used without a framed
            // wrapper.
            transport = new TFramedTransport(new TSocket(serverIp, serverPort, timeout));
            LOGGER.debug("UFM NOSSL Thirft INFO : "
                + "serverIp:" + serverIp + " |serverPort:" + serverPort + " |timeout:" + timeout);
            protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport), serviceName);
        }
    }

    public void close() {
        transport.close();
    }

    public void open()
        throws TTransportException {
        // For SSL the transport is left as the factory returned it; for plain it is opened once,
        // and a repeat call does nothing.
        if (!useSSL) {
            if (!transport.isOpen()) {
                transport.open();
            }
        }
    }

    /**
     * Reports only whether the transport is open; no request is sent.
     */
    public boolean validate() {
        return transport.isOpen();
    }

    public TProtocolDecorator getProtocol() {
        return protocol;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    private static SSLSocketFactory getSSLSocketFactory() {
        // Double-checked locking: the unlocked read skips the lock once built, and the second
        // check stops two racing threads from each building a factory. If construction throws, the
        // field stays null and the next call tries again.
        if (sslSocketFactory == null) {
            synchronized (LOCK) {
                if (sslSocketFactory == null) {
                    sslSocketFactory = makeSSLSocketFactory();
                }
            }
        }
        return sslSocketFactory;
    }

    private static SSLSocketFactory makeSSLSocketFactory() {
        ClassLoader classLoader = BaseThriftClient.class.getClassLoader();
        // Without a class loader the store paths below could not be resolved as resources.
        if (classLoader == null) {
            throw new IllegalStateException("can not found classloader "
                + "for class " + BaseThriftClient.class.getName());
        }

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source.
            ctx.init(initKeyManagers(classLoader), initTrustManagers(classLoader), null);
            return ctx.getSocketFactory();
        } catch (KeyManagementException e) {
            throw new IllegalStateException("can not init SSLContext ", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("can not init SSLContext ", e);
        }
    }

    private static KeyManager[] initKeyManagers(ClassLoader classLoader) {
        String keyStorePath = CommonPropertiesUtils.getProperty("thrift.ssl.keystore.path");
        // Resolved as a classpath resource, not a file-system path.
        URL url = classLoader.getResource(keyStorePath);
        if (url == null) {
            throw new IllegalArgumentException("keystore " + keyStorePath + " is not exist");
        }

        String keyPass = CommonPropertiesUtils.getProperty("thrift.ssl.keystore.password");
        String keyPassKey = CommonPropertiesUtils.getProperty("thrift.ssl.keystore.password.encodekey");
        // The same decoded password opens the keystore and recovers its private keys, so both must
        // be equal.
        String realKeyPass = EDToolsEnhance.decode(keyPass, keyPassKey);

        InputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            in = url.openStream();
            keyStore.load(in, realKeyPass.toCharArray());

            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmFactory.init(keyStore, realKeyPass.toCharArray());

            return kmFactory.getKeyManagers();
        } catch (UnrecoverableKeyException e) {
            // A key that cannot be recovered is reported as a bad argument; each other failure
            // becomes IllegalStateException.
            throw new IllegalArgumentException("can not recovery ke from keystore: " + keyStorePath,
                e);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("can not init keystore from " + keyStorePath, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("can not init keystore from " + keyStorePath, e);
        } catch (CertificateException e) {
            throw new IllegalStateException("can not init keystore from " + keyStorePath, e);
        } catch (IOException e) {
            throw new IllegalStateException("can not init keystore from " + keyStorePath, e);
        } finally {
            // Runs on success and failure alike; closeQuietly accepts a null stream when
            // openStream never ran.
            IOUtils.closeQuietly(in);
        }
    }

    private static TrustManager[] initTrustManagers(ClassLoader classLoader) {
        String trustStorePath = CommonPropertiesUtils.getProperty("thrift.ssl.truststore.path");
        URL url = classLoader.getResource(trustStorePath);
        if (url == null) {
            throw new IllegalArgumentException("trust store " + trustStorePath + " is not exist");
        }

        String trustPass = CommonPropertiesUtils.getProperty("thrift.ssl.truststore.password");
        String trustPassKey = CommonPropertiesUtils.getProperty("thrift.ssl.truststore.password.encodekey");
        String realTrustPass = EDToolsEnhance.decode(trustPass, trustPassKey);

        InputStream in = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            in = url.openStream();
            trustStore.load(in, realTrustPass.toCharArray());

            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers need only the store; its password serves just to load and check it.
            tmfactory.init(trustStore);

            return tmfactory.getTrustManagers();
        } catch (KeyStoreException e) {
            throw new IllegalStateException("can not init trust store from " + trustStorePath, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("can not init trust store from " + trustStorePath, e);
        } catch (CertificateException e) {
            throw new IllegalStateException("can not init trust store from " + trustStorePath, e);
        } catch (IOException e) {
            throw new IllegalStateException("can not init trust store from " + trustStorePath, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
