/*
 * Stand-in IDL for an outside service's data type, written from its caller
 * (preview/domain/ConvertTaskParser). An access key id with its secret.
 */
namespace java com.huawei.sharedrive.thrift.plugins.cluster

struct TAccessKey {
    1: string id,
    2: string secretKey
}
