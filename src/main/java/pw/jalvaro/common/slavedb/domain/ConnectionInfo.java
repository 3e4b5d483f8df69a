/*
 * Mutable bean holding the four JDBC settings. Nothing is checked or derived, and the password is
 * held as a String for as long as the object lives.
 */
package pw.jalvaro.common.slavedb.domain;

/**
 * JDBC settings for a direct connection to a slave database: URL, driver class, user and the
 * decrypted password.
 */
public class ConnectionInfo {

    /**
     * JDBC URL
     */
    private String url;

    /**
     * JDBC driver class name
     */
    private String driverClassName;

    /**
     * database user name
     */
    private String username;

    /**
     * database password, in clear text
     */
    private String password;

    /**
     * Named getURL and setURL, so JavaBeans introspection exposes the property as URL, not url,
     * because names that start with two capitals are not decapitalized.
     */
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
