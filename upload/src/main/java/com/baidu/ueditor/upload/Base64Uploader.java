/*
 * Decodes Base64 scrawl text, refuses it when the decoded bytes pass maxSize, and stores them as a
 * png under a name from ExtraPathFormat.genRandomFileName.
 */
package com.baidu.ueditor.upload;

import com.baidu.ueditor.ExtraPathFormat;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.define.State;

import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 保存 Base64 编码的涂鸦，存为 png 图片
 */
public class Base64Uploader {

	public static State save(HttpServletRequest request, String content, Map<String, Object> conf) {
		if (content == null || content.isEmpty()) {
			return new BaseState(false, "no file in the request");
		}
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// text still decodes.
		byte[] data = Base64.getMimeDecoder().decode(content);
		if (data.length > (Long) conf.get("maxSize")) {
			return new BaseState(false, "file too large");
		}
		return new LocalStorageManager().saveBinaryFile(data, (String) conf.get("urlPrefix"),
				ExtraPathFormat.genRandomFileName(".png"), "image/png", conf);
	}
}
