/*
 * Intercepts MyBatis Executor.query and rewrites three cases before executing: the generic
 * CommonEntityMapper getOne and list statements, and any query whose parameter is a ParamMap with
 * sort orders. Each rewritten path copies the statement and takes a BoundSql. SqlPluginHelper
 * rewrites its sql and mappings. The BoundSql is wrapped in a RuntimeSqlSource set by reflection,
 * and the copy replaces the first invocation argument. Only rewritten queries are timed and
 * logged; all other calls proceed untouched.
 */
package com.dorbelia.dove.plugin;

import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.util.ParamMap;
import com.dorbelia.dove.util.ReflectHelper;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.stereotype.Component;

@Component("queryPlugin")
@Intercepts({ @Signature(type = Executor.class, method = "query", args = {
		MappedStatement.class, Object.class, RowBounds.class,
		ResultHandler.class }) })
public class QueryPlugin implements Interceptor {

	private static final LogHelper logger = LogHelper
			.getLogger(QueryPlugin.class);

	@Override
	public Object intercept(Invocation ivk) throws Throwable {
		MappedStatement prototypeMS = (MappedStatement) ivk.getArgs()[0];
		Object parameterObject = ivk.getArgs()[1];

		long start = System.currentTimeMillis();

		// 对通用实体查询sql进行处理
		if (prototypeMS.getId().equals("CommonEntityMapper.getOne")) {
			// The copy starts with an empty BoundSql carrying parameterObject, so getBoundSql
			// below returns that blank object for doGet to fill with conditions from the entity's
			// non-null fields.
			MappedStatement mappedStatement = SqlPluginHelper
					.copyFromMappedStatement(prototypeMS, parameterObject);
			BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
			SqlPluginHelper.doGet(boundSql, mappedStatement);
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource",
					runtimeSqlSource);
			// Replacing the argument makes the executor run the rewritten statement instead of the
			// mapped one.
			ivk.getArgs()[0] = mappedStatement;
		} else if (prototypeMS.getId().equals("CommonEntityMapper.list")) {
			MappedStatement mappedStatement = SqlPluginHelper
					.copyFromMappedStatement(prototypeMS, parameterObject);
			BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
			SqlPluginHelper.doList(boundSql, mappedStatement);
			// Orders are appended after doList has written its where clause, so 'order by' lands
			// at the end.
			if (parameterObject instanceof ParamMap) {
				ParamMap map = (ParamMap) parameterObject;
				SqlPluginHelper.addOrders(boundSql, map.getOrders());
			}
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource",
					runtimeSqlSource);
			ivk.getArgs()[0] = mappedStatement;
		} else if (parameterObject instanceof ParamMap) {
			ParamMap pm = (ParamMap) parameterObject;
			// With no orders there is nothing to add, so the statement runs unchanged and is not
			// logged.
			if (pm.getOrders().isEmpty()) {
				return ivk.proceed();
			}
			MappedStatement mappedStatement = SqlPluginHelper
					.copyFromMappedStatement(prototypeMS, parameterObject);
			// This BoundSql comes from the original statement, keeping its mapped SQL and
			// parameter mappings; only the order by clause is appended.
			BoundSql boundSql = prototypeMS.getBoundSql(parameterObject);
			SqlPluginHelper.addOrders(boundSql, pm.getOrders());
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource",
					runtimeSqlSource);
			ivk.getArgs()[0] = mappedStatement;
		} else {
			return ivk.proceed();
		}
		Object obj = ivk.proceed();
		// The SQL is read back from the replaced statement so the log shows the rewritten query;
		// cost is elapsed wall-clock milliseconds, including execution.
		prototypeMS = (MappedStatement) ivk.getArgs()[0];
		logger.getBuilder()
				.tag("sql",
						prototypeMS.getSqlSource()
								.getBoundSql(parameterObject).getSql())
				.tag("cost",
						String.valueOf(System.currentTimeMillis() - start))
				.info("sql cost(ms)");
		return obj;

	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {

	}

}
