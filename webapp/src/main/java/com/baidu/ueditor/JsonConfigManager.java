/*
 * Parses config.json on construction and cuts from it the settings map that one action needs.
 * ActionServlet builds one per request and calls getConfig only when valid() is true. PREFIXES
 * shares the indexes of ACTIONS and picks the key prefix, so listimage reads the image keys and
 * listfile reads the file keys.
 */
package com.baidu.ueditor;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elmelin.ueditor.consts.UeditorConsts;

/**
 * 读取 config.json 的配置管理器；类型码为动作在 ACTIONS 中的下标
 */
public class JsonConfigManager implements ConfigManager {
	public static final List<String> ACTIONS = Arrays.asList("config", "uploadimage", "uploadscrawl", "uploadvideo",
			"uploadfile", "listimage", "listfile");
	/** The key prefix in config.json of each type. */
	private static final String[] PREFIXES = { null, "image", "scrawl", "video", "file", "image", "file" };
	private JSONObject jsonConfig = null;

	public JsonConfigManager(String path) {
		try {
			String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			// Block comments are stripped first, since JSON allows none; any read or parse failure
			// leaves jsonConfig null, which valid() reports.
			this.jsonConfig = JSONObject.parseObject(content.replaceAll("/\\*[\\s\\S]*?\\*/", ""));
		} catch (IOException | RuntimeException e) {
			this.jsonConfig = null;
		}
	}

	@Override
	public boolean valid() {
		return this.jsonConfig != null;
	}

	@Override
	public JSONObject getAllConfig() {
		return this.jsonConfig;
	}

	@Override
	public Map<String, Object> getConfig(int type) {
		// Type 0 has a null prefix. For type 5, listimage, the keys read are imageFieldName,
		// imageMaxSize, imageAllowFiles and imageListSize, and a missing number gives 0.
		String prefix = PREFIXES[type];
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put(UeditorConsts.FIELD_NAME, this.jsonConfig.getString(prefix + "FieldName"));
		conf.put("isBase64", String.valueOf("scrawl".equals(prefix)));
		conf.put("maxSize", this.jsonConfig.getLongValue(prefix + "MaxSize"));
		conf.put("allowFiles", this.jsonConfig.getJSONArray(prefix + "AllowFiles"));
		// Every type shares imageUrlPrefix and physicsPath.
		conf.put("urlPrefix", this.jsonConfig.getString("imageUrlPrefix"));
		conf.put("dir", this.jsonConfig.getString("physicsPath"));
		conf.put("listSize", this.jsonConfig.getIntValue(prefix + "ListSize"));
		// 部署方在配置中以类名给出的执行器
		for (String name : new String[] { UeditorConsts.FILE_SAVE_EXECUTOR, UeditorConsts.FILE_LIST_EXECUTOR }) {
			if (this.jsonConfig.containsKey(name)) {
				try {
					// A new instance is made on each call, and so on each request; a class that
					// cannot be loaded or built throws IllegalStateException.
					conf.put(name, Class.forName(this.jsonConfig.getString(name)).newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot create " + name, e);
				}
			}
		}
		return conf;
	}
}
