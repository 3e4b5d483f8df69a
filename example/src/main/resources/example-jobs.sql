-- The jobs the example runs, stored as running (state 1) Cron jobs (job type 0); kept when they are
-- there already.
INSERT IGNORE INTO system_job_definition (model, job_name, description, bean_name, parameter, state, job_type,
    record_number, pause_able, cron)
VALUES
    ('example', 'clearRedundantJobExecuteRecord', 'keeps the newest records of each job',
        'clearRedundantJobExecuteRecordJob', 'example', 1, 0, 10, 1, '0/20 * * * * ?'),
    ('example', 'autoRecoverAlarm', 'recovers alarms whose cycle has passed', 'autoRecoverTask', NULL, 1, 0, 10, 1,
        '0/30 * * * * ?'),
    ('example', 'monitorProducer', 'probes the stored nodes', 'monitorLocalCacheProducer', NULL, 1, 0, 10, 1,
        '0/15 * * * * ?'),
    ('example', 'jvmThreads', 'alarms when the JVM runs too many threads', 'jvmThreadMonitor', NULL, 1, 0, 10, 1,
        '0/15 * * * * ?');
INSERT IGNORE INTO system_job_runtime_info (model, job_name)
VALUES ('example', 'clearRedundantJobExecuteRecord'), ('example', 'autoRecoverAlarm'), ('example', 'monitorProducer'),
    ('example', 'jvmThreads');
