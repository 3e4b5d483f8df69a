/*
 * Answers a Thrift echo check. Each call logs the request at info level, logs it again at debug
 * level when that is enabled, and then returns the constant 0.
 */
package pw.jalvaro.common.monitor.thrift.server;

import com.huawei.sharedrive.thrift.echo.ChechService;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("chechService")
public class ChechServiceImpl implements ChechService.Iface {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ChechServiceImpl.class);
    
    @Override
    public int echo() throws TException {
        
        LOGGER.info("Receive Check Request.");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Recive Check Request.");
        }
        return 0;
    }
    
}
