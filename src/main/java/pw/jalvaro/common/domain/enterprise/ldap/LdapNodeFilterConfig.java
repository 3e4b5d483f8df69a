/*
 * Holds LDAP synchronisation filter settings: which nodes to sync and display, the object classes
 * that identify users and groups, the member attribute list, and whether and how often a timed
 * sync runs. bulidLdapBasicXml writes the settings as child elements of an LdapNodeFilterConfig
 * root, named after LdapConfigFiled constants. bulidLdapNodeFilterConfig reads a root element back
 * by the same names. The setter and getter for isTimingSync both replace null with FALSE, so code
 * reading it through the getter never sees null.
 */
package pw.jalvaro.common.domain.enterprise.ldap;

import java.io.Serializable;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotBlank;

public class LdapNodeFilterConfig implements Serializable
{
    private static final long serialVersionUID = 2725894184332070277L;
    
    /* 同步节点 */
    private String syncNode;
    
    /* 显示节点 */
    private String displayNode;
    
    /* 用户对象类 */
    @NotBlank
    @Size(min = 1 ,max = 512)
    private String userObjectClass;
    
    /* 组对象类 */
    @Size(max = 512)
    private String groupObjectClass;
    
    /**
     * 包含分组字段
     */
    @Size(max = 2048)
    @Pattern(regexp = "^[0-9a-zA-Z;]*$")
    private String memberFlag;
    
    /* 是否定时同步 */
    private Boolean isTimingSync;
    
    /* 周期同步时间设置 */
    private String syncCycle;

    /**
     * Every string field read here becomes its element's trimmed text, or an empty string when the
     * element is absent, so a field written as a missing element comes back as "". The argument
     * must be the root element, not the document.
     */
    public static LdapNodeFilterConfig bulidLdapNodeFilterConfig(Element root)
    {
        LdapNodeFilterConfig ldapNodeFilterConfig = new LdapNodeFilterConfig();
        
        Element syncNode = root.element(LdapConfigFiled.syncNode.name());
        ldapNodeFilterConfig.setSyncNode(null == syncNode ? "" : syncNode.getTextTrim());
        
        Element displayNode = root.element(LdapConfigFiled.displayNode.name());
        ldapNodeFilterConfig.setDisplayNode(null == displayNode ? "" : displayNode.getTextTrim());
        
        Element userObjectClass = root.element(LdapConfigFiled.userObjectClass.name());
        ldapNodeFilterConfig.setUserObjectClass(null == userObjectClass ? "" : userObjectClass.getTextTrim());
        
        Element groupObjectClass = root.element(LdapConfigFiled.groupObjectClass.name());
        ldapNodeFilterConfig.setGroupObjectClass(null == groupObjectClass ? "" : groupObjectClass.getTextTrim());
        
        Element memberFlag = root.element(LdapConfigFiled.memberFlag.name());
        ldapNodeFilterConfig.setMemberFlag(null == memberFlag ? "" : memberFlag.getTextTrim());
        
        Element syncCycle = root.element(LdapConfigFiled.syncCycle.name());
        ldapNodeFilterConfig.setSyncCycle(null == syncCycle ? "" : syncCycle.getTextTrim());
        
        // isTimingSync becomes true only when the trimmed text is exactly "true" in lower case.
        // "TRUE", "yes", "1", an empty element or a missing one all give false.
        Element isTimingSyncEl = root.element(LdapConfigFiled.isTimingSync.name());
        String isTimingSyncStr = null == isTimingSyncEl ? "" : isTimingSyncEl.getTextTrim();
        boolean isTimingSync = false;
        if (StringUtils.isNotBlank(isTimingSyncStr) && "true".equals(isTimingSyncStr))
        {
            isTimingSync = true;
        }
        ldapNodeFilterConfig.setIsTimingSync(isTimingSync);
        
        return ldapNodeFilterConfig;
    }
    
    /**
     * Optional string fields are written only when non-null, so a null field leaves no element
     * behind. userObjectClass and isTimingSync are written every time. Reading the result with
     * bulidLdapNodeFilterConfig gives "" for each omitted field.
     */
    public static String bulidLdapBasicXml(LdapNodeFilterConfig ldapNodeFilterConfig)
    {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("LdapNodeFilterConfig");
        document.setRootElement(root);
        
        if(null != ldapNodeFilterConfig.getSyncNode())
        {
            root.addElement(LdapConfigFiled.syncNode.name()).setText(ldapNodeFilterConfig.getSyncNode());
        }
        
        if(null != ldapNodeFilterConfig.getDisplayNode())
        {
            root.addElement(LdapConfigFiled.displayNode.name()).setText(ldapNodeFilterConfig.getDisplayNode());
        }
        
        root.addElement(LdapConfigFiled.userObjectClass.name()).setText(ldapNodeFilterConfig.getUserObjectClass());
        
        if(null != ldapNodeFilterConfig.getGroupObjectClass())
        {
            root.addElement(LdapConfigFiled.groupObjectClass.name()).setText(ldapNodeFilterConfig.getGroupObjectClass());
        }
        
        if(null != ldapNodeFilterConfig.getMemberFlag())
        {
            root.addElement(LdapConfigFiled.memberFlag.name()).setText(ldapNodeFilterConfig.getMemberFlag());
        }
        
        if(null != ldapNodeFilterConfig.getSyncCycle())
        {
            root.addElement(LdapConfigFiled.syncCycle.name()).setText(ldapNodeFilterConfig.getSyncCycle());
        }
        
        // getIsTimingSync substitutes FALSE for null, so this element always holds "true" or
        // "false"; the reader maps the first to true and the second to false.
        root.addElement(LdapConfigFiled.isTimingSync.name()).setText(String.valueOf(ldapNodeFilterConfig.getIsTimingSync()));
        return document.asXML();
    }
    
    public String getSyncNode()
    {
        return syncNode;
    }
    
    public void setSyncNode(String syncNode)
    {
        this.syncNode = syncNode;
    }
    
    public String getDisplayNode()
    {
        return displayNode;
    }
    
    public void setDisplayNode(String displayNode)
    {
        this.displayNode = displayNode;
    }
    
    public String getUserObjectClass()
    {
        return userObjectClass;
    }
    
    public void setUserObjectClass(String userObjectClass)
    {
        this.userObjectClass = userObjectClass;
    }
    
    public String getGroupObjectClass()
    {
        return groupObjectClass;
    }
    
    public void setGroupObjectClass(String groupObjectClass)
    {
        this.groupObjectClass = groupObjectClass;
    }
    
    /**
     * 包含分组属性
     * 参加类型 {@link LdapFiledMapping}
     * @return 包含的字段用;进行分割
     */
    public String getMemberFlag()
    {
        return memberFlag;
    }
    
    /**
     * 包含分组的计算属性，
     * 参加类型 {@link LdapFiledMapping}
     * @param memberFlag 包含的字段用;进行分割
     */
    public void setMemberFlag(String memberFlag)
    {
        // The field's @Pattern allows only ASCII letters, digits and semicolons, up to 2048
        // characters. A value such as "mail;cn" passes validation, while spaces or commas used as
        // separators fail it.
        this.memberFlag = memberFlag;
    }
    
    public Boolean getIsTimingSync()
    {
        // Falls back to FALSE because the field is null on a new object until the setter runs.
        return isTimingSync == null ? Boolean.FALSE : isTimingSync;
    }
    
    public void setIsTimingSync(Boolean isTimingSync)
    {
        // Storing FALSE for a null argument keeps the field non-null after any call to this
        // setter.
        this.isTimingSync = isTimingSync == null ? Boolean.FALSE : isTimingSync;
    }
    
    /**
     * 周期同步周期时间设置
     * 
     * @return 周期同步时间
     */
    public String getSyncCycle()
    {
        return syncCycle;
    }
    
    /**
     * 周期同步周期时间设置
     * 
     * @param syncCycle 周期同步时间
     */
    public void setSyncCycle(String syncCycle)
    {
        this.syncCycle = syncCycle;
    }
    
    
}
