/*
 * Walks the whole dir tree on every call, keeps regular files whose suffix allowFiles holds, sorts
 * their relative paths and cuts one page from them. start is an offset into that sorted list, not
 * a page number.
 */
package com.baidu.ueditor.hunter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.ueditor.ExtraPathFormat;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.define.State;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elmelin.ueditor.FileListExecutor;
import org.elmelin.ueditor.consts.UeditorConsts;

/**
 * 列出 physicsPath 下后缀允许的文件，每页 listSize 个；配置了文件列表执行器时由它列出
 */
public class LocalFileManager implements FileManager {

	@Override
	public State listFile(int index, Map<String, Object> conf) {
		int size = (Integer) conf.get("listSize");
		FileListExecutor executor = (FileListExecutor) conf.get(UeditorConsts.FILE_LIST_EXECUTOR);
		if (executor != null) {
			return executor.getFileList(conf, index, size);
		}
		Path dir = Paths.get((String) conf.get("dir"));
		List<?> allowFiles = (List<?>) conf.get("allowFiles");
		List<String> names;
		// A missing folder lists as empty; the try closes the walk stream, which holds directories
		// open.
		try (Stream<Path> files = Files.exists(dir) ? Files.walk(dir) : Stream.<Path>empty()) {
			// Suffixes are compared as written, so sub/c.jpg gives .jpg and C.JPG gives .JPG;
			// slashes are made forward on every platform.
			names = files.filter(Files::isRegularFile).map(file -> dir.relativize(file).toString().replace('\\', '/'))
					.filter(name -> allowFiles.contains(name.substring(Math.max(name.lastIndexOf('.'), 0))))
					.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			return new BaseState(false, "cannot list files: " + e.getMessage());
		}
		JSONArray list = new JSONArray();
		// Both ends are clamped to the list size: with a.png and sub/c.jpg, start 1 and size 1
		// give sub/c.jpg, and start 5 gives an empty page.
		for (String name : names.subList(Math.min(index, names.size()), Math.min(index + size, names.size()))) {
			JSONObject file = new JSONObject();
			file.put("url", ExtraPathFormat.genVisitPath((String) conf.get("urlPrefix"), name));
			list.add(file);
		}
		BaseState state = new BaseState(true);
		state.putInfo("list", list);
		state.putInfo("start", index);
		state.putInfo("total", names.size());
		return state;
	}
}
