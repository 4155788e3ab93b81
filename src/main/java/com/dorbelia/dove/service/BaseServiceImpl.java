/*
 * Implements BaseService by forwarding each call to the injected CommonDao with unchanged
 * arguments and results. The only local logic is the varargs get, which loops over the ids.
 * Subclasses inherit commonDao and a logHelper named after their own class.
 */
package com.dorbelia.dove.service;

import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.dao.CommonDao;
import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.util.ParamMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Statistic
public class BaseServiceImpl implements BaseService {

    /**
     * 日志记录器
     */
    @Deprecated
    protected static final Logger logger = LoggerFactory.getLogger(BaseServiceImpl.class);

    /**
     * getClass() names the logger after the runtime subclass, not BaseServiceImpl.
     */
    protected final LogHelper logHelper = LogHelper.getLogger(getClass());

    @Resource
    protected CommonDao commonDao;

    public void save(Object entity) {
        commonDao.save(entity);
    }

    public void update(Object entity) {
        commonDao.update(entity);
    }

    public void deleteById(Class<?> entityClass, Object id) {
        commonDao.deleteById(entityClass, id);
    }

    public void delete(Object entity) {
        commonDao.delete(entity);
    }

    public void deleteByIds(Class<?> entityClass, List ids) {
        commonDao.deleteByIds(entityClass, ids);
    }

    public <T> T get(Class<T> entityClass, Object id) {
        return commonDao.get(entityClass, id);
    }

    /**
     * Issues one DAO lookup per id in argument order, so the list has one entry per id, repeats
     * duplicates and is empty for no ids. A single id argument binds to the non-varargs overload
     * instead.
     */
    public <T> List<T> get(Class<T> entityClass, Object... ids) {
        List<T> result = new ArrayList<T>();
        for (Object id : ids) {
            T po = commonDao.get(entityClass, id);
            result.add(po);
        }

        return result;
    }

    public Object getByExample(Object entity) {
        return commonDao.getByExample(entity);
    }

    public <T> List<T> listByExample(Object entity) {
        return commonDao.listByExample(entity);
    }

    @Override
    public List<Map> listByParams(String hqlOrSql, ParamMap paramMap) {
        return commonDao.listByParams(hqlOrSql, paramMap);
    }

    @Override
    public <T> List<T> listByParams(Class<T> clazz, String hsqlOrSql, ParamMap paramMap) {
        return commonDao.listByParams(clazz, hsqlOrSql, paramMap);
    }

    public Map findOne(String hqlOrSql, ParamMap paramMap) {
        return commonDao.findOne(hqlOrSql, paramMap);
    }

    public <T> Page<T> findPageByParams(Class<T> clazz, Page<T> pageParams, String hqlOrSql, ParamMap paramMap) {
        return commonDao.findPageByParams(clazz, pageParams, hqlOrSql, paramMap);
    }

    @Override
    public Page<Map> findPageByParams(Page<Map> pageParams, String hqlOrSql, ParamMap paramMap) {
        return commonDao.findPageByParams(pageParams, hqlOrSql, paramMap);
    }

    public int execute(String name, ParamMap object) {
        return commonDao.execute(name, object);
    }

    /**
     * Exposes the DAO so callers can use operations this service does not wrap.
     */
    public CommonDao getCommonDao() {
        return commonDao;
    }

    public void batchSave(List beans) {
        commonDao.batchSave(beans);
    }

    /**
     * Deprecated in the interface; kept as a direct delegation.
     */
    @Override
    public <T> Page<T> findPage(Class<T> clazz, Page<T> pageParams, ParamMap paramMap) {
        return commonDao.findPage(clazz, pageParams, paramMap);
    }
}
