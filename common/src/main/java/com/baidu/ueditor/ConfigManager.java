/*
 * Contract for reading editor configuration, either as one JSON object or per integer type.
 */
package com.baidu.ueditor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 配置管理器
 */
public interface ConfigManager {
	boolean valid();
	JSONObject getAllConfig();
    Map<String, Object> getConfig(int type);
}
