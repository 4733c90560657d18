/*
 * Runs one editor upload. doExec saves the file either from a base64 request parameter or as
 * binary, according to conf. On success it splits the stored file's physical path, may register
 * the file with an attachment service that is reached only by reflection, may encode the url
 * through another class loaded by reflection, and writes the final url into the returned State.
 * The url passes between steps in the field sPathFileName: doExec sets it, then
 * uploadToFrameAttach may replace it, so the two must run in that order. The remaining members are
 * reflection helpers close to EditorInnerUtil's, except that class names are turned into new
 * instances, plus resource-bundle config lookup and blank checks.
 */
package com.baidu.ueditor.upload;

import com.alibaba.fastjson.JSONObject;
import com.baidu.ueditor.define.State;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class Uploader {
	private HttpServletRequest request = null;
	// 上传配置
	private Map<String, Object> conf = null;

	/**
	 * 构造一个文件上传实例
	 * 
	 * @param request 上下文请求
	 * @param conf 配置器
	 */
	public Uploader(HttpServletRequest request,Map<String, Object> conf) {
		this.request = request;
		this.conf = conf;
	}

	/**
	 * 执行上传
	 * 
	 * @return State
	 */
	public final State doExec() {
		String filedName = (String) this.conf.get("fieldName");
		State state = null;

		// Only the String "true" selects base64. A Boolean true stored in conf does not match, so
		// the binary path is taken.
		if ("true".equals(this.conf.get("isBase64"))) {
			state = Base64Uploader.save(this.request, this.request.getParameter(filedName), this.conf);
		} else {
			state = BinaryUploader.save(this.request, this.conf);
		}
		
		if (state.isSuccess())
        {
		    // Round-trips the state through JSON to read its physicalPath and url entries.
		    JSONObject json = JSONObject.parseObject(state.toJSONString());
		    String physicalPath = json.getString("physicalPath");
		    // Splits at the last '/'. "/data/upload/image/a.png" gives index 19, so the directory
		    // is "/data/upload/image/", trailing slash kept, and the name is "a.png". A path with
		    // no '/' gives index 0: an empty directory, and the whole path as the name.
		    int index = physicalPath.lastIndexOf("/") + 1;
		    // Must be set before uploadToFrameAttach, which may overwrite it.
		    this.sPathFileName = json.getString("url");
		    this.uploadToFrameAttach(json.getString("url"), physicalPath.substring(0, index), physicalPath.substring(index, physicalPath.length()));
		    
		    // 存在URL防复制类时对返回地址进行编码
		    String cls = "com.epoint.core.dto.security.URLCopyDefense";
		    // The url is passed wrapped in single quotes and invoked statically because cls is a
		    // String. The substring then drops one character from each end of the result, where
		    // the quotes were added.
		    if (EditorInnerUtil.exist(cls)) {
		        this.sPathFileName = (String) EditorInnerUtil.invokeMethodWithObjHasParame(cls, "encode",
		                new Object[] { "'" + this.sPathFileName + "'" });
		        this.sPathFileName = this.sPathFileName.substring(1, this.sPathFileName.length() - 1);
		    }
		    // The response url is sPathFileName: the storage's url, unless uploadToFrameAttach
		    // replaced it with a non-blank url from the attachment service.
		    state.putInfo("url", this.sPathFileName);
		}

		return state;
	}
	/**
	 * Carries the answer's url, the storage's or uploadToFrameAttach's, through doExec; it is
	 * instance state without synchronization.
	 */
	private String sPathFileName;
	
    /**
     * 上传编辑器文件到框架附件中
     * @param sContentPath 相对路径
     * @param sRealUploadPath 附件存储路径
     * @param sSaveFileName 附件名称
     */
    private void uploadToFrameAttach(String sContentPath,String sRealUploadPath,String sSaveFileName) {
        
        String enableEditorTempUpload = "";
        // 优先从框架配置获取参数，失败时读取epointframe配置文件
        try {
            // The config class is instantiated with its no-arg constructor and queried on that
            // instance. Any failure, such as a missing class, falls back to the resource bundle,
            // which may yield null; "true".equals treats null as disabled.
            enableEditorTempUpload = (String) this.invokeMethodHasParame("com.epoint.core.utils.config.ConfigUtil",
                    "getFrameConfigPropertiesPrior", new Object[] { "editor_upload_enable" });
        }
        catch (Exception e) {
            enableEditorTempUpload = this.getConfigValue("epointframe", "enableEditorTempUpload");
        }
        
        //编辑器主动上传需要把附件保存到框架中
        if("true".equals(enableEditorTempUpload)){
            
            String path = "com.epoint.basic.bizlogic.base.attach.service.FrameAttachInfoNewService9";

            String fileUploadClass = "com.epoint.basic.util.EditorUtil9";
            Object attachService = null;
            // When the class cannot be loaded, attachService stays null. The call below then fails
            // on null.getClass(), the catch prints the exception, and sPathFileName is left
            // unchanged.
            if(this.exist(fileUploadClass)){
                attachService = getObjByClassName(fileUploadClass);
            }
            try{
                // Arguments are the url, the directory with its trailing slash, and the file name.
                // All three are Strings, so the exact lookup is for (String, String, String).
                String attachUrl = (String) this.invokeMethodWithObjHasParame(attachService, "addEditorAttach",
                        new Object[] { sContentPath,sRealUploadPath,sSaveFileName });
                // isNotBlank also rejects the text "null" in any case, so such a result keeps the
                // storage url.
                if(this.isNotBlank(attachUrl)){
                    this.sPathFileName = attachUrl;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                // Runs even when addEditorAttach failed, as long as the service was created.
                // invokeMethod builds a new instance of whichever service class exists and calls
                // its getDao with no arguments.
                if(attachService != null){
                    Object dao = null;
                    if(this.exist(path)){
                        // 获取dao
                        dao = this.invokeMethod(path, "getDao");
                    }else{
                        // 获取dao
                        dao = this.invokeMethod(
                                "com.epoint.frame.service.attach.service.FrameAttachInfoNewService9", "getDao");
                    }
                    if (dao != null) {
                        this.invokeMethodWithObj(dao, "close");
                    }
                }
            }
        }
    }
    
    /**
     * 获取配置项目
     * @param fileName 配置文件名
     * @param configname 配置项目名
     * @return 配置数据
     */
    public String getConfigValue(String fileName, String configname)
    {
        // Returns null when the bundle is missing or lacks the key, since every exception is
        // swallowed. A found value is trimmed. getBundle uses the default locale.
        String result = null;
        try
        {
            ResourceBundle resBundle = ResourceBundle.getBundle(fileName);
            if (resBundle.containsKey(configname))
            {
            	result = resBundle.getString(configname);
            	if (result != null)
            	{
            		result = result.trim();
            	}
            }
            
        }
        catch (Exception e)
        {
        }
        
        return result;
    }
    
    /**
     * 判断一个类是否存在
     * @param classname
     * @return boolean
     */
    public boolean exist(String classname)
    {
        // Same test as EditorInnerUtil.exist; loading also runs static initializers.
        boolean exist = true;
        try {
            Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
            exist = false;
        }
        return exist;
    }
    
    /**
     * 反射获取类的实例 并传入实例化所需参数
     * 
     * @param classname 类名
     * @param parameter 实例化所需参数
     * @return Object
     */
    public Object getObjByClassNameAndParameter(String classname, Object[] parameter)
    {
        return getObjByClassNameAndParameter(classname, getParameterClass(parameter), parameter);
    }
    
    /**
     * 实例化类并调用其无参方法
     * 
     * @param className 类名
     * @param methodName 带反射的方法名称
     * @return Object
     */
    public Object invokeMethod(String className, String methodName)
    {
        // Each call creates a new instance with the no-arg constructor before invoking the method.
        return invokeMethodWithObjHasParame(getObjByClassName(className), methodName, new Object[] {});
    }
    
    /**
     * 调用已知对象方法 ：不带参
     * 
     * @param obj
     * @param methodName
     * @return Object
     */
    public Object invokeMethodWithObj(Object obj, String methodName)
    {
        return invokeMethodWithObjHasParame(obj, methodName, new Object[] {});
    }
    
    /**
     * 反射执行 moudel中 的方法
     * 
     * @param className moudel所在类名
     * @param methodName 带反射的方法名称
     * @param parameter 方法所需参数
     * @return Object
     */
    public Object invokeMethodHasParame(String className, String methodName, Object[] parameter)
    {
        return invokeMethodWithObjHasParame(getObjByClassName(className), methodName, parameter);
    }
    
    /**
     * 反射获取类的实例
     * 
     * @param classname 类名
     * @return Object
     */
    public Object getObjByClassName(String classname)
    {
        return getObjByClassNameAndParameter(classname, null, null);
    }
    
    /**
     * 反射执行 moudel中 的方法
     * 
     * @param obj 已经存在的对象
     * @param methodName 带反射的方法名称
     * @param parameter 方法所需参数
     * @return Object
     */
    public Object invokeMethodWithObjHasParame(Object obj, String methodName, Object[] parameter)
    {
        return invokeMethodWithObjHasParame(obj, methodName, parameter, getParameterClass(parameter));
    }
    
    /**
     * 反射执行 moudel中 的方法
     * 
     * @param obj 已经存在的对象
     * @param methodName 带反射的方法名称
     * @param parameter 方法所需参数
     * @param methodParameters 参数类型
     * @return Object
     */
    public Object invokeMethodWithObjHasParame(Object obj, String methodName, Object[] parameter, Class[] methodParameters)
    {
        Object object = null;
        Method method = null;
        try {
            // Unlike EditorInnerUtil, the target is always used as an instance, so a String here
            // looks up String's own methods.
            method = obj.getClass().getMethod(methodName.trim(), methodParameters);
            object = invokeMethodWithObjHasParame(obj, method, parameter);
        }
        catch (NoSuchMethodException e) {
            boolean success = false;
            // Same case-insensitive match with Object wildcards, but this fallback calls
            // method.invoke directly. It skips the BigDecimal conversion and swallows failures,
            // and success needs one overload that returns without throwing; the last such result
            // is kept.
            Method[] m = obj.getClass().getDeclaredMethods();
            for (int i = 0; i < m.length; i++) {
                if (m[i].getName().equalsIgnoreCase(methodName)) {
                    Class[] param = m[i].getParameterTypes();
                    // 参数个数一致且非null参数类型相同时视为匹配
                    if (param != null && methodParameters != null && param.length == methodParameters.length) {
                        boolean is = true;
                        method = m[i];
                        for (int j = 0; j < methodParameters.length; j++) {
                            if (methodParameters[j] != Object.class) {
                                if (methodParameters[j] != param[j]) {
                                    is = false;
                                    break;
                                }
                            }
                        }
                        if (is) {
                            try {
                                object = method.invoke(obj, parameter);
                                success = true;
                            }
                            catch (Exception e1) {
                            }
                        }
                    }
                }
            }
            if (!success) {
                throw new RuntimeException("反射调用" + obj.getClass().getSimpleName() + "的方法" + methodName + "时发生异常", e);
            }
        }
        return object;
    }
    
    /**
     * 调用已知带参数的对象方法
     * 
     * @param method
     * @return Object
     */
    private Object invokeMethodWithObjHasParame(Object obj, Method method, Object[] parameter)
    {
        Object object = null;
        try {
            object = method.invoke(obj, parameter);
        }
        catch (Exception e) {
            boolean success = false;
            // 参数类型不匹配时尝试转换BigDecimal参数
            if (e instanceof IllegalArgumentException) {
                boolean again = false;
                Class<?>[] clsType = method.getParameterTypes();
                if (parameter != null) {
                    int length = parameter.length;
                    for (int i = 0; i < length; i++) {
                        if (parameter[i] instanceof BigDecimal && clsType[i] != BigDecimal.class) {
                            again = true;
                            if (clsType[i] == Double.class) {
                                parameter[i] = ((BigDecimal) parameter[i]).doubleValue();
                            }
                            else if (clsType[i] == Float.class) {
                                parameter[i] = ((BigDecimal) parameter[i]).floatValue();
                            }
                            else if (clsType[i] == Long.class) {
                                parameter[i] = ((BigDecimal) parameter[i]).longValue();
                            }
                            else {
                                parameter[i] = ((BigDecimal) parameter[i]).intValue();
                            }
                        }
                    }
                }
                
                int i = 0;
                // 循环判断参数是否正确
                for (Class<?> item : clsType) {
                    // Non-null arguments for parameters declared as BigDecimal are rebuilt from
                    // their toString.
                    if (parameter[i] != null && item == BigDecimal.class && !(parameter[i] instanceof BigDecimal)) {
                        parameter[i] = new BigDecimal(parameter[i].toString());
                        again = true;
                    }
                    i++;
                }
                // 再次调用
                if (again) {
                    object = invokeMethodWithObjHasParame(obj, method, parameter);
                    // 设置成功
                    success = true;
                }
            }
            if (!success) {
                throw new RuntimeException("反射调用" + obj.getClass().getSimpleName() + "的方法" + method.getName() + "时发生异常", e);
            }
        }
        return object;
    }
    
    /**
     * 获取参数类型数组<br/>
     * 主要用于处理参数为null的情况<br/>
     * 当传入的是null的话则使用Object类型
     * @param parameter
     * @return
     */
    public Class[] getParameterClass(Object[] parameter) {
        // A null or empty argument array yields null, which makes getObjByClassNameAndParameter
        // use the no-arg constructor.
        Class[] methodParameters = null;
        if (parameter != null && parameter.length > 0) {
            methodParameters = new Class[parameter.length];
            for (int i = 0; i < parameter.length; i++) {
                if (parameter[i] != null) {
                    methodParameters[i] = parameter[i].getClass();
                } else {
                    methodParameters[i] = Object.class;
                }
            }
        }
        return methodParameters;
    }
    
    /**
     * 反射获取类的实例 并传入实例化所需参数
     * 
     * @param classname 类名
     * @param parameterType 形参类
     * @param parameterValue 实例化所需参数
     * @return Object
     */
    public Object getObjByClassNameAndParameter(String classname, Class[] parameterType, Object[] parameterValue)
    {
        Object obj = null;
        Class clazz = null;
        // A null class name returns null without any error.
        if (classname != null) {
            try {
                clazz = Class.forName(classname);
                // With null types, the public no-arg constructor is used through
                // Class.newInstance.
                if (parameterType != null) {
                    Constructor con = clazz.getConstructor(parameterType);
                    obj = con.newInstance(parameterValue);
                }
                else {
                    obj = clazz.newInstance();
                }
            }
            catch (Exception e) {
                boolean success = false;
                // Only NoSuchMethodException gets the fallback. Each public constructor of the
                // same arity is tried with the raw values, failures are swallowed, and every
                // success builds a new instance, of which the last is returned. For {"a", null},
                // getConstructor(String, Object) fails first, then each two-argument constructor
                // is tried.
                if (e instanceof NoSuchMethodException) {
                    Constructor[] constructors = clazz.getConstructors();
                    for (Constructor item : constructors) {
                        Class[] param = item.getParameterTypes();
                        if (parameterValue != null && param != null && parameterValue.length == param.length) {
                            try {
                                obj = item.newInstance(parameterValue);
                                success = true;
                            }
                            catch (Exception e1) {
                            }
                        }
                    }
                }
                // A missing class also ends here, because ClassNotFoundException skips the
                // fallback.
                if (!success) {
                    throw new RuntimeException("反射获取" + classname + "的对象时发生异常", e);
                }
            }
        }
        return obj;
    }
    
    /**
     * <p>
     * Return true if string is NOT blank, <code>false</code> otherwise.
     * </p>
     *
     * @param string a String reference to check.
     * @return <code>true</code> if the String argument is not blank;
     *         <code>false</code> otherwise.
     */
    public static boolean isNotBlank(Object string)
    {
        return !isBlank(string);
    }
    
    /**
     * <p>
     * Return <code>true</code> if string is blank or <code>null</code>.
     * </p>
     *
     * @param string a String reference to check
     * @return <code>true</code> if the String argument is blank or
     *         <code>null</code>; <code>false</code> otherwise.
     */
    public static boolean isBlank(Object string)
    {
        // A non-null object that is not a String is never blank. A String is blank when it is only
        // whitespace, or equals "null" ignoring case without trimming, so "  " and "Null" are
        // blank but " null" is not.
        boolean blank = false;
        if (string == null) {
            blank = true;
        }
        else if (string instanceof String) {
            blank = ((String) string).trim().length() == 0 || ((String) string).equalsIgnoreCase("null");
        }
        return blank;
    }
}
