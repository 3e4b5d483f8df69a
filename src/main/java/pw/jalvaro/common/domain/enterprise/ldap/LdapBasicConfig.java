/*
 * Holds one LDAP connection configuration and converts it to and from a flat XML document whose
 * child element names are the LdapConfigFiled constant names. bulidLdapBasicXml writes a root
 * named LdapBasicConfig. It encrypts the bind and NTLM passwords through EDToolsEnhance.encode and
 * stores each ciphertext next to its key. bulidLdapBasicConfig reads such an element back: it
 * trims every text value, decodes the passwords with their stored keys and fills missing elements
 * with defaults. Neither conversion checks the validation annotations on the fields. Writing XML
 * also replaces the passed object's plain passwords with their encrypted form.
 */
package pw.jalvaro.common.domain.enterprise.ldap;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.utils.EDToolsEnhance;

/**
 * LDAP基本配置实体
 */

public class LdapBasicConfig implements Serializable
{
    private static final long serialVersionUID = 420942216712850429L;
    
    public static final String PROTOCOL_SSL = "ssl";
    
    public static final String PROTOCOL_TLS = "tls";
    
    public static final String PROTOCOL_CLOSE = "close";
    
    /**
     * Used only to log a port parse failure before the exception is rethrown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapBasicConfig.class);
    
    /**
     * 域IP，多个域用;分割
     */
    @NotBlank
    @Size(min = 2, max = 1024)
    @Pattern(regexp = "^[0-9a-zA-Z\\-.]*([0-9a-zA-Z\\-.]+;){0,9}[0-9a-zA-Z\\-.]+$")
    private String domainControlServer;
    
    /**
     * 域服务器连接的端口号
     */
    @Min(1)
    @Max(65535)
    private int ldapPort;
    
    /**
     * 域BaseDN
     */
    @NotBlank
    @Size(min = 1, max = 2048)
    private String ldapBaseDN;
    
    /**
     * 域管理员用户名
     */
    @NotBlank
    @Size(min = 1, max = 127)
    private String ldapBindAccount;
    
    /**
     * 域管理员密码
     */
    @NotBlank
    @Size(min = 1, max = 2048)
    private String ldapBindAccountPassword;
    
    /**
     * 用于存放域管理员密码（ldapBindAccountPassword）加密的key
     */
    private String ldapBindAccountPasswordEncodeKey;
    
    /**
     * 是否使用域SSO登录
     */
    private Boolean isNtlm;
    
    /**
     * SSO登录域客户端账号
     */
    @Size(max = 127)
    private String ntlmPcAccount;
    
    /**
     * SSO登录域客户端密码
     */
    @Size(max = 2048)
    private String ntlmPcAccountPasswd;
    
    /**
     * 用于存放SSO密码加密的key
     */
    private String ntlmPcAccountPasswdEncodeKey;
    
    /**
     * 域名
     */
    @Size(max = 15)
    private String netBiosDomainName;
    
    /**
     * 域名
     */
    @Size(max = 255)
    private String ldapDns;
    
    /**
     * 是否检查域客户端IP
     */
    private Boolean isCheckIp;
    
    /**
     * 域同步时 同步的节点
     */
    @Size(min = 1, max = 2048)
    private String ldapNodeBaseDN;
    
    /**
     * 检索用户的过滤条件
     */
    @Size(min = 1, max = 2048)
    private String searchFilter;
    
    /**
     * 检索部门的过滤条件
     */
    @Size(min = 1, max = 2048)
    private String searchNodeFilter;
    
    /**
     * 同步用户和部门的过滤条件
     */
    @Size(min = 1, max = 2048)
    private String syncFilter;
    
    /**
     * 分页查询的条数
     */
    @Size(min = 1, max = 4)
    private String pageCount;
    
    /**
     * Set by bulidLdapBasicXml to the key returned by encode. bulidLdapBasicConfig never sets it
     * and reads the key directly from the XML instead.
     */
    public String getLdapBindAccountPasswordEncodeKey()
    {
        return ldapBindAccountPasswordEncodeKey;
    }

    public void setLdapBindAccountPasswordEncodeKey(String ldapBindAccountPasswordEncodeKey)
    {
        this.ldapBindAccountPasswordEncodeKey = ldapBindAccountPasswordEncodeKey;
    }

    /**
     * Same pattern as the bind password key: filled when writing XML, left unset when reading it.
     */
    public String getNtlmPcAccountPasswdEncodeKey()
    {
        return ntlmPcAccountPasswdEncodeKey;
    }

    public void setNtlmPcAccountPasswdEncodeKey(String ntlmPcAccountPasswdEncodeKey)
    {
        this.ntlmPcAccountPasswdEncodeKey = ntlmPcAccountPasswdEncodeKey;
    }

    /**
     * LDAP安全协议：ssl、tls或close
     */
    @Pattern(regexp = PROTOCOL_SSL + "|" + PROTOCOL_TLS + "|" + PROTOCOL_CLOSE)
    private String securityProtocol = PROTOCOL_TLS;
    
    /**
     * 根据dom元素转换LdapBasicConfig
     * 
     * @param root dom元素
     * @return ldap基础配置对象
     */
    public static LdapBasicConfig bulidLdapBasicConfig(Element root)
    {
        // Each element is found by the enum constant's name among the direct children of root.
        // Renaming a constant therefore changes the XML format, and existing documents would no
        // longer match.
        LdapBasicConfig ldapBasicConfig = new LdapBasicConfig();
        Element domainControlServer = root.element(LdapConfigFiled.domainControlServer.name());
        // A missing element becomes an empty string, not null. Most text fields below follow this
        // rule.
        ldapBasicConfig.setDomainControlServer(domainControlServer == null ? "" : domainControlServer.getTextTrim());
        
        Element ldapPort = root.element(LdapConfigFiled.ldapPort.name());
        try
        {
            // A missing element gives parseInt(""), which throws NumberFormatException just as
            // text like "389a" does. A missing or non-numeric port therefore aborts the whole
            // build. " 389 " is trimmed first and parses to 389.
            ldapBasicConfig.setLdapPort(Integer.parseInt(ldapPort == null ? "" : ldapPort.getTextTrim()));
        }
        catch (NumberFormatException e)
        {
            // The exception is logged and rethrown, so the caller still sees the failure and gets
            // no partially filled object.
            LOGGER.error("ldapPort parse int failed", e);
            throw e;
        }
        
        Element netBiosDomainName = root.element(LdapConfigFiled.netBiosDomainName.name());
        ldapBasicConfig.setNetBiosDomainName(netBiosDomainName == null ? "" : netBiosDomainName.getTextTrim());
        
        Element ldapBaseDN = root.element(LdapConfigFiled.ldapBaseDN.name());
        ldapBasicConfig.setLdapBaseDN(ldapBaseDN == null ? "" : ldapBaseDN.getTextTrim());
        
        Element ldapNodeBaseDN = root.element(LdapConfigFiled.ldapNodeBaseDN.name());
        ldapBasicConfig.setLdapNodeBaseDN(ldapNodeBaseDN == null ? "" : ldapNodeBaseDN.getTextTrim());
        
        Element searchFilter = root.element(LdapConfigFiled.searchFilter.name());
        ldapBasicConfig.setSearchFilter(searchFilter == null ? "" : searchFilter.getTextTrim());
        
        Element searchNodeFilter = root.element(LdapConfigFiled.searchNodeFilter.name());
        ldapBasicConfig.setSearchNodeFilter(searchNodeFilter == null ? "" : searchNodeFilter.getTextTrim());
        
        Element syncFilter = root.element(LdapConfigFiled.syncFilter.name());
        ldapBasicConfig.setSyncFilter(syncFilter == null ? "" : syncFilter.getTextTrim());
        
        Element ldapBindAccount = root.element(LdapConfigFiled.ldapBindAccount.name());
        ldapBasicConfig.setLdapBindAccount(ldapBindAccount == null ? "" : ldapBindAccount.getTextTrim());
        
        Element ldapBindAccountPassword = root.element(LdapConfigFiled.ldapBindAccountPassword.name());
        Element ldapBindAccountPasswordEncodeKey = root
                .element(LdapConfigFiled.ldapBindAccountPasswordEncodeKey.name());
        // Both the password and the key text are trimmed before decoding. The key element is
        // dereferenced without a null check, so XML that has a password element must also carry
        // its key element. A missing password element yields "" and the key is never read.
        ldapBasicConfig.setLdapBindAccountPassword(ldapBindAccountPassword == null
                ? ""
                : EDToolsEnhance.decode(ldapBindAccountPassword.getTextTrim(),
                        ldapBindAccountPasswordEncodeKey.getTextTrim()));
        
        Element ntlmPcAccount = root.element(LdapConfigFiled.ntlmPcAccount.name());
        ldapBasicConfig.setNtlmPcAccount(ntlmPcAccount == null ? "" : ntlmPcAccount.getTextTrim());
        
        Element ntlmPcAccountPasswd = root.element(LdapConfigFiled.ntlmPcAccountPasswd.name());
        Element ntlmPcAccountPasswdEncodeKey = root.element(LdapConfigFiled.ntlmPcAccountPasswdEncodeKey.name());
        // Same rule as the bind password: a present ntlmPcAccountPasswd element needs its
        // encode-key element.
        ldapBasicConfig.setNtlmPcAccountPasswd(ntlmPcAccountPasswd == null
                ? ""
                : EDToolsEnhance.decode(ntlmPcAccountPasswd.getTextTrim(), ntlmPcAccountPasswdEncodeKey.getTextTrim()));
        
        Element ldapDns = root.element(LdapConfigFiled.ldapDns.name());
        ldapBasicConfig.setLdapDns(ldapDns == null ? "" : ldapDns.getTextTrim());
        
        Element isNtlm = root.element(LdapConfigFiled.isNtlm.name());
        String isNtlmStr = isNtlm == null ? "" : isNtlm.getTextTrim();
        // Only the exact lowercase text "true", after trimming, turns the flag on. "TRUE", "yes",
        // an empty element or a missing element all give false.
        if (StringUtils.isNotBlank(isNtlmStr) && "true".equals(isNtlmStr))
        {
            ldapBasicConfig.setIsNtlm(true);
        }
        else
        {
            ldapBasicConfig.setIsNtlm(false);
        }
        
        Element isCheckIp = root.element(LdapConfigFiled.isCheckIp.name());
        String isCheckIpStr = isCheckIp == null ? "" : isCheckIp.getTextTrim();
        // Parsed exactly like isNtlm, so only "true" enables the IP check.
        if (StringUtils.isNotBlank(isCheckIpStr) && "true".equals(isCheckIpStr))
        {
            ldapBasicConfig.setIsCheckIp(true);
        }
        else
        {
            ldapBasicConfig.setIsCheckIp(false);
        }
        
        Element pageCount = root.element(LdapConfigFiled.pageCount.name());
        // Kept as text and never parsed, so a value such as "abc" is accepted here.
        ldapBasicConfig.setPageCount(pageCount == null ? "" : pageCount.getTextTrim());
        
        Element securityProtocol = root.element(LdapConfigFiled.securityProtocol.name());
        // A missing element falls back to tls. A present but empty element stores "" instead.
        ldapBasicConfig.setSecurityProtocol(securityProtocol == null ? PROTOCOL_TLS : securityProtocol.getTextTrim());
        
        return ldapBasicConfig;
    }
    
    /**
     * 生成LDAP 基础配置XML
     * 
     * @param ldapBasicConfig 基础配置对象
     * @return 生成的XML字符串
     */
    public static String bulidLdapBasicXml(LdapBasicConfig ldapBasicConfig)
    {
        Document document = DocumentHelper.createDocument();
        // The reader looks for fields among the direct children of the element it is given, so it
        // must be passed this root element.
        Element root = document.addElement("LdapBasicConfig");
        document.setRootElement(root);
        
        root.addElement(LdapConfigFiled.domainControlServer.name()).setText(ldapBasicConfig.getDomainControlServer());
        // The int is always written. An unset port is written as "0", which reads back without
        // error.
        root.addElement(LdapConfigFiled.ldapPort.name()).setText(String.valueOf(ldapBasicConfig.getLdapPort()));
        // A blank name such as "  " is written as an empty element.
        root.addElement(LdapConfigFiled.netBiosDomainName.name())
                .setText(StringUtils.isBlank(ldapBasicConfig.getNetBiosDomainName()) ? "" : ldapBasicConfig.getNetBiosDomainName());
        root.addElement(LdapConfigFiled.ldapBaseDN.name()).setText(ldapBasicConfig.getLdapBaseDN());
        // Each optional field is written only when it is non-null. A null field produces no
        // element and reads back as "" rather than null.
        if (ldapBasicConfig.getLdapNodeBaseDN() != null)
        {
            root.addElement(LdapConfigFiled.ldapNodeBaseDN.name()).setText(ldapBasicConfig.getLdapNodeBaseDN());
        }
        if (ldapBasicConfig.getSearchFilter() != null)
        {
            root.addElement(LdapConfigFiled.searchFilter.name()).setText(ldapBasicConfig.getSearchFilter());
        }
        if (ldapBasicConfig.getSearchNodeFilter() != null)
        {
            root.addElement(LdapConfigFiled.searchNodeFilter.name()).setText(ldapBasicConfig.getSearchNodeFilter());
        }
        if (ldapBasicConfig.getSyncFilter() != null)
        {
            root.addElement(LdapConfigFiled.syncFilter.name()).setText(ldapBasicConfig.getSyncFilter());
        }
        if (ldapBasicConfig.getPageCount() != null)
        {
            root.addElement(LdapConfigFiled.pageCount.name()).setText(ldapBasicConfig.getPageCount());
        }
        // Written unconditionally.
        root.addElement(LdapConfigFiled.ldapBindAccount.name()).setText(ldapBasicConfig.getLdapBindAccount());
        String ldapPassword = ldapBasicConfig.getLdapBindAccountPassword();
        // A blank bind password writes neither the password element nor its key element, so
        // reading back gives an empty password.
        if (!StringUtils.isBlank(ldapPassword))
        {
            Map<String, String> map = EDToolsEnhance.encode(ldapPassword);
            // This changes the caller's object: it now holds the ciphertext and key instead of the
            // plain password. Calling this method again on the same object would encrypt the
            // ciphertext.
            ldapBasicConfig.setLdapBindAccountPassword(map.get("encryptedContent"));
            ldapBasicConfig.setLdapBindAccountPasswordEncodeKey(map.get("encryptedKey"));
            root.addElement(LdapConfigFiled.ldapBindAccountPassword.name())
                    .setText(map.get("encryptedContent"));
            root.addElement(LdapConfigFiled.ldapBindAccountPasswordEncodeKey.name())
                    .setText(map.get("encryptedKey"));
        }
        
        root.addElement(LdapConfigFiled.ntlmPcAccount.name())
                .setText(StringUtils.isBlank(ldapBasicConfig.getNtlmPcAccount()) ? "" : ldapBasicConfig.getNtlmPcAccount());
        String ntlmPassword = ldapBasicConfig.getNtlmPcAccountPasswd();
        // Same flow as the bind password, including the change to the caller's object.
        if (!StringUtils.isBlank(ntlmPassword))
        {
            Map<String, String> map = EDToolsEnhance.encode(ntlmPassword);
            ldapBasicConfig.setNtlmPcAccountPasswd(map.get("encryptedContent"));
            ldapBasicConfig.setNtlmPcAccountPasswdEncodeKey(map.get("encryptedKey"));
            root.addElement(LdapConfigFiled.ntlmPcAccountPasswd.name())
                    .setText(map.get("encryptedContent"));
            root.addElement(LdapConfigFiled.ntlmPcAccountPasswdEncodeKey.name())
                    .setText(map.get("encryptedKey"));
        }
        // The getters map null to false, so each flag is written as "true" or "false", the text
        // the reader checks for.
        root.addElement(LdapConfigFiled.isNtlm.name()).setText(String.valueOf(ldapBasicConfig.getIsNtlm()));
        root.addElement(LdapConfigFiled.isCheckIp.name()).setText(String.valueOf(ldapBasicConfig.getIsCheckIp()));
        root.addElement(LdapConfigFiled.ldapDns.name())
                .setText(StringUtils.isBlank(ldapBasicConfig.getLdapDns()) ? "" : ldapBasicConfig.getLdapDns());
        // String.valueOf turns a null protocol into the text "null". That text reads back as
        // "null", not as tls.
        root.addElement(LdapConfigFiled.securityProtocol.name())
                .setText(String.valueOf(ldapBasicConfig.getSecurityProtocol()));
        return document.asXML();
    }
    
    public String getDomainControlServer()
    {
        return domainControlServer;
    }
    
    public void setDomainControlServer(String domainControlServer)
    {
        this.domainControlServer = domainControlServer;
    }
    
    public int getLdapPort()
    {
        return ldapPort;
    }
    
    public void setLdapPort(int ldapPort)
    {
        this.ldapPort = ldapPort;
    }
    
    public String getNetBiosDomainName()
    {
        return netBiosDomainName;
    }
    
    public void setNetBiosDomainName(String netBiosDomainName)
    {
        this.netBiosDomainName = netBiosDomainName;
    }
    
    public String getLdapBaseDN()
    {
        return ldapBaseDN;
    }
    
    public void setLdapBaseDN(String ldapBaseDN)
    {
        this.ldapBaseDN = ldapBaseDN;
    }

    public String getLdapNodeBaseDN() {
        return ldapNodeBaseDN;
    }

    public void setLdapNodeBaseDN(String ldapNodeBaseDN) {
        this.ldapNodeBaseDN = ldapNodeBaseDN;
    }

    public String getSearchFilter()
    {
        return searchFilter;
    }
    
    public void setSearchFilter(String searchFilter)
    {
        this.searchFilter = searchFilter;
    }
    
    public String getSearchNodeFilter()
    {
        return searchNodeFilter;
    }
    
    public void setSearchNodeFilter(String searchNodeFilter)
    {
        this.searchNodeFilter = searchNodeFilter;
    }
    
    public String getLdapBindAccount()
    {
        return ldapBindAccount;
    }
    
    public void setLdapBindAccount(String ldapBindAccount)
    {
        this.ldapBindAccount = ldapBindAccount;
    }
    
    public String getLdapBindAccountPassword()
    {
        return ldapBindAccountPassword;
    }
    
    public void setLdapBindAccountPassword(String ldapBindAccountPassword)
    {
        this.ldapBindAccountPassword = ldapBindAccountPassword;
    }
    
    public String getNtlmPcAccount()
    {
        return ntlmPcAccount;
    }
    
    public void setNtlmPcAccount(String ntlmPcAccount)
    {
        this.ntlmPcAccount = ntlmPcAccount;
    }
    
    public String getNtlmPcAccountPasswd()
    {
        return ntlmPcAccountPasswd;
    }
    
    public void setNtlmPcAccountPasswd(String ntlmPcAccountPasswd)
    {
        this.ntlmPcAccountPasswd = ntlmPcAccountPasswd;
    }
    
    /**
     * Null is stored and returned as FALSE, so callers that unbox this value never see null
     * through these accessors.
     */
    public Boolean getIsNtlm()
    {
        return isNtlm == null ? Boolean.FALSE : isNtlm;
    }
    
    public void setIsNtlm(Boolean isNtlm)
    {
        this.isNtlm = isNtlm == null ? Boolean.FALSE : isNtlm;
    }

    public String getSyncFilter()
    {
        return syncFilter;
    }

    public void setSyncFilter(String syncFilter)
    {
        this.syncFilter = syncFilter;
    }

    public String getLdapDns()
    {
        return ldapDns;
    }

    public void setLdapDns(String ldapDns)
    {
        this.ldapDns = ldapDns;
    }

    public String getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(String pageCount)
    {
        this.pageCount = pageCount;
    }

    /**
     * Same null-to-FALSE mapping as isNtlm.
     */
    public Boolean getIsCheckIp()
    {
        return isCheckIp == null ? Boolean.FALSE : isCheckIp;
    }

    public void setIsCheckIp(Boolean isCheckIp)
    {
        this.isCheckIp = isCheckIp == null ? Boolean.FALSE : isCheckIp;
    }

    public String getSecurityProtocol() {
        return securityProtocol;
    }

    /**
     * There is no check against the three protocol constants here. Any string, including null, can
     * be set.
     */
    public void setSecurityProtocol(String securityProtocol) {
        this.securityProtocol = securityProtocol;
    }
}
