/*
 * Shared string keys; two of them name the file save and file list executors.
 */
package org.elmelin.ueditor.consts;

/**
 * Ueditor常量
 */
public class UeditorConsts {
    public static final String ACTION = "action";
    public static final String FILE_SAVE_EXECUTOR = "fileSaveExecutor";
    public static final String FILE_LIST_EXECUTOR = "fileListExecutor";
    public static final String FIELD_NAME = "fieldName";
}
