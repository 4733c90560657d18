/*
 * Uploads local files to Qiniu cloud storage when ueditor.properties enables it. Callers check
 * ifQiniu, which reads that flag once and caches it, before calling uploadFile, which signs each
 * put with an upload token built from the access key, secret key and bucket in the same file.
 */
package com.baidu.ueditor.util;

import com.qiniu.api.auth.AuthException;
import com.qiniu.api.auth.digest.Mac;
import com.qiniu.api.config.Config;
import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;
import com.qiniu.api.io.PutRet;
import com.qiniu.api.rs.PutPolicy;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;

public class QiniuUtil {

	private static String token = null;

	private static String getToken(){
		// A blank value counts as unset, so the properties are read and a token is signed again.
		if (token == null || token.trim().length() == 0) {
			Properties prop = PropertiesUtil.loadProperties("ueditor.properties");
			String ueditorQiniuAk = PropertiesUtil.getString(prop, "ueditor.qiniu.ak");
			String ueditorQiniuSk = PropertiesUtil.getString(prop, "ueditor.qiniu.sk");
			String ueditorQiniuBucket =PropertiesUtil.getString(prop, "ueditor.qiniu.bucket");
			// 设置了上传地址时改用该地址
			String ueditorQiniuUpHost = PropertiesUtil.getString(prop, "ueditor.qiniu.uphost");
			if (ueditorQiniuUpHost != null && ueditorQiniuUpHost.length() > 0) {
				// Config.UP_HOST is static, so this override applies to every later put in the
				// process.
				Config.UP_HOST = ueditorQiniuUpHost;
			}
			try {
				return new PutPolicy(ueditorQiniuBucket).token(new Mac(ueditorQiniuAk, ueditorQiniuSk));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (AuthException e) {
				e.printStackTrace();
			}
		}else{
			return token;
		}
		// Reached only after a signing exception, returning the null or blank field value.
		return token;
	}

	private static Boolean ifQiniu = null;

	public static boolean ifQiniu(){
		// The properties file is read only on the first call, so later edits to the flag are not
		// seen.
		if (ifQiniu == null) {
			Properties prop = PropertiesUtil.loadProperties("ueditor.properties");
			ifQiniu  = PropertiesUtil.getBoolean(prop, "ueditor.qiniu");
		}
		return ifQiniu;
	}

	/**
	 * The path argument is passed as the storage key, file as the local file to send. A put that
	 * fails or is refused throws an IOException with the SDK's answer.
	 */
	public static void uploadFile(String path,String file) throws IOException{
		PutRet ret = IoApi.putFile(getToken(), path, file, new PutExtra());
		if (!ret.ok()) {
			throw new IOException("qiniu upload failed: " + ret);
		}
	}
}
