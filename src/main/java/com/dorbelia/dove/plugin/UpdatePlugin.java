/*
 * Intercepts MyBatis Executor.update calls and, for five generic CommonEntityMapper statement ids,
 * runs SQL prepared by SqlPluginHelper instead of the mapped SQL. It may also install key
 * generation based on annotations on the entity's id field. For a matched id, the copy returned by
 * copyFromMappedStatement gets its BoundSql rewritten and then its sqlSource, keyGenerator or
 * keyProperties replaced by reflection. That copy is swapped into invocation argument 0 before
 * proceeding. After execution the executed SQL and elapsed milliseconds are logged, and the
 * BoundSql text is restored.
 */
package com.dorbelia.dove.plugin;

import com.dorbelia.dove.aop.AutoIncrease;
import com.dorbelia.dove.aop.Sequence;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.util.ReflectHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.executor.keygen.SelectKeyGenerator;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.springframework.stereotype.Component;

/**
 * Mybatis sql 自动拦截插件
 */
@Component("updatePlugin")
@Intercepts({ @Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class })

})
public class UpdatePlugin implements Interceptor {

    private static final LogHelper logger = LogHelper.getLogger(UpdatePlugin.class);

    @SuppressWarnings("unused")
    @Override
    public Object intercept(Invocation ivk) throws Throwable {
        // Per the @Signature, argument 0 is the MappedStatement and argument 1 the parameter
        // object.
        MappedStatement prototypeMS = (MappedStatement) ivk.getArgs()[0];
        Object parameterObject = ivk.getArgs()[1];

        // Each call builds its own statement, so all reflective writes below target this per-call
        // copy rather than prototypeMS.
        MappedStatement ms = SqlPluginHelper.copyFromMappedStatement(prototypeMS, parameterObject);
        BoundSql boundSql = ms.getBoundSql(parameterObject);
        String oldSql = boundSql.getSql();

        // 计算sql 耗时
        long start = System.currentTimeMillis();

        // Rewrites the parameterObject field of the BoundSql with the invocation's parameter
        // before any helper reads it.
        ReflectHelper.setValueByFieldName(boundSql, "parameterObject", parameterObject);
        Configuration cfg = ms.getConfiguration();
        // Created on every call, but used only when one of the branches below matches.
        RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
        // Ids are compared exactly, so any other namespace or statement name falls through to the
        // plain proceed.
        if (ms.getId().equals("CommonEntityMapper.save")) {
            SqlPluginHelper.doSave(boundSql, ms);
            // save 支持生成主键
            Field idField = SqlPluginHelper.getIdOfEntity(parameterObject);
            // handle the sequence
            Sequence seqAno = idField.getAnnotation(Sequence.class);
            String[] keyProperties = new String[] { idField.getName() };
            if (seqAno != null) {
                // The table name becomes the quoted argument of the function named by the
                // annotation, e.g. name nextval and table user give "select  nextval('user')".
                String tableName = SqlPluginHelper.getTableName(parameterObject.getClass());
                // if the id is a sequence
                MappedStatement skgState = new MappedStatement.Builder(cfg,
                        ms.getId() + ".selectKey",
                        new StaticSqlSource(cfg, "select  " + seqAno.name() + "('" + tableName + "')"),
                        SqlCommandType.SELECT).build();
                // SelectKeyGenerator copies the selected value into the properties listed here, so
                // this names the id field.
                ReflectHelper.setValueByFieldName(skgState, "keyProperties", keyProperties);
                // An inline result map with no mappings, typed as the id field's class, maps the
                // single selected value to that type.
                ResultMap.Builder inlineResultMapBuilder = new ResultMap.Builder(
                        cfg,
                        ms.getId() + "-Inline",
                        idField.getType(),
                        new ArrayList<>(),
                        null);
                List<ResultMap> resultMaps = new ArrayList<>();
                resultMaps.add(inlineResultMapBuilder.build());
                ReflectHelper.setValueByFieldName(skgState, "resultMaps", resultMaps);
                // The true flag runs the key select before the insert, so the id is set on the
                // entity before the insert executes.
                SelectKeyGenerator skg = new SelectKeyGenerator(skgState, true);
                ReflectHelper.setValueByFieldName(ms, "keyGenerator", skg);
            }
        } else if (ms.getId().equals("CommonEntityMapper.saveByAutoInscrease")) {
            SqlPluginHelper.doSave(boundSql, ms);
            Field idField = SqlPluginHelper.getIdOfEntity(parameterObject);
            // automatic increment require auto_increment on table definition
            AutoIncrease ano = idField.getAnnotation(AutoIncrease.class);
            // With dbTrigger the id comes from the database, so key generation is disabled;
            // otherwise only keyProperties is set and the copy keeps whatever key generator it
            // already had.
            if (ano != null && ano.dbTrigger()) {
                ReflectHelper.setValueByFieldName(ms, "keyGenerator", new NoKeyGenerator());
            } else {
                String[] keyProperties = { idField.getName() };
                ReflectHelper.setValueByFieldName(ms, "keyProperties", keyProperties);
            }
        } else if (ms.getId().equals("CommonEntityMapper.delete")) {
            SqlPluginHelper.doDelete(boundSql, ms);
        } else if (ms.getId().equals("CommonEntityMapper.update")) {
            SqlPluginHelper.doUpdate(boundSql, ms);
        } else if (ms.getId().equals("CommonEntityMapper.deleteByIds")) {
            SqlPluginHelper.doDeleteByIds(boundSql, ms);
        } else {
            // Unmatched statements proceed with the original arguments and are neither rewritten
            // nor timed.
            return ivk.proceed();
        }

        // Installing the rewritten BoundSql as the sqlSource makes the executor's getBoundSql
        // return it.
        runtimeSqlSource.setBoundSql(boundSql);
        ReflectHelper.setValueByFieldName(ms, "sqlSource", runtimeSqlSource);

        ivk.getArgs()[0] = ms;
        Object obj = ivk.proceed();

        // Argument 0 still holds ms here, so the logged SQL comes from the installed
        // RuntimeSqlSource.
        prototypeMS = (MappedStatement) ivk.getArgs()[0];
        // Cost is wall-clock milliseconds since start, e.g. start 1000 and end 1035 log "35".
        logger.getBuilder()
                .tag("sql", prototypeMS.getSqlSource().getBoundSql(parameterObject).getSql())
                        .tag("cost", String.valueOf(System.currentTimeMillis() - start))
                        .info("sql cost(ms)");
        // Only reached when proceed returns normally; a thrown exception skips both the log and
        // this restore.
        ReflectHelper.setValueByFieldName(boundSql, "sql", oldSql);
        return obj;

    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets matching the @Intercepts signature, i.e. Executor
        // instances.
        return Plugin.wrap(target, this);
    }

    // 拦截器配置属性
    @Override
    public void setProperties(Properties properties) {
    }
}
