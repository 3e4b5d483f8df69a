/*
 * Converts conversion tasks and access keys between Thrift objects and protobuf bytes. Decoding
 * copies the given slice into a ByteString, parses a PConvertTask or PAccessKey message and copies
 * each field into a new Thrift object. Encoding fills a protobuf builder from the getters and
 * serialises it. TConvertTask and ConvertTask encode the same five fields into the same message,
 * so bytes written from either can be read back with bytesToTConvertTask.
 */
package pw.jalvaro.common.preview.domain;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.sharedrive.protobuf.preview.convert.PreviewConvertProtos;
import com.huawei.sharedrive.thrift.plugins.cluster.TAccessKey;
import com.huawei.sharedrive.thrift.plugins.preview.convert.TConvertTask;

/**
 * Convert Task parser
 */
public final class ConvertTaskParser {
    private ConvertTaskParser() {
    };

    /**
     * convert bytes stream to TConvertTask
     * 
     * @param data
     * @param offset
     * @param length
     * @return
     * @throws InvalidProtocolBufferException
     */
    public static TConvertTask bytesToTConvertTask(byte[] data, int offset, int length)
            throws InvalidProtocolBufferException {
        // Only the length bytes starting at offset are parsed, so a message can sit inside a
        // larger buffer.
        ByteString bs = ByteString.copyFrom(data, offset, length);
        // Malformed bytes throw InvalidProtocolBufferException; fields absent from the message
        // come back as protobuf defaults rather than null.
        PreviewConvertProtos.PConvertTask node = PreviewConvertProtos.PConvertTask.parseFrom(bs);
        TConvertTask task = new TConvertTask();

        task.setSourceObjectId(node.getSourceObjectId());
        task.setSourceFileSuffix(node.getSourceFileSuffix());
        task.setAccountId(node.getAccountId());
        task.setStorageObjectId(node.getStorageObjectId());
        task.setPriority(node.getPriority());
        return task;
    }

    /**
     * convert TConvertTask to bytes stream
     * 
     * @param task
     * @return
     */
    public static byte[] tConvertTaskToBytes(TConvertTask task) {
        PreviewConvertProtos.PConvertTask.Builder nodeBuilder = PreviewConvertProtos.PConvertTask.newBuilder();
        // Protobuf builder setters reject null, so a task whose string fields are unset fails here
        // with a NullPointerException before any bytes are produced.
        nodeBuilder.setSourceObjectId(task.getSourceObjectId());
        nodeBuilder.setSourceFileSuffix(task.getSourceFileSuffix());
        nodeBuilder.setAccountId(task.getAccountId());
        nodeBuilder.setStorageObjectId(task.getStorageObjectId());
        nodeBuilder.setPriority(task.getPriority());
        return nodeBuilder.build().toByteArray();
    }

    /**
     * convert ConvertTask to bytes stream
     * 
     * @param task
     * @return
     */
    public static byte[] convertTaskToBytes(ConvertTask task) {
        PreviewConvertProtos.PConvertTask.Builder nodeBuilder = PreviewConvertProtos.PConvertTask.newBuilder();
        // Field for field the same encoding as tConvertTaskToBytes, with the same null rule for
        // string fields.
        nodeBuilder.setSourceObjectId(task.getSourceObjectId());
        nodeBuilder.setSourceFileSuffix(task.getSourceFileSuffix());
        nodeBuilder.setAccountId(task.getAccountId());
        nodeBuilder.setStorageObjectId(task.getStorageObjectId());
        nodeBuilder.setPriority(task.getPriority());
        return nodeBuilder.build().toByteArray();
    }

    /**
     * convert bytes stream to TAccessKey
     * 
     * @param data
     * @param offset
     * @param length
     * @return
     * @throws InvalidProtocolBufferException
     */
    public static TAccessKey bytesToTAccessKey(byte[] data, int offset, int length)
            throws InvalidProtocolBufferException {
        ByteString bs = ByteString.copyFrom(data, offset, length);
        PreviewConvertProtos.PAccessKey node = PreviewConvertProtos.PAccessKey.parseFrom(bs);
        TAccessKey accessKey = new TAccessKey();

        accessKey.setId(node.getId());
        accessKey.setSecretKey(node.getSecretKey());
        return accessKey;
    }

    /**
     * domain object to bytes stream
     * 
     * @param accessKey
     * @return
     */
    public static byte[] tAccessKeyToBytes(TAccessKey accessKey) {
        // The output can be read back with bytesToTAccessKey, which restores only the id and
        // secret key.
        PreviewConvertProtos.PAccessKey.Builder nodeBuilder = PreviewConvertProtos.PAccessKey.newBuilder();
        nodeBuilder.setId(accessKey.getId());
        nodeBuilder.setSecretKey(accessKey.getSecretKey());
        return nodeBuilder.build().toByteArray();
    }

}
