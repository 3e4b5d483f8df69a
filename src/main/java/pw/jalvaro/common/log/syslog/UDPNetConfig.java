package pw.jalvaro.common.log.syslog;

import java.net.UnknownHostException;

/**
 * <pre>
 *UDP config
 * </pre>
 *
 */

public class UDPNetConfig extends BaseNetConfig{
	
	private static final long serialVersionUID = -2088102963808359223L;

	/**
	 * <pre>
	 * description:construction method for special
	 * </pre>
	 * @param host
	 * @param port
	 * @param charset
	 * @throws UnknownHostException 
	 */

	public UDPNetConfig(String host, int port, String charset) throws UnknownHostException {
		// Adds no settings beyond host, port and charset; UDPSyslogWriter accepts only this type.
		super(host,port,charset);
	}

	
}
