/*
 * Reads the part named by the fieldName setting, checks its suffix against allowFiles, and streams
 * it to LocalStorageManager under a name generated for that suffix, capped at maxSize. On success
 * the submitted name is added as original.
 */
package com.baidu.ueditor.upload;

import com.baidu.ueditor.ExtraPathFormat;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.define.State;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.elmelin.ueditor.consts.UeditorConsts;

/**
 * 保存 multipart 请求中以 fieldName 命名的文件
 */
public class BinaryUploader {

	public static State save(HttpServletRequest request, Map<String, Object> conf) {
		try {
			Part part = request.getPart((String) conf.get(UeditorConsts.FIELD_NAME));
			if (part == null || part.getSubmittedFileName() == null) {
				return new BaseState(false, "no file in the request");
			}
			String original = part.getSubmittedFileName();
			// The suffix runs from the last dot on and is lower-cased, so photo.PNG gives .png; a
			// name with no dot is taken whole as its suffix.
			String suffix = original.substring(Math.max(original.lastIndexOf('.'), 0)).toLowerCase();
			if (!((List<?>) conf.get("allowFiles")).contains(suffix)) {
				return new BaseState(false, "file type not allowed");
			}
			State state = new LocalStorageManager().saveFileByInputStream(part.getInputStream(),
					(String) conf.get("urlPrefix"), ExtraPathFormat.genRandomFileName(suffix),
					part.getContentType(), (Long) conf.get("maxSize"), conf);
			if (state.isSuccess()) {
				state.putInfo("original", original);
			}
			return state;
		} catch (IOException | ServletException e) {
			// The Servlet API has getPart throw ServletException when the request is not
			// multipart/form-data, so such a request ends here.
			return new BaseState(false, "no file in the request: " + e.getMessage());
		}
	}
}
