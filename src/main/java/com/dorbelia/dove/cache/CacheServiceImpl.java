package com.dorbelia.dove.cache;

import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.common.log.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Statistic
public class CacheServiceImpl implements CacheService {
	protected final LogHelper logger = LogHelper.getLogger(this.getClass());
	/**
	 * Charset used to turn key strings into bytes for the binary commands.
	 */
	private static String encoding = "UTF-8";
	@Autowired
	private DoveJedisCluster doveJedisCluster;

	

	@Override
    public String getString(String objType,String id) {
        String key = Cache.getCacheKey(objType, id);
        logger.getBuilder().tag("type","redis").tag("action","get").tag("key",key).info("");
        return doveJedisCluster.get(key);
    }
	
    @Override
    public String getString(String objType,String id, Callable<String> callable, int expireTime) {
        String val =  getString(objType,id);
        try {
            if(val==null){
                val = callable.call();
                set(objType,id, val, expireTime);
            }
            return val;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
	
    @Override
    public byte[] getData(String objType,String id, Callable<byte[]> callable, int expireTime) {
        byte[] val =  getData(objType,id);
        try {
            if(val==null){
                val = callable.call();
                set(objType,id, val, expireTime);
            }
            return val;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public byte[] getData(String objType,String id) {
        try {
            String key = Cache.getCacheKey(objType, id);
            // UnsupportedEncodingException is an IOException, which is why it is caught here.
            byte[] dataKey = key.getBytes(encoding);
            logger.getBuilder().tag("type","redis").tag("action","get").tag("key",key).info("");
            return doveJedisCluster.get(dataKey);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
    
    
	
	@Override
	public <T> T getObject(Class<T> cls, String objType,String id, Callable<T> callable, int expireTime) {
    	T val =  getObject(cls,objType,id);
    	try {
    		if(val==null){
    			val = callable.call();
    			set(objType,id, val, expireTime);
    		}
    		return val;
    	} catch (Exception ex) {
    		throw new RuntimeException(ex);
    	}
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(Class<T> cls, String objType,String id) {
		try {
		    String key = Cache.getCacheKey(objType, id);
		    byte[] dataKey = key.getBytes(encoding);
		    byte[] data=doveJedisCluster.get(dataKey);
		    logger.getBuilder().tag("type","redis").tag("action","get").tag("key",key).info("");
			// A missing key gives null, so a miss and a stored null look the same to callers.
			return (T)dataToObj(data);
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	 public byte[] objToData(Object obj)  throws IOException {
		 	// Byte arrays are stored as they are, so getData reads them back raw. Any other value
		 	// must be Serializable.
		 	if (obj instanceof byte[]) {
				return (byte[]) obj;
			}
	     	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	     	ObjectOutputStream oos = new ObjectOutputStream(baos);
	     	oos.writeObject(obj);
	     	return baos.toByteArray(); 
	 }
	 public Object dataToObj(byte[] data) throws IOException, ClassNotFoundException {
		    if (data == null)
		           return null;
		       	ByteArrayInputStream bais = new ByteArrayInputStream(data); 
		       	ObjectInputStream bis = new ObjectInputStream(bais); 
		       	Object obj = bis.readObject(); 
		       	bis.close();
		       	bais.close();
		       	return obj;	
	 }
	

	@Override
	public void set(String objType,String id, Object obj, int expireTime) {
		String key = Cache.getCacheKey(objType, id);
		try{
			int size=0;
			if(obj == null){//null不存入缓存，读取时仍为null
				doveJedisCluster.del(key);
			}else if(obj instanceof String){
				doveJedisCluster.set(key, (String) obj);
				doveJedisCluster.expire(key, expireTime);
				// Size is the string's byte length in the platform charset, e.g. "abc" gives 3. An
				// empty string reports 0.
				if(StringUtils.isNotEmpty((String)obj))
					size=obj.toString().getBytes().length;
			}else{
				byte[] byteKey = key.getBytes(encoding);
				byte[] data = objToData(obj);
				doveJedisCluster.set(byteKey, data);
				doveJedisCluster.expire(byteKey, expireTime);
				size=data.length;
			}
			logger.getBuilder().tag("type","redis").tag("action","set").tag("size", size+"").tag("key",key).info("");
		}catch(IOException ioe){
			throw new RuntimeException(ioe);
		}
	}
	
	@Override
	public void del(String objType,String id) {
		String key = Cache.getCacheKey(objType, id);
		doveJedisCluster.del(key);
		logger.getBuilder().tag("type","redis").tag("action","delete").tag("key",key).info("");
	}
	
	@Override
	public void delKeys(String objType,String prefix) {
		// The key is sent as a KEYS pattern to every node not marked down, so glob characters in
		// the prefix widen the match.
		String key = Cache.getCacheKey(objType, prefix);
		Set<String> keys = doveJedisCluster.keys(key);
		for(String tkey:keys)
		    doveJedisCluster.del(tkey);
	}
	

	@Override
	public void publish(String channel, String msg) {
		doveJedisCluster.publish(channel, msg);
	}

	
}
