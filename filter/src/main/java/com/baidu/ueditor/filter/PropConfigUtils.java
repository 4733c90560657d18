/*
 * Loads a properties file, whose path may start with "classpath:", into one static Properties
 * object shared by every instance, and returns its values as longs. The video servlet uses it to
 * look up chunk sizes in bytes.
 */
package com.baidu.ueditor.filter;

import java.io.FileInputStream;
import java.util.Properties;

public class PropConfigUtils {
	public static final Properties properties=new Properties();
	public static PropConfigUtils utils=null;
	private static String configpath=null;
	public static FileInputStream in = null;
	// 配置文件是否存在
	public boolean fileIsExsit = true;
	
	/**
	 * Any failure to resolve, open or load the file is logged and turned into a null return, and
	 * callers treat null as "use the built-in sizes".
	 */
	public static PropConfigUtils getInstance(String configPath){
		if(utils==null){
			try {
					return new PropConfigUtils(configPath);
			} catch (Exception e) {
				System.err.println("[UEditor-Properties]:can not find properties file,please check web.xml path or check file is exists!");
				e.printStackTrace();
				return null;
			}
		}
		return utils;	
	}
	
	private PropConfigUtils(String param)throws Exception{
		String classpath = Thread.currentThread().getContextClassLoader().getResource("/").toURI().getPath();
		classpath=classpath.replace("%20", " ");
		configpath = param.replace("classpath:", classpath);
		in = new FileInputStream(configpath);
		properties.load(in);
		in.close();
	}
	
	public long getValue(String key){
		// A missing key gives Long.valueOf a null and throws NumberFormatException; values must be
		// plain decimal byte counts.
		return Long.valueOf(properties.getProperty(key));
	}
}
