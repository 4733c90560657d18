/*
 * Saves file bytes with a name and content type, taking and returning a State.
 */
package org.elmelin.ueditor;

import com.baidu.ueditor.define.State;

import java.util.Map;

/**
 * 文件保存执行器
 */
public interface FileSaveExecutor {
    State saveFile(String fileName, String contentType, Map<String, Object> conf,
                   byte[] bytes, State state);
}
