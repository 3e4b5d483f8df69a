/*
 * Sends each message over a TCP socket that is opened lazily and kept in a field between writes.
 * write calls doWrite up to writeRetries + 1 times. Each failed attempt closes the socket so the
 * next one reconnects through getSocket, and the last failure is thrown as SyslogException.
 * getSocket reuses the connection until the fresh-connection interval has passed. write and
 * shutdown are synchronized on the instance, so the socket field is changed by one call at a time.
 */
package pw.jalvaro.common.log.syslog.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import pw.jalvaro.common.log.syslog.TCPNetConfig;
import pw.jalvaro.common.log.syslog.exception.SyslogException;

/**
 * 
 * <pre>
 *TCP Sender
 * </pre>
 *
 */

public class TCPSyslogWriter implements SyslogWriter{

	private static final long serialVersionUID = -5037363188032190433L;
	/**
	 * Not serialized, so a deserialized writer starts with null and connects on its first write.
	 */
	private transient Socket socket = null;
	/**
	 * Reset to 0 before each creation attempt and set only after it succeeds; used to measure the
	 * fresh-connection interval.
	 */
	private long lastSocketCreationTimeMs = 0L;
	private TCPNetConfig netConfig;
	
	
	/**
	 * <pre>
	 * description:construction method for special
	 * </pre>
	 * @param netConfig
	 */
	
	public TCPSyslogWriter(TCPNetConfig netConfig){
		this.netConfig=netConfig;
	}
	
	@Override
	public synchronized void write(byte[] message) {
		
		// E.g. writeRetries 2 allows up to three attempts; zero retries still makes one.
		int retryConf = netConfig.getWriteRetries() + 1;
        int attempts = 0;
		
        while(attempts!=-1 && attempts < retryConf){
        	attempts = doWrite(message, attempts, retryConf);
        }
		
	}
	
	/**
	 * <pre>
	 * description:writes the message once, returns -1 on success or the next attempt count
	 * @param message
	 * @param attempts
	 * @param retryConf
	 * @return
	 */
	private int doWrite(byte[] message, int attempts, int retryConf) {
		 int attempted = attempts;
		
		Socket currentSocket = null;
		OutputStream os = null;
		// The stream is not closed on its own: that would close the socket of a persistent
		// connection.

		try {
			currentSocket = getSocket();
			if (currentSocket == null) {
				// SyslogException is not an IOException, so this skips the retry path below.
				throw new SyslogException("No socket available");
			}
			os = currentSocket.getOutputStream();

			if (netConfig.isSetBufferSize()) {
				currentSocket.setSendBufferSize(message.length);
			}

			os.write(message);
			os.flush();

			final byte[] delimiterSequence = netConfig.getDelimiterSequence();
			if (delimiterSequence != null && delimiterSequence.length > 0) {
				os.write(delimiterSequence);
			}
			attempted = -1;
			// A non-persistent connection is closed after every message, so the next write
			// reconnects.
			if (!netConfig.isPersistentConnection()) {
				closeSocket(currentSocket);
			}
		} catch (IOException ioe) {
			// E.g. with retryConf 3, failures bring attempted to 1, then 2, then 3, and the third
			// throws.
			attempted++;
			closeSocket(currentSocket);
			if (attempted >= retryConf) {
				throw new SyslogException(ioe);
			}
		}
        return attempted;
	}
	@Override
	public synchronized void shutdown() throws SyslogException{
		if (socket != null && !socket.isClosed()) {
			closeSocket(socket);
		}
	}

	private Socket getSocket() throws IOException {

		if (socket != null && socket.isConnected()) {

			final int freshConnectionInterval = netConfig.getFreshConnectionInterval();

			if (freshConnectionInterval <= 0) {
				return socket;
			}

			final long currentTimeMs = System.currentTimeMillis();
			// E.g. with an interval of 60000 and a socket opened 61 s ago, closeSocket nulls the
			// field, so the block below opens a new one.
			if ((currentTimeMs - lastSocketCreationTimeMs) >= freshConnectionInterval) {
				closeSocket(socket);
			}
		}

		if (socket == null) {
			lastSocketCreationTimeMs = 0;
			try {
				final InetAddress hostAddress = netConfig.getHostAddress();
				socket = createSocket(hostAddress, netConfig.getPort(), netConfig.isPersistentConnection());
				lastSocketCreationTimeMs = System.currentTimeMillis();
			} catch (final IOException ioe) {
				closeSocket(socket);
				throw ioe;
			}
		}
		return socket;
	}
	
	private Socket createSocket(final InetAddress hostAddress, final int port, final boolean keepalive)
	        throws IOException {
	        final SocketFactory socketFactory = SocketFactory.getDefault();
	        final Socket newSocket = socketFactory.createSocket(hostAddress, port);
	        if (netConfig.isSoLinger()) {
	            newSocket.setSoLinger(true, netConfig.getSoLingerSeconds());
	        }
	        if (netConfig.isKeepAlive()) {
	            // The value passed is persistentConnection, so with keepAlive set and
	            // non-persistent connections, keep-alive is explicitly switched off.
	            newSocket.setKeepAlive(keepalive);
	        }
	        if (netConfig.isReuseAddress()) {
	            newSocket.setReuseAddress(true);
	        }
	        return newSocket;
	    }
	
	private void closeSocket(final Socket socketToClose) {
		if(socketToClose == null){
			return;
		}
        try {
            socketToClose.close();
        } catch (final IOException ioe) {
            // An "already closed" failure is ignored; any other close failure becomes
            // SyslogException, and the finally still clears the field.
            if (!"Socket is closed".equalsIgnoreCase(ioe.getMessage())) {
                throw new SyslogException(ioe);
            }
        } finally {
            // Only the writer's own socket clears the field, so getSocket then knows to reconnect.
            if (socketToClose == socket) {
                socket = null;
            }
        }
    }

	@Override
	public String getCharset() {
		return netConfig.getCharset();
	}


}
