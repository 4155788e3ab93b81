/*
 * Drives RedisSessionDAO, SessionWatcher and RedisCacheManager from the shared Spring context
 * against the Redis Cluster, and checks the stored keys directly through DoveJedisCluster.
 * Sessions live under shiro_session:dove: plus their id, with a TTL set to the session timeout.
 * CAS tickets are bound to sessions under CAS:SessionBinding: plus the ticket. The authz cache is
 * kept as a map attribute of the current subject's session. Each test creates its own sessions.
 */
package com.dorbelia.dove.shiro.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbelia.dove.cache.DoveJedisCluster;
import com.dorbelia.dove.support.DoveContext;

import java.io.Serializable;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.Subject;
import org.junit.Test;

/** Shiro sessions and the authorization cache kept in the Redis Cluster. */
public class RedisSessionTest {

    private final RedisSessionDAO dao = DoveContext.bean(RedisSessionDAO.class);
    private final SessionWatcher watcher = DoveContext.bean(SessionWatcher.class);
    private final DoveJedisCluster cluster = DoveContext.bean(DoveJedisCluster.class);

    /**
     * dao.create gives every new session a 30-minute timeout (1800 seconds, expressed in
     * milliseconds).
     */
    private Serializable create() {
        SimpleSession session = new SimpleSession("127.0.0.1");
        Serializable id = dao.create(session);
        assertEquals(1800 * 1000L, session.getTimeout());
        return id;
    }

    @Test
    public void sessionsAreStoredReadUpdatedAndDeletedWithTheTimeout() {
        Serializable id = create();
        // pttl is in milliseconds. A positive value shows the key exists and has an expiry no
        // longer than the timeout.
        long ttl = cluster.pttl("shiro_session:dove:" + id);
        assertTrue(ttl > 0 && ttl <= 1800 * 1000L);

        Session read = dao.readSession(id);
        read.setAttribute("k", "v");
        // The timeout is changed only locally to 1000 ms. The assertion below shows the stored
        // copy still carries 1800000.
        read.setTimeout(1000);
        watcher.updateSession(read);
        assertEquals("v", watcher.getSession(id).getAttribute("k"));
        assertEquals("the stored copy has the Redis timeout", 1800 * 1000L, watcher.getSession(id).getTimeout());

        // After delete, readSession throws UnknownSessionException and the watcher finds nothing
        // under the id.
        dao.delete(read);
        try {
            dao.readSession(id);
            fail("deleted session still read");
        } catch (UnknownSessionException expected) {
            assertNull(watcher.getSession(id));
        }
    }

    @Test
    public void sessionsBoundToAUidAndToCasTickets() {
        Serializable first = create();
        Serializable second = create();
        watcher.bindUserWithSession("companyId9", first.toString());
        watcher.bindUserWithSession("companyId9", second.toString());
        // Binding the same session a second time adds no duplicate: three calls leave two
        // sessions.
        watcher.bindUserWithSession("companyId9", second.toString());
        assertEquals(2, watcher.getSessionsByUid("companyId9").size());
        watcher.deleteSessionByUid("companyId9");
        assertTrue(watcher.getSessionsByUid("companyId9").isEmpty());

        Serializable third = create();
        // The key name is fixed, so it is cleared first; a binding left by an earlier run cannot
        // then satisfy the check.
        cluster.del("CAS:SessionBinding:TGT-unit");
        watcher.bindSessionWithCasTicket(third.toString(), "TGT-unit");
        assertTrue(cluster.get("CAS:SessionBinding:TGT-unit").contains(third.toString()));
        long ttl = cluster.ttl("CAS:SessionBinding:TGT-unit");
        // ttl is in seconds, so the binding must expire after more than 30 minutes and at most one
        // hour.
        assertTrue(ttl > 1800 && ttl <= 3600);
        watcher.deleteSession(third.toString());
        assertNull(watcher.getSession(third));
    }

    @Test
    public void authorizationCacheLivesInTheSubjectsSession() {
        Subject subject = new Subject.Builder(DoveContext.bean(SecurityManager.class)).buildSubject();
        // execute binds the subject to the thread, so the cache reaches the session of this
        // subject.
        subject.execute(() -> {
            org.apache.shiro.cache.Cache<String, String> cache = DoveContext.bean(RedisCacheManager.class).getCache("authz");
            assertNull(cache.get("k"));
            cache.put("k", "v");
            cache.put("k2", "v2");
            assertEquals("v", cache.get("k"));
            assertEquals(2, cache.size());
            Serializable sid = subject.getSession().getId();
            // The cache is backed by the session attribute named cache, a map from which k can be
            // read directly.
            assertEquals("v", ((java.util.Map<?, ?>) watcher.getSession(sid).getAttribute("cache")).get("k"));
            assertEquals("v", cache.remove("k"));
            // Only k2 remains after k is removed.
            assertEquals(1, cache.keys().size());
            cache.clear();
            assertEquals(0, cache.values().size());
        });
    }
}
