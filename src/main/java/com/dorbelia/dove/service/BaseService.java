package com.dorbelia.dove.service;

import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.util.ParamMap;

import java.util.List;
import java.util.Map;

/**
 * Service基本接口
 */
public interface BaseService {

	/**
	 * All methods here are implemented in BaseServiceImpl as direct calls to CommonDao.
	 */
	void save(Object entity);

	void update(Object entity);
	
	/**
	 * 根据主键删除实体
	 * 
	 * @param entityClass
	 * @param id
	 */
	void deleteById(Class<?> entityClass, Object id);

	/**
	 * 更据主键删除实体
	 * 
	 * @param entity
	 */
	void delete(Object entity);

	/**
	 * 批量根据主键删除实体
	 * 
	 * @param entityClass
	 * @param ids
	 */
	void deleteByIds(Class<?> entityClass, List ids);

	/**
	 * 根据主键获取实体
	 * 
	 * @param entityClass
	 * @param id
	 * @return 
	 */
	<T> T get(Class<T> entityClass, Object id);

	/**
	 * 根据主键获取实体集合
	 * 
	 * @param entityClass
	 * @param ids
	 * @return java.util.List
	 */
	<T> List<T> get(Class<T> entityClass, Object... ids);

	/**
	 * 根据实体中的属性值进行查询,查询条件使用等号
	 * 
	 * @param entity
	 * @return java.lang.Object
	 */
	Object getByExample(Object entity);

	/**
	 * 根据实体中的属性值进行查询,查询条件使用等号
	 * 
	 * @param entity
	 * @return java.util.List<T>
	 */
	<T> List<T> listByExample(Object entity);

	/**
	 * 通过一段hql或sql查询得到一个Map对象
	 * 
	 * @param hqlOrSql
	 * @param paramMap
	 * @return java.util.Map
	 */
	Map findOne(String hqlOrSql, ParamMap paramMap);

	<T> Page<T> findPageByParams(Class<T> clazz, Page<T> pageParams, String hqlOrSql, ParamMap paramMap);

	/**
	 * Untyped counterpart of the typed findPageByParams: each row on the page is a Map.
	 */
	Page<Map> findPageByParams(Page<Map> pageParams, String hqlOrSql, ParamMap paramMap);

	/**
	 * Each result row comes back as a Map; use the Class overload for typed rows.
	 */
	List<Map> listByParams(String hqlOrSql, ParamMap paramMap);

	<T> List<T> listByParams(Class<T> clazz, String hsqlOrSql, ParamMap paramMap);

	/**
	 * sql执行非查询动作方法执行包括update,delete,create等非查询动作的方法
	 * 
	 * @param name
	 * @param object
	 */
	int execute(String name, ParamMap object);

	/**
	 * 批量保存
	 * 
	 * @param beans
	 */
	void batchSave(List beans);

	/**
	 * Deprecated. Unlike findPageByParams, it takes no hql or sql, only the entity class and
	 * parameters.
	 */
	@Deprecated
	<T> Page<T> findPage(Class<T> clazz, Page<T> pageParams, ParamMap paramMap);
}
