/*
 * Implements the generic DAO on a MyBatis SqlSessionTemplate. Entity saves, updates and deletes go
 * to fixed CommonEntityMapper statements, while named statements with a ParamMap return rows as
 * maps. Lookups by id build a blank entity with only its id set, reuse the example query and take
 * its first row. Typed list and page methods run the map-returning query first, then convert the
 * maps into the requested class through ReflectHelper. Paging hands offset, page size and ORDER BY
 * text to PageHelper through its thread-local page right before the select, and batch saving opens
 * its own batch session outside the template.
 */
package com.dorbelia.dove.dao;

import com.github.pagehelper.SqlUtil;
import com.dorbelia.dove.aop.AutoIncrease;
import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.common.audit.OperationLog;
import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.plugin.SqlPluginHelper;
import com.dorbelia.dove.util.ParamMap;
import com.dorbelia.dove.util.ReflectHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Value;

@Statistic
public class CommonDaoImpl implements CommonDao
{
    @Resource(name = "sqlSessionTemplate")
    private SqlSessionTemplate sqlSessionTemplate;

    /**
     * Id strategy for OperationLog entities, read from dao.opertaionLogIdType with default
     * Sequence; only the value AutoIncrease (the annotation's simple name) switches them to the
     * auto-increment insert.
     */
    @Value("${dao.opertaionLogIdType:Sequence}")
    private String opertaionLogIdType;

    @Override
    public void save(Object entity)
    {
        // 如果是日志的操作表,特殊情况
        if (entity instanceof OperationLog && AutoIncrease.class.getSimpleName().equals(opertaionLogIdType))
        {
            sqlSessionTemplate.insert("CommonEntityMapper.saveByAutoInscrease", entity);
            return;
        }
        // 获取该id是否支持自增策略
        Field idField = SqlPluginHelper.getIdOfEntity(entity);
        // The entity must expose an id field here, since its annotation is read straight from the
        // returned Field.
        AutoIncrease ano = idField.getAnnotation(AutoIncrease.class);
        if (ano != null)
        {
            sqlSessionTemplate.insert("CommonEntityMapper.saveByAutoInscrease", entity);
        }
        else
        {
            sqlSessionTemplate.insert("CommonEntityMapper.save", entity);
        }
    }

    @Override
    public void update(Object entity)
    {
        sqlSessionTemplate.update("CommonEntityMapper.update", entity);
    }

    /**
     * Sends the entity class and the id list together in one ParamMap, so one deleteByIds call
     * removes every listed id.
     */
    @Override
    public void deleteByIds(Class<?> entityClass, List idVals)
    {
        ParamMap pm = new ParamMap();
        pm.put("entityClass", entityClass);
        pm.put("ids", idVals);
        sqlSessionTemplate.delete("CommonEntityMapper.deleteByIds", pm);
    }

    @Override
    public void delete(Object entity)
    {
        sqlSessionTemplate.delete("CommonEntityMapper.delete", entity);
    }

    /**
     * Looks an entity up by building an empty instance, writing the id into its id field and
     * running the example query.
     */
    @Override
    public <T> T get(Class<T> clazz, Object id)
    {
        if (id == null)
        {
            throw new RuntimeException("id should not be null while you want to retrieve an entity");
        }
        try
        {
            // Needs an accessible no-argument constructor; instantiation and field-setting
            // failures are rethrown as a RuntimeException naming the class.
            Object object = clazz.newInstance();
            Field idField = SqlPluginHelper.getIdOfEntity(object);
            ReflectHelper.setValueByFieldName(object, idField.getName(), id);
            // With only the id set, the example query matches on the id alone and yields the first
            // row or null.
            return (T) getByExample(object);
        }
        catch (IllegalArgumentException | InstantiationException | IllegalAccessException | SecurityException
                | NoSuchFieldException e)
        {
            throw new RuntimeException(new StringBuilder("can not instance class=").append(clazz).toString(), e);
        }
    }

    /**
     * Runs the full example query and keeps the first element; a null or empty list yields null
     * rather than an exception.
     */
    @Override
    public Object getByExample(Object entity)
    {
        List<Object> list = listByExample(entity);
        if (list == null || list.isEmpty())
        {
            return null;
        }
        return list.get(0);
    }

    @Override
    public List<Map> listByParams(String statementId, ParamMap params)
    {

        List<Map> result = sqlSessionTemplate.selectList(statementId, params);
        return result;
    }

    /**
     * Converts map rows into clazz. An empty result is still passed through transformMapToEntity,
     * and a non-map first element means the statement already produced typed objects, so the list
     * is cast as is.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> listByParams(Class<T> clazz, String statementId, ParamMap params)
    {
        List<Map> mapResult = listByParams(statementId, params);
        List<T> entityResult = null;
        // 没有数据，则无法识别反馈的类型
        if (mapResult.isEmpty())
        {
            entityResult = ReflectHelper.transformMapToEntity(clazz, mapResult);
        }
        // 结果为Map,转换为实体
        else if (mapResult.get(0) instanceof Map)
        {
            entityResult = ReflectHelper.transformMapToEntity(clazz, mapResult);
        }
        else
        {
            entityResult = (List<T>) mapResult;
        }
        return entityResult;
    }

    /**
     * Pages through the map overload, then replaces page.result with converted entities and
     * returns the same Page object; an empty page gets a new empty list without calling the
     * converter.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> Page<T> findPageByParams(Class<T> clazz, Page<T> page, String statementId, ParamMap pd)
    {
        if (page == null)
        {
            throw new RuntimeException("find Page need page parameter to be setted.please check PageData arg");
        }
        Page<Map> mapPage = findPageByParams(page, statementId, pd);
        List<Map> mapResult = mapPage.result;
        List<T> entityResult = null;
        // 没有数据，则无法识别反馈的类型，这里将直接反馈一个空
        if (mapResult.isEmpty())
        {
            entityResult = new ArrayList<T>();
        }
        // 结果为Map,转换为实体
        else if (mapResult.get(0) instanceof Map)
        {
            entityResult = ReflectHelper.transformMapToEntity(clazz, mapResult);
        }
        else
        {
            entityResult = (List<T>) mapResult;
        }
        page.result = entityResult;
        return page;
    }

    /**
     * Runs a named statement through PageHelper and writes the total count and the raw row list
     * back onto the given page.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Page<Map> findPageByParams(Page page, String statementId, ParamMap pd)
    {
        if (page == null)
        {
            throw new RuntimeException("findPage need page parameter to be setted");
        }
        // Orders from the ParamMap are joined with commas into ORDER BY text, so two orders render
        // as their two toString() values separated by a comma, and no orders give an empty string.
        List<Order> orders = pd.getOrders();
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < orders.size(); i++)
        {
            Order order = orders.get(i);
            sql.append(order.toString());
            if (i < orders.size() - 1)
            {
                sql.append(",");
            }
        }
        // A positive one-based current page wins over the stored offset: page 3 with pageSize 20
        // gives (3 - 1) * 20 = 40; otherwise getCurrentResult() is used directly as the offset.
        int currentResult = 0;
        if (page.getNativeCurrentPage() > 0)
        {
            currentResult = (page.getNativeCurrentPage() - 1) * page.getPageSize();
        }
        else
        {
            currentResult = page.getCurrentResult();
        }

        com.github.pagehelper.Page p = new com.github.pagehelper.Page(new int[] { currentResult, page.getPageSize() },
                true);
        p.setOrderBy(sql.toString());
        // The page settings are held per thread, so they are set immediately before the selectList
        // they apply to.
        SqlUtil.setLocalPage(p);
        // The caller's order list is emptied because it is already rendered into the ORDER BY
        // text; a ParamMap reused afterwards carries no orders.
        pd.getOrders().clear();
        // With the local page set, the returned list is a PageHelper Page carrying both the rows
        // and the total count.
        p = (com.github.pagehelper.Page) sqlSessionTemplate.selectList(statementId, pd);
        // The total is narrowed from long to int.
        page.setTotalResult((int) p.getTotal());
        page.result = p.getResult();
        return page;
    }

    /**
     * Runs the statement through update and returns the affected row count.
     */
    @Override
    public int execute(String statement, ParamMap paramMap)
    {
        return sqlSessionTemplate.update(statement, paramMap);
    }

    /**
     * Builds a blank entity, writes the id straight into its id field and delegates to
     * delete(entity), so deletion goes through the same statement as deleting a loaded entity.
     */
    @Override
    public void deleteById(Class<?> clazz, Object id)
    {
        try
        {
            Object entity = clazz.newInstance();
            Field field = SqlPluginHelper.getIdOfEntity(entity);
            // A class without an id field stops here with a RuntimeException before any delete is
            // issued.
            if (field == null)
            {
                throw new RuntimeException(
                        new StringBuilder(clazz.getName()).append(" has not set a Id field , deletion will execute.").toString());
            }
            // setAccessible lets the id be written even when the field is private.
            field.setAccessible(true);
            field.set(entity, id);
            delete(entity);
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new RuntimeException(new StringBuilder("delete entity of class ").append(clazz.getName()).append(" with id = ").append(id)
                    .append(" failed").toString(), e);
        }
    }

    /**
     * Runs CommonEntityMapper.list with the example object and converts each map row into the
     * example's own runtime class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> listByExample(Object vo)
    {
        List<Map> mapResult = sqlSessionTemplate.selectList("CommonEntityMapper.list", vo);
        List entityResult = ReflectHelper.transformMapToEntity(vo.getClass(), mapResult);
        return entityResult;
    }

    /**
     * Always throws UnsupportedOperationException, since orders cannot travel with a single object
     * parameter.
     */
    @Override
    public <T> List<T> listByExample(Object vo, List<Order> orders)
    {
        // mybatis mapper对于一个Object的参数，无法响应多值映射
        throw new UnsupportedOperationException();
    }

    /**
     * Opens a separate BATCH-mode session without auto-commit, picks the insert statement per
     * entity as save does, and closes the session in finally even when an insert fails.
     */
    @Override
    public void batchSave(List list)
    {
        // 批量插入: entity中最好不要混有引用对象
        SqlSession batchSession = sqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH, false);
        try
        {
            for (int i = 0; i < list.size(); i++)
            {
                Object entity = list.get(i);
                // 获取该id是否支持自增策略
                Field idField = SqlPluginHelper.getIdOfEntity(entity);
                AutoIncrease ano = idField.getAnnotation(AutoIncrease.class);
                if (ano != null)
                {
                    batchSession.insert("CommonEntityMapper.saveByAutoInscrease", entity);
                }
                else
                {
                    batchSession.insert("CommonEntityMapper.save", entity);
                }
                // Commits when i is a multiple of 1000, that is after the entities at indexes 0,
                // 1000, 2000 and so on; the commit after the loop covers the remainder.
                if ((i % 1000) == 0)
                {
                    batchSession.commit(true);
                }
            }
            batchSession.commit(true);
        }
        finally
        {
            batchSession.close();
        }
    }

    /**
     * Returns the runtime class shared by all elements, null for an empty list, and throws as soon
     * as one element's class differs from the first.
     */
    @SuppressWarnings("unused")
    private Class<?> getEntityClass(List<Object> list)
    {
        Class<?> clazz = null;
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            Object obj = iterator.next();
            if (clazz == null)
            {
                clazz = obj.getClass();
                continue;
            }
            if (clazz.equals(obj.getClass()))
            {
                continue;
            }
            else
            {
                throw new RuntimeException("list should contains same class entity obj");
            }
        }
        return clazz;
    }

    /**
     * Delegates to listByParams and returns the first row, or null when nothing matches.
     */
    @Override
    public Map findOne(String statementId, ParamMap params)
    {
        List<Map> list = listByParams(statementId, params);
        if (list == null || list.isEmpty())
        {
            return null;
        }
        // 只返回第一条
        return list.get(0);
    }

    /**
     * Puts the entity's table name into params under "table", which changes the caller's map, then
     * pages CommonEntityMapper.page through the typed findPageByParams.
     */
    @Override
    public <T> Page<T> findPage(Class<T> entityClass, Page<T> page, ParamMap params)
    {
        String tableName = SqlPluginHelper.getTableName(entityClass);
        params.put("table", tableName);
        page = findPageByParams(entityClass, page, "CommonEntityMapper.page", params);
        return page;
    }
}
