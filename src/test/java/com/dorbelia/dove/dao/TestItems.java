package com.dorbelia.dove.dao;

import com.dorbelia.dove.aop.AutoIncrease;
import com.dorbelia.dove.aop.Entity;
import com.dorbelia.dove.aop.Id;
import com.dorbelia.dove.aop.Sequence;
import com.dorbelia.dove.aop.Table;
import com.dorbelia.dove.plugin.TableNameProvider;

/** Test entities for each id strategy, and a TableNameProvider bean renaming one of them. */
public class TestItems {

    /**
     * The database assigns the id, and save writes it back into the field.
     */
    @Entity
    @Table(name = "t_auto")
    public static class AutoItem {
        @Id
        @AutoIncrease
        public Long id;
        public String name;
    }

    /**
     * The id is drawn from a sequence on save.
     */
    @Entity
    @Table(name = "t_seq")
    public static class SeqItem {
        @Id
        @Sequence
        public Long id;
        public String name;
    }

    /** stored in t_renamed through the provider below */
    @Entity
    public static class RenamedItem {
        @Id
        public Long id;
        public String name;
    }

    /**
     * Only RenamedItem gets a name here; for every other class this answers null.
     */
    public static class Names implements TableNameProvider {
        @Override
        public String getName(Class<?> clazz) {
            return clazz == RenamedItem.class ? "t_renamed" : null;
        }
    }
}
