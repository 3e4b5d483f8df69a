/*
 * Bundles one LDAP domain's settings as three separately held parts: the basic connection config,
 * the attribute field mapping and the node filter config. Besides plain accessors, it offers a
 * static pass over a list of these objects. The pass HTML-escapes the string fields of each part
 * in place through the parts' own setters. Nothing is copied, so the escaped values are visible
 * through every reference to the same sub-objects.
 */
package pw.jalvaro.common.domain.enterprise.ldap;

import java.io.Serializable;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

/**
 * LDAP域配置实体类
 */
public class LdapDomainConfig implements Serializable {
    
    private static final long serialVersionUID = -1577093661799188217L;

    public static final String AUTH_RULE_STR = "[name]";
    
    /**
     * Any of these three parts may be null. htmlEscape skips a null part instead of failing.
     */
    private LdapBasicConfig ldapBasicConfig;
    
    private LdapFiledMapping ldapFiledMapping;
    
    private LdapNodeFilterConfig ldapNodeFilterConfig;

    
    /**
     * Escapes the text fields of each config in place for HTML output. A null list returns at
     * once, and null entries or null sub-configs are skipped. Null field values stay null. The
     * passwords are escaped too, so after this call they differ from the real values whenever they
     * hold characters such as '&' or '<'. Encode keys, the security protocol, the port and the
     * flags are left unchanged. Running it twice escapes again, turning "&amp;" into "&amp;amp;",
     * so call it only once per object.
     */
    public static void htmlEscape(List<LdapDomainConfig> list) {
        
        if (null == list) {
            return;
        }
        
        // The list itself is not modified; only the objects it references are. Entries are
        // independent, so their order does not matter.
        for (LdapDomainConfig iter : list) {
            if (null == iter) {
                continue;
            }
            // Each part is read once here, so escaping changes the objects that other holders of
            // these references also see.
            LdapBasicConfig ldapBasicConfig = iter.getLdapBasicConfig();
            LdapFiledMapping ldapFiledMapping = iter.getLdapFiledMapping();
            LdapNodeFilterConfig ldapNodeFilterConfig = iter.getLdapNodeFilterConfig();
            
            // Covers the connection, filter and account fields that reach the page. The
            // numeric-looking pageCount is escaped too, though "100" stays "100".
            if (null != ldapBasicConfig) {
                ldapBasicConfig.setDomainControlServer(HtmlUtils.htmlEscape(ldapBasicConfig.getDomainControlServer()));
                ldapBasicConfig.setLdapBaseDN(HtmlUtils.htmlEscape(ldapBasicConfig.getLdapBaseDN()));
                ldapBasicConfig.setLdapNodeBaseDN(HtmlUtils.htmlEscape(ldapBasicConfig.getLdapNodeBaseDN()));
                ldapBasicConfig.setLdapBindAccount(HtmlUtils.htmlEscape(ldapBasicConfig.getLdapBindAccount()));
                ldapBasicConfig.setLdapBindAccountPassword(HtmlUtils.htmlEscape(ldapBasicConfig.getLdapBindAccountPassword()));
                ldapBasicConfig.setLdapDns(HtmlUtils.htmlEscape(ldapBasicConfig.getLdapDns()));
                ldapBasicConfig.setNetBiosDomainName(HtmlUtils.htmlEscape(ldapBasicConfig.getNetBiosDomainName()));
                ldapBasicConfig.setNtlmPcAccount(HtmlUtils.htmlEscape(ldapBasicConfig.getNtlmPcAccount()));
                ldapBasicConfig.setNtlmPcAccountPasswd(HtmlUtils.htmlEscape(ldapBasicConfig.getNtlmPcAccountPasswd()));
                ldapBasicConfig.setSearchFilter(HtmlUtils.htmlEscape(ldapBasicConfig.getSearchFilter()));
                ldapBasicConfig.setSearchNodeFilter(HtmlUtils.htmlEscape(ldapBasicConfig.getSearchNodeFilter()));
                ldapBasicConfig.setSyncFilter(HtmlUtils.htmlEscape(ldapBasicConfig.getSyncFilter()));
                ldapBasicConfig.setPageCount(HtmlUtils.htmlEscape(ldapBasicConfig.getPageCount()));
            }
            
            // Escapes the six attribute names of the mapping, including the test user name.
            if (null != ldapFiledMapping) {
                ldapFiledMapping.setDescription(HtmlUtils.htmlEscape(ldapFiledMapping.getDescription()));
                ldapFiledMapping.setEmail(HtmlUtils.htmlEscape(ldapFiledMapping.getEmail()));
                ldapFiledMapping.setLoginName(HtmlUtils.htmlEscape(ldapFiledMapping.getLoginName()));
                ldapFiledMapping.setName(HtmlUtils.htmlEscape(ldapFiledMapping.getName()));
                ldapFiledMapping.setTestUserName(HtmlUtils.htmlEscape(ldapFiledMapping.getTestUserName()));
                ldapFiledMapping.setUniqueKey(HtmlUtils.htmlEscape(ldapFiledMapping.getUniqueKey()));
            }
            
            // Escapes the sync and display nodes, the object class names, the member flag and the
            // sync cycle text.
            if (null != ldapNodeFilterConfig) {
                ldapNodeFilterConfig.setSyncNode(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getSyncNode()));
                ldapNodeFilterConfig.setUserObjectClass(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getUserObjectClass()));
                ldapNodeFilterConfig.setGroupObjectClass(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getGroupObjectClass()));
                ldapNodeFilterConfig.setMemberFlag(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getMemberFlag()));
                ldapNodeFilterConfig.setDisplayNode(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getDisplayNode()));
                ldapNodeFilterConfig.setSyncCycle(HtmlUtils.htmlEscape(ldapNodeFilterConfig.getSyncCycle()));
            }
        }
    }
    
    /**
     * Returns the held object itself, the same one htmlEscape mutates.
     */
    public LdapBasicConfig getLdapBasicConfig()
    {
        return ldapBasicConfig;
    }

    public void setLdapBasicConfig(LdapBasicConfig ldapBasicConfig)
    {
        this.ldapBasicConfig = ldapBasicConfig;
    }

    public LdapFiledMapping getLdapFiledMapping()
    {
        return ldapFiledMapping;
    }

    public void setLdapFiledMapping(LdapFiledMapping ldapFiledMapping)
    {
        this.ldapFiledMapping = ldapFiledMapping;
    }

    public LdapNodeFilterConfig getLdapNodeFilterConfig()
    {
        return ldapNodeFilterConfig;
    }

    public void setLdapNodeFilterConfig(LdapNodeFilterConfig ldapNodeFilterConfig)
    {
        this.ldapNodeFilterConfig = ldapNodeFilterConfig;
    }
}
