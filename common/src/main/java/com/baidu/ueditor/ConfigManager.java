package com.baidu.ueditor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 配置管理器
 */
public interface ConfigManager {
	/**
	 * Returns the settings for one integer type code as a name-to-value map.
	 */
	boolean valid();
	JSONObject getAllConfig();
    Map<String, Object> getConfig(int type);
}
