package com.baidu.ueditor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的属性文件
 */
public class PropertiesUtil {

	/**
	 * Loads the named properties file from the class path; a missing file gives empty properties.
	 */
	public static Properties loadProperties(String name) {
		Properties prop = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				prop.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static String getString(Properties prop, String key) {
		return prop.getProperty(key);
	}

	/**
	 * True only for the value "true", in any case; false where the key is absent.
	 */
	public static Boolean getBoolean(Properties prop, String key) {
		return Boolean.valueOf(prop.getProperty(key));
	}
}
