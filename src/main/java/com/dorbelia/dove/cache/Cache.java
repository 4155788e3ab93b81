/*
 * Builds the string keys for cache entries: a type part made from a class and method name, joined
 * by a colon to an id part made from the call arguments. The getCacheKey overloads combine
 * getObjectType and getCacheId for the proxy interceptor and other callers.
 */
package com.dorbelia.dove.cache;

import org.springframework.util.StringUtils;

public class Cache {
    // 暂时共有两类，对应到缓存两类：一为string，二为object(byte)
    public static int CACHETIME_ONE_DAY = 86400;
    public static int CACHETIME_ONE_HOUR = 3600;
    public static int CACHETIME_FIVE_MINUTE = 300;
    
    public static int VALUE_TYPE_STRING = 0; //这是String类型的
    public static int VALUE_TYPE_BYTE = 1;   //这是Object(byte)类型的
    
    public static String PKG_PREFIX="com.dorbelia.";
    
    
    /**
     * An empty or null objType returns the bare id; otherwise the result is "objType:id".
     */
    public static String getCacheKey(String objType, String id) {
    	if(StringUtils.isEmpty(objType))
    		return id;
    	else
    		return objType+":"+id;
    }
    
    /**
     * Joins the arguments' toString values with dots. A null argument adds nothing but keeps its
     * separator, so {5, null, "x"} gives "5..x", and an empty array gives "".
     */
    public static String getCacheId(Object [] args) {
    	StringBuilder idBuf=new StringBuilder();
    	for(int i=0;i<args.length;i++) {
    		if(i>0)
    			idBuf.append(".");
    		if(args[i]!=null)
    			idBuf.append(args[i].toString());
    	}
    	return idBuf.toString();
    }
    
    /**
     * Only a name that starts with PKG_PREFIX loses that prefix, so method find on
     * com.dorbelia.dao.UserDao gives "dao.UserDao:find".
     */
    public static String getObjectType(Class cls, String methodName) {
    	StringBuilder objTypeBuf=new StringBuilder();
    	String clsName=cls.getName();
    	if(clsName.startsWith(PKG_PREFIX))
    		objTypeBuf.append(clsName.substring(PKG_PREFIX.length()));
    	else
    		objTypeBuf.append(clsName);
    	objTypeBuf.append(":");
    	objTypeBuf.append(methodName);
    	return objTypeBuf.toString();
    }
    
    public static String getCacheKey(Class cls, String methodName, String id) {
    	String objType=getObjectType(cls,methodName);
    	return getCacheKey(objType,id);
    	
    }
    public static String getCacheKey(Class cls, String methodName, Object [] args) {
    	String id=getCacheId(args);
    	return getCacheKey(cls,methodName,id);    	  
    }
    public static String getCacheKey(String objType, Object [] args) {
    	String id=getCacheId(args);
    	return getCacheKey(objType,id);    	  
    }
       
}
