package pw.jalvaro.common.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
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
    @Test
    public void configObjectsToRowsAndBack()
    {
        AppBasicConfig basic = new AppBasicConfig();
        basic.setAppId("app-a");
        basic.setTeamSpaceQuota(1024L);
        basic.setTeamSpaceMaxMembers(50);
        basic.setGroupMaxMembers(300);
        basic.setEnablePublicGroup(true);
        basic.setEnableTeamSpace(false);
        basic.setMaxTeamSpaces(5);
        basic.setMaxFileVersions(10);
        basic.setUserSpaceQuota(2048L);
        basic.setUserDefaultRegion(2);
        basic.setUploadBandWidth(100L);
        basic.setDownloadBandWidth(200L);
        List<SystemConfig> rows = basic.toConfigItem();
        assertEquals("app-a", rows.get(0).getAppId());
        AppBasicConfig back = AppBasicConfig.buildAppBasicConfig(rows);
        assertEquals(Integer.valueOf(300), back.getGroupMaxMembers());
        assertTrue(back.isEnablePublicGroup());
        assertFalse(back.isEnableTeamSpace());
        assertEquals(Long.valueOf(1024), back.getTeamSpaceQuota());
        assertEquals(Integer.valueOf(50), back.getTeamSpaceMaxMembers());
        assertEquals(Integer.valueOf(5), back.getMaxTeamSpaces());
        assertEquals(Integer.valueOf(10), back.getMaxFileVersions());
        assertEquals(Long.valueOf(2048), back.getUserSpaceQuota());
        assertEquals(Integer.valueOf(2), back.getUserDefaultRegion());
        assertEquals(Long.valueOf(200), back.getDownloadBandWidth());
        assertTrue(back.isParameterValid());
        AppBasicConfig defaults = AppBasicConfig.buildAppBasicConfig(null);
        assertEquals(Integer.valueOf(999999), defaults.getGroupMaxMembers());
        assertFalse(defaults.isEnablePublicGroup());
        assertTrue(defaults.isEnableTeamSpace());
        assertEquals(Long.valueOf(-1), defaults.getUserSpaceQuota());
        
        MailServer mail = new MailServer();
        mail.setServer("127.0.0.1");
        mail.setPort(25);
        mail.setSenderMail("box@example.org");
        mail.setEnableAuth(true);
        Map<String, String> password = EDToolsEnhance.encode("mail-pass");
        mail.setAuthPassword(password.get("encryptedContent"));
        mail.setAuthPasswordKey(password.get("encryptedKey"));
        MailServer mailBack = MailServer.buildMailServer(mail.toConfigItem());
        assertEquals("127.0.0.1", mailBack.getServer());
        assertEquals(25, mailBack.getPort());
        assertTrue(mailBack.isEnableAuth());
        assertEquals("mail-pass", EDToolsEnhance.decode(mailBack.getAuthPassword(), mailBack.getAuthPasswordKey()));
        assertEquals(465, MailServer.buildMailServer(Collections.<SystemConfig> emptyList()).getSslPort());
        
        AccessAddressConfig access = new AccessAddressConfig();
        access.setUamInnerAddress("127.0.0.1:8080");
        access.setUfmOuterAddress("https://box.example.org");
        AccessAddressConfig accessBack = AccessAddressConfig.buildAccessAddressConfig(access.toConfigItem());
        assertEquals("127.0.0.1:8080", accessBack.getUamInnerAddress());
        assertEquals("https://box.example.org", accessBack.getUfmOuterAddress());
        assertNull(accessBack.getUamOuterAddress());
        
        LdapDomainConfig ldap = new LdapDomainConfig();
        ldap.setDomainControlServer(new String[] {"dc1.corp.local", "dc2.corp.local"});
        ldap.setLdapPort(636);
        Map<String, String> bind = EDToolsEnhance.encode("bind-pass");
        ldap.setLdapBindAccountPassword(bind.get("encryptedContent"));
        ldap.setLdapBindAccountPasswordEncodeKey(bind.get("encryptedKey"));
        Map<String, String> ntlm = EDToolsEnhance.encode("ntlm-pass");
        ldap.setNtlmPcAccountPasswd(ntlm.get("encryptedContent"));
        ldap.setNtlmPcAccountPasswdEncodeKey(ntlm.get("encryptedKey"));
        LdapDomainConfig ldapBack = LdapDomainConfig.buildLdapConfig(ldap.toConfigItem());
        assertArrayEquals(new String[] {"dc1.corp.local", "dc2.corp.local"}, ldapBack.getDomainControlServer());
        assertEquals(636, ldapBack.getLdapPort());
        assertEquals("bind-pass",
            EDToolsEnhance.decode(ldapBack.getLdapBindAccountPassword(), ldapBack.getLdapBindAccountPasswordEncodeKey()));
        assertEquals("ntlm-pass",
            EDToolsEnhance.decode(ldapBack.getNtlmPcAccountPasswd(), ldapBack.getNtlmPcAccountPasswdEncodeKey()));
        assertNull(LdapDomainConfig.buildLdapConfig(Collections.<SystemConfig> emptyList()));
        
        LogLanguage chinese = LogLanguage.buildLogLanguage(new LogLanguage().toConfigItem("zh", "true"));
        assertEquals("zh", chinese.getLanguage());
        assertEquals("true", chinese.getConfig());
        List<SystemConfig> unknown = new LogLanguage().toConfigItem("fr", "false");
        assertEquals(1, unknown.size());
        assertNull(LogLanguage.buildLogLanguage(unknown).getLanguage());
        
        AccountConfig quota = new AccountConfig();
        quota.setName("space.quota");
        quota.setValue("100");
        AccountConfig blank = new AccountConfig();
        blank.setName("link.expire");
        blank.setValue(" ");
        AccountConfigRepository repository = new AccountConfigRepository(Arrays.asList(quota, blank));
        assertEquals("100", repository.getValue("space.quota"));
        assertEquals("7", repository.getValue("link.expire", "7"));
        assertEquals("0", repository.getValue("missing", "0"));
        assertNull(new AccountConfigRepository(null).getValue("space.quota"));
    }
    
    @Test
    public void badStoredNumbersAreRefused()
    {
        try
        {
            AppBasicConfig.buildAppBasicConfig(
                Collections.singletonList(new SystemConfig("app-a", "basicconfig.group.max.members", "many")));
            fail("a stored number that is no number must be refused");
        }
        catch (NumberFormatException e)
        {
            assertTrue(e.getMessage().contains("many"));
        }
        try
        {
            MailServer.buildMailServer(Collections.singletonList(new SystemConfig("app-a", "mailServer.port", "")));
            fail("an empty port must be refused");
        }
        catch (NumberFormatException e)
        {
            assertTrue(e.getMessage().contains("\"\""));
        }
        AppBasicConfig invalid = AppBasicConfig.buildAppBasicConfig(null);
        invalid.setMaxTeamSpaces(0);
        assertFalse(invalid.isParameterValid());
    }
    
    @Test
    public void enterpriseLdapConfigToXmlAndBack() throws Exception
    {
        LdapBasicConfig basic = new LdapBasicConfig();
        basic.setDomainControlServer("dc1.corp.local;dc2.corp.local");
        basic.setLdapPort(636);
        basic.setNetBiosDomainName("CORP");
        basic.setLdapBaseDN("dc=corp,dc=local");
        basic.setLdapBindAccount("admin");
        basic.setLdapBindAccountPassword("bind-pass");
        basic.setNtlmPcAccount("pc");
        basic.setNtlmPcAccountPasswd("ntlm-pass");
        basic.setIsNtlm(true);
        basic.setSearchFilter("(objectClass=user)");
        basic.setSecurityProtocol(LdapBasicConfig.PROTOCOL_SSL);
        String xml = LdapBasicConfig.bulidLdapBasicXml(basic);
        assertFalse(xml, xml.contains("bind-pass") || xml.contains("ntlm-pass"));
        LdapBasicConfig back = LdapBasicConfig.bulidLdapBasicConfig(DocumentHelper.parseText(xml).getRootElement());
        assertEquals("dc1.corp.local;dc2.corp.local", back.getDomainControlServer());
        assertEquals(636, back.getLdapPort());
        assertEquals("bind-pass", back.getLdapBindAccountPassword());
        assertEquals("ntlm-pass", back.getNtlmPcAccountPasswd());
        assertEquals("(objectClass=user)", back.getSearchFilter());
        assertEquals("", back.getSyncFilter());
        assertTrue(back.getIsNtlm());
        assertFalse(back.getIsCheckIp());
        assertEquals("ssl", back.getSecurityProtocol());
        
        basic.setLdapBindAccountPassword(" ");
        basic.setNtlmPcAccountPasswd(null);
        LdapBasicConfig noPasswords = LdapBasicConfig
            .bulidLdapBasicConfig(DocumentHelper.parseText(LdapBasicConfig.bulidLdapBasicXml(basic)).getRootElement());
        assertEquals("", noPasswords.getLdapBindAccountPassword());
        assertEquals("", noPasswords.getNtlmPcAccountPasswd());
        
        LdapFiledMapping mapping = new LdapFiledMapping();
        mapping.setUniqueKey("objectGUID");
        mapping.setLoginName("sAMAccountName");
        mapping.setName("displayName");
        mapping.setEmail("mail");
        mapping.setDescription("");
        mapping.setTestUserName("alice");
        LdapFiledMapping mappingBack = LdapFiledMapping.bulidLdapFiledMapping(
            DocumentHelper.parseText(LdapFiledMapping.bulidLdapBasicXml(mapping)).getRootElement());
        assertEquals("objectGUID", mappingBack.getUniqueKey());
        assertEquals("sAMAccountName", mappingBack.getLoginName());
        assertEquals("alice", mappingBack.getTestUserName());
        
        LdapNodeFilterConfig filter = new LdapNodeFilterConfig();
        filter.setSyncNode("ou=staff");
        filter.setUserObjectClass("user");
        filter.setMemberFlag("member");
        filter.setIsTimingSync(true);
        filter.setSyncCycle("0 0 2 * * ?");
        LdapNodeFilterConfig filterBack = LdapNodeFilterConfig.bulidLdapNodeFilterConfig(
            DocumentHelper.parseText(LdapNodeFilterConfig.bulidLdapBasicXml(filter)).getRootElement());
        assertEquals("ou=staff", filterBack.getSyncNode());
        assertEquals("", filterBack.getDisplayNode());
        assertEquals("0 0 2 * * ?", filterBack.getSyncCycle());
        assertTrue(filterBack.getIsTimingSync());
        
        try
        {
            LdapBasicConfig.bulidLdapBasicConfig(DocumentHelper.parseText("<LdapBasicConfig/>").getRootElement());
            fail("a config without a port must be refused");
        }
        catch (NumberFormatException e)
        {
            assertTrue(e.getMessage().contains("\"\""));
        }
    }
}
