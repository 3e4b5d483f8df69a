/*
 * Reads JMX MBean attributes and looks up MBeans through one cached MBeanServer. getMBeanServer
 * resolves the server on first use: it takes the first server known to MBeanServerFactory, or the
 * platform server if none is found. getAttribute and queryMBeans parse the given name string into
 * an ObjectName and then delegate to that server. The field is transient, so a deserialized reader
 * starts with null and resolves the server again on its first call.
 */
package pw.jalvaro.common.tomcat.monitor;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXReader implements Serializable
{
    private static final long serialVersionUID = -8119979717295790286L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JMXReader.class);
    
    /**
     * Null means "not yet resolved"; it is not serialized, so every deserialized copy looks the
     * server up again.
     */
    private transient MBeanServer server = null;
    
    public MBeanServer getMBeanServer()
    {
        if (null == server)
        {
            // A null agent id asks for servers from every agent; the list is fetched a second time
            // below to take its first entry.
            if (MBeanServerFactory.findMBeanServer(null).size() > 0)
            {
                server = MBeanServerFactory.findMBeanServer(null).get(0);
                LOGGER.info("Using existing MBeanServer.");
            }
            else
            {
                server = ManagementFactory.getPlatformMBeanServer();
                LOGGER.info("Creating MBeanServer.");
            }
        }
        return server;
    }
    
    public Object getAttribute(String objectName, String attribute) throws MalformedObjectNameException,
        AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException
    {
        return getMBeanServer().getAttribute(new ObjectName(objectName), attribute);
    }
    
    /**
     * A pattern name with wildcards returns every matching MBean; the null query expression adds
     * no further filter, and a malformed string fails before the server is touched.
     */
    public Set<ObjectInstance> queryMBeans(String objectNameStr) throws MalformedObjectNameException
    {
        ObjectName objectName = new ObjectName(objectNameStr);
        return getMBeanServer().queryMBeans(objectName, null);
    }
}
