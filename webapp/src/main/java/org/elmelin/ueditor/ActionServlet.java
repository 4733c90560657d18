/*
 * Each request rebuilds the config from ConfigLocationServlet.getFilePath(), finds the action's
 * index in JsonConfigManager.ACTIONS, and writes one JSON answer as UTF-8. Indexes 1 to 4 go to
 * Uploader, and 5 and 6 go to LocalFileManager with the start offset; POST is handled as GET.
 */
package org.elmelin.ueditor;

import com.baidu.ueditor.JsonConfigManager;
import com.baidu.ueditor.define.BaseState;
import com.baidu.ueditor.filter.ConfigLocationServlet;
import com.baidu.ueditor.hunter.LocalFileManager;
import com.baidu.ueditor.upload.Uploader;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elmelin.ueditor.consts.UeditorConsts;

/**
 * 编辑器请求入口：按 action 参数返回配置、上传文件或列出文件，回答 JSON
 */
public class ActionServlet extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JsonConfigManager configManager = new JsonConfigManager(ConfigLocationServlet.getFilePath());
		int type = JsonConfigManager.ACTIONS.indexOf(request.getParameter(UeditorConsts.ACTION));
		String json;
		// This is checked before the action, so with no readable config every action, known or
		// unknown, answers config not found.
		if (!configManager.valid()) {
			json = new BaseState(false, "config not found").toJSONString();
		} else if (type == 0) {
			json = configManager.getAllConfig().toJSONString();
		} else if (type >= 1 && type <= 4) {
			json = new Uploader(request, configManager.getConfig(type)).doExec().toJSONString();
		} else if (type >= 5) {
			String start = request.getParameter("start");
			// A missing start means offset 0; a start that is not a number makes parseInt throw
			// NumberFormatException.
			json = new LocalFileManager().listFile(start == null ? 0 : Integer.parseInt(start),
					configManager.getConfig(type)).toJSONString();
		} else {
			json = new BaseState(false, "unknown action").toJSONString();
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.doGet(request, response);
	}
}
