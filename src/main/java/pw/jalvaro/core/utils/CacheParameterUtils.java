/*
 * Constants shared by caching code: string key prefixes and expiry times. Each timeout is 60 * 60
 * * 1000 = 3,600,000 milliseconds, one hour, and the product fits in an int before it widens to
 * long. Every key starting with VERIFYCODE_USER_PREFIX also starts with VERIFYCODE_CODE_PREFIX, so
 * matching on the shorter prefix also catches the user entries.
 */
package pw.jalvaro.core.utils;

public class CacheParameterUtils {
    public static final String AUTHAPP_CACHE_ID = "auth_app_dao_";
    public static final String AUTHSERVER_CACHE_ID = "auth_server_dao_";

    public static final String AUTHSERVER_DOMAIN_CONTROL_SERVER = "auth_server_domain_control_server_";

    public static final String AUTHSERVER_LDAP_DOMAIN_CONFIG = "auth_server_domain_config_";

    public static final String AUTHSERVER_BASE_DN = "auth_server_user_dn_";

    /*
     * 内存缓存key值
     */
    public static final String CACHE_KEY_TOKEN_TERMINAL_PREFIX = "uam_token_terminal_";
    public static final String CACHE_KEY_TERMINAL_TOKEN_PREFIX = "uam_terminal_token_";
    public static final String CACHE_KEY_TERMINAL_ID_PREFIX = "uam_terminal_id_";
    public static final String CACHE_KEY_ENTERPRISE_ID_PREFIX = "uam_enterprise_id_";
    public static final String CACHE_KEY_ENTERPRISE_DOMAIN_PREFIX = "uam_enterprise_domain_";
    /**
     * Unlike its neighbours, this value has no trailing underscore.
     */
    public static final String CACHE_KEY_ENTERPRISE_LIST_PREFIX = "uam_enterprise_list_all";
    public static final String CACHE_KEY_ENTERPRISEACCOUNT_ACCOUNTID_PREFIX = "uam_enterpriseaccount_accountid_";
    public static final String CACHE_KEY_ENTERPRISEACCOUNT_AK_PREFIX = "uam_enterpriseaccount_ak_";
    public static final String CACHE_KEY_ENTERPRISEACCOUNT_EIDAPPID_PREFIX = "uam_enterpriseaccount_eidappid_";

    /*
     * 内存缓存超时时间
     */
    public static final long AUTHAPP_CACHE_TIME_OUT = 60 * 60 * 1000;
    public static final long AUTHSERVER_CACHE_TIME_OUT = 60 * 60 * 1000;
    public static final long AUTHSERVER_DOMAIN_CONTROL_SERVER_TIME_OUT = 60 * 60 * 1000;
    public static final long AUTHSERVER_LDAP_DOMAIN_CONFIG_TIME_OUT = 60 * 60 * 1000;

    public static final long AUTHSERVER_BASE_DN_TIME_OUT = 60 * 60 * 1000;

    /**
     * 验证码信息在缓存中的key的前缀
     */
    public static final String VERIFYCODE_CODE_PREFIX = "verifycode_";

    /**
     * 验证码用户信息在缓存中key的前缀
     */
    public static final String VERIFYCODE_USER_PREFIX = "verifycode_user_";

}
