package com.dorbelia.dove.plugin;

/**
 * 实现此类，并声明为 spring bean,可以实现自定义规则的数据库查询表名
 */
public interface TableNameProvider {

	/**
	 * @param clazz entity
	 * @return 返回null或空时，默认以Table annotation name作为表名
	 */
	String getName(Class<?> clazz);

}
