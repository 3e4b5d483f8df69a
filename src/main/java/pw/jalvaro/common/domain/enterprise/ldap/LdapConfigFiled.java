package pw.jalvaro.common.domain.enterprise.ldap;

/**
 * DOM 字段枚举类
 */
public enum LdapConfigFiled {
    /**
     * LDAP属性：id
     */
    id,
    
    /**
     * LDAP属性：域IP
     */
    domainControlServer,
    
    /**
     * LDAP属性：连接端口
     */
    ldapPort,
    
    /**
     * LDAP属性：域名称
     */
    netBiosDomainName,
    
    /**
     * LDAP属性：用户登录名规则
     */
    authRule,
    
    /**
     * LDAP属性：管理员登录名规则
     */
    authAdminRule,
    
    /**
     * LDAP属性：域BaseDN
     */
    ldapBaseDN,
    
    /**
     * LDAP属性：节点基础DN
     */
    ldapNodeBaseDN,
    
    /**
     * LDAP属性：查询用户的过滤条件
     */
    searchFilter,
    
    /**
     * LDAP属性：查询部门的过滤条件
     */
    searchNodeFilter,
    
    /**
     * LDAP属性：同步的过滤条件
     */
    syncFilter,
    
    /**
     * LDAP属性：绑定账号
     */
    ldapBindAccount,
    
    /**
     * LDAP属性：绑定账号密码
     */
    ldapBindAccountPassword,
    
    /**
     * 绑定账号密码加密key
     */
    ldapBindAccountPasswordEncodeKey,
    
    /**
     * LDAP属性：SSO登录域客户端账号
     */
    ntlmPcAccount,
    
    /**
     * LDAP属性：SSO登录域客户端密码
     */
    ntlmPcAccountPasswd,
    
    /**
     * SSO登录域客户端密码加密key
     */
    ntlmPcAccountPasswdEncodeKey,
    
    /**
     * LDAP属性：是否使用SSO登录
     */
    isNtlm,
    
    /**
     * LDAP属性：域名
     */
    ldapDns,
    
    /**
     * LDAP属性：是否检查域客户端IP
     */
    isCheckIp,
    
    /**
     * LDAP属性字段映射：唯一ID
     */
    uniqueKey,
    
    /**
     * LDAP属性字段映射：用户名
     */
    loginName,
    
    /**
     * LDAP属性字段映射：姓名
     */
    name,
    
    /**
     * LDAP属性字段映射：邮箱
     */
    email,
    
    /**
     * LDAP属性字段映射：描述
     */
    description,
    
    /**
     * LDAP属性：测试查找用户名称
     */
    testUserName,
    
    /**
     * 字段映射
     */
    ldapFiledMapping,
    
    /**
     * 是否自动创建用户
     */
    isAutoCreateUser,
    
    /**
     * LDAP：是否使用
     */
    status,
    
    /**
     * 是否定时同步
     */
    isTimingSync,
    
    /**
     * 同步周期
     */
    syncCycle,
    
    /**
     * 同步节点
     */
    syncNode,
    
    /**
     * 显示节点
     */
    displayNode,
    
    /**
     * 用户对象类
     */
    userObjectClass,
    
    /**
     * 部门，用户组对象类
     */
    groupObjectClass,
    
    /**
     * 成员标识
     */
    memberFlag,
    
    /**
     * 分页条数
     */
    pageCount,
    
    /**
     * LDAP安全协议
     */
    securityProtocol
    
}
