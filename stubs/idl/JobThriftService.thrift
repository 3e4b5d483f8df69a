/*
 * Stand-in IDL for an outside service interface, written from its caller
 * (job/manage/thrift/JobThriftServiceImpl). Remote job management: create, list, start, stop
 * and update jobs and list their execution records. Failures travel as plain TException.
 */
namespace java com.huawei.sharedrive.common.job.thrift

struct JobInfo {
    1: string jobName,
    2: string model,
    3: string description,
    4: i32 state,
    5: string beanName,
    6: string parameter,
    7: i32 jobType,
    8: i32 recordNumber,
    9: bool pauseAble,
    10: string changeAbleProperties,
    11: string cron,
    12: i32 threadNumber,
    13: i64 totalSuccess,
    14: i64 totalFailed,
    15: bool lastResult
}

struct ThriftJobExecuteRecord {
    1: string jobName,
    2: bool isSuccess,
    3: i64 times,
    4: i64 executeTime,
    5: string executeMachine,
    6: string output
}

service JobThriftService {
    JobInfo createJob(1: JobInfo jobInfo),
    list<JobInfo> listAllJobDetail(),
    list<ThriftJobExecuteRecord> listJobExecuteRecord(1: JobInfo jobInfo),
    void startJob(1: JobInfo jobInfo),
    void stopJob(1: JobInfo jobInfo),
    void updateJob(1: string jobName, 2: JobInfo jobInfo)
}
