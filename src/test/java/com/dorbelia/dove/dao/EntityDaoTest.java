/*
 * Drives the baseService bean against TestUser and the TestItems entities. It covers saving and
 * reading through annotations, the three id strategies, batch save and the deletes, and TestMapper
 * statements with paging and ordering. Each test uses its own ids and ages.
 */
package com.dorbelia.dove.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbelia.dove.dao.TestItems.AutoItem;
import com.dorbelia.dove.dao.TestItems.RenamedItem;
import com.dorbelia.dove.dao.TestItems.SeqItem;
import com.dorbelia.dove.plugin.Page;
import com.dorbelia.dove.service.BaseService;
import com.dorbelia.dove.support.DoveContext;
import com.dorbelia.dove.util.ParamMap;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Entities without SQL, mapper statements and pages, through the baseService bean. */
public class EntityDaoTest {

    private final BaseService service = (BaseService) DoveContext.root().getBean("baseService");

    /**
     * Arguments alternate key and value; an odd count throws at pairs[i + 1].
     */
    private static ParamMap params(Object... pairs) {
        ParamMap map = new ParamMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void savesAndReadsAnEntityThroughItsAnnotations() {
        TestUser ann = new TestUser(1L, "ann", 30);
        ann.created = new Date(1700000000000L);
        ann.note = "not stored";
        service.save(ann);
        service.save(new TestUser(2L, "bob", 30));

        TestUser read = service.get(TestUser.class, 1L);
        assertEquals("ann", read.userName);
        assertEquals(Integer.valueOf(30), read.age);
        assertEquals(1700000000000L, read.created.getTime());
        // note is transient, so it is not stored and reads back null.
        assertNull(read.note);

        TestUser example = new TestUser();
        example.userName = "bob";
        // getByExample matches on the fields that are set, here userName.
        assertEquals(Long.valueOf(2), ((TestUser) service.getByExample(example)).id);
        example.userName = "nobody";
        // No match gives null rather than an exception.
        assertNull(service.getByExample(example));

        List<TestUser> both = service.get(TestUser.class, 1L, 2L);
        // The rows come back in the order of the ids given, so bob is second.
        assertEquals("bob", both.get(1).userName);
        TestUser byAge = new TestUser();
        byAge.age = 30;
        assertEquals(2, service.<TestUser>listByExample(byAge).size());

        // update writes the set fields only
        service.update(new TestUser(1L, null, 31));
        // The null userName left the stored name alone, and created kept its value.
        read = service.get(TestUser.class, 1L);
        assertEquals("ann", read.userName);
        assertEquals(Integer.valueOf(31), read.age);
        assertEquals(1700000000000L, read.created.getTime());
        // with nothing set but the id, the row stays as it is
        service.update(new TestUser(1L, null, null));
        // With only the id set, age stays 31.
        assertEquals(Integer.valueOf(31), service.get(TestUser.class, 1L).age);
    }

    @Test
    public void idsComeFromTheCallerTheDatabaseOrTheSequence() {
        AutoItem auto = new AutoItem();
        auto.name = "a";
        service.save(auto);
        // The database assigns the id, and save writes it back into the entity.
        assertNotNull(auto.id);
        assertEquals("a", service.get(AutoItem.class, auto.id).name);

        SeqItem first = new SeqItem();
        first.name = "s1";
        service.save(first);
        SeqItem second = new SeqItem();
        second.name = "s2";
        service.save(second);
        // Consecutive saves take consecutive sequence values, so the second id is one more than
        // the first.
        assertEquals(first.id + 1, (long) second.id);
        assertEquals("s2", service.get(SeqItem.class, second.id).name);

        RenamedItem renamed = new RenamedItem();
        renamed.id = 5L;
        renamed.name = "r";
        service.save(renamed);
        // The Names provider maps RenamedItem to t_renamed, the table that TestMapper.renamed
        // reads.
        assertEquals("r", service.findOne("TestMapper.renamed", new ParamMap()).get("name"));
    }

    @Test
    public void batchSaveAndTheThreeDeletes() {
        service.batchSave(Arrays.asList(new TestUser(11L, "c", 40), new TestUser(12L, "d", 40),
                new TestUser(13L, "e", 40), new TestUser(14L, "f", 40)));
        TestUser byAge = new TestUser();
        byAge.age = 40;
        assertEquals(4, service.<TestUser>listByExample(byAge).size());

        service.delete(new TestUser(11L, null, null));
        service.deleteById(TestUser.class, 12L);
        // 99 has no row, so only 13 is removed, leaving 14.
        service.deleteByIds(TestUser.class, Arrays.<Object>asList(13L, 99L));
        List<TestUser> left = service.listByExample(byAge);
        assertEquals(1, left.size());
        assertEquals(Long.valueOf(14), left.get(0).id);
    }

    @Test
    public void mapperStatementsPagesAndExecute() {
        for (long id = 21; id <= 25; id++) {
            // The cast binds before %, so ids 21 to 25 get ages 51, 50, 51, 50, 51: three at 51
            // and two at 50.
            service.save(new TestUser(id, "p" + id, 50 + (int) id % 2));
        }
        assertEquals(5, service.listByParams("TestMapper.usersFrom", params("minAge", 50)).size());
        List<TestUser> users = service.listByParams(TestUser.class, "TestMapper.usersFrom", params("minAge", 51));
        assertEquals(3, users.size());
        assertEquals(Integer.valueOf(51), users.get(0).age);
        assertNull(service.findOne("TestMapper.usersFrom", params("minAge", 1000)));

        ParamMap byAgeThenId = params("minAge", 50);
        byAgeThenId.addOrder("age", "desc");
        byAgeThenId.addOrder("id", "asc");
        Page<TestUser> page = new Page<TestUser>();
        page.setPageSize(2);
        page.setCurrentPage(2);
        // Ordered by age descending, then id: 21, 23, 25, 22, 24; page 2 of size 2 holds 25 and
        // 22.
        page = service.findPageByParams(TestUser.class, page, "TestMapper.usersFrom", byAgeThenId);
        assertEquals(5, page.getTotalResult());
        assertEquals(Arrays.asList(25L, 22L), Arrays.asList(page.result.get(0).id, page.result.get(1).id));

        Page<Map> maps = service.findPageByParams(new Page<Map>(), "TestMapper.usersFrom", params("minAge", 51));
        assertEquals(3, maps.getTotalResult());
        // Map rows carry column names such as user_name rather than field names.
        assertEquals("p21", maps.result.get(0).get("user_name"));

        Page<TestUser> all = service.findPage(TestUser.class, new Page<TestUser>(), new ParamMap());
        assertTrue(all.getTotalResult() >= 5);

        // Ids 22 and 24 are at 50, so two rows change, and afterwards all five are at least 51.
        assertEquals(2, service.execute("TestMapper.setAge", params("age", 52, "oldAge", 50)));
        assertEquals(5, service.listByParams("TestMapper.usersFrom", params("minAge", 51)).size());
    }
}
