/*
 * Sends one alarm report to the alarm service over Thrift. setAlarmAffairReport stores the report,
 * and report() delivers it on a new socket with the binary protocol, closing the socket
 * afterwards. A non-OK return code and any Thrift failure are only logged, so callers never learn
 * of a failed delivery through an exception.
 */
package pw.jalvaro.common.alarm;

import com.huawei.sharedrive.thrift.alarm.AlarmAffairReport;
import com.huawei.sharedrive.thrift.alarm.CSE_ALARM_PUT_RETURN;
import com.huawei.sharedrive.thrift.alarm.CseAlarmService;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmServiceClient {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AlarmServiceClient.class);

    private AlarmAffairReport localAlarm;

    private String ip;

    private int port;

    public AlarmServiceClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void report() throws TException {
    	reportAlarm(localAlarm);
    }
    
    public void setAlarmAffairReport(AlarmAffairReport alarm) {
    	localAlarm = alarm;
    }

    private void reportAlarm(AlarmAffairReport alarm) throws TException {
    	 TSocket transport = null;
         try {
             // The timeout is 10000 ms, so an unresponsive server can hold the calling thread for
             // about ten seconds on connect or on a read.
             transport = new TSocket(ip, port, 10000);
             TBinaryProtocol protocol = new TBinaryProtocol(transport);
             transport.open();
             CseAlarmService.Client client = new CseAlarmService.Client(protocol);
             CSE_ALARM_PUT_RETURN ret = client.PutAlarm(alarm);
             if (ret != CSE_ALARM_PUT_RETURN.ALARM_PUT_RETURN_OK) {
                 StringBuffer msg = new StringBuffer();
                 // The alarm's parameter value is logged with the return code so a rejected report
                 // can be matched to its source.
                 msg.append(
                         "Alarm notification to ISM server.Server returned an error. return =")
                         .append(ret).append(" : alarm info =")
                         .append(alarm.getM_strParamterValue());
                 LOGGER.error(msg.toString());
             }
         } catch (TException e) {
             LOGGER.error("Alarm notification to ISM server failed:"+ip,
                  e);
         } finally {
             if (null != transport ) {
                 transport.close();
             }
         }
    }

}
