/*
 * Exercises three services on one host and port in turn: it asks the check service for its echo,
 * reports one ServiceNode describing this program through the sync client, then opens a plain
 * transport and lists every job with its counters. Each client is built, used once and closed
 * before the next one is made, so only one connection is open at a time.
 */
package pw.jalvaro.example;

import java.util.Collections;

import com.huawei.sharedrive.common.job.thrift.JobInfo;
import com.huawei.sharedrive.common.job.thrift.JobThriftService;
import com.huawei.sharedrive.thrift.syncnode.ServiceNode;

import pw.jalvaro.common.monitor.thrift.client.ChechServiceClient;
import pw.jalvaro.common.monitor.thrift.client.SyncNodeClient;
import pw.jalvaro.common.thrift.client.BaseThriftClient;

/**
 * Calls the example's Thrift services through the library's clients: the echo, one node sync and
 * the job list. Arguments: [host [port [node name]]].
 */
public final class ExampleClient
{
    /**
     * Passed unchanged as the timeout of all three clients.
     */
    private static final int TIMEOUT = 5000;
    
    private ExampleClient()
    {
    }
    
    public static void main(String[] args)
        throws Exception
    {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 19090;
        
        ChechServiceClient check = new ChechServiceClient(host, port, TIMEOUT);
        System.out.println("echo: " + check.echo());
        check.close();
        
        ServiceNode node = new ServiceNode();
        // This application itself as a uam node, which the monitors check by its echo.
        node.setClusterType("uam");
        node.setClusterId(1);
        node.setName(args.length > 2 ? args[2] : "uam-example");
        node.setManagerIp(host);
        // The port is sent as text, so 19090 goes out as "19090".
        node.setManagerPort(String.valueOf(port));
        node.setRunStatusUpdateTime(System.currentTimeMillis());
        SyncNodeClient sync = new SyncNodeClient(host, port, TIMEOUT);
        sync.syncNode(Collections.singletonList(node));
        sync.close();
        System.out.println("synced node: " + node.getName());
        
        BaseThriftClient base = new BaseThriftClient(host, port, TIMEOUT, "JobThriftService");
        base.open();
        // getProtocol is read only after open, and the generated client works on that protocol, so
        // base stays open until the loop has finished.
        for (JobInfo job : new JobThriftService.Client(base.getProtocol()).listAllJobDetail())
        {
            System.out.println("job " + job.getJobName() + ": state " + job.getState() + ", success "
                + job.getTotalSuccess() + ", failed " + job.getTotalFailed());
        }
        base.close();
    }
}
