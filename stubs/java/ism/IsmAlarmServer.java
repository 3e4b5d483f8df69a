/*
 * Stand-in for the outside ISM alarm server (CseAlarmService), which AlarmHelper reports alarms
 * to through AlarmServiceClient: plain socket, binary protocol, no framing, no multiplexing. It
 * logs each AlarmAffairReport it receives, keeps it in a list and answers ALARM_PUT_RETURN_OK.
 */
package ism;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;
import com.huawei.sharedrive.thrift.alarm.CSE_ALARM_PUT_RETURN;
import com.huawei.sharedrive.thrift.alarm.CseAlarmService;

/**
 * Start: {@code IsmAlarmServer [port [bindAddress]]}, by default port 10700 on 127.0.0.1. In a
 * test: {@code new IsmAlarmServer("127.0.0.1", 0).start()} serves on a free port in the
 * background; {@link #getReports()} gives what has arrived.
 */
public class IsmAlarmServer implements CseAlarmService.Iface, Closeable {

    public static final int DEFAULT_PORT = 10700;

    private final List<AlarmAffairReport> reports = new CopyOnWriteArrayList<AlarmAffairReport>();

    private final TServerSocket socket;

    private final TServer server;

    public IsmAlarmServer(String bindAddress, int port) throws TTransportException {
        socket = new TServerSocket(new InetSocketAddress(bindAddress, port));
        server = new TSimpleServer(new TServer.Args(socket)
            .processor(new CseAlarmService.Processor<CseAlarmService.Iface>(this)));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String bindAddress = args.length > 1 ? args[1] : "127.0.0.1";
        IsmAlarmServer ism = new IsmAlarmServer(bindAddress, port);
        System.out.println("ISM alarm server stand-in listening on " + bindAddress + ":" + ism.getPort());
        ism.server.serve();
    }

    /**
     * Serves on a daemon thread; returns once the server accepts connections.
     */
    public IsmAlarmServer start() throws InterruptedException {
        Thread thread = new Thread(server::serve, "ism-alarm-server-" + getPort());
        thread.setDaemon(true);
        thread.start();
        while (!server.isServing()) {
            Thread.sleep(5);
        }
        return this;
    }

    @Override
    public CSE_ALARM_PUT_RETURN PutAlarm(AlarmAffairReport alarm) {
        System.out.println("ISM alarm server stand-in received " + alarm);
        reports.add(alarm);
        return CSE_ALARM_PUT_RETURN.ALARM_PUT_RETURN_OK;
    }

    /**
     * The reports received so far, oldest first.
     */
    public List<AlarmAffairReport> getReports() {
        return new ArrayList<AlarmAffairReport>(reports);
    }

    public int getPort() {
        return socket.getServerSocket().getLocalPort();
    }

    @Override
    public void close() {
        server.stop();
        socket.close();
    }
}
