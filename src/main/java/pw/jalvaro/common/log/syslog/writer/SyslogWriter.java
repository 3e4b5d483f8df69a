/*
 * Contract for sending encoded syslog bytes, reporting their charset and releasing the transport.
 */
package pw.jalvaro.common.log.syslog.writer;

import java.io.Serializable;

public interface SyslogWriter extends Serializable{
	public void write(byte[] message);
	public String getCharset();
	public void shutdown();
	
}
