/*
 * Checks the syslog clients built by SyslogFactory by sending one message at each of the eight
 * severity levels to receivers bound to the loopback address and comparing the exact wire text.
 * UDP messages are read packet by packet, while TCP messages are read as lines after shutdown
 * closes the sender's connection. Two further cases cover a TCP connect to a port that was just
 * closed: the Syslog call surfaces a SyslogException wrapping the connect failure, and the writer
 * retries once the port it reads has changed. Every receiver uses port 0 and a five second
 * timeout, so the tests do not clash and a missing message fails instead of hanging.
 */
package pw.jalvaro.common.log.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import pw.jalvaro.common.log.syslog.exception.SyslogException;
import pw.jalvaro.common.log.syslog.writer.TCPSyslogWriter;

/**
 * Syslog messages of each level over UDP and TCP to receivers on 127.0.0.1.
 */
public class SyslogTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    
    /** Sends one message of each level, in the order of their codes 0 to 7. */
    private static void eachLevel(Syslog syslog, String text)
    {
        // The order must match the severity codes 0 to 7, because each message's suffix is
        // compared with the priority of the same index.
        List<Consumer<String>> levels = Arrays.<Consumer<String>> asList(syslog::emergency, syslog::alert,
            syslog::critical, syslog::error, syslog::warn, syslog::notice, syslog::info, syslog::debug);
        for (int i = 0; i < levels.size(); i++)
        {
            levels.get(i).accept(text + i);
        }
    }
    
    @Test
    public void udpMessagesOfEachLevel() throws Exception
    {
        try (DatagramSocket receiver = new DatagramSocket(0, LOOPBACK))
        {
            receiver.setSoTimeout(5000);
            // With these arguments the expected UDP text has the local host name and the "|"
            // separator before the message, and no timestamp.
            Syslog syslog = SyslogFactory.getSyslog(SyslogProtocolType.UDP, "127.0.0.1", receiver.getLocalPort(),
                "UTF-8", "|", false, true);
            eachLevel(syslog, "gr\u00fc\u00df ");
            String host = InetAddress.getLocalHost().getHostName();
            for (int level = 0; level < 8; level++)
            {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                receiver.receive(packet);
                // The priority is 40 plus the severity code, so emergency arrives as <40> and
                // debug as <47>; the umlaut and sharp s check that the message is encoded as
                // UTF-8.
                assertEquals("<" + (40 + level) + ">" + host + "|gr\u00fc\u00df " + level,
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            syslog.shutdown();
        }
    }
    
    @Test
    public void tcpMessagesOfEachLevelAndARefusedPort() throws Exception
    {
        try (ServerSocket receiver = new ServerSocket(0, 50, LOOPBACK))
        {
            receiver.setSoTimeout(5000);
            // With no separator and these flags, the TCP lines are expected to carry a timestamp
            // and no host name.
            Syslog syslog = SyslogFactory.getSyslog(SyslogProtocolType.TCP, "127.0.0.1", receiver.getLocalPort(),
                "UTF-8", null, true, false);
            eachLevel(syslog, "tcp message ");
            // Shutdown comes before accept, and the messages wait in the socket backlog; closing
            // the sender ends the stream, so readLines returns instead of waiting for the timeout.
            syslog.shutdown();
            List<String> lines;
            // the persistent connection carries every message
            try (Socket client = receiver.accept())
            {
                client.setSoTimeout(5000);
                lines = IOUtils.readLines(client.getInputStream(), StandardCharsets.UTF_8);
            }
            assertEquals(8, lines.size());
            for (int level = 0; level < 8; level++)
            {
                // The timestamp pattern is a capitalised three-letter month, a day padded with a
                // space, and a time in hh:mm:ss.
                assertTrue(lines.get(level), lines.get(level)
                    .matches("<" + (40 + level) + ">[A-Z][a-z]{2} [ 1-3]\\d \\d\\d:\\d\\d:\\d\\d tcp message " + level));
            }
        }
        
        // The socket is bound to obtain a free port and closed at once, so a later connect there
        // is expected to be refused.
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0, 1, LOOPBACK))
        {
            closedPort = gone.getLocalPort();
        }
        Syslog refused = SyslogFactory.getSyslog(SyslogProtocolType.TCP, "127.0.0.1", closedPort, "UTF-8", "|", true, true);
        SyslogException e = assertThrows(SyslogException.class, () -> refused.error("nobody listens"));
        // The assertion message prints the actual cause if it is not a ConnectException.
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.net.ConnectException);
    }
    
    @Test
    public void tcpWriteRetriesARefusedConnect() throws Exception
    {
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0, 1, LOOPBACK))
        {
            closedPort = gone.getLocalPort();
        }
        try (ServerSocket receiver = new ServerSocket(0, 50, LOOPBACK))
        {
            receiver.setSoTimeout(5000);
            // the first connect goes to the closed port, the retry to the receiver
            TCPSyslogWriter writer = new TCPSyslogWriter(new TCPNetConfig("127.0.0.1", closedPort, "UTF-8")
            {
                @Override
                public int getPort()
                {
                    // The first call returns the closed port and then switches the config to the
                    // receiver, so every later read of the port leads to the live socket.
                    int port = super.getPort();
                    setPort(receiver.getLocalPort());
                    return port;
                }
            });
            // The write succeeds only if the writer reconnects after the refused first attempt and
            // reads the port again.
            writer.write("after a retry".getBytes(StandardCharsets.UTF_8));
            // Shutdown closes the connection, which ends the stream the receiver reads.
            writer.shutdown();
            try (Socket client = receiver.accept())
            {
                assertEquals("after a retry", IOUtils.readLines(client.getInputStream(), StandardCharsets.UTF_8).get(0));
            }
        }
    }
}
