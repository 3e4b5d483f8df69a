/*
 * Stand-in IDL for an outside service (the alarm server), written from its callers
 * (alarm/AlarmServiceClient, alarm/AlarmHelper, alarm/Alarm). PutAlarm takes one alarm report
 * and answers whether the server accepted it.
 */
namespace java com.huawei.sharedrive.thrift.alarm

enum CSE_ALARM_PUT_RETURN {
    ALARM_PUT_RETURN_OK = 0
}

struct AlarmAffairReport {
    1: string m_strAlarmID,
    2: i32 m_iAlarmType,
    3: i32 m_iAlarmLevel,
    4: string m_strServiceName,
    5: string m_strHostName,
    6: string m_strParamterValue,
    /* report time, seconds since the epoch */
    7: i64 m_lTime,
    /* time the alarm was cleared, seconds since the epoch; set on recover reports */
    8: i64 m_lRestoreTime
}

service CseAlarmService {
    CSE_ALARM_PUT_RETURN PutAlarm(1: AlarmAffairReport alarm)
}
