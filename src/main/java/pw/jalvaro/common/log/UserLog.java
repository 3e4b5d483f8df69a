/*
 * Mutable record of one operation log entry. Most accessors are plain. createdAt is copied on the
 * way in and on the way out, so no caller can change the stored Date through a reference it holds.
 */
package pw.jalvaro.common.log;

import java.util.Date;

/**
 * 操作日志记录
 */
public class UserLog {

	private String id;
	/**
	 * Primitive fields such as userId, level, type and tableSuffix read as 0 until set, so 0
	 * cannot be told apart from unset.
	 */
	private long userId;
	private String loginName;
	private byte level;
	private int type;
	private Date createdAt;
	private String clientAddress;
	private String clientOS;
	private String clientVersion;
	private String clientDeviceName;
	private String clientDeviceSN;
	private String detail;
	/**
	 * A Byte wrapper, so unlike level it can be null when no client type was recorded.
	 */
	private Byte clientType; // pc,web,android,ios
	private String appId;
	private String keyword;
	private int tableSuffix;

	public String getAppId() {
		return appId;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public String getClientDeviceName() {
		return clientDeviceName;
	}

	public String getClientDeviceSN() {
		return clientDeviceSN;
	}

	public String getClientOS() {
		return clientOS;
	}

	public Byte getClientType() {
		return clientType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public Date getCreatedAt() {
		// Returns a clone, so changing the returned Date leaves this entry's timestamp unchanged.
		// A null stays null.
		return createdAt == null ? null : (Date) createdAt.clone();
	}

	public String getDetail() {
		return detail;
	}

	public String getId() {
		return id;
	}

	public String getKeyword() {
		return keyword;
	}

	public byte getLevel() {
		return level;
	}
	public String getLoginName() {
		return loginName;
	}

	public int getTableSuffix() {
		return tableSuffix;
	}

	public int getType() {
		return type;
	}

	public long getUserId() {
		return userId;
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setClientDeviceName(String clientDeviceName) {
		this.clientDeviceName = clientDeviceName;
	}

	public void setClientDeviceSN(String clientDeviceSN) {
		this.clientDeviceSN = clientDeviceSN;
	}

	public void setClientOS(String clientOS) {
		this.clientOS = clientOS;
	}

	public void setClientType(Byte clientType) {
		this.clientType = clientType;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setCreatedAt(Date createdAt) {
		// Stores a copy, so later changes to the caller's Date don't reach this entry.
		this.createdAt = createdAt == null ? null : (Date) createdAt.clone();
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setTableSuffix(int tableSuffix) {
		this.tableSuffix = tableSuffix;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

}
