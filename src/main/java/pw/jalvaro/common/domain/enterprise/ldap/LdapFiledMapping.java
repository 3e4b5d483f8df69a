/*
 * Maps the LDAP attribute names used for user fields (unique key, login name, display name, email,
 * description) plus a test user name, and converts that mapping to and from a small XML document
 * with dom4j. bulidLdapBasicXml writes each field as a child element of a LdapBasicConfig root,
 * named after the matching LdapConfigFiled constant. bulidLdapFiledMapping reads such a root back
 * by the same element names. The Bean Validation annotations on the fields set size limits and
 * required fields, and they apply only where a validator is run on the object.
 */
package pw.jalvaro.common.domain.enterprise.ldap;

import java.io.Serializable;

import javax.validation.constraints.Size;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotBlank;

public class LdapFiledMapping implements Serializable
{
    private static final long serialVersionUID = 8703530847296398007L;
    
    /**
     * 用户ID.唯一标示（Ldap主键属性名）/uniqueKey
     */
    @NotBlank
    @Size(max = 255)
    private String uniqueKey;
    
    /**
     * （Ldap表属性名）/loginName
     */
    @NotBlank
    @Size(max = 127)
    private String loginName;
    
    /**
     * 用户全称（Ldap表属性名）/name
     */
    @NotBlank
    @Size(max = 127)
    private String name;
    
    /**
     * （Ldap表属性名）/email
     */
    @Size(max = 255)
    private String email;
    
    /**
     * 描述信息（Ldap属性名）/description
     */
    @Size(max = 255)
    private String description;
    
    /**
     * 测试用户名
     */
    @Size(max = 127)
    private String testUserName;
    
    /**
     * Looks up each child of root by the name of its LdapConfigFiled constant and stores its
     * trimmed text. A missing child gives an empty string rather than null, so a null field that
     * was written and read back comes back as "". Extra children are ignored, and the order of
     * children does not matter.
     */
    public static LdapFiledMapping bulidLdapFiledMapping(Element root)
    {
        LdapFiledMapping ldapFiledMapping = new LdapFiledMapping();
        
        Element description = root.element(LdapConfigFiled.description.name());
        ldapFiledMapping.setDescription(null == description ? "" : description.getTextTrim());
        
        Element testUserName = root.element(LdapConfigFiled.testUserName.name());
        ldapFiledMapping.setTestUserName(null == testUserName ? "" : testUserName.getTextTrim());
        
        Element email = root.element(LdapConfigFiled.email.name());
        ldapFiledMapping.setEmail(null == email ? "" : email.getTextTrim());
        
        Element loginName = root.element(LdapConfigFiled.loginName.name());
        ldapFiledMapping.setLoginName(null == loginName ? "" : loginName.getTextTrim());
        
        Element name = root.element(LdapConfigFiled.name.name());
        ldapFiledMapping.setName(null == name ? "" : name.getTextTrim());
        
        Element uniqueKey = root.element(LdapConfigFiled.uniqueKey.name());
        ldapFiledMapping.setUniqueKey(null == uniqueKey ? "" : uniqueKey.getTextTrim());
        
        return ldapFiledMapping;
    }
    
    /**
     * Writes all six fields as children in a fixed order (uniqueKey, loginName, name, email,
     * description, testUserName) and returns the document serialized with asXML. The element names
     * match the ones bulidLdapFiledMapping looks up, so the parsed output can be read back through
     * that method.
     */
    public static String bulidLdapBasicXml(LdapFiledMapping ldapFiledMapping)
    {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("LdapBasicConfig");
        document.setRootElement(root);
        
        root.addElement(LdapConfigFiled.uniqueKey.name()).setText(ldapFiledMapping.getUniqueKey());
        root.addElement(LdapConfigFiled.loginName.name()).setText(ldapFiledMapping.getLoginName());
        root.addElement(LdapConfigFiled.name.name()).setText(ldapFiledMapping.getName());
        root.addElement(LdapConfigFiled.email.name()).setText(ldapFiledMapping.getEmail());
        root.addElement(LdapConfigFiled.description.name()).setText(ldapFiledMapping.getDescription());
        root.addElement(LdapConfigFiled.testUserName.name()).setText(ldapFiledMapping.getTestUserName());
        return document.asXML();
    }
    
    public String getUniqueKey()
    {
        return uniqueKey;
    }
    
    public void setUniqueKey(String uniqueKey)
    {
        this.uniqueKey = uniqueKey;
    }
    
    public String getLoginName()
    {
        return loginName;
    }
    
    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getEmail()
    {
        return email;
    }
    
    public void setEmail(String email)
    {
        this.email = email;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getTestUserName()
    {
        return testUserName;
    }
    
    public void setTestUserName(String testUserName)
    {
        this.testUserName = testUserName;
    }
    
}
