/*
 * Gives application code a single entry point to the Redis-backed session store, and each method
 * passes straight through to RedisSessionDAO. getSession calls doReadSession directly, so a
 * missing session returns null rather than raising Shiro's unknown-session exception.
 * DoveCasFilter uses it to bind CAS tickets to sessions at login.
 */
package com.dorbelia.dove.shiro.session;

import java.io.Serializable;
import java.util.List;

import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;

public class SessionWatcher {

    @Autowired
    private  RedisSessionDAO sessionDao;

    @Deprecated
    public Session getSessionByUid(Object bizUid){
        return this.sessionDao.getSessionByUid(bizUid);
    }

    public void bindUserWithSession(Object bizUid,String sid){
        this.sessionDao.bindUserWithSession(bizUid, sid);
    }
    
    public void bindSessionWithCasTicket(String sid, String casTicket) {
        this.sessionDao.bindSessionWithCasTicket(sid, casTicket);
    }

    public void deleteSessionByUid(String uid){
        this.sessionDao.deleteSessionByUid(uid);
    }

    /**
     * Expects the bare session id; the DAO adds the key prefix.
     */
    public void deleteSession(String sessionId){
    	this.sessionDao.delete(sessionId);
    }
    
    public List<Session> getSessionsByUid(Object bizUid){
    	return this.sessionDao.getSessionsByUid(bizUid);
    }
    
    public Session getSession(Serializable sessionId){
    	return this.sessionDao.doReadSession(sessionId);
    }
    
    public void updateSession(Session session){
    	this.sessionDao.update(session);
    }
}
