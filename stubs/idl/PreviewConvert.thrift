/*
 * Stand-in IDL for an outside service's data type, written from its caller
 * (preview/domain/ConvertTaskParser). A document preview conversion task.
 */
namespace java com.huawei.sharedrive.thrift.plugins.preview.convert

struct TConvertTask {
    1: string sourceObjectId,
    2: string sourceFileSuffix,
    3: i64 accountId,
    4: string storageObjectId,
    5: i32 priority
}
