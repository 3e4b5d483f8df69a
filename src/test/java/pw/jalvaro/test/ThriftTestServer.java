/*
 * Starts a Thrift thread-pool server on the loopback address inside the constructor, routes calls
 * by service name to the given processors, and returns only once the server is serving. close
 * stops it. Tests that ask for port 0 learn the bound port from getPort.
 */
package pw.jalvaro.test;

import java.io.Closeable;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * The host application's part for the tests: serves Thrift processors under their multiplexed
 * names on 127.0.0.1, framed, as the library's clients call them.
 */
public class ThriftTestServer implements Closeable
{
    private final TServerTransport serverTransport;
    
    private final TServer server;
    
    private final int port;
    
    /**
     * @param port the port, 0 for a free one
     * @param namesAndProcessors service name, processor, service name, processor, ...
     */
    public ThriftTestServer(int port, Object... namesAndProcessors) throws Exception
    {
        TServerSocket socket = new TServerSocket(new java.net.InetSocketAddress("127.0.0.1", port));
        this.serverTransport = socket;
        // The port is read back from the bound socket, so asking for port 0 yields the real free
        // port.
        this.port = socket.getServerSocket().getLocalPort();
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // Arguments come in name, processor pairs. A wrong order gives a ClassCastException, and
        // an odd count gives an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndProcessors.length; i += 2)
        {
            processor.registerProcessor((String)namesAndProcessors[i], (TProcessor)namesAndProcessors[i + 1]);
        }
        // The framed transport must match what the clients use, and the pool runs between 2 and 16
        // worker threads.
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport).processor(processor)
            .transportFactory(new TFramedTransport.Factory()).minWorkerThreads(2).maxWorkerThreads(16));
        Thread thread = new Thread(server::serve, "thrift-test-server-" + this.port);
        // The thread is a daemon, so a server that is never closed does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        while (!server.isServing())
        {
            Thread.sleep(10);
        }
    }
    
    public int getPort()
    {
        return port;
    }
    
    @Override
    public void close()
    {
        server.stop();
        serverTransport.close();
    }
}
