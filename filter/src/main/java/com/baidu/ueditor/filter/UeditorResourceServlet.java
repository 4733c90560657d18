/*
 * Serves files from the configured physicsPath directory. Each request URL is mapped to a disk
 * path by dropping everything up to and including imageUrlPrefix, and the file extension picks a
 * content type from the allow-lists in the JSON config. Images and listed files are sent whole
 * with status 200. Videos are sent as one chunk with status 206, starting at the Range header's
 * start offset, with a chunk size picked by file size. doGet reloads the JSON config on every
 * request and keeps the request, response and lengths in instance fields, so the helpers rely on
 * doGet's order of calls.
 */
package com.baidu.ueditor.filter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UeditorResourceServlet extends HttpServlet{
	private String parentPath=null;   		//ueditor.config.json的磁盘路径
	private JSONObject jsonConfig=null;     //json配置对象
	private boolean debug=false;			//是否开启调试模式
	private String contentType=null;     	//写入到响应中的数据类型拼接字符串
	private Long fileLength=null;  			//文件的长度
	private Long byteLength=null;  			//每次服务器发送到客户端的字节数
	private Long recvByteLength=null;       //每次服务器已经发送到客户端的字节数
	private HttpServletRequest request=null;
	private HttpServletResponse response=null;
	private final String VIDEO="video";
	private final String IMAGE="image";
	private final String FILE="multipart/form-data";

	//请求、响应与文件信息存放在实例字段中，同一时刻只处理一个请求
	@Override
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		this.request=request;this.response=response;		
		//检查是否开启了debug模式
		isDebug();
		
		//将相对路径转换为磁盘路径,执行完这段代码,数据都封装到了json对象里面
		ServletOutputStream os=response.getOutputStream();   //获取响应输出流
		String configContent=readFile(getConfigPath());      //获取ueditor.config.json的内容字符串		
		try {
			this.jsonConfig=new JSONObject(configContent);//接收JSON对象
		} catch (Exception e) {
			// With a null config, the getString call in converceUrlToFile throws
			// JSONException-free NullPointerException, which the IOException handler below does
			// not catch.
			jsonConfig=null;
		}
	    String filePath=converceUrlToFile();
		try {
			//获取文件后缀名
			String suffix=getSuffix(filePath);
			//获取允许的contentType部分字符串
			contentType=getContentType(suffix);
			// An extension found in none of the allow-lists is routed to the 400 branch below.
			if(contentType==null) throw new IOException();
			//获取服务器指定路径文件的字节数组
			byte[] results=getFileBytes(filePath);
			// recvByteLength is the number of bytes actually sent: the whole file, or one video
			// chunk. It is used for Content-Length and the end of Content-Range.
			recvByteLength=(long)results.length;
			//服务器设置往客户端响应的头信息
			setResponseHeader(fileLength);
			//往响应中写入数据
			os.write(results);
			os.close();
		} catch (IOException e) {
			println("远程主机强迫关闭了一个现有的连接。");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			os.flush();
			os.close();
		}	
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		this.doGet(request, response);
	}
	
	/**
	 * description: 获取ueditor.config.json的磁盘路径
	 * @return
	 */
	private String getConfigPath(){
		parentPath=ConfigLocationServlet.filePath;
		return parentPath;
	}	
	/**
	 * description: 读取文件
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private String readFile(String path) throws IOException{  //格式化JSON文件
		StringBuilder builder = new StringBuilder();
		try {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");							
			BufferedReader bfReader = new BufferedReader(reader);							
			String tmpContent = null;							
			while ((tmpContent = bfReader.readLine()) != null) {
				// readLine drops line breaks, so the JSON is joined into one line before the
				// comment stripping.
				builder.append(tmpContent);
			}
			bfReader.close();
		} catch (UnsupportedEncodingException e) {
			// 忽略
		}
		return filter(builder.toString());
	}
	private String filter(String input) {						
		return input.replaceAll("/\\*[\\s\\S]*?\\*/", "");
	}

	/**
	 * description: 获取文件名后缀
	 * @param filename
	 * @return
	 */
	private String getSuffix(String filename){
		// For "a/b.mp4" this gives "mp4"; a name with no dot gives lastIndexOf -1 and returns the
		// whole string.
		return filename.substring(filename.lastIndexOf(".")+1,filename.length());
	}
	/**
	 * description: 获取数组类型的数据
	 * @param key
	 * @return
	 */
	private String[] getArray(String key){
		// getJSONArray throws JSONException when the key is missing or is not an array.
		JSONArray jsonArray=jsonConfig.getJSONArray(key);
		String[] result=new String[jsonArray.length()];
		int len=jsonArray.length();
		for(int i=0;i<len;i++){
			result[i]=jsonArray.getString(i);
		}
		return result;
	}
	/**
	 * description: 获取指定后缀名所对应的Content-type
	 * @param suffix
	 * @return
	 * isFind 循环控制标记
	 */
	private String getContentType(String suffix){
		// The lists are checked in order image, video, file, and the first match wins.
		String[] imageSuffixs=getArray("imageAllowFiles");
		String[] videoSuffixs=getArray("videoAllowFiles");
		String[] fileSuffixs=getArray("fileAllowFiles");
		boolean isFind=false;
		if(!isFind){
			for(String string:imageSuffixs){
				// contains is a substring test, so an entry ".png" matches suffix "png", and a
				// suffix such as "pn" matches it too.
				if(string.contains(suffix)){
					// The type is built from the raw suffix, for example "image/png"; case is kept
					// as it appears in the URL.
					contentType="image/"+suffix;
					isFind=true;
					break;
				}
			}
		}
		if(!isFind){				
			for(String string:videoSuffixs){
				if(string.contains(suffix)){
					contentType="video/"+suffix;
					isFind=true;
					break;
				}
			}
		}			
		if(!isFind){
			for(String string:fileSuffixs){
				if(string.contains(suffix)){
					contentType="multipart/form-data";
					isFind=true;
					break;
				}
			}
		}
		if(!isFind){
			contentType=null;
		}
		isFind=false;
		return contentType;
	}
	/**
	 * description: 根据指定类型
	 * 返回服务器中指定文件路径的字节数组 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	private byte[] getFileBytes(String filePath)throws IOException{
		checkInsidePhysicsPath(filePath);
		//如果是普通图片下载
		if(contentType.indexOf(IMAGE)!=-1||contentType.indexOf(FILE)!=-1){
			FileInputStream fis=new FileInputStream(filePath);
			// available() is used as the file size, and the whole file is read with a single read
			// call.
			int i=fis.available();
			byte[] data=new byte[i];
			fis.read(data);
			fis.close();
			fileLength=(long)data.length;
			return data;
			//如果是视频播放
		}else if(contentType.indexOf(VIDEO)!=-1){
			byte[] data=null;
			RandomAccessFile raf=new RandomAccessFile(filePath, "r");					
			// The start offset comes from the Range header, with 0 when there is none;
			// "bytes=1000-" seeks to byte 1000.
			raf.seek(getStartRangeValue(request.getHeader("Range")));
			fileLength=raf.length();
			// getByteSize reads fileLength, so it must come after fileLength is set on the line
			// above.
			byteLength=getByteSize();
			println("FileSize="+fileLength+"bytes");
			println("responseBytes="+byteLength+"bytes per request");
			ByteArrayOutputStream byteout=new ByteArrayOutputStream();
			int hasRead=0,has=0;
			byte[] tmp=new byte[byteLength.intValue()];
			while((hasRead=raf.read(tmp))!=-1) {
				byteout.write(tmp, 0, hasRead);
				has+=hasRead;
				// Since tmp holds exactly byteLength bytes, one full read ends the loop. For a 30
				// MiB file with a 5 MiB chunk starting at 0, bytes 0 to 5242879 are returned; near
				// the end of the file, EOF ends the loop with fewer bytes.
				if(has>=byteLength) break;
			}
			byteout.close();
			raf.close();
			data=byteout.toByteArray();
			return data;
		}else{
			return null;
		}
	}
	
	/**
	 * description: 确认文件位于physicsPath目录之内
	 * @param filePath
	 * @throws IOException
	 */
	private void checkInsidePhysicsPath(String filePath)throws IOException{
		// Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
		// elements, so "/data2/x" is not inside "/data".
		File base=new File(jsonConfig.getString("physicsPath")+"/").getCanonicalFile();
		File target=new File(filePath).getCanonicalFile();
		if(!target.toPath().startsWith(base.toPath())){
			throw new IOException();
		}
	}

	/**
	 * description: 根据文件类型设置服务器响应头信息
	 * @param fileLength 待发送的文件字节数总数
	 * 分三种类型: 视频播放,普通图片下载,普通文件下载
	 */
	private void setResponseHeader(Long fileLength){
		//视频播放
		if(contentType.indexOf(VIDEO)!=-1){
			String endRange=null;
			// Example: start 1000, 500 bytes sent, file 10000 bytes. 1500 is not greater than
			// 9999, so the end is 1499 and Content-Range is "bytes 1000-1499/10000".
			if((getStartRangeValue(request.getHeader("Range")) +recvByteLength)>fileLength-1){
				endRange=String.valueOf(fileLength-1);
			}else{
				endRange=String.valueOf(getStartRangeValue(request.getHeader("Range")) + recvByteLength - 1);
			}					
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Accept-Ranges", "bytes");
			response.addHeader("Content-Length", recvByteLength+"");
			response.addHeader("Content-Range",getResponseStartRange(request.getHeader("Range"))+endRange+"/"+fileLength);
			response.addHeader("Content-Type", contentType);//多数情况下支持三种文件类型			
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); //206
		//图片下载
		}else if(contentType.indexOf(IMAGE)!=-1){
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Content-Length", fileLength+"");
			response.addHeader("Content-Type", contentType);//图片类型
			response.setStatus(HttpServletResponse.SC_OK); //200
		//普通文件下载
		}else if(contentType.indexOf(FILE)!=-1){
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Content-Length", fileLength+"");
			response.addHeader("Content-Type", contentType);//普通文件 
			response.setStatus(HttpServletResponse.SC_OK); //200
		}		
	}
	/**
	 * description: 将相对路径转换为磁盘路径
	 */
	private String converceUrlToFile(){
		String 	imageUrlPrefix=jsonConfig.getString("imageUrlPrefix");  //获取文件存放相对路径的起始路径
		println("HostPrefix:"+imageUrlPrefix);
		String 	physicsPath=jsonConfig.getString("physicsPath");		//获取文件存放磁盘路径
		println("RootPath:"+physicsPath);
		String 	url=String.valueOf(request.getRequestURL());			//获取请求完整地址			
		println("UrlPath:"+url);
		String	temp=url.substring(url.indexOf(imageUrlPrefix),url.length()).replace(imageUrlPrefix, "");  //获取相对路径
		println("RelativePath:"+temp);
		String filePath = physicsPath+temp;  //定义文件存放的完整磁盘路径
		println("DiskPath:"+filePath);
		return filePath;
	}	
	//获取在web.xml配置文件中配置的视频配置信息路径:videoConfigLocation
	private long getByteSize(){
		PropConfigUtils utils=null;
		String param=this.getServletConfig().getInitParameter("videoConfigLocation");
		//判断videoConfigLocation参数值是否为空
		if(param==null){
			// Default chunk sizes: up to 20 MiB gives 2 MiB, up to 100 MiB gives 5 MiB, up to 500
			// MiB gives 20 MiB, and anything larger gives 30 MiB.
			if(fileLength>0&&fileLength<=1024*1024*20){
				return 1024*1024*2L;
			}else if(fileLength>(1024*1024*20)&&fileLength<=(1024*1024*100)){
				return 1024*1024*5L;
			}else if(fileLength>(1024*1024*100)&&fileLength<=(1024*1024*500)){
				return 1024*1024*20L;
			}else if(fileLength>(1024*1024*500)){
				return 1024*1024*30L;
			}
		}
		// Each video request reads the properties file again, because getInstance returns a new
		// object whenever utils is null.
		utils=PropConfigUtils.getInstance(param);
		//判断videoConfigLocation参数值是否落到了本地磁盘
		if(utils==null){
			if(fileLength>0&&fileLength<=1024*1024*20){
				return 1024*1024*2L;
			}else if(fileLength>(1024*1024*20)&&fileLength<=(1024*1024*100)){
				return 1024*1024*5L;
			}else if(fileLength>(1024*1024*100)&&fileLength<=(1024*1024*500)){
				return 1024*1024*20L;
			}else if(fileLength>(1024*1024*500)){
				return 1024*1024*30L;
			}
		}else{			
			if(fileLength>0&&fileLength<=1024*1024*20){
				// The properties values are byte counts for the same four size tiers as the
				// defaults.
				return utils.getValue("mini-size");
			}else if(fileLength>(1024*1024*20)&&fileLength<=(1024*1024*100)){
				return utils.getValue("medium-size");
			}else if(fileLength>(1024*1024*100)&&fileLength<=(1024*1024*500)){
				return utils.getValue("large-size");
			}else if(fileLength>(1024*1024*500)){
				return utils.getValue("over-size");
			}
		}
		// Only a zero-length file reaches this line, which gives an empty chunk.
		return 0;
	}
	/**
	 *@Description 根据调试标记打印调试日志
	 * @param str
	 */
	private void println(String str){
		if(debug){
			System.out.println("[INFO-UEditor]:"+ str);
		}
	}
	/**
	 * @Description 是否开启调试模式
	 */
	private void isDebug(){
		String debug=this.getServletConfig().getInitParameter("debug");
		// Only the exact, case-sensitive value "true" turns on logging.
		if(debug!=null&&debug.equals("true")){
			this.debug=true;
		}else{
			this.debug=false;
		}
	}
	private String getResponseStartRange(String startRange){
		if(startRange==null||startRange.equals("")){
			return "bytes 0-";
		}
		// "bytes=1000-2000" becomes "bytes=1000-" and then "bytes 1000-", so any requested end is
		// ignored.
		startRange = startRange.substring(0,startRange.indexOf("-") + 1);
		return startRange.replace("=", " ");
	}
	private Long getStartRangeValue(String startRange){
		if(startRange==null||startRange.equals("")){
			return 0L;
		}
		startRange = startRange.substring(0,startRange.indexOf("-") + 1);
		// "bytes=1000-" becomes "1000". A suffix range such as "bytes=-500" leaves an empty
		// string, and Long.valueOf throws NumberFormatException.
		return Long.valueOf(startRange.replace("bytes=", "").replace("-",""));
	}
}
