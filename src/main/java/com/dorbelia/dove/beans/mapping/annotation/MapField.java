package com.dorbelia.dove.beans.mapping.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Map 字段
 * <p/>
 * Examples:
 * <p/>
 * <h2>1、普通Map</h2>
 * <p/>
 * -----------BeanA-----------<br/>
 * &nbsp;&nbsp;int bid;<br/>
 * <p/>
 * -----------BeanB-----------<br/>
 * &nbsp;&nbsp;@MapField(complexMap = "id=bid")<br/>
 * &nbsp;&nbsp;int id;<br/>
 * <p/>
 * <h2>2、多行Map</h2>
 * <p/>
 * -----------BeanA-----------<br/>
 * &nbsp;&nbsp;List&lt;BeanC&gt;  beans;<br/>
 * <p/>
 * -----------BeanB-----------<br/>
 * &nbsp;&nbsp;@MapField(complexMap = "beans=beans")<br/>
 * &nbsp;&nbsp;List&lt;BeanD&gt;  beans;<br/>
 * <p/>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MapField {
    /**
     * 默认的map字段分隔符
     */
    String MAP_DELIMITERS = "=";
    /**
     * 多个映射规则之间的分隔符
     */
    String MULTI_MAP_DELIMITERS = ",";
    /**
     * 当前字段映射对应字段名字
     *
     * @return 映射Bean Filed属性字符串
     */
    String value();

    /**
     * 复杂的Map规则<br/>
     * 多个规则之中使用逗号分开<br/>
     * 默认映射符号为"=",可使用其他规则对映射参数进行调整<br/>
     * 好用于多个参数类型MapField 的映射调整<br/>
     *
     * @return 复杂映射规则字符串
     */
    String complexMap();

}
