package com.dorbelia.dove.dao;

import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.util.ParamMap;

import java.util.List;
import java.util.Map;

/**
 * Only contracts are declared here. Null and empty handling comes from the implementation, except
 * where a method's javadoc states it.
 */
public interface CommonDao
{
    /**
     * 保存一个Object <br>
     * id 需要设置@id的注解,带有@AutoIncrease注解时使用自增方式保存
     * 
     * @param entity
     */
    public void save(Object entity);

    /**
     * 批量保存 list 不可以是null <br>
     * 必须标明 @Id 的对象的的策略 <br>
     * 内部实现是多条insert into语句执行
     * 
     * @param list
     */
    public void batchSave(List list);

    /**
     * 修改一个entity
     * 
     * @param entity
     */
    public void update(Object entity);

    /**
     * 根据id主键 删除一个实体， 必须标明@id
     * 
     * @param entityClass
     * @param id
     */
    public void deleteById(Class<?> entityClass, Object id);

    /**
     * 删除一个entity
     * 
     * @param entity
     */
    public void delete(Object entity);

    /**
     * 根据id批量删除
     * 
     * @param entityClass
     * @param idVals
     */
    public void deleteByIds(Class<?> entityClass, List idVals);

    /**
     * 根据id获取指定记录
     * 
     * @param entityClass
     *            返回值的类型
     * @param id
     *            id值必须标识了@id
     * @return
     */
    public <T> T get(Class<T> entityClass, Object id);

    /**
     * 获取任意条件下的一条数据库记录
     * 
     * @param vo
     *            vo类中的非null数据必须都符合查询条件
     * @return
     */
    public Object getByExample(Object vo);

    /**
     * 获取多条数据 返回值为vo的类型
     * 
     * @param vo
     * @return
     */
    public <T> List<T> listByExample(Object vo);

    /**
     * 参数为vo 由于不能存储多值类型的映射，所以无法支持OrderBy
     * 
     * @param vo
     * @param orders
     * @return
     */
    public <T> List<T> listByExample(Object vo, List<Order> orders);

    /**
     * 执行一个简短的sql语句. <br>
     * 举例: <br>
     * --获取所有用户: <br>
     * select * from user <br>
     * 
     * --获取单个用户 左外连接角色 一对一<br>
     * select * from user u left join role where u.id = #{id} <br>
     * 
     * --获取单个用户 带所有角色 <br>
     * select * from user u where u.id = #{id} <br>
     * 
     * --获取所有用户的角色 一对多 <br>
     * select * from user u left join role r <br>
     * 
     * 
     * @param statementId
     * @param params
     * @return
     */
    public List<Map> listByParams(String statementId, ParamMap params);

    /**
     * 获取一个sql语句结果的第一条，如果列表中没有任何数据 ，则返回null ,而不是抛出异常
     * 
     * @param statementId
     * @param params
     * @return
     */
    public Map findOne(String statementId, ParamMap params);

    /**
     * Typed counterpart of listByParams(statementId, params); the result is declared as a list of
     * the given class instead of Map rows.
     */
    public <T> List<T> listByParams(Class<T> clazz, String statementId, ParamMap params);

    /**
     * findPage should has a unique pageSize replace; <br>
     * you can not use ${}: the sql like:select * from user where id in order by ${orderby} limit xx,xxx
     * 
     * @param page
     *            should not be null
     * @return
     */
    @Deprecated
    public <T> Page<T> findPage(Class<T> entityClass, Page<T> page, ParamMap params);

    /**
     * findPage should has a unique pageSize replace; <br>
     * you can not use ${} like: select * from user where id in order by ${orderby} limit xx,xxx
     * 
     * @param page
     *            should not be null
     * @return
     */
    public <T> Page<T> findPageByParams(Class<T> entityClass, Page<T> page, String statementId, ParamMap params);

    /**
     * Map-row counterpart of the typed findPageByParams; both the page argument and the result are
     * Page<Map>.
     */
    public Page<Map> findPageByParams(Page<Map> page, String statementId, ParamMap pageData);

    /**
     * 执行一个sql语句
     * 
     * @param statement
     * @param pd
     * @return 受影响的行数
     */
    public int execute(String statement, ParamMap pd);
}
