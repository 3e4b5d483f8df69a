/*
 * Mutable holder describing one conversion job: the source object to convert, its file suffix, the
 * owning account, a storage object reference and a scheduling priority.
 * ConvertTaskParser.convertTaskToBytes serialises it into the same protobuf message used for
 * TConvertTask.
 */
package pw.jalvaro.common.preview.domain;

/**
 * ConvertTask
 */
public class ConvertTask {

    // low priority
    public static final int PRIORITY_LOW = 3;

    // high priority
    public static final int PRIORITY_HIGH = 6;

    // source object id
    private String sourceObjectId;

    // source file name suffix
    private String sourceFileSuffix;

    // account id
    private long accountId;

    // unique reference for a storage object
    private String storageObjectId;

    // priority
    private int priority;

    public String getSourceObjectId() {
        return sourceObjectId;
    }

    public void setSourceObjectId(String sourceObjectId) {
        this.sourceObjectId = sourceObjectId;
    }

    public String getSourceFileSuffix() {
        return sourceFileSuffix;
    }

    public void setSourceFileSuffix(String sourceFileSuffix) {
        this.sourceFileSuffix = sourceFileSuffix;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getStorageObjectId() {
        return storageObjectId;
    }

    public void setStorageObjectId(String storageObjectId) {
        this.storageObjectId = storageObjectId;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * No range check is made, so any int is stored, not only PRIORITY_LOW or PRIORITY_HIGH.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

}
