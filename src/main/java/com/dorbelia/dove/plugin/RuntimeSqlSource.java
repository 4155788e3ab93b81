/*
 * Holds one prebuilt BoundSql and returns it for any parameter object passed in.
 */
package com.dorbelia.dove.plugin;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;

/**
 * sql 临时载体
 */
public class RuntimeSqlSource implements SqlSource {

	private BoundSql boundSql;

	@Override
	public BoundSql getBoundSql(Object parameterObject) {
		return this.boundSql;
	}

	/**
	 * Package-private, so only code in this package can install the SQL.
	 */
	void setBoundSql(BoundSql boundSql) {
		this.boundSql = boundSql;
	}

}
