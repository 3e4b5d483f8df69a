/*
 * Holds domain-controller and LDAP connection settings and converts them to and from a flat list
 * of SystemConfig id/value pairs whose ids are "ldapConfig." plus the field name. buildLdapConfig
 * reads such a list into the fields and toConfigItem writes them back. The controller servers
 * travel as numbered ids "ldapConfig.domainControlServer.1", ".2" and so on. getCurrentIndex picks
 * a random server slot until an index is set explicitly.
 */
package pw.jalvaro.common.domain;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Digits;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapDomainConfig extends BasicConfig {

    /**
     * Every stored id is this prefix, a dot and the field name, for example "ldapConfig.ldapPort".
     */
    public static final String LDAP_DOMAIN_CONFIG_PREFIX = "ldapConfig";

    /**
     * Well-known Active Directory attribute name for the login name; the next three give the
     * display name, mail address and department.
     */
    public static final String LDAP_LOGIN_NAME = "sAMAccountName";

    public static final String LDAP_REAL_NAME = "name";

    public static final String LDAP_MAIL = "mail";

    public static final String LDAP_DEPARTMENT = "department";

    private static final long serialVersionUID = 2298674281009999910L;

    /**
     * Shared by all instances; used only by getCurrentIndex.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 域控服务器主备
     */
    private String[] domainControlServer;

    @NotNull
    @Size(min = 1, max = 255)
    private String netBiosDomainName;

    @NotNull
    @Size(min = 1, max = 255)
    private String dnsDomainName;

    @NotNull
    @Size(min = 1, max = 255)
    private String ntlmPcAccount;

    @NotNull
    @Size(min = 1, max = 2048)
    private String ntlmPcAccountPasswd;

    /**
     * Read and written under "ldapConfig.ntlmPcAccountPasswdEncodeKey" next to the password
     * itself.
     */
    private String ntlmPcAccountPasswdEncodeKey;

    /**
     * buildLdapConfig falls back to 389 when the port id is missing.
     */
    @NotNull
    @Min(value = 1)
    @Digits(integer = 10, fraction = 0)
    private int ldapPort;

    @NotNull
    @Size(min = 1, max = 255)
    private String ldapBaseDN;

    @NotNull
    @Size(min = 1, max = 255)
    private String ldapBindAccount;

    @NotNull
    @Size(min = 1, max = 2048)
    private String ldapBindAccountPassword;

    public String getNtlmPcAccountPasswdEncodeKey() {
        return ntlmPcAccountPasswdEncodeKey;
    }

    public void setNtlmPcAccountPasswdEncodeKey(String ntlmPcAccountPasswdEncodeKey) {
        this.ntlmPcAccountPasswdEncodeKey = ntlmPcAccountPasswdEncodeKey;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LdapDomainConfig.class);

    /**
     * Read and written under "ldapConfig.ldapBindAccountPasswordEncodeKey".
     */
    private String ldapBindAccountPasswordEncodeKey;

    public String getLdapBindAccountPasswordEncodeKey() {
        return ldapBindAccountPasswordEncodeKey;
    }

    public void setLdapBindAccountPasswordEncodeKey(String ldapBindAccountPasswordEncodeKey) {
        this.ldapBindAccountPasswordEncodeKey = ldapBindAccountPasswordEncodeKey;
    }

    /**
     * -1 marks "no server chosen"; getCurrentIndex then picks one at random.
     */
    private int currentIndex = -1;

    /**
     * Unset gives the shared empty array, else a copy, so callers cannot change the stored list.
     */
    public String[] getDomainControlServer() {
        if (domainControlServer == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        return domainControlServer.clone();
    }

    /**
     * Null is stored as the empty array; other input is copied.
     */
    public void setDomainControlServer(String[] domainControlServer) {
        if (domainControlServer == null) {
            this.domainControlServer = ArrayUtils.EMPTY_STRING_ARRAY;
            return;
        }
        this.domainControlServer = domainControlServer.clone();
    }

    public String getNetBiosDomainName() {
        return netBiosDomainName;
    }

    public void setNetBiosDomainName(String netBiosDomainName) {
        this.netBiosDomainName = netBiosDomainName;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    public void setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
    }

    public String getNtlmPcAccount() {
        return ntlmPcAccount;
    }

    /**
     * PC接入用户
     */
    public String getNtlmConnectPcAccount() {
        return this.ntlmPcAccount + '@' + dnsDomainName;
    }

    /**
     * 从当前域控全称中剥离出NETBIOS名称
     */
    public String getDomainControlNetBisoName(String curServer) {

        // Null or empty input returns "" without calling StringUtils.
        if (curServer == null || curServer.length() == 0) {
            return "";
        }

        // Keeps the text before the first dot, so "dc1.corp.local" gives "dc1" and "dc1" gives "dc1".
        return StringUtils.substringBefore(curServer, ".");
    }

    public void setNtlmPcAccount(String ntlmPcAccount) {
        this.ntlmPcAccount = ntlmPcAccount;
    }

    public String getNtlmPcAccountPasswd() {
        return ntlmPcAccountPasswd;
    }

    public void setNtlmPcAccountPasswd(String ntlmPcAccountPasswd) {
        this.ntlmPcAccountPasswd = ntlmPcAccountPasswd;
    }

    public int getLdapPort() {
        return ldapPort;
    }

    public void setLdapPort(int ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getLdapBindAccount() {
        return ldapBindAccount;
    }

    public void setLdapBindAccount(String ldapBindAccount) {
        this.ldapBindAccount = ldapBindAccount;
    }

    public String getLdapBaseDN() {
        return ldapBaseDN;
    }

    public void setLdapBaseDN(String ldapBaseDN) {
        this.ldapBaseDN = ldapBaseDN;
    }

    public String getLdapBindAccountPassword() {
        return ldapBindAccountPassword;
    }

    public void setLdapBindAccountPassword(String ldapBindAccountPassword) {
        this.ldapBindAccountPassword = ldapBindAccountPassword;
    }

    public static LdapDomainConfig buildLdapConfig(List<SystemConfig> itemList) {

        // Null or empty input yields null, not an empty config, so callers must check the result.
        if (null == itemList || itemList.isEmpty()) {
            return null;
        }

        // Keyed by id; if an id appears twice, the later value wins.
        Map<String, String> map = new HashMap<String, String>(10);

        List<String> servers = new ArrayList<String>(10);

        for (SystemConfig configItem : itemList) {
            map.put(configItem.getId(), configItem.getValue());

            // Servers are collected in list order, not by their numeric suffix: ".2"="b" followed
            // by ".1"="a" yields ["b", "a"]. toConfigItem then renumbers them from 1 in that
            // order.
            if (configItem.getId().startsWith(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "domainControlServer.")) {
                servers.add(configItem.getValue());
            }
        }

        LdapDomainConfig ldapDomainConfig = new LdapDomainConfig();

        // With no server ids the array is empty, never null.
        if (servers.isEmpty()) {
            ldapDomainConfig.domainControlServer = new String[0];
        } else {
            ldapDomainConfig.domainControlServer = servers.toArray(new String[servers.size()]);
        }
        // Any id missing from the list leaves its field null.
        ldapDomainConfig.netBiosDomainName = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "netBiosDomainName");
        ldapDomainConfig.dnsDomainName = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "dnsDomainName");
        ldapDomainConfig.ntlmPcAccount = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccount");
        ldapDomainConfig.ntlmPcAccountPasswd = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccountPasswd");
        ldapDomainConfig.ntlmPcAccountPasswdEncodeKey = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccountPasswdEncodeKey");

        try {
            // A missing port gives 389; a non-numeric value is logged and the same exception is
            // rethrown, so no config is returned.
            ldapDomainConfig.ldapPort = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapPort") == null ? 389 : Integer.parseInt(map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapPort"));
        } catch(NumberFormatException e) {
            LOGGER.error("NumberFormatException", e);
            throw e;
        }
        ldapDomainConfig.ldapBaseDN = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBaseDN");
        ldapDomainConfig.ldapBindAccount = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccount");
        ldapDomainConfig.ldapBindAccountPassword = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccountPassword");
        ldapDomainConfig.ldapBindAccountPasswordEncodeKey = map.get(LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccountPasswordEncodeKey");

        // The app id comes from an id outside the "ldapConfig." prefix and is stored through the
        // inherited setter.
        ldapDomainConfig.setAppId(map.get("sys.config.common.appid"));

        return ldapDomainConfig;

    }

    /**
     * Writes the ten scalar fields first, then one entry per server numbered from 1; null values
     * are passed through unchanged, and the port is written as a decimal string such as "389". The
     * app id is used on every entry but is not itself written as an entry.
     */
    public List<SystemConfig> toConfigItem() {

        List<SystemConfig> list = new ArrayList<SystemConfig>(10);

        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "netBiosDomainName", netBiosDomainName));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "dnsDomainName", dnsDomainName));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccount", ntlmPcAccount));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccountPasswd", ntlmPcAccountPasswd));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ntlmPcAccountPasswdEncodeKey", ntlmPcAccountPasswdEncodeKey));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapPort", String.valueOf(ldapPort)));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBaseDN", ldapBaseDN));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccount", ldapBindAccount));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccountPassword", ldapBindAccountPassword));
        list.add(new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "ldapBindAccountPasswordEncodeKey", ldapBindAccountPasswordEncodeKey));

        // The field is null only on an instance whose servers were never set, since the setter and
        // buildLdapConfig always store an array.
        if (domainControlServer != null) {

            SystemConfig conf = null;

            // Servers ["a", "b"] become "ldapConfig.domainControlServer.1"="a" and ".2"="b".
            for (int i=0; i<domainControlServer.length; i++) {
                conf = new SystemConfig(this.getAppId(), LDAP_DOMAIN_CONFIG_PREFIX + '.' + "domainControlServer." + (i + 1), domainControlServer[i]);
                list.add(conf);
            }


        }

        return list;

    }

    /**
     * While the index is -1 and servers exist, each call returns a fresh random index in 0 to
     * length-1 without storing it, so repeated calls may differ. Math.abs has no effect because
     * nextInt with a bound is never negative. Otherwise the stored value is returned, which is -1
     * when there are no servers.
     */
    public int getCurrentIndex() {
        if (currentIndex == -1 && domainControlServer != null && domainControlServer.length > 0) {
            return Math.abs(RANDOM.nextInt(domainControlServer.length));
        }
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
