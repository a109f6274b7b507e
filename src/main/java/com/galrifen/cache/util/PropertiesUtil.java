/*
 * Reads string values by key from the CacheConfig resource bundle, looking the bundle up again on
 * each call.
 */
package com.galrifen.cache.util;

import java.util.ResourceBundle;

public class PropertiesUtil {

	/** Properties文件路径 */
	private static final String BUNDLE_NAME = "CacheConfig";

	/**
	 * 获得Properties文件中key的对应的value
	 * @param   key  键名
	 * @return  Properties文件中key的对应的value,不存在则抛出MissingResourceException
	 */
	public static String getPropertiesValue(String key) {
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		// A missing key throws rather than returning null.
		return bundle.getString(key);
	}
}
