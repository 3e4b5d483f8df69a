/*
 * Converts a log-language setting to and from SystemConfig items stored under one app id, keyed by
 * the two config ids declared here.
 */
package pw.jalvaro.common.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import pw.jalvaro.common.domain.SystemConfig;

/**
 *the model to record userlog's config
 */
public class LogLanguage  implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String USER_LOG_ISCONFIG="log.isconfig";
	public static final String USER_LOG_CONFIG_LANGUAGE="log.config.language";
	public static final String DERAULT_APPID= "language";
	public static final String DEFAULT_LANGUAGE_EN="en";
	public static final String DEFAULT_LANGUAGE_ZH="zh";
	@NotNull
	private String language;
	@NotNull
	private String  config;

	/**
	 * Reads the parameters, not the fields. Only "en" or "zh" add a language item, so "fr" yields
	 * just the config item. A null language throws NullPointerException.
	 */
	public List<SystemConfig> toConfigItem(String language, String config){
		List<SystemConfig> list = new ArrayList<>(2);
		if(language.equals(DEFAULT_LANGUAGE_EN)){
			SystemConfig systemConfig = new SystemConfig(DERAULT_APPID,USER_LOG_CONFIG_LANGUAGE,DEFAULT_LANGUAGE_EN);
			list.add(systemConfig);
		}
		if(language.equals(DEFAULT_LANGUAGE_ZH)){
			SystemConfig systemConfig = new SystemConfig(DERAULT_APPID,USER_LOG_CONFIG_LANGUAGE,DEFAULT_LANGUAGE_ZH);
			list.add(systemConfig);
		}
		// Always added, even when config is null.
		list.add(new SystemConfig(DERAULT_APPID,USER_LOG_ISCONFIG,config));
		return list;
	}

	/**
	 * build Language Config from system config items
	 */
	public static LogLanguage buildLogLanguage(List<SystemConfig> sysconfig) {
		LogLanguage language = new LogLanguage();
		Map<String,String> map = new HashMap<>(2);
		// Null items are skipped, and for a repeated id the last value wins.
		for(SystemConfig configItem: sysconfig)
		{
			if(null != configItem) {
				map.put(configItem.getId(),configItem.getValue());
			}
		}
		// Stays null when no item has the config id.
		language.config = map.get(USER_LOG_ISCONFIG);
		// Without a language item, language keeps its default of null.
		if(null!=map.get(USER_LOG_CONFIG_LANGUAGE)){
			language.language=map.get(USER_LOG_CONFIG_LANGUAGE);
		}
		return language;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

}
