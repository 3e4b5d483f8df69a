/*
 * Holds the config id for the link access-code rule and its two values.
 */
package pw.jalvaro.common.domain;

public class LinkRule {

    public static final String KEY_LINK_ACCESSKEY_RULE = "securityConfig.disableSimpleLinkCode";

    public static final String LINK_RULE_SIMPLE = "simple";

    public static final String LINK_RULE_COMPLEX = "complex";

}
