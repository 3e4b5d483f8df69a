/*
 * Holds two string prefixes for building cache keys.
 */
package pw.jalvaro.core.oauth2;

public class Constants {
	public static final String CACHE_KEY_TOKEN_TERMINAL_PREFIX = "user_token_terminal_";
	public static final String CACHE_KEY_TERMINAL_TOKEN_PREFIX = "user_terminal_token_";
}
