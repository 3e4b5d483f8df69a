/*
 * Reacts to config changes. When the changed key equals listenerKey, the value is read as a job
 * name and that job's local threads are woken through DaemonJobActiveUtils.
 */
package pw.jalvaro.common.job.daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigListener;

public class DaemonJobNewDataListener implements ConfigListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobNewDataListener.class);
	
	private String listenerKey;
	private DaemonJobActiveUtils daemonJobActiveUtils;
	
	@Override
	public void configChanged(String key, Object value)
	{
		if(listenerKey.equals(key))
		{
			LOGGER.info("recive new data notify for job [ " + (String)value + " ]");
			// The value must be a String job name; any other type fails the cast.
			daemonJobActiveUtils.activeLocal((String)value);
		}
	}

	public void setDaemonJobActiveUtils(DaemonJobActiveUtils daemonJobActiveUtils)
	{
		this.daemonJobActiveUtils = daemonJobActiveUtils;
	}

	public void setListenerKey(String listenerKey)
	{
		this.listenerKey = listenerKey;
	}
	
}
