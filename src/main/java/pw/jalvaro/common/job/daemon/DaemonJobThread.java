/*
 * Pairs a guardian with an unstarted thread that runs it. The scheduler starts the thread and
 * later releases the guardian.
 */
package pw.jalvaro.common.job.daemon;

public class DaemonJobThread
{
	private DaemonJobGuardian guardian;
	private Thread thread;

	public DaemonJobThread(DaemonJobGuardian guardian)
	{
		this.thread = new Thread(guardian);
		this.guardian = guardian;
	}

	public DaemonJobGuardian getDaemonJobGuardian()
	{
		return this.guardian;
	}

	public Thread getThread()
	{
		return this.thread;
	}

}
