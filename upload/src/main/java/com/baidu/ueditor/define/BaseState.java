package com.baidu.ueditor.define;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 基础状态：JSON 中 "state" 为 "SUCCESS" 或错误信息，其后为每个 putInfo 的键值
 */
public class BaseState implements State {
	private boolean state;
	private String info;
	private Map<String, Object> infoMap = new LinkedHashMap<String, Object>();

	public BaseState(boolean state) {
		this(state, null);
	}

	public BaseState(boolean state, String info) {
		this.state = state;
		this.info = info;
	}

	@Override
	public boolean isSuccess() {
		return this.state;
	}

	@Override
	public void putInfo(String k, String v) {
		this.infoMap.put(k, v);
	}

	@Override
	public void putInfo(String k, long v) {
		this.infoMap.put(k, v);
	}

	/**
	 * For values that are neither text nor a number, such as the list of a file listing.
	 */
	public void putInfo(String k, Object v) {
		this.infoMap.put(k, v);
	}

	@Override
	public boolean hasInfo(String key) {
		return this.infoMap.containsKey(key);
	}

	@Override
	public String toJSONString() {
		JSONObject json = new JSONObject(true);
		json.put("state", this.state ? "SUCCESS" : this.info);
		json.putAll(this.infoMap);
		return json.toJSONString();
	}
}
