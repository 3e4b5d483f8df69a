/*
 * Holds outgoing mail-server settings and converts them to and from a flat list of SystemConfig
 * id/value pairs whose ids start with "mailServer.". buildMailServer fills the fields from such a
 * list, with defaults of port 465, security "ssl", SSL port 465 and auth off. toConfigItem writes
 * every field back as a string. Validation annotations bound the server, the sender fields, the
 * test address, the user name and the password.
 */
package pw.jalvaro.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Digits;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailServer extends BasicConfig {
    private static final long serialVersionUID = 7262951783263649125L;

    @NotNull
    @Size(min = 1, max = 255)
    private String server;

    @NotNull
    @Min(value = 1)
    @Digits(integer = 10, fraction = 0)
    private int port;

    @NotNull
    @Size(min = 6, max = 255)
    private String senderMail;

    @NotNull
    @Size(min = 1, max = 255)
    private String senderName;

    /**
     * Optional, unlike the sender fields, but capped at 255 characters.
     */
    @Size(max = 255)
    private String testMail;

    //发送安全方式，默认ssl
    private String mailSecurity;

    // 邮件发送服务器是否启用认证
    private boolean enableAuth;

    // 用户名
    @Size(max = 255)
    private String authUsername;

    // 密码
    @Size(max = 64)
    private String authPassword;

    /**
     * Stored under "mailServer.authPassword.key"; it has no validation bounds.
     */
    private String authPasswordKey;

    /**
     * SSL端口
     */
    @Digits(integer = 10, fraction = 0)
    private int sslPort;

    public String getMailSecurity() {
		return mailSecurity;
	}

	public void setMailSecurity(String mailSecurity) {
		this.mailSecurity = mailSecurity;
	}

	/**
	 * Created for AppBasicConfig, so this class's log lines appear under that logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AppBasicConfig.class);

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSenderMail() {
        return senderMail;
    }

    public void setSenderMail(String senderMail) {
        this.senderMail = senderMail;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isEnableAuth() {
        return enableAuth;
    }

    public void setEnableAuth(boolean enableAuth) {
        this.enableAuth = enableAuth;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getAuthPasswordKey() {
        return authPasswordKey;
    }

    public void setAuthPasswordKey(String authPasswordKey) {
        this.authPasswordKey = authPasswordKey;
    }

    public int getSslPort() {
        return sslPort;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public String getTestMail() {
        return testMail;
    }

    public void setTestMail(String testMail) {
        this.testMail = testMail;
    }

    /**
     * Numbers and the flag are written with String.valueOf, so port 465 gives "465" and auth off
     * gives "false". The app id is not written as an entry.
     */
    public List<SystemConfig> toConfigItem() {
        List<SystemConfig> list = new ArrayList<SystemConfig>(7);
        list.add(new SystemConfig(getAppId(), "mailServer.server", server));
        list.add(new SystemConfig(getAppId(), "mailServer.port", String.valueOf(port)));
        list.add(new SystemConfig(getAppId(), "mailServer.senderMail", senderMail));
        list.add(new SystemConfig(getAppId(), "mailServer.senderName", senderName));
        list.add(new SystemConfig(getAppId(), "mailServer.testMail", testMail));

        list.add(new SystemConfig(getAppId(), "mailServer.mailSecurity", mailSecurity));
        list.add(new SystemConfig(getAppId(), "mailServer.sslPort", String.valueOf(sslPort)));

        list.add(new SystemConfig(getAppId(), "mailServer.enableAuth", String.valueOf(enableAuth)));
        list.add(new SystemConfig(getAppId(), "mailServer.authUsername", authUsername));
        list.add(new SystemConfig(getAppId(), "mailServer.authPassword", authPassword));
        // 无密钥时写入空串
        list.add(new SystemConfig(getAppId(), "mailServer.authPassword.key", authPasswordKey == null ? "" : authPasswordKey));
        return list;
    }

    public static MailServer buildMailServer(List<SystemConfig> itemList) {
        // A null list throws NullPointerException in the loop below; an empty list yields an
        // object with only defaults and null text fields.
        Map<String, String> map = new HashMap<String, String>(10);

        for (SystemConfig configItem : itemList) {
            map.put(configItem.getId(), configItem.getValue());
        }

        try {
            MailServer mailServer = new MailServer();
            mailServer.server = map.get("mailServer.server");
            // A missing port gives 465; a non-numeric value throws NumberFormatException, which is
            // handled below.
            mailServer.port = map.get("mailServer.port") == null ? 465 : Integer.parseInt(map.get("mailServer.port"));
            mailServer.senderMail = map.get("mailServer.senderMail");
            mailServer.senderName = map.get("mailServer.senderName");
            mailServer.testMail = map.get("mailServer.testMail");

            // Only a missing id gives "ssl"; an empty stored value is kept as "".
            mailServer.mailSecurity = map.get("mailServer.mailSecurity") == null ? "ssl" : map.get("mailServer.mailSecurity");
            mailServer.sslPort = map.get("mailServer.sslPort") == null ? 465 : Integer.parseInt(map.get("mailServer.sslPort"));

            // Boolean.parseBoolean is true only for "true", in any case, so any other value turns
            // auth off.
            mailServer.enableAuth = map.get("mailServer.enableAuth") == null ? false : Boolean.parseBoolean(map.get("mailServer.enableAuth"));
            mailServer.authUsername = map.get("mailServer.authUsername");
            mailServer.authPassword = map.get("mailServer.authPassword");
            // An absent key reads as null, but the "" that toConfigItem writes for a null key
            // reads back as "".
            mailServer.authPasswordKey = map.get("mailServer.authPassword.key");

            mailServer.setAppId(map.get("sys.config.common.appid"));

            return mailServer;
        } catch(NumberFormatException e) {
            // The error is logged and the same exception is rethrown, so no partly built object
            // escapes.
            LOGGER.error("NumberFormatException", e);
            throw e;
        }
    }
}
