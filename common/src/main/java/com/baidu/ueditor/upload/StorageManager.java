/*
 * Contract for storing uploaded content under a path and name, from a byte array or a stream, each
 * call returning a State.
 */
package com.baidu.ueditor.upload;

import com.baidu.ueditor.define.State;

import java.io.InputStream;
import java.util.Map;

/**
 * 存储管理者
 */
public interface StorageManager {
    State saveBinaryFile(byte[] data, String path, String name, String type, Map<String, Object> conf);
    /**
     * Takes an extra maxSize argument compared with the overload below.
     */
    State saveFileByInputStream(InputStream is, String path, String name, String type, long maxSize, Map<String, Object> conf);
    State saveFileByInputStream(InputStream is, String path, String name, String type, Map<String, Object> conf);
}
