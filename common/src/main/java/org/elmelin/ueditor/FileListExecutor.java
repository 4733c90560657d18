/*
 * Returns a file list for a config, start offset and size.
 */
package org.elmelin.ueditor;

import com.baidu.ueditor.define.State;

import java.util.Map;

/**
 * 文件列表执行器
 */
public interface FileListExecutor {
    State getFileList(Map<String, Object> conf, Integer start, Integer size);
}
