/*
 * Resolves the ueditorConfigLocation init parameter to a disk path once at startup, replacing a
 * "classpath:" prefix with the class-loader root directory. The result goes into a static field
 * that UeditorResourceServlet reads on each request, so this servlet's init must run first.
 */
package com.baidu.ueditor.filter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ConfigLocationServlet extends HttpServlet{
	public static String filePath=null;	/** 配置文件的磁盘路径 */
	
	@Override
	public void init() throws ServletException {
		String classpath = Thread.currentThread().getContextClassLoader().getResource("/").getPath();
		classpath=classpath.replace("%20", " ");
		filePath=this.getServletConfig().getInitParameter("ueditorConfigLocation").replace("classpath:", classpath);
	}
	
	public static String getFilePath(){
		return filePath;
	}
}
