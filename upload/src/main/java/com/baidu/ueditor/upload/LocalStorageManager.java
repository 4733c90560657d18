/*
 * Both stream methods buffer the whole input in memory and pass it to saveBinaryFile. That method
 * fills the answer state before choosing where the bytes go, so a FileSaveExecutor from conf
 * receives a state that already holds url, physicalPath, title, original, type and size. original
 * is the generated name here; BinaryUploader then replaces it with the submitted one.
 */
package com.baidu.ueditor.upload;

import com.baidu.ueditor.ExtraPathFormat;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.define.State;
import com.baidu.ueditor.util.QiniuUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.elmelin.ueditor.FileSaveExecutor;
import org.elmelin.ueditor.consts.UeditorConsts;

/**
 * 本地存储：path 为访问路径前缀，name 为生成的文件名，type 为文件的内容类型。
 * 配置了文件保存执行器时由它保存，否则写入 ExtraPathFormat 给出的磁盘路径，需要时再同步到七牛。
 */
public class LocalStorageManager implements StorageManager {

	@Override
	public State saveBinaryFile(byte[] data, String path, String name, String type, Map<String, Object> conf) {
		try {
			String physicalPath = ExtraPathFormat.genPhysicalPath(name);
			String url = ExtraPathFormat.genVisitPath(path, name);
			State state = new BaseState(true);
			state.putInfo("url", url);
			state.putInfo("physicalPath", physicalPath);
			state.putInfo("title", name);
			state.putInfo("original", name);
			// type runs from the last dot, so name must hold one; otherwise substring(-1) throws.
			state.putInfo("type", name.substring(name.lastIndexOf('.')));
			state.putInfo("size", data.length);
			FileSaveExecutor executor = (FileSaveExecutor) conf.get(UeditorConsts.FILE_SAVE_EXECUTOR);
			if (executor != null) {
				// The executor's returned state is the answer, and nothing goes to disk or to
				// Qiniu.
				return executor.saveFile(name, type, conf, data, state);
			}
			File file = new File(physicalPath);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			if (QiniuUtil.ifQiniu()) {
				// Runs only after the disk write. If it throws IOException, the written file stays
				// but the answer is a failure.
				QiniuUtil.uploadFile(url, physicalPath);
			}
			return state;
		} catch (IOException | NoSuchAlgorithmException e) {
			return new BaseState(false, "save failed: " + e.getMessage());
		}
	}

	@Override
	public State saveFileByInputStream(InputStream is, String path, String name, String type, long maxSize,
			Map<String, Object> conf) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = is.read(buffer)) != -1;) {
				data.write(buffer, 0, n);
				// Checked after each read, so reading stops once the total passes maxSize: with
				// maxSize 10, an 11-byte stream fails and a 10-byte one is saved.
				if (data.size() > maxSize) {
					return new BaseState(false, "file too large");
				}
			}
		} catch (IOException e) {
			return new BaseState(false, "read failed: " + e.getMessage());
		}
		return saveBinaryFile(data.toByteArray(), path, name, type, conf);
	}

	@Override
	public State saveFileByInputStream(InputStream is, String path, String name, String type, Map<String, Object> conf) {
		return saveFileByInputStream(is, path, name, type, Long.MAX_VALUE, conf);
	}
}
