/*
 * Stand-in IDL for an outside service, written from its callers
 * (monitor/thrift/server/ChechServiceImpl, monitor/thrift/client/ChechServiceClient,
 * thrift/client/HeartBeatClient). Liveness check: echo answers 0.
 */
namespace java com.huawei.sharedrive.thrift.echo

service ChechService {
    i32 echo()
}
