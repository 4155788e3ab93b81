/*
 * Reads and writes fields by name, searching the class first and then its superclasses, and turns
 * database rows into entities. transformMapToEntity has SqlPluginHelper rename each row's columns
 * to field names. Then convert coerces each value to its field's type before the value is set.
 */
package com.dorbelia.dove.util;

import com.dorbelia.dove.plugin.SqlPluginHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 反射工具：按字段名读写（含父类字段），Map 结果转实体
 */
public class ReflectHelper {

    /**
     * Returns the nearest declaration, so a subclass field shadows a parent field of the same
     * name. The field is made accessible before it is returned, and NoSuchFieldException names the
     * starting class.
     */
    private static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + fieldName);
    }

    public static Object getValueByFieldName(Object obj, String fieldName)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        return getField(obj.getClass(), fieldName).get(obj);
    }

    public static void setValueByFieldName(Object obj, String fieldName, Object value)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        getField(obj.getClass(), fieldName).set(obj, value);
    }

    /**
     * 数据库结果(列名->值)转换为实体列表，列名经 @Column 映射为字段名，值转换为字段类型
     */
    @SuppressWarnings("rawtypes")
    public static <T> List<T> transformMapToEntity(Class<T> clazz, List<Map> list) {
        List<T> result = new ArrayList<T>();
        try {
            for (Map row : list) {
                // Needs an accessible no-argument constructor; if there is none, the exception is
                // wrapped in the RuntimeException below.
                T entity = clazz.newInstance();
                Map data = SqlPluginHelper.dbFieldToEntityField(clazz, row);
                for (Object key : data.keySet()) {
                    Field field;
                    try {
                        field = getField(clazz, key.toString());
                    } catch (NoSuchFieldException e) {
                        // Columns with no matching field are ignored.
                        continue;
                    }
                    Object value = convert(data.get(key), field.getType());
                    // Static fields are skipped, and a null is never written into a primitive
                    // field, which keeps its default 0 or false.
                    if (!Modifier.isStatic(field.getModifiers()) && (value != null || !field.getType().isPrimitive())) {
                        field.set(entity, value);
                    }
                }
                result.add(entity);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("can not transform to " + clazz, e);
        }
        return result;
    }

    private static Object convert(Object value, Class<?> type) {
        // Nulls, and values already of the field's type, pass through untouched.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (Date.class.isAssignableFrom(type) && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (type == Boolean.class || type == boolean.class) {
            // A Number maps to true when its int value is non-zero, e.g. 1 gives true; any other
            // value goes through Boolean.valueOf, so only "true" in any letter case gives true.
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
        }
        // The remaining targets are numeric and are parsed from the trimmed text; non-numeric text
        // throws NumberFormatException. Narrowing truncates, e.g. "12.9" to int gives 12, and
        // out-of-range values keep only their low-order bits, as BigDecimal's xxxValue methods do.
        BigDecimal number = new BigDecimal(value.toString().trim());
        if (type == Long.class || type == long.class) {
            return number.longValue();
        }
        if (type == Integer.class || type == int.class) {
            return number.intValue();
        }
        if (type == Short.class || type == short.class) {
            return number.shortValue();
        }
        if (type == Byte.class || type == byte.class) {
            return number.byteValue();
        }
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == BigInteger.class) {
            return number.toBigInteger();
        }
        if (type == BigDecimal.class) {
            return number;
        }
        // Types outside the list above are rejected.
        throw new IllegalArgumentException("can not convert " + value.getClass() + " to " + type);
    }
}
