/*
 * Lists stored files from a start index using a config map.
 */
package com.baidu.ueditor.hunter;

import com.baidu.ueditor.define.State;

import java.util.Map;

/**
 * 文件管理者
 */
public interface FileManager {
	State listFile(int index, Map<String, Object> conf);
}
