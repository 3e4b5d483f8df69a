/*
 * Checks one node on a pool thread and reports the result to the producer. "rest" uses
 * HttpMonitor, while "thrift" and "innerThrift" use ThriftMonitor, each with a timeout of 60000.
 * The returned node goes to producer.updateNode. Any other or null monitor type, or a null node,
 * does nothing. Exceptions are logged and never leave execute.
 */
package pw.jalvaro.common.monitor.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.Task;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.method.HttpMonitor;
import pw.jalvaro.common.monitor.method.ThriftMonitor;

public class MonitorTask extends Task
{
    private ServiceNode node;
    
    private String monitorType;
    
    private MonitorLocalCacheProducer producer;
    
    private static final int TIME_OUT = 60000;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorTask.class);
    
    public MonitorTask(MonitorLocalCacheProducer producer, ServiceNode node,
            String monitorType)
    {
        this.producer = producer;
        this.node = node;
        this.monitorType = monitorType;
    }
    
    @Override
    public void execute()
    {
        if (null == node)
        {
            return;
        }
        try
        {
            // Type names match ignoring case, so "REST" also selects the HTTP check.
            if ("rest".equalsIgnoreCase(monitorType))
            {
                HttpMonitor m = new HttpMonitor();
                ServiceNode newNode = m.monitor(node,monitorType,TIME_OUT);
                producer.updateNode(newNode);
            }
            else if ("thrift".equalsIgnoreCase(monitorType)
                     || "innerThrift".equalsIgnoreCase(monitorType))
            {
                ThriftMonitor m = new ThriftMonitor();
                ServiceNode newNode = m.monitor(node,monitorType,TIME_OUT);
                producer.updateNode(newNode);
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getName()
    {
        return "MonitorTask";
    }
    
}
