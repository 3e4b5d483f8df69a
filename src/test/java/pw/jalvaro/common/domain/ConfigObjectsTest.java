/*
 * Round-trips configuration objects through their stored forms. Domain objects go to SystemConfig
 * rows through toConfigItem and come back through their build methods, and the enterprise LDAP
 * classes go to XML and back through dom4j with their bulid methods. Each check fills an object,
 * converts it out and back, and compares fields. This covers the defaults given to missing or null
 * values, and passwords that must come back intact while staying out of the XML. A second test
 * checks that malformed or empty stored data is refused or yields null.
 */
package pw.jalvaro.common.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import pw.jalvaro.common.domain.enterprise.ldap.LdapBasicConfig;
import pw.jalvaro.common.domain.enterprise.ldap.LdapFiledMapping;
import pw.jalvaro.common.domain.enterprise.ldap.LdapNodeFilterConfig;
import pw.jalvaro.common.log.LogLanguage;
import pw.jalvaro.core.utils.EDToolsEnhance;

/**
 * Config objects to SystemConfig rows and back, and the enterprise LDAP config to XML and back.
 */
public class ConfigObjectsTest
{
    /**
     * Parses the text and returns its root element; the bulid methods read their fields from that
     * element's children.
     */
    private static Element root(String xml) throws Exception
    {
        return DocumentHelper.parseText(xml).getRootElement();
    }
    
    @Test
    public void configObjectsToRowsAndBack()
    {
        // With no rows every field takes its default; for group max members that default is
        // 999999.
        AppBasicConfig basic = AppBasicConfig.buildAppBasicConfig(null);
        assertEquals(Integer.valueOf(999999), basic.getGroupMaxMembers());
        basic.setGroupMaxMembers(300);
        basic.setEnablePublicGroup(true);
        basic.setEnableTeamSpace(false);
        basic.setTeamSpaceQuota(1024L);
        // A null max file versions comes back as -1, as checked after the round trip.
        basic.setMaxFileVersions(null);
        basic.setMaxTeamSpaces(null);
        // toConfigItem turns the object into SystemConfig rows, and buildAppBasicConfig reads them
        // back into a new object.
        AppBasicConfig back = AppBasicConfig.buildAppBasicConfig(basic.toConfigItem());
        assertEquals(Integer.valueOf(300), back.getGroupMaxMembers());
        assertTrue(back.isEnablePublicGroup() && !back.isEnableTeamSpace() && back.isParameterValid());
        assertEquals(Long.valueOf(1024), back.getTeamSpaceQuota());
        assertEquals(Integer.valueOf(-1), back.getMaxFileVersions());
        
        MailServer mail = new MailServer();
        mail.setServer("127.0.0.1");
        mail.setPort(25);
        MailServer mailBack = MailServer.buildMailServer(mail.toConfigItem());
        assertEquals("127.0.0.1", mailBack.getServer());
        assertEquals(25, mailBack.getPort());
        AccessAddressConfig access = new AccessAddressConfig();
        access.setUamInnerAddress("127.0.0.1:8080");
        assertEquals("127.0.0.1:8080",
            AccessAddressConfig.buildAccessAddressConfig(access.toConfigItem()).getUamInnerAddress());
        
        LdapDomainConfig ldap = new LdapDomainConfig();
        ldap.setDomainControlServer(new String[] {"dc1.corp.local", "dc2.corp.local"});
        // encode returns the ciphertext under "encryptedContent" and its key under "encryptedKey".
        // Both are stored so that decode can recover the password after the round trip.
        Map<String, String> bind = EDToolsEnhance.encode("bind-pass");
        ldap.setLdapBindAccountPassword(bind.get("encryptedContent"));
        ldap.setLdapBindAccountPasswordEncodeKey(bind.get("encryptedKey"));
        Map<String, String> ntlm = EDToolsEnhance.encode("ntlm-pass");
        ldap.setNtlmPcAccountPasswd(ntlm.get("encryptedContent"));
        ldap.setNtlmPcAccountPasswdEncodeKey(ntlm.get("encryptedKey"));
        LdapDomainConfig ldapBack = LdapDomainConfig.buildLdapConfig(ldap.toConfigItem());
        assertArrayEquals(new String[] {"dc1.corp.local", "dc2.corp.local"}, ldapBack.getDomainControlServer());
        // The NetBIOS name is the host part before the first dot, so "dc1.corp.local" gives "dc1",
        // and a name with no dot comes back unchanged.
        assertEquals("dc1", ldapBack.getDomainControlNetBisoName("dc1.corp.local"));
        assertEquals("dc1", ldapBack.getDomainControlNetBisoName("dc1"));
        assertEquals("bind-pass",
            EDToolsEnhance.decode(ldapBack.getLdapBindAccountPassword(), ldapBack.getLdapBindAccountPasswordEncodeKey()));
        assertEquals("ntlm-pass",
            EDToolsEnhance.decode(ldapBack.getNtlmPcAccountPasswd(), ldapBack.getNtlmPcAccountPasswdEncodeKey()));
        
        LogLanguage chinese = LogLanguage.buildLogLanguage(new LogLanguage().toConfigItem("zh", "true"));
        assertEquals("zh", chinese.getLanguage());
        assertEquals("true", chinese.getConfig());
        // A "fr" row does not set a language, so the rebuilt object's language is null, while "zh"
        // is kept.
        assertNull(LogLanguage.buildLogLanguage(new LogLanguage().toConfigItem("fr", "false")).getLanguage());
        
        AccountConfig quota = new AccountConfig();
        quota.setName("space.quota");
        quota.setValue("100");
        // Lookups go by name; the two-argument getValue returns its default, "7", for a name the
        // repository does not hold.
        AccountConfigRepository repository = new AccountConfigRepository(Collections.singletonList(quota));
        assertEquals("100", repository.getValue("space.quota"));
        assertEquals("7", repository.getValue("link.expire", "7"));
    }
    
    @Test
    public void badStoredValuesAreRefused()
    {
        // A non-numeric stored value such as "x" makes the build throw NumberFormatException
        // instead of falling back to the default.
        assertThrows(NumberFormatException.class, () -> AppBasicConfig
            .buildAppBasicConfig(Collections.singletonList(new SystemConfig("a", "basicconfig.group.max.members", "x"))));
        // An empty row list gives null rather than an object filled with defaults.
        assertNull(LdapDomainConfig.buildLdapConfig(Collections.<SystemConfig> emptyList()));
        AppBasicConfig invalid = AppBasicConfig.buildAppBasicConfig(null);
        // Zero team spaces is outside the accepted range, so isParameterValid turns false.
        invalid.setMaxTeamSpaces(0);
        assertFalse(invalid.isParameterValid());
        // An element with no children is refused with NumberFormatException rather than filled
        // with defaults.
        assertThrows(NumberFormatException.class, () -> LdapBasicConfig.bulidLdapBasicConfig(root("<LdapBasicConfig/>")));
    }
    
    @Test
    public void enterpriseLdapConfigToXmlAndBack() throws Exception
    {
        // The domain controllers stay one semicolon-separated string here, unlike the array form
        // in LdapDomainConfig.
        LdapBasicConfig basic = LdapBasicConfig.bulidLdapBasicConfig(root("<c><ldapPort>636</ldapPort><isNtlm>true</isNtlm>"
            + "<domainControlServer>dc1.corp.local;dc2.corp.local</domainControlServer></c>"));
        basic.setLdapBindAccountPassword("bind-pass");
        basic.setNtlmPcAccountPasswd("ntlm-pass");
        // A null NetBIOS domain name comes back as an empty string.
        basic.setNetBiosDomainName(null);
        String xml = LdapBasicConfig.bulidLdapBasicXml(basic);
        // Neither password may appear as plain text in the XML; the XML itself is the failure
        // message, to show what leaked.
        assertFalse(xml, xml.contains("bind-pass") || xml.contains("ntlm-pass"));
        LdapBasicConfig back = LdapBasicConfig.bulidLdapBasicConfig(root(xml));
        assertEquals("dc1.corp.local;dc2.corp.local", back.getDomainControlServer());
        assertEquals(636, back.getLdapPort());
        assertEquals("", back.getNetBiosDomainName());
        assertEquals("bind-pass", back.getLdapBindAccountPassword());
        assertEquals("ntlm-pass", back.getNtlmPcAccountPasswd());
        // isCheckIp, absent from the input, comes back false, and the security protocol absent
        // from the input comes back as "tls".
        assertTrue(back.getIsNtlm() && !back.getIsCheckIp());
        assertEquals("tls", back.getSecurityProtocol());
        
        LdapFiledMapping mapping = LdapFiledMapping
            .bulidLdapFiledMapping(root("<m><uniqueKey>objectGUID</uniqueKey><testUserName>alice</testUserName></m>"));
        LdapFiledMapping mappingBack = LdapFiledMapping.bulidLdapFiledMapping(root(LdapFiledMapping.bulidLdapBasicXml(mapping)));
        assertEquals("objectGUID", mappingBack.getUniqueKey());
        assertEquals("alice", mappingBack.getTestUserName());
        
        LdapNodeFilterConfig filter = new LdapNodeFilterConfig();
        filter.setUserObjectClass("user");
        filter.setIsTimingSync(true);
        filter.setSyncCycle("0 0 2 * * ?");
        LdapNodeFilterConfig filterBack = LdapNodeFilterConfig
            .bulidLdapNodeFilterConfig(root(LdapNodeFilterConfig.bulidLdapBasicXml(filter)));
        // An unset sync node comes back as an empty string.
        assertEquals("", filterBack.getSyncNode());
        assertEquals("0 0 2 * * ?", filterBack.getSyncCycle());
        assertTrue(filterBack.getIsTimingSync());
    }
}
