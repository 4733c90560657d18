/*
 * Action result: a success flag plus key/value info, rendered as JSON.
 */
package com.baidu.ueditor.define;

/**
 * 状态接口
 */
public interface State {
	boolean isSuccess();
	void putInfo(String k, String v);
	void putInfo(String k, long v);
	boolean hasInfo(String key);
	String toJSONString();
}
