/*
 * Carries one cached row between callers and ContextDatabase: the table name picks the table on
 * insert and delete, and the id, which insert does not write, matters only on delete, where it
 * must come from a record read by getRecords.
 */
package velverix.context.database;

/**
 * One row of a ContextDatabase table. The id is the row's own, set when it is read back.
 */
public class CacheRecord {
    private long id;
    private long timestamp;
    private String tableName;
    private int requestType;
    private int apiCallId;
    private String data;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    /**
     * getTime returns the value that setTimestamp stores.
     */
    public long getTime() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    public int getRequestType() { return requestType; }
    public void setRequestType(int requestType) { this.requestType = requestType; }

    public int getApiCallId() { return apiCallId; }
    public void setApiCallId(int apiCallId) { this.apiCallId = apiCallId; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
