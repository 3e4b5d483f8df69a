/*
 * Adapts the generated ChechService client to its Iface for heartbeat checks. The constructor
 * builds a binary protocol multiplexed by service name over the given transport. echo forwards
 * each call unchanged, any TException included.
 */
package pw.jalvaro.common.thrift.client;

import com.huawei.sharedrive.thrift.echo.ChechService;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

public final class HeartBeatClient implements ChechService.Iface {
    private ChechService.Client client;

    /**
     * The transport is not opened here.
     */
    public HeartBeatClient(TTransport transport, String serviceName) {
        TProtocol protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport),
            serviceName);
        client = new ChechService.Client(protocol);
    }

    /**
     * @see com.huawei.sharedrive.thrift.echo.ChechService.Iface#echo()
     */
    public int echo()
        throws TException {
        return client.echo();
    }
}
