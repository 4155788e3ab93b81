package com.dorbelia.dove.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Adds cluster-wide KEYS by asking every node, skipping nodes that failed recently.
 */
public class DoveJedisCluster extends JedisCluster {


    /**
     * Static, so failure marks are shared by all instances.
     */
    private static Map<String,Long> failedNodes = new ConcurrentHashMap<String,Long>();
    /**
     * 5 * 60 * 1000 = 300000 ms: a failed node is skipped for five minutes.
     */
    private static final Long CheckTimeInterval =  5 * 60 * 1000L;
    
    public DoveJedisCluster(Set<HostAndPort> haps, Integer timeout,Integer maxRedirections, GenericObjectPoolConfig poolConfig) {
        super(haps,timeout, maxRedirections, poolConfig);
    }
    
    public Set<byte[]> keys(byte[] key){
        Map<String,JedisPool> clusterNodes =getClusterNodes();
        // HashSet<byte[]> compares arrays by identity, so equal keys from different nodes are not
        // merged.
        Set<byte[]> keys = new HashSet<byte[]>();
        
        for(String node:clusterNodes.keySet()){
            if(isNodeDown(node))continue;
            
            JedisPool jp = clusterNodes.get(node);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                keys.addAll(connection.keys(key));
            } catch(JedisConnectionException jce){
                // A connection failure marks the node and the scan goes on, so the result then
                // lacks that node's keys.
                failedNodes.put(node, System.currentTimeMillis());
            } catch(Exception e) {
                throw e;//其他错误不返回不完整的key集合
            }finally {
                // Closing returns the connection to its pool.
                if (connection != null) {
                  connection.close();
                }
            }
        }
        return keys;
    }
    
    public Set<String> keys(String key){
        Map<String,JedisPool> clusterNodes =getClusterNodes();
        Set<String> keys = new HashSet<String>();
        for(String node:clusterNodes.keySet()){
            if(isNodeDown(node))continue;
            
            JedisPool jp = clusterNodes.get(node);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                keys.addAll(connection.keys(key));
            } catch(JedisConnectionException jce){
                failedNodes.put(node, System.currentTimeMillis());
            } catch(Exception e) {
                throw e;//其他错误不返回不完整的key集合
            }finally {
                if (connection != null) {
                  connection.close();
                }
            }
        }
        return keys;
    }
    
    private boolean isNodeDown(String node){
        Long downTime = failedNodes.get(node);
        if(downTime == null)return false;
        // Example: a node that failed at t is skipped until t+300000. After that it is unmarked
        // and tried again; a new failure marks it again.
        if(System.currentTimeMillis() - downTime > CheckTimeInterval){
            failedNodes.remove(node);
            return false;
        } else {
            return true;
        }
    }

}
