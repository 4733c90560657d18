/*
 * Static reflection helpers that check whether a class can be loaded and invoke a method by name,
 * either on an object or, when the target is a String, as a static method of the class that String
 * names. Argument types come from the runtime classes of the arguments, with Object standing for
 * null. When no public method matches exactly, the class's own methods are searched by
 * case-insensitive name. When invocation rejects the arguments, BigDecimal values are converted in
 * the caller's array and the call is retried.
 */
package com.baidu.ueditor.upload;

import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 编辑器内部工具类
 */
public class EditorInnerUtil
{
    /**
     * 判断一个类是否存在
     * @param classname
     * @return boolean
     */
    public static boolean exist(String classname)
    {
        // Starts true and only ClassNotFoundException clears it. Class.forName also initializes
        // the class, so its static initializers run here.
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
     * 获取参数类型数组<br/>
     * 主要用于处理参数为null的情况<br/>
     * 当传入的是null的话则使用Object类型
     * @param parameter
     * @return
     */
    public static Class[] getParameterClass(Object[] parameter) {
        // Returns null for a null or empty array, which getMethod treats as a no-argument lookup.
        // For example, {"a", null, 5} gives {String, Object, Integer}. A wrapper class is never
        // the primitive type, so an int parameter never matches exactly.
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
     * 反射执行 moudel中 的方法
     * 
     * @param obj 可以是类名（调用静态方法），也可以是一个已经存在的对象
     * @param methodName 带反射的方法名称
     * @param parameter 方法所需参数
     * @return Object
     */
    public static Object invokeMethodWithObjHasParame(Object obj, String methodName, Object[] parameter)
    {
        return invokeMethodWithObjHasParame(obj, methodName, parameter, getParameterClass(parameter));
    }
    
    /**
     * 反射执行 moudel中 的方法
     * 
     * @param obj 可以是类名（调用静态方法），也可以是一个已经存在的对象
     * @param methodName 带反射的方法名称
     * @param parameter 方法所需参数
     * @param methodParameters 参数类型
     * @return Object
     */
    public static Object invokeMethodWithObjHasParame(Object obj, String methodName, Object[] parameter,
            Class[] methodParameters)
    {
        Object object = null;
        Method method = null;
        Class<?> cls = null;
        try {
            // A null target reaches obj.getClass() and throws NullPointerException, which is not
            // caught here.
            if (obj instanceof String) {
                cls = Class.forName(obj.toString());
            }
            else {
                cls = obj.getClass();
            }
            // getMethod finds only public methods, inherited ones included. The name is trimmed
            // here but not in the fallback below.
            method = cls.getMethod(methodName.trim(), methodParameters);
            object = invokeMethodWithObjHasParame(obj, method, parameter);
        }
        catch (ClassNotFoundException e) {
            // A missing class is only printed, and the method returns null instead of throwing.
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            boolean success = false;
            // The fallback sees the class's own declared methods of any access, but not inherited
            // ones. Object slots act as wildcards, so types {String, Object} match m(String, Date)
            // but not m(Integer, Date).
            Method[] m = cls.getDeclaredMethods();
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
                        // Every overload that matches is invoked in turn through the private
                        // helper, and object keeps the last result.
                        if (is) {
                            object = invokeMethodWithObjHasParame(obj, method, parameter);
                            success = true;
                        }
                    }
                }
            }
            if (!success) {
                throw new RuntimeException("反射调用" + cls.getName() + "的方法" + methodName + "时发生异常", e);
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
    private static Object invokeMethodWithObjHasParame(Object obj, Method method, Object[] parameter)
    {
        Object object = null;
        String clsName = null;
        try {
            // A String target means a static call, so the receiver is null.
            if (obj instanceof String) {
                clsName = obj.toString();
                object = method.invoke(null, parameter);
            }
            else {
                clsName = obj.getClass().getName();
                object = method.invoke(obj, parameter);
            }
        }
        catch (Exception e) {
            boolean success = false;
            // 参数类型不匹配时尝试转换BigDecimal参数
            if (e instanceof IllegalArgumentException) {
                // The conversions overwrite elements of the caller's array, so the caller sees the
                // converted values afterwards.
                boolean again = false;
                Class<?>[] clsType = method.getParameterTypes();
                if (parameter != null) {
                    int length = parameter.length;
                    for (int i = 0; i < length; i++) {
                        if (parameter[i] instanceof BigDecimal && clsType[i] != BigDecimal.class) {
                            again = true;
                            // A BigDecimal parameter keeps its value. Otherwise the declared wrapper
                            // type picks the conversion, and anything else, primitives included,
                            // gets intValue. For example, BigDecimal 12.9 becomes Long 12 for a Long
                            // parameter and Integer 12 for an int one.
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
                
                // Second pass: for each parameter declared as BigDecimal, a non-null argument of
                // another type is rebuilt from its toString, so Integer 7 becomes BigDecimal "7".
                int i = 0;
                // 循环判断参数是否正确
                for (Class<?> item : clsType) {
                    if (parameter[i] != null && item == BigDecimal.class && !(parameter[i] instanceof BigDecimal)) {
                        parameter[i] = new BigDecimal(parameter[i].toString());
                        again = true;
                    }
                    i++;
                }
                // 再次调用
                if (again) {
                    // The retry recurses, so if it fails its own RuntimeException propagates from
                    // here.
                    object = invokeMethodWithObjHasParame(obj, method, parameter);
                    // 设置成功
                    success = true;
                }
            }
            if (!success) {
                // The original exception is kept as the cause, together with the class name and
                // the method name.
                throw new RuntimeException("反射调用" + clsName + "的方法" + method.getName() + "时发生异常", e);
            }
        }
        return object;
    }
}
