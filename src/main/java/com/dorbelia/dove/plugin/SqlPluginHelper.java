/*
 * Builds SQL for a generic entity mapper by reflecting over annotated entity classes. Each do*
 * method reads the parameter from a BoundSql and writes insert, update, delete or select text with
 * matching ParameterMappings. Both are stored back into the BoundSql's sql and parameterMappings
 * fields through ReflectHelper. Table names come from an optional TableNameProvider bean, else
 * from the Table annotation or simple class name; column names come from Column or the field name.
 * copyFromMappedStatement and addOrders serve QueryPlugin, which hands the rewritten statement to
 * MyBatis.
 */
package com.dorbelia.dove.plugin;

import com.dorbelia.dove.aop.AutoIncrease;
import com.dorbelia.dove.aop.Column;
import com.dorbelia.dove.aop.Entity;
import com.dorbelia.dove.aop.Id;
import com.dorbelia.dove.aop.Table;
import com.dorbelia.dove.dao.Order;
import com.dorbelia.dove.util.ParamMap;
import com.dorbelia.dove.util.ReflectHelper;
import com.dorbelia.dove.util.SpringContextHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * sql处理helper
 */
public class SqlPluginHelper {
	private static final Logger logger = LoggerFactory
			.getLogger(SqlPluginHelper.class);

	/**
	 * Provider looked up lazily from the Spring context by getTableName; while the field stays
	 * null, every call repeats the lookup.
	 */
	private static TableNameProvider tableNameProvider;

	/**
	 * 存储处理
	 */
	public static void doSave(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		Object parameterObject = boundSql.getParameterObject();
		// The parameter must be a non-null object whose class carries Entity; otherwise doSave
		// throws before any SQL is written.
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(
				Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(new StringBuilder(parameterObject
					.getClass().getName()).append(" is not an entity class")
					.toString());
		}
		String tableName = getTableName(parameterObject.getClass());
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(tableName).append(" (");
		// Columns are exactly the fields picked by getInsertFields: the id always, other fields
		// only when their value is non-null.
		Field[] fields = getInsertFields(parameterObject);

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			sql.append(columnName);
			if (i < (fields.length - 1)) {
				sql.append(",");
			}
		}

		sql.append(" ) values (");
		for (int i = 0; i < fields.length; i++) {
			// getInsertFields has already removed auto-increment fields, so placeholders line up
			// one-to-one with the column list. Example: id=5, name="a", age=null in table user
			// gives 'insert into user (id,name ) values (?,?)' with mappings id then name.
			if (isAutoIncreaseField(fields[i])) {
				continue;
			}
			sql.append("?");
			if (i < (fields.length - 1)) {
				sql.append(",");
			}
			// The mapping's property is the Java field name, so MyBatis reads each value from the
			// entity in placeholder order.
			ParameterMapping parameterMapping = new ParameterMapping.Builder(
					mappedStatement.getConfiguration(), fields[i].getName(),
					fields[i].getType()).build();
			parameterMappings.add(parameterMapping);
		}
		sql.append(")");
		logger.debug(sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);

	}

	/**
	 * 获取实例中存在有具体取值的字段，id字段总是包含，排除暂态和自增长字段
	 */
	public static Field[] getInsertFields(Object obj) {
		// Only fields declared on the instance's own class are scanned, not inherited ones;
		// auto-increment is tested before id, so an auto-increment id is left out.
		Field[] fields = obj.getClass().getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			if (isAutoIncreaseField(fields[i])) {
				continue;
			}
			if (isIdField(fields[i])) {
				result.add(fields[i]);
			} else {

				try {
					fields[i].setAccessible(true);
					// A null non-id field is skipped, so the column is omitted from the insert;
					// reflection failures are rethrown as an unchecked exception.
					Object val = fields[i].get(obj);
					if (val == null) {
						continue;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				result.add(fields[i]);
			}
		}
		return result.toArray(new Field[] {});
	}

	/**
	 * 获取类中声明的字段,排除暂态字段
	 */
	public static Field[] getFieldsWithoutTransient(Class<?> clazz) {
		Field[] fields = clazz.getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			result.add(fields[i]);
		}
		return result.toArray(new Field[] {});
	}

	private static boolean isTransientField(Field field) {
		return Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers());//静态字段也不是列
	}

	/**
	 * 判断字段是否自增长
	 */
	public static boolean isAutoIncreaseField(Field field) {
		if (field == null) {
			return false;
		}
		AutoIncrease ano = field.getAnnotation(AutoIncrease.class);
		if (ano == null) {
			return false;
		}
		return true;
	}

	/**
	 * 判断字段是否id标记
	 */
	public static boolean isIdField(Field field) {
		if (field == null) {
			return false;
		}
		Id ano = field.getAnnotation(Id.class);
		if (ano == null) {
			return false;
		}
		return true;
	}

	/**
	 * 根据表名获取规则。 EntityClass 标注有Table的获取 name。未标注获取不到name 则tableName为class simpleName
	 */
	public static String getTableName(Class<?> clazz) {
		// A non-empty provider name is used exactly as returned; otherwise the Table name or
		// simple class name is lowercased, so class UserInfo without Table gives 'userinfo'.
		if (tableNameProvider == null) {
			tableNameProvider = SpringContextHelper
					.getBean(TableNameProvider.class);
		}
		if (tableNameProvider != null) {
			String tableName = tableNameProvider.getName(clazz);
			if (!StringUtils.isEmpty(tableName)) {
				return tableName;
			}
		}

		String tableName = clazz.getSimpleName();
		Table tableAno = clazz.getAnnotation(Table.class);
		if (tableAno != null) {
			tableName = tableAno.name();
		}
		return tableName.toLowerCase();

	}

	/**
	 * 获取数据库字段名。 根据field Column 标注的name，如果Column不存在，则取field name
	 */
	public static String getColumnName(Field field) {
		// Column names are used verbatim, with no case change, unlike the fallback table name.
		Column colAno = field.getAnnotation(Column.class);
		if (colAno == null) {
			return field.getName();
		}
		return colAno.name();
	}

	/**
	 * 更新处理
	 */
	public static void doUpdate(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		Object parameterObject = boundSql.getParameterObject();
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(
				Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(new StringBuilder(parameterObject
					.getClass().getName()).append(" is not an entity class")
					.toString());
		}
		String tableName = getTableName(parameterObject.getClass());
		StringBuilder sql = new StringBuilder();
		sql.append(" update ").append(tableName).append(" set ");
		// These fields are already filtered to non-transient, non-id and non-null, so setting a
		// field to null leaves that column unchanged.
		List<Field> fields = getNeedUpdateFields(parameterObject);

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		// Example: id=5, name="b", age=null gives ' update user set name= ? ' and then ' where id
		// = ? ', with mappings name then id to match the placeholder order.
		for (int i = 0; i < fields.size(); i++) {
			Id idAno = fields.get(i).getAnnotation(Id.class);
			if (idAno != null) {
				continue;
			}
			String columnName = getColumnName(fields.get(i));
			Object value = ReflectHelper.getValueByFieldName(parameterObject,
					fields.get(i).getName());
			if (value == null) {
				continue;
			}
			sql.append(columnName).append("= ? ");
			ParameterMapping parameterMapping = new ParameterMapping.Builder(
					mappedStatement.getConfiguration(), fields.get(i).getName(),
					fields.get(i).getType()).build();
			parameterMappings.add(parameterMapping);
			// The comma test uses positions in the filtered list, so every set field except the
			// last gets a separator.
			if (i < (fields.size() - 1)) {
				sql.append(",");
			}
		}

		// getIdOfEntity throws when the class has no Id field, so an update always needs one.
		Field idField = getIdOfEntity(parameterObject);
		if (parameterMappings.isEmpty()) {// 没有可更新的字段时，id 设为自身，不改变数据
			sql.append(getColumnName(idField)).append("= ").append(getColumnName(idField)).append(" ");
		}

		sql.append(new StringBuilder(" where ")
				.append(getColumnName(idField)).append(" = ? ").toString());

		// The id mapping goes last because its placeholder follows every set placeholder.
		ParameterMapping parameterMapping = new ParameterMapping.Builder(
				mappedStatement.getConfiguration(), idField.getName(),
				idField.getType()).build();

		parameterMappings.add(parameterMapping);

		logger.debug(sql.toString());

		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);
	}

	/**
	 * 获取需要更新的字段,id不会被更新，变动字段置null值不会更新
	 */
	private static List<Field> getNeedUpdateFields(Object parameterObject)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		Field[] fields = parameterObject.getClass().getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			Id idAno = fields[i].getAnnotation(Id.class);
			if (idAno != null) {
				continue;
			}
			Object value = ReflectHelper.getValueByFieldName(parameterObject,
					fields[i].getName());
			if (value == null) {
				continue;
			}
			result.add(fields[i]);
		}
		return result;
	}

	/**
	 * 删除处理
	 */
	public static void doDelete(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		Object parameterObject = boundSql.getParameterObject();
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(
				Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(new StringBuilder(parameterObject
					.getClass().getName()).append(" is not an entity class")
					.toString());
		}
		String tableName = getTableName(parameterObject.getClass());
		StringBuilder sql = new StringBuilder();
		// Example: id field id gives ' delete from  user where id = ? ' with a single mapping for
		// the id property; all other field values are ignored.
		sql.append(" delete from  ").append(tableName);
		Field idField = getIdOfEntity(parameterObject);
		sql.append(new StringBuilder(" where ")
				.append(getColumnName(idField)).append(" = ? ").toString());

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		ParameterMapping parameterMapping = new ParameterMapping.Builder(
				mappedStatement.getConfiguration(), idField.getName(),
				idField.getType()).build();
		parameterMappings.add(parameterMapping);
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);
		logger.debug(sql.toString());

		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
	}

	/**
	 * 单条查询
	 */
	public static void doGet(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException, NoSuchFieldException {
		Object parameterObject = boundSql.getParameterObject();
		if (parameterObject == null) {
			throw new NullPointerException("obj should not be null");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(
				Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(new StringBuilder(parameterObject
					.getClass().getName()).append(" is not an entity class")
					.toString());
		}
		String tableName = getTableName(parameterObject.getClass());
		StringBuilder sql = new StringBuilder();
		sql.append(" select * from  ").append(tableName);
		// Every non-transient field with a non-null value becomes an equality condition; the id
		// gets no special treatment.
		Field[] fields = getFieldsWithoutTransient(parameterObject.getClass());

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			Object value = ReflectHelper.getValueByFieldName(parameterObject,
					fields[i].getName());
			if (value == null) {
				continue;
			}
			// Each condition is prefixed with ' and ', and replaceFirst later turns the first into
			// ' where '. Example: name="a", age=null gives ' select * from  user where name= ? '.
			sql.append(" and ").append(columnName).append("= ? ");
			ParameterMapping.Builder builder = new ParameterMapping.Builder(
					mappedStatement.getConfiguration(), fields[i].getName(),
					fields[i].getType());
			ParameterMapping parameterMapping = builder.build();
			parameterMappings.add(parameterMapping);
		}
		// If no field has a value there is no ' and ' to replace, so the query has no where clause
		// and selects every row.
		String sqlStr = sql.toString().replaceFirst(" and ", " where ");
		logger.debug(sqlStr);
		ReflectHelper.setValueByFieldName(boundSql, "sql", sqlStr);
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);

	}

	/**
	 * 列表查询
	 */
	public static void doList(BoundSql boundSql,
			MappedStatement mappedStatement) throws IllegalArgumentException,
			IllegalAccessException, SecurityException, NoSuchFieldException {
		// Unlike doGet, no Entity check is made here. A ParamMap is unwrapped to its targetEntity
		// entry, which must be non-null because its class is read next.
		Object parameterObject = boundSql.getParameterObject();
		StringBuilder sql = new StringBuilder();
		if (parameterObject instanceof ParamMap) {
			ParamMap map = (ParamMap) parameterObject;
			parameterObject = map.get("targetEntity");
		}

		sql.append("select * from ").append(
				getTableName(parameterObject.getClass()));
		Field[] fields = getFieldsWithoutTransient(parameterObject.getClass());
		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();
		// Conditions are built as in doGet, so an example entity with every field null lists the
		// whole table.
		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			Object value = ReflectHelper.getValueByFieldName(parameterObject,
					fields[i].getName());
			if (value == null) {
				continue;
			}
			sql.append(" and ").append(columnName).append("= ? ");
			ParameterMapping.Builder builder = new ParameterMapping.Builder(
					mappedStatement.getConfiguration(), fields[i].getName(),
					fields[i].getType());
			ParameterMapping parameterMapping = builder.build();
			parameterMappings.add(parameterMapping);
		}
		String sqlStr = sql.toString().replaceFirst(" and ", " where ");
		logger.debug(sqlStr);
		logger.debug(parameterMappings.toString());
		ReflectHelper.setValueByFieldName(boundSql, "sql", sqlStr);
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);

	}

	/**
	 * 返回实体id具体字段
	 */
	public static Field getIdOfEntity(Object obj) {
		return getIdOfClass(obj.getClass());
	}

	/**
	 * 返回类id具体字段
	 */
	public static Field getIdOfClass(Class<?> clazz) {
		// Returns the first declared field carrying Id, in declaration order; inherited fields are
		// not searched, and a class without one raises a RuntimeException.
		for (Field field : clazz.getDeclaredFields()) {
			Id idAno = field.getAnnotation(Id.class);
			if (idAno != null) {
				return field;
			}
		}
		throw new RuntimeException(new StringBuilder("Id not found for ")
				.append(clazz).toString());
	}

	/**
	 * 将数据库字段名转换为实体字段名，找不到对应Column标注的字段则保留原名
	 */
	@SuppressWarnings("rawtypes")
	public static Map dbFieldToEntityField(Class<?> clazz, Map dbData)
			throws SecurityException {
		// Example: key 'user_name' with field userName annotated Column(name="user_name") becomes
		// 'userName'; keys with no matching Column keep their original form, and values are copied
		// unchanged.
		Map result = new HashMap();
		for (Object key : dbData.keySet()) {
			Field field = getFieldWithAnnotationColumnName(clazz,
					key.toString());
			if (field == null) {
				result.put(key, dbData.get(key));
			} else {
				result.put(field.getName(), dbData.get(key));
			}
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private static Field getFieldWithAnnotationColumnName(Class clazz,
			String annoName) {
		for (Field f : clazz.getDeclaredFields()) {
			Column anno = f.getAnnotation(Column.class);
			// Matching is an exact, case-sensitive comparison with the Column name; a field
			// without Column is never matched, even when its name equals the key.
			if (anno != null && annoName.equals(anno.name())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 删除处理,id使用in 进行查询删除
	 */
	@SuppressWarnings("unchecked")
	public static void doDeleteByIds(BoundSql boundSql,
			MappedStatement mappedStatement) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		// Expects a ParamMap holding a List under 'ids' and the entity Class under 'entityClass';
		// the class needs an Id field, but no Entity annotation is checked.
		ParamMap pm = (ParamMap) boundSql.getParameterObject();
		List<Object> ids = (List<Object>) pm.get("ids");
		Class<?> entityClass = (Class<?>) pm.get("entityClass");
		Field idField = getIdOfClass(entityClass);
		String tableName = getTableName(entityClass);
		String idColumnName = getColumnName(idField);
		StringBuilder sql = new StringBuilder();
		sql.append(new StringBuilder("delete from ").append(tableName)
				.append(" where ").append(idColumnName).append(" in (")
				.toString());
		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();
		for (int i = 0; i < ids.size(); i++) {
			Object id = ids.get(i);
			// A null id becomes the SQL literal null and gets no mapping, so placeholders and
			// mappings stay equal in number.
			if (id == null) {
				sql.append(id);
			} else {
				// id 作为参数绑定，不直接拼接到sql中
				sql.append("?");
				// The property name keeps the original list index so each placeholder binds its
				// own element. Example: ids [3, null, 7] give 'in (?,null,?)' with mappings ids[0]
				// and ids[2].
				parameterMappings.add(new ParameterMapping.Builder(
						mappedStatement.getConfiguration(), "ids[" + i + "]",
						Object.class).build());
			}
			if (i < (ids.size() - 1)) {
				sql.append(",");
			}
		}
		if (ids.isEmpty()) {
			sql.append("null");// 空列表不删除任何数据
		}
		sql.append(")");
		logger.debug(sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings",
				parameterMappings);

	}

	/**
	 * 添加排序信息
	 */
	public static void addOrders(BoundSql boundSql, List<Order> orders)
			throws Exception {
		// Appends ' order by ' and each Order's toString, joined by commas, to the current SQL; an
		// empty list leaves the BoundSql untouched.
		StringBuilder sql = new StringBuilder(boundSql.getSql());
		if (orders.isEmpty()) {
			return;
		}
		sql.append(" order by ");
		for (int i = 0; i < orders.size(); i++) {
			Order order = orders.get(i);
			sql.append(order.toString());
			if (i < (orders.size() - 1)) {
				sql.append(",");
			}
		}
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
	}

	/**
	 * 根据一个已有的MappedStatement，产出一个新的MappedStatement
	 */
	public static MappedStatement copyFromMappedStatement(MappedStatement ms,
			Object param) {
		// The copy gets a fresh BoundSql with blank SQL and no mappings, bound to param, so it has
		// no SQL until a do* method or the caller fills it in.
		BoundSql bsql = new BoundSql(ms.getConfiguration(), "",
				new ArrayList<ParameterMapping>(), param);
		RuntimeSqlSource newSqlSource = new RuntimeSqlSource();
		newSqlSource.setBoundSql(bsql);

		// Id, command type, result maps, cache, timeout and fetch settings are carried over so
		// results map as in the original; anything not set here takes the builder's defaults.
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(),
				ms.getId(), newSqlSource, ms.getSqlCommandType());
		builder.resource(ms.getResource());
		builder.fetchSize(ms.getFetchSize());
		builder.statementType(ms.getStatementType());
		builder.keyGenerator(ms.getKeyGenerator());
		// Only the first key property is carried over; a null array leaves it unset.
		String[] s = ms.getKeyProperties();
		if (s == null) {
			builder.keyProperty(null);
		} else {
			logger.debug("ms properties=" + s.toString());
			builder.keyProperty(s[0]);
		}
		builder.timeout(ms.getTimeout());
		builder.resultMaps(ms.getResultMaps());
		builder.resultSetType(ms.getResultSetType());
		builder.cache(ms.getCache());
		builder.flushCacheRequired(ms.isFlushCacheRequired());
		builder.useCache(ms.isUseCache());

		MappedStatement newMs = builder.build();
		return newMs;
	}

}
