/*
 * Raises a database-exhaustion alarm when DBCP cannot hand out a connection, then lets the
 * original failure reach the caller. getConnection delegates to BasicDataSource. On SQLException
 * it walks the cause chain for a NoSuchElementException whose message contains the configured
 * keyword. The first match fetches the named alarm bean through the injected AlarmHelper and sends
 * it as an error. Without a helper nothing is checked.
 */
package pw.jalvaro.common.alarm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.apache.commons.dbcp.BasicDataSource;

import pw.jalvaro.common.alarm.common.DBExhaustAlarm;

public class AlarmAbleDataSource extends BasicDataSource {
    
    private String exceptionKeyWord;
    
    private AlarmHelper alarmHelper;
    
    private static final String DB_EXHAUST_ALARM_NAME = "dbExhaustAlarm";

    public String getExceptionKeyWord() {
        return exceptionKeyWord;
    }

    public void setExceptionKeyWord(String exceptionKeyWord) {
        this.exceptionKeyWord = exceptionKeyWord;
    }

    public AlarmHelper getAlarmHelper() {
        return alarmHelper;
    }

    public void setAlarmHelper(AlarmHelper alarmHelper) {
        this.alarmHelper = alarmHelper;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            return super.getConnection();
        } catch (SQLException e) {
            // The check runs before the rethrow, so the caller gets the same exception object
            // after any alarm is sent.
            checkPoolExhausted(e);
            throw e;
        }
    }

    private void checkPoolExhausted(Throwable exp) {
        if (alarmHelper == null) {
            return;
        }
        if (exp instanceof NoSuchElementException && exp.getMessage() != null
                && exp.getMessage().indexOf(exceptionKeyWord) >= 0) {
            DBExhaustAlarm alarm =
                    (DBExhaustAlarm) alarmHelper.findAlarm(DB_EXHAUST_ALARM_NAME);
            if (null == alarm) {
                return;
            }
            alarm.setLastAlarmTime(System.currentTimeMillis());
            alarm.setAlarmType(AlarmType.ERROR);
            alarmHelper.sendAlarm(alarm);
            return;
        }
        if (exp.getCause() != null) { // NOPMD
            checkPoolExhausted(exp.getCause()); // NOPMD
        }
    }

}
