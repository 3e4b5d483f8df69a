/*
 * Opens client transports to a Thrift server: either a framed plain socket or a TLS socket, chosen
 * by useSSL. For TLS, an SSLSocketFactory is built once, on first use, from a key store and a
 * trust store loaded as classpath resources. Their passwords are first passed through
 * EDToolsEnhance.decode along with the matching *PwdKey field. Store files and passwords are read
 * only when that factory is built, so changing them after the first TLS connection has no effect.
 * Cipher suites, protocols and the timeout are read on every build call.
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
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.hw.TSSLTransportFactory;
import org.apache.thrift.transport.hw.TSocket;

import pw.jalvaro.core.utils.EDToolsEnhance;

public class TransportBuilder {
	/**
	 * Passed as the socket timeout to both TSocket and TSSLTransportFactory.getClientSocket.
	 */
	private int transportTimeout;
	private boolean useSSL;
	private String[] cipherSuites;
    private String[] enabledProtocols;
    
    private String keyStoreFile;
    private String keyStorePwd;
    private String keyStorePwdKey;
    
    private String trustStoreFile;
    private String trustStorePwd;
    private String trustStorePwdKey;
    
    public TransportBuilder() {
    	
    }
    
    private final Object lock = new Object();
    /**
     * Volatile so that the double-checked creation in getSSLSocketFactory publishes the finished
     * factory to other threads.
     */
    private volatile SSLSocketFactory sslSocketFactory = null;
    
    public void setTransportTimeout(int transportTimeout) {
        this.transportTimeout = transportTimeout;
    }

    public int getTransportTimeout() {
        return transportTimeout;
    }
    
    public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
    
	public boolean isUseSSL() {
		return useSSL;
	}
	
	/**
	 * The array is cloned so that later changes to the caller's array do not alter the suites
	 * used; null clears the setting.
	 */
	public void setCipherSuites(String[] cipherSuites) {
        if (cipherSuites == null) {
            this.cipherSuites = null;
        } else {
            this.cipherSuites = cipherSuites.clone();
        }
	}

	public void setEnabledProtocols(String[] enabledProtocols) {
        if (enabledProtocols == null) {
            this.enabledProtocols = null;
        } else {
            this.enabledProtocols = enabledProtocols.clone();
        }
	}
	
	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}
	
	public void setKeyStorePwd(String keyStorePwd) {
		this.keyStorePwd = keyStorePwd;
	}
	
	public void setKeyStorePwdKey(String keyStorePwdKey) {
		this.keyStorePwdKey = keyStorePwdKey;
	}
	
	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}
	
	public void setTrustStorePwd(String trustStorePwd) {
		this.trustStorePwd = trustStorePwd;
	}
	
	public void setTrustStorePwdKey(String trustStorePwdKey) {
		this.trustStorePwdKey = trustStorePwdKey;
	}


	/**
	 * Choosing SSL also changes framing: the SSL path returns a bare TSocket, while the plain path
	 * wraps it in TFramedTransport.
	 */
	public TTransport buildTTransport(String serverIp, int serverPort) throws TTransportException {
    	if (useSSL) {
    		return buildSSLTTransport(serverIp, serverPort);
    	} else {
    		return buildNIOTTransport(serverIp, serverPort);
    	}
    }
    
    public TFramedTransport buildNIOTTransport(String serverIp, int serverPort) throws TTransportException {
    	TFramedTransport transport =  new TFramedTransport(new TSocket(serverIp, serverPort,
    			getTransportTimeout()));
        // Opened before return, so callers receive a connected transport; a failed connection
        // surfaces as TTransportException, and closing stays with the caller.
        transport.open();
        return transport;
    }
    
    public TSocket buildSSLTTransport(String serverIp, int serverPort) throws TTransportException {
    	SSLSocketFactory factory = getSSLSocketFactory();
    	// The protocol name is fixed to "TLS"; cipherSuites and enabledProtocols may be null when
    	// never set.
    	TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters("TLS",
    			cipherSuites);
    	params.setEnabledProtocols(enabledProtocols);
    	
		// No open() call follows here; the socket is whatever getClientSocket returns, built with
		// the shared factory.
		return TSSLTransportFactory.getClientSocket(serverIp, serverPort, getTransportTimeout(),
				params, factory);
    }
    
    private SSLSocketFactory getSSLSocketFactory() {
    	// If makeSSLSocketFactory throws, the field stays null, so the next SSL build retries the
    	// whole setup.
    	if (sslSocketFactory == null) {
			synchronized (lock) {
				if (sslSocketFactory == null) {
					sslSocketFactory = makeSSLSocketFactory();
				}
			}
		}
    	return sslSocketFactory;
    }
    
    private SSLSocketFactory makeSSLSocketFactory() {
    	String keyStorePassword = EDToolsEnhance.decode(keyStorePwd, keyStorePwdKey);
    	String trustStorePassword = EDToolsEnhance.decode(trustStorePwd, trustStorePwdKey);
    	
    	ClassLoader classLoader = TransportBuilder.class.getClassLoader();
    	// getClassLoader can return null for classes loaded by the bootstrap loader, and both
    	// store lookups below depend on it.
    	if (classLoader == null) {
    		throw new IllegalStateException("can not found classloader for class "
    				+ TransportBuilder.class.getName());
    	}
    	
    	try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Passing null as the SecureRandom makes SSLContext use its default source of
			// randomness.
			ctx.init(buildKeyManagers(classLoader, keyStorePassword),
					buildTrustManagers(classLoader, trustStorePassword), null);
			return ctx.getSocketFactory();
			
		} catch (KeyManagementException e) {
			// Checked setup failures are rethrown unchecked, so they surface from the first
			// buildSSLTTransport call.
			throw new IllegalStateException("can not init SSLContext ", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("can not init SSLContext ", e);
		}
    }
    
    
    private KeyManager[] buildKeyManagers(ClassLoader classLoader, String password) {
    	// keyStoreFile names a classpath resource, not a filesystem path.
    	URL url = classLoader.getResource(keyStoreFile);
    	if (url == null) {
    		throw new IllegalArgumentException("keystore " + keyStoreFile + " is not exist");
    	}
    	
    	InputStream in = null;
    	try {
			// The store type is the JVM default, so the file must be in that format.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			in = url.openStream();
			keyStore.load(in, password.toCharArray());
			
			KeyManagerFactory kmFactory  = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password is used to check the store and to recover the private keys; a key
			// stored under another password fails with UnrecoverableKeyException.
			kmFactory.init(keyStore, password.toCharArray());
			return kmFactory.getKeyManagers();
			
		} catch (UnrecoverableKeyException e) {
			// A key that cannot be recovered is reported as a bad argument, while other store
			// failures below are reported as illegal state.
			throw new IllegalArgumentException("can not recovery ke from keystore: " + keyStoreFile, e);
			
		} catch (KeyStoreException e) {
			throw new IllegalStateException("can not init keystore from " + keyStoreFile, e);
			
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("can not init keystore from " + keyStoreFile, e);
			
		} catch (CertificateException e) {
			throw new IllegalStateException("can not init keystore from " + keyStoreFile, e);
			
		} catch (IOException e) {
			throw new IllegalStateException("can not init keystore from " + keyStoreFile, e);
			
		} finally {
			// closeQuietly accepts null, covering failures that occur before the stream is opened.
			IOUtils.closeQuietly(in);
		}
    }
    
    private TrustManager[] buildTrustManagers(ClassLoader classLoader, String password) {
    	// trustStoreFile is also resolved as a classpath resource.
    	URL url = classLoader.getResource(trustStoreFile);
    	if (url == null) {
    		throw new IllegalArgumentException("trust store " + trustStoreFile + " is not exist");
    	}
    	
    	InputStream in = null;
    	try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			in = url.openStream();
			trustStore.load(in, password.toCharArray());
			
			TrustManagerFactory tmfactory  = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust managers need no key password; the store password is used only in load above.
			tmfactory.init(trustStore);
			return tmfactory.getTrustManagers();
		} catch (KeyStoreException e) {
			throw new IllegalStateException("can not init trust store from " + trustStoreFile, e);
			
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("can not init trust store from " + trustStoreFile, e);
			
		} catch (CertificateException e) {
			throw new IllegalStateException("can not init trust store from " + trustStoreFile, e);
			
		} catch (IOException e) {
			throw new IllegalStateException("can not init trust store from " + trustStoreFile, e);
			
		} finally {
			IOUtils.closeQuietly(in);
		}
    }
}
