/*
 * Calls SqlPluginHelper's static naming and reflection helpers on two small annotated entities,
 * without starting Spring. Named covers an explicit table name, a renamed column, an
 * auto-increment id and a transient field. PlainEntity covers the defaults: the table name is the
 * lowercased simple class name, and each column takes its field's name.
 */
package com.dorbelia.dove.plugin;

import static org.junit.Assert.assertEquals;

import com.dorbelia.dove.aop.AutoIncrease;
import com.dorbelia.dove.aop.Column;
import com.dorbelia.dove.aop.Entity;
import com.dorbelia.dove.aop.Id;
import com.dorbelia.dove.aop.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Table and column naming and the fields an insert takes (no Spring context: no TableNameProvider). */
public class SqlPluginHelperTest {

    @Entity
    @Table(name = "t_named")
    static class Named {
        @Id
        @AutoIncrease
        Long id;
        @Column(name = "user_name")
        String userName;
        Integer age;
        /**
         * Declared transient, so getFieldsWithoutTransient leaves it out even though it holds a
         * value.
         */
        transient String cached = "x";
    }

    @Entity
    static class PlainEntity {
        @Id
        Long id;
        String note;
    }

    /**
     * Maps fields to column names in array order, so a whole result can be compared as one string.
     */
    private static List<String> names(Field[] fields) {
        List<String> names = new ArrayList<String>();
        for (Field field : fields) {
            names.add(SqlPluginHelper.getColumnName(field));
        }
        return names;
    }

    @Test
    public void tableAndColumnNames() throws Exception {
        assertEquals("t_named", SqlPluginHelper.getTableName(Named.class));
        assertEquals("plainentity", SqlPluginHelper.getTableName(PlainEntity.class));
        assertEquals("user_name", SqlPluginHelper.getColumnName(Named.class.getDeclaredField("userName")));
        assertEquals("age", SqlPluginHelper.getColumnName(Named.class.getDeclaredField("age")));
        assertEquals("id", SqlPluginHelper.getIdOfClass(PlainEntity.class).getName());

        Map<String, Object> row = new HashMap<String, Object>();
        row.put("user_name", "ann");
        row.put("age", 3);
        // Rekeys a row from column names to field names, so user_name comes back as userName while
        // age stays age.
        Map<?, ?> entityRow = SqlPluginHelper.dbFieldToEntityField(Named.class, row);
        assertEquals("ann", entityRow.get("userName"));
        assertEquals(3, entityRow.get("age"));
    }

    @Test
    public void insertTakesTheIdAndSetFieldsOnly() {
        Named named = new Named();
        named.userName = "ann";
        // The id is null and auto-increment, and age is null, so only user_name is taken. Setting
        // age then adds it.
        assertEquals("[user_name]", names(SqlPluginHelper.getInsertFields(named)).toString());
        named.age = 3;
        assertEquals("[user_name, age]", names(SqlPluginHelper.getInsertFields(named)).toString());
        // PlainEntity's id is not auto-increment, so it is taken even though it is null. The null
        // note is dropped.
        assertEquals("[id]", names(SqlPluginHelper.getInsertFields(new PlainEntity())).toString());
        // The expected order is the declaration order, with the transient field excluded.
        assertEquals("[id, user_name, age]", names(SqlPluginHelper.getFieldsWithoutTransient(Named.class)).toString());
    }

    @Test(expected = RuntimeException.class)
    public void anEntityWithoutIdIsRefused() {
        // Object has no @Id field, so the id lookup throws.
        SqlPluginHelper.getIdOfEntity(new Object());
    }
}
