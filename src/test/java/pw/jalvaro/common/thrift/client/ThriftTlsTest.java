/*
 * Runs the liveness echo and the Thrift transports against a server that speaks TLS only and
 * demands a client certificate. The class setup reads key and trust store settings from the TLS
 * resource, starts a thread-pool server on a free loopback port and publishes that port. Both
 * tests connect to it: one through ChechServiceClient, the other through the TransportBuilder and
 * the TTransportManager of a Spring context. The second test also checks that TLS transports
 * refuse a plain server.
 */
package pw.jalvaro.common.thrift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.huawei.sharedrive.thrift.echo.ChechService;

import pw.jalvaro.common.monitor.thrift.client.ChechServiceClient;
import pw.jalvaro.common.monitor.thrift.server.ChechServiceImpl;
import pw.jalvaro.common.thrift.client.pool.TTransportManager;
import pw.jalvaro.core.utils.CommonPropertiesUtils;
import pw.jalvaro.core.utils.EDToolsEnhance;
import pw.jalvaro.test.ThriftTestServer;

/**
 * The liveness echo and the transports in TLS mode (application-tls.properties), against a TLS server
 * that asks for the client's certificate. Runs in a JVM of its own (surefire execution tls-test).
 */
public class ThriftTlsTest
{
    private static TServerSocket socket;
    private static TServer server;
    private static int port;
    
    @BeforeClass
    public static void start() throws Exception
    {
        // Must come before any setting() call, since every store path and password below is read
        // from this resource.
        CommonPropertiesUtils.setResourceName("application-tls.properties");
        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setKeyStore(setting("keystore.path"), password("keystore"), null, "PKCS12");
        params.setTrustStore(setting("truststore.path"), password("truststore"), null, "PKCS12");
        // With client auth required, the handshake fails unless the client presents a certificate
        // that the trust store accepts.
        params.requireClientAuth(true);
        // Port 0 lets the system choose a free port, so parallel runs do not clash; the real
        // number is read back on the next line.
        socket = TSSLTransportFactory.getServerSocket(0, 5000, InetAddress.getByName("127.0.0.1"), params);
        port = socket.getServerSocket().getLocalPort();
        // Publishes the chosen port as the tls.port system property before any Spring context in
        // the tests is built.
        System.setProperty("tls.port", String.valueOf(port));
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // The multiplexed processor routes calls by service name, so clients must use
        // "ChechService" too, as HeartBeatClient does below.
        processor.registerProcessor("ChechService", new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl()));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
        Thread thread = new Thread(server::serve, "tls-test-server");
        // A daemon thread cannot keep the JVM alive if stop() is never reached.
        thread.setDaemon(true);
        thread.start();
        // serve() starts on the other thread, so the setup waits here until the server accepts
        // connections; otherwise the first test could connect too early.
        while (!server.isServing())
        {
            Thread.sleep(10);
        }
    }
    
    private static String setting(String name)
    {
        return CommonPropertiesUtils.getProperty("thrift.ssl." + name);
    }
    
    private static String password(String store)
    {
        // Each store password is kept encoded beside its key under "<store>.password" and
        // "<store>.password.encodekey", and is decoded here.
        return EDToolsEnhance.decode(setting(store + ".password"), setting(store + ".password.encodekey"));
    }
    
    @AfterClass
    public static void stop()
    {
        server.stop();
        socket.close();
    }
    
    @Test
    public void echoAnswersOverTls() throws Exception
    {
        ChechServiceClient client = new ChechServiceClient("127.0.0.1", port, 5000);
        // The client takes TLS mode from the resource set in start(), not from a constructor
        // argument.
        assertTrue(client.isUseSSL());
        assertEquals(0, client.echo());
        client.close();
    }
    
    @Test
    public void tlsTransportsAreBuiltAndHandedOut() throws Exception
    {
        // The plain server, which has no TLS, runs only so the last assertion has a port to be
        // refused on.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/thrift-tls.xml");
            ThriftTestServer plain = new ThriftTestServer(0, "ChechService",
                new ChechService.Processor<ChechService.Iface>(new ChechServiceImpl())))
        {
            TransportBuilder builder = context.getBean(TransportBuilder.class);
            TTransport transport = builder.buildTTransport("127.0.0.1", port);
            assertEquals(0, new HeartBeatClient(transport, "ChechService").echo());
            transport.close();
            
            // The pool builds its connections through the same TLS settings, so its echo must also
            // succeed against the TLS server.
            transport = context.getBean(TTransportManager.class).getTransport();
            assertTrue(transport instanceof org.apache.thrift.transport.hw.TSocket);
            assertEquals(0, new HeartBeatClient(transport, "ChechService").echo());
            transport.close();
            // A TLS transport opened against the plain server fails the handshake and surfaces as
            // TTransportException.
            assertThrows(TTransportException.class, () -> builder.buildTTransport("127.0.0.1", plain.getPort()));
        }
    }
}
