/*
 * Builds a new DaemonJob around the given definition on each call.
 */
package pw.jalvaro.common.job.daemon;

import pw.jalvaro.common.job.JobFactory;
import pw.jalvaro.common.job.exception.JobException;

public class DaemonJobFactory implements JobFactory<DaemonJobDefinition>
{

	@Override
	public DaemonJob newJob(DaemonJobDefinition jobDefinition) throws JobException
	{
		return new DaemonJob(jobDefinition);
	}

}
