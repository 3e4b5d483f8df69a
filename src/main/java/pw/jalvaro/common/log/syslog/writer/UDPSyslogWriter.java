/*
 * Sends each message as one UDP datagram to the configured host and port. A DatagramSocket is
 * created on the first write. write builds the packet once and calls doWrite up to writeRetries +
 * 1 times; a failure on the last attempt is thrown as SyslogException. shutdown closes the socket
 * if it is still open.
 */
package pw.jalvaro.common.log.syslog.writer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import pw.jalvaro.common.log.syslog.UDPNetConfig;
import pw.jalvaro.common.log.syslog.exception.SyslogException;

public class UDPSyslogWriter implements SyslogWriter {

	private static final long serialVersionUID = -6663835447687758318L;
	/**
	 * Not serialized, so after deserialization it is null and recreated on the next write.
	 */
	private transient DatagramSocket socket = null;
	private UDPNetConfig netConfig;

	
	public UDPSyslogWriter(UDPNetConfig netConfig){
		this.netConfig=netConfig;
	}
	
	@Override
	public void write(byte[] message) {
		if (socket == null) {
			createDatagramSocket();
		}

		final InetAddress hostAddress = netConfig.getHostAddress();
		final DatagramPacket packet = new DatagramPacket(message, message.length, hostAddress, netConfig.getPort());
		int retryConf=netConfig.getWriteRetries()+1; //require 0 retires should attempt once 
		int attempts=0;
		 while(attempts!=-1 && attempts < retryConf){
	        	attempts = doWrite(packet, attempts, retryConf);
	        }
	}
	
	private int doWrite(DatagramPacket packet, int attempts, int retryConf) {
		 int attempted = attempts;
		try {
			this.socket.send(packet);
			attempted = -1;
		} catch (final IOException ioe) {
			// E.g. writeRetries 1 gives retryConf 2: the first failure returns 1 for another try,
			// and the second throws.
			if(++attempted == retryConf){
				throw new SyslogException(ioe);
			}
		}
		
		return attempted;
	}
	
	
	

	@Override
	public void shutdown() {
		if (this.socket != null && !this.socket.isClosed()) {
			this.socket.close();
		}
		
	}
	
	private synchronized void createDatagramSocket() {
		try {
			this.socket = new DatagramSocket();
		} catch (final SocketException se) {
			throw new SyslogException(se);
		}
	}
	
	@Override
	public String getCharset() {
		
		return netConfig.getCharset();
		
	}

}
