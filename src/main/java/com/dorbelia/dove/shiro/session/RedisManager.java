package com.dorbelia.dove.shiro.session;

import com.dorbelia.dove.cache.DoveJedisCluster;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class RedisManager {
	
	// 超时时间，默认是30min
	@Value("${shiro.session.timeout:1800}")
    private  int expire = 0;
    
    @Autowired
    private DoveJedisCluster doveJedisCluster;

    /**
     * Called from RedisSessionDAO.setRedisManager; does nothing.
     */
    public void init() {

    }
    
    
    /**
     * get value from redis.
     */
    protected byte[] get(byte[] key){
        return doveJedisCluster.get(key);
    }
    
    /**
     * get value from redis.
     */
    protected String get(String key){
        return doveJedisCluster.get(key);
    }
    /**
     * get value from redis.
     */
    protected List<byte[]> mget(byte[]... key){
        return doveJedisCluster.mget(key);
    }
    

    /**
     * set expire for key into redis
     * set key along with expire time, unit: second
     */
    protected void expire(byte[] key, int seconds){
         doveJedisCluster.expire(key, seconds);
    }
    
    /**
     * set expire for key into redis
     */
    protected void expire(String key, int seconds){
         doveJedisCluster.expire(key, seconds);
    }

    /**
     * set key and value into redis.
     * set key along with expire time, unit: second
     */
    protected byte[] set(byte[] key, byte[] value){
        // Value and expiry are written by two separate calls, not in one step.
        doveJedisCluster.set(key, value);
        // A plain Redis SET clears any earlier TTL, so with expire 0 the key is left with no
        // expiry at all.
        if(this.expire != 0){
        	doveJedisCluster.expire(key, this.expire);
        }
        return value;
    }
    
    /**
     * set key and value into redis.
     * set key along with expire time, unit: second
     */
    protected String set(String key, String value){
        doveJedisCluster.set(key, value);
        if(this.expire != 0){
        	doveJedisCluster.expire(key, this.expire);
        }
        return value;
    }
    /**
     * set key and value into redis.
     * set key along with expire time, unit: second
     */
    protected byte[] set(byte[] key, byte[] value, int expire){
        doveJedisCluster.set(key, value);
        // Same rule as above: 0 leaves the rewritten key with no TTL.
        if(expire != 0){
        	doveJedisCluster.expire(key, expire);
        }
        return value;
    }
    /**
     * set key and value into redis.
     * set key along with expire time, unit: second
     */
    protected String set(String key, String value, int expire){
        doveJedisCluster.set(key, value);
        if(expire != 0){
        	doveJedisCluster.expire(key, expire);
        }
        return value;
    }
    
    /**
     * get key's ttl from redis, unit: millisecond
     */
    public Long pttl(String key){
    	// Milliseconds, unlike the seconds taken by expire and set.
    	return doveJedisCluster.pttl(key);
    }
    
    /**
     * delete key from redis.
     */
    protected void del(byte[] key){
    	doveJedisCluster.del(key);
    }
    
    /**
     * delete key from redis.
     */
    protected void del(String key){
    	doveJedisCluster.del(key);
    }

    /**
     * get Db size from redis.
     */
    protected Long dbSize(){
        return doveJedisCluster.dbSize();
    }

    /**
     * search keys value from redis
     */
    protected Set<byte[]> keys(String pattern){
        // The pattern is turned into bytes with the platform default charset, matching getBytes
        // elsewhere.
        return doveJedisCluster.keys(pattern.getBytes());
    }
    
    /**
     * search keys value from redis
     */
    public Set<String> keysByString(String pattern){
        return doveJedisCluster.keys(pattern);
    }

    protected  int getExpire() {
        return expire;
    }

    protected void setExpire(int expire) {
        this.expire = expire;
    }
}
