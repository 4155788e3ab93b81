/*
 * Persists Shiro sessions in Redis through RedisManager as Java-serialized bytes under
 * "shiro_session:<appName>:<id>". Each save sets the session timeout to the Redis expiry and
 * refreshes the expiry of any CAS keys tied to the session's ticket. Two kinds of index keys hold
 * semicolon-joined full session keys: business-uid keys and CAS ticket binding keys.
 * getSessionsByUid and deleteSessionByUid resolve those lists back to sessions. setRedisManager
 * must run before any other call.
 */
package com.dorbelia.dove.shiro.session;

import com.dorbelia.dove.system.SystemManager;
import com.dorbelia.dove.web.auth.DoveCasRealm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.SerializationUtils;

/**
 * 使用Redis实现的SessionDao，这里对象使用了Spring的SerializationUtils进行针对java类对象的序列化
 */
public class RedisSessionDAO extends AbstractSessionDAO {
    private static final Logger logger = LoggerFactory.getLogger(RedisSessionDAO.class);
    private RedisManager redisManager;
    
    /**
     * TTL in seconds given to a ticket binding key each time a session is bound to it.
     */
    @Value("${casTicketTimeout:3600}")
    private int casTicketTimeout;
	/**
	 * Unlike session keys, this prefix carries no app name.
	 */
	private String CasSessionBindingKey = "CAS:SessionBinding:";
	

	@Override
    public void update(Session session) throws UnknownSessionException {
        // Each update rewrites the whole serialized session and restarts its Redis TTL.
        saveSession(session);
    }
	
    private void saveSession(Session session) throws UnknownSessionException{
        if(session == null || session.getId() == null){
            logger.error("session or session id is null");
            return;
        }
        byte[] key = getByteKey(session.getId());
        // Keeps both clocks equal. For example, an expire of 1800 gives a 1,800,000 ms session
        // timeout and an 1800 s key TTL. With expire 0, RedisManager sets no TTL at all.
        session.setTimeout(redisManager.getExpire()*1000);//session超时时间(毫秒)与redis中的过期时间保持一致
        byte[] value = SerializationUtils.serialize(session);
        redisManager.set(key, value, redisManager.getExpire());
        String casToken = (String) session.getAttribute(DoveCasRealm.TGT_KEY);
        if(casToken != null){
        	String casTicketBindingKey = CasSessionBindingKey + casToken;
        	// This key uses the literal app name dove-cas under the ticket value. EXPIRE on an
        	// absent key does nothing.
        	String casSessionKey = "shiro_session:dove-cas:"+casToken;
        	redisManager.expire(casSessionKey, redisManager.getExpire());
        	// The binding key is first written with casTicketTimeout; each later save resets it to
        	// the session expiry instead.
        	redisManager.expire(casTicketBindingKey, redisManager.getExpire());	//设置cas ticket绑定关系的过期时间
        }
    }

    @Override
    public void delete(Session session) {
        if(session == null || session.getId() == null){
            logger.error("session or session id is null");
            return;
        }
        
        // Only the session key is removed. Uid and ticket lists may still name it, and
        // getSessionsByUid skips keys that no longer exist.
        redisManager.del(getByteKey(session.getId()));
    }

    public void delete(String sessionId) {
    	if(StringUtils.isEmpty(sessionId)){
    		return;
    	}
    	
    	// Takes the bare session id; the prefix is added here.
    	redisManager.del(getKeyPrefix()+sessionId);
    }
    
    
    @Override
    public Collection<Session> getActiveSessions() {
        Set<Session> sessions = new HashSet<Session>();
        
        // Uses a KEYS pattern scan, and every match is deserialized; no matches gives an empty
        // set.
        Set<byte[]> keys = redisManager.keys(this.getKeyPrefix()+"*");
        if(keys != null && keys.size()>0){
            for(byte[] key:keys){
                Session s = (Session)SerializationUtils.deserialize(redisManager.get(key));
                sessions.add(s);
            }
            return sessions;
        }
        
        return sessions;
    }

    @Override  
    protected Serializable doCreate(Session session) {  
        // The id comes from the DAO's configured SessionIdGenerator and is assigned before the
        // first save, since saveSession ignores sessions without an id.
        Serializable sessionId = this.generateSessionId(session);//生成session id
        this.assignSessionId(session, sessionId);//绑定此session和生成的session id  
          
        saveSession(session);
        return sessionId;  
    }  
  
    @Override  
    protected Session doReadSession(Serializable sessionId) {  
    	if (sessionId == null) {
			logger.error("session id is null");
			return null;
    	}
        // Null when the key has expired or never existed.
        byte[] data=redisManager.get(getByteKey(sessionId));
        if(data==null)
            return null;
        Session s = (Session)SerializationUtils.deserialize(data);
        return s;  
    }
    
    private byte[] getByteKey(Serializable sessionId){
    	// For example, app "crm" and id "abc" give "shiro_session:crm:abc", encoded with the
    	// platform default charset.
    	String preKey = this.getKeyPrefix() + sessionId;
        return preKey.getBytes();
    }
    public RedisManager getRedisManager() {
        return redisManager;
    }

    public void setRedisManager(RedisManager redisManager) {
        this.redisManager = redisManager;
        this.redisManager.init();
    }

    protected String getKeyPrefix(){
        // SystemManager.getAppName must be set before first use, and both session keys and uid
        // index keys depend on it.
        return "shiro_session:"+SystemManager.getAppName()+":";
    }
    
    /**
     * 绑定用户信息与session的关系，用于批量操作session。以城市、公司ID为例：
     * 可以像如下所示调用这个方法将公司ID、城市信息与当前登录用户的session关联，在需要对登录用户进行强制踢出时，可以依据城市信息或公司ID强制踢出一批用户。
     * 	bindUserWithSession("companyId"+companyId, session.getId());
	 *	bindUserWithSession("cityId"+cityId, session.getId());
     * @param bizUid
     * @param sid
     */
    public void bindUserWithSession(Object bizUid,String sid){
    	String targetSid = this.getKeyPrefix()+sid;
    	String uidKey = this.getKeyPrefix()+bizUid;
    	// pttl is in milliseconds. A remaining 900500 ms gives 900 s, so the index key expires
    	// with the session. Redis returns a negative value when the key has no TTL or is missing,
    	// so the default expiry is used.
    	Integer ttl =  redisManager.pttl(targetSid).intValue();
    	if(ttl != null && ttl > 0){
    		ttl = ttl/1000;
    	}else{
    		ttl = redisManager.getExpire();
    	}
    	String targetSids = redisManager.get(uidKey);
    	if(StringUtils.isEmpty(targetSids)){
    		targetSids = targetSid;
    	}
    	// The list holds full session keys, such as "shiro_session:crm:a;shiro_session:crm:b". The
    	// check is a substring test on that string.
    	if(! targetSids.contains(targetSid)){//判断是否已经添加过,以防同一个session保存过多
    		 targetSids = targetSids + ";" + targetSid;
    	}
    	// The index TTL is rewritten on each bind, taken from the session just bound.
    	redisManager.set(uidKey, targetSids, ttl);
    }
    
    /**
     * 在用户登录cas（客户端）的时候调用，绑定token和session，用于后续处理cas server端发来的退出消息时找到对应的session
     * @param sid
     * @param tgt
     */
    public void bindSessionWithCasTicket(String sid, String tgt) {
    	if(StringUtils.isEmpty(sid)){
    		logger.warn("can not bind empty session id to tgt["+tgt+"]");
    		return ;
    	}
    	String targetSid = this.getKeyPrefix()+sid;
    	String casTicketBindingKey = CasSessionBindingKey + tgt;
    	String targetSids = redisManager.get(casTicketBindingKey);
    	if(StringUtils.isEmpty(targetSids)){
    		targetSids = targetSid;
    	}
    	if(! targetSids.contains(targetSid)){//判断是否已经添加过,以防同一个session保存过多
    		 targetSids = targetSids + ";" + targetSid;
    	}
    	// The TTL is reset to casTicketTimeout on each bind; saveSession later aligns it with the
    	// session expiry.
    	redisManager.set(casTicketBindingKey, targetSids, this.casTicketTimeout);
	}
    
    /**
     * 获取与bizUid绑定的所有session，用在需要批量操作session的地方，例如：
	 * List<Session> sessions = sessionDAO.getSessionsByUid("cityId"+cityId);
	 * @param bizUid
	 */
    public List<Session> getSessionsByUid(Object bizUid){
    	String uidKey = this.getKeyPrefix()+bizUid;
    	String targetSids = redisManager.get(uidKey);
    	List<Session> list = new ArrayList<Session>();
    	if(targetSids == null){
    		return list;
    	}
    	String[] arr = targetSids.split(";");
    	for(String targetSid : arr){
    		// The stored entries are already full keys, so they are read without adding the
    		// prefix. Expired sessions are skipped, so only live ones are returned.
    		byte[] data=redisManager.get(targetSid.getBytes());
	        if(data == null){
	            continue;
	        }
	        Session s = (Session)SerializationUtils.deserialize(data);
	        list.add(s);
    	}
    	return list;
    }
    
    /**
     * 通过uid查询session
     * @param bizUid
     */
    @Deprecated
    public Session getSessionByUid(Object bizUid){
    	String uidKey = this.getKeyPrefix()+bizUid;
    	String sid=redisManager.get(uidKey);
        if(sid==null)
            return null;
        // Reads the first key in the list even when it has expired, in which case the result is
        // null although other sessions may still exist.
        byte[] data=redisManager.get(sid.split(";")[0].getBytes());//绑定了多个session时取第一个
        if(data==null)
            return null;
        Session s = (Session)SerializationUtils.deserialize(data);
        
        return s;
    }
    
    public void deleteSessionByUid(String uid){
    	List<Session> sessions = getSessionsByUid(uid);
    	for(Session s : sessions){
    		if(s != null){
        		// Deletes only the session keys; the uid index key stays until its TTL runs out.
        		delete(s);//使登录用户，登陆状态无效
        	}
    	}
    	
    }
}
