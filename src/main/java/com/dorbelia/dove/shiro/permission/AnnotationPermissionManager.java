/*
 * Builds, at startup, a static table from request paths to the Shiro permissions declared on
 * controller methods. run scans every @Controller bean in the application context, and
 * getMethodRequiredPermissions reads the table. The application context must be set before run,
 * and lookups made before run find nothing.
 */
package com.dorbelia.dove.shiro.permission;

import com.dorbelia.dove.system.ResourceBooter;
import com.dorbelia.dove.util.Const;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

public class AnnotationPermissionManager extends ResourceBooter{

	//key为controller+method的映射,value为方法的权限列表
	private static Map<String,String[]> map = new HashMap<String, String[]>();
	@Override
	protected void run() {
		// Requires Const.Web_Application_context to be set already, or this line fails.
		Map<String, Object> controllers = Const.Web_Application_context.getBeansWithAnnotation(Controller.class);
		for(Object controller : controllers.values()){
			processController(controller);//根据注解初始化权限列表
		}
	}
	private void processController(Object controller) {
		// getMethods returns only public methods, including inherited ones, so non-public handlers
		// are never recorded.
		Method[] methods = controller.getClass().getMethods();
		for(final Method m : methods){
			RequiresPermissions anno = m.getAnnotation(RequiresPermissions.class);
			if(anno != null){
				String[] perms = anno.value();
				RequestMapping methodMapp = m.getAnnotation(RequestMapping.class);
				if(methodMapp != null && methodMapp.value().length != 0){
					// Only the first path of each mapping is used. For example, class "/user" with
					// method "/list" gives the key "/user/list". Methods in classes without a
					// class-level mapping are skipped, and a repeated key keeps the last one
					// written.
					String methodMapping = methodMapp.value()[0];
					RequestMapping classAnno = controller.getClass().getAnnotation(RequestMapping.class);
					if(classAnno != null && classAnno.value().length != 0){
						String classMapping = classAnno.value()[0];
						map.put(classMapping + methodMapping, perms);
					}
				}
			}
		}
	}
	
	/**
	 * 获取方法需要的权限，如果返回null表示没有配置权限
	 * @param url controller映射+方法映射
	 * @return 权限列表
	 */
	public static String[] getMethodRequiredPermissions(String url){
		// An exact string lookup; any path that was not recorded returns null.
		return  map.get(url);
	}
}
