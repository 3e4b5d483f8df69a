/*
 * Bundles the configured processors into one multiplexed processor and serves it with framed
 * transport from a thread pool server on a background daemon thread. host, port and processors
 * must be set before start. start binds the socket itself, so a port already in use fails there
 * with TTransportException. serve then runs on its own thread and start returns at once. stop ends
 * the server that start built.
 */
package pw.jalvaro.example;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host application's part: serves the library's Thrift services under their multiplexed names
 * on one framed port, started and stopped with the Spring context.
 */
public class ThriftServiceHost
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ThriftServiceHost.class);
    
    private String host;
    
    private int port;
    
    private Map<String, TProcessor> processors;
    
    private TServer server;
    
    public void start()
        throws TTransportException
    {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // Each map key becomes the service name that clients must use; an empty map starts a
        // server that knows no service.
        for (Map.Entry<String, TProcessor> entry : processors.entrySet())
        {
            processor.registerProcessor(entry.getKey(), entry.getValue());
        }
        server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress(host,
            port))).processor(processor).transportFactory(new TFramedTransport.Factory()));
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                server.serve();
            }
        }, "thrift-service-host");
        // As a daemon, the serving thread does not keep the JVM alive, so something else must keep
        // the process running.
        thread.setDaemon(true);
        thread.start();
        LOGGER.info("thrift services " + processors.keySet() + " on " + host + ":" + port);
    }
    
    public void stop()
    {
        server.stop();
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    public void setProcessors(Map<String, TProcessor> processors)
    {
        this.processors = processors;
    }
}
