/*
 * Holds two Jedis pools built from properties, one serving as master for writes and the other as
 * slave, while reads go at random to either. init builds both lazily on the first getWriteJedis or
 * getReadJedis call and probes the master, swapping the roles if it does not answer. A failed
 * write acquisition also swaps the roles through convertMandS, at most once per ten minutes. The
 * readPool thread-local records which pool supplied a thread's read connection, so
 * returnReadResource or returnBrokenReadResource must follow getReadJedis on the same thread
 * before that thread reads again.
 */
package com.galrifen.cache.redis;

import com.galrifen.cache.util.PropertiesUtil;

import java.util.Random;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnection {
	
	/**
	 * One configuration built in init serves both pools.
	 */
	private static JedisPoolConfig jedisPoolConfig;
	
	/**
	 * Volatile because convertMandS swaps the pools while other threads read these fields without
	 * the lock.
	 */
	private static volatile JedisPool masterPool;
	
	private static volatile JedisPool slavePool;
	
	private static final String MASTER_HOST_IP = "MASTER_HOST_IP";
	
	private static final String MASTER_HOST_PORT = "MASTER_HOST_PORT";
	
	private static final String SLAVE_HOST_IP = "SLAVE_HOST_IP";
	
	private static final String SLAVE_HOST_PORT = "SLAVE_HOST_PORT";
	
	private static final String MAX_ACTIVE = "MAX_ACTIVE";
	
	private static final String MAX_IDLE = "MAX_IDLE";
	
	private static final String MAX_WAIT = "MAX_WAIT";
	
	private static final String WHEN_EXHAUSTED_ACTION = "WHEN_EXHAUSTED_ACTION";
	
	/**
	 * Read without the lock by getWriteJedis and getReadJedis, then checked again inside
	 * synchronized init, so the pools are built once.
	 */
	private static volatile boolean initFlag = true;
	
	/**
	 * Time of the last swap in milliseconds; 0 lets the next convertMandS swap at once, since the
	 * current time is then far more than ten minutes past it.
	 */
	private static long time;
	
	/** The pool each thread's last read connection came from, so it goes back there. */
	private static final ThreadLocal<JedisPool> readPool = new ThreadLocal<JedisPool>();
	
	private synchronized static void init(){
		
		// another thread's first call has run it while this one waited
		if(!initFlag){
			return;
		}
		
		jedisPoolConfig = new JedisPoolConfig();
		
		int maxActive = Integer.parseInt(PropertiesUtil.getPropertiesValue(MAX_ACTIVE));
		int maxIdle = Integer.parseInt(PropertiesUtil.getPropertiesValue(MAX_IDLE));
		long maxWait = Long.parseLong(PropertiesUtil.getPropertiesValue(MAX_WAIT));
		byte whenExhaustedAction = Byte.parseByte(PropertiesUtil.getPropertiesValue(WHEN_EXHAUSTED_ACTION));
		
		jedisPoolConfig.setMaxActive(maxActive);
		jedisPoolConfig.setMaxIdle(maxIdle);
		jedisPoolConfig.setMaxWait(maxWait);
		jedisPoolConfig.setWhenExhaustedAction(whenExhaustedAction);
		
		String masterHost = PropertiesUtil.getPropertiesValue(MASTER_HOST_IP);
		int masterPort = Integer.parseInt(PropertiesUtil.getPropertiesValue(MASTER_HOST_PORT));
		
		String slaveHost = PropertiesUtil.getPropertiesValue(SLAVE_HOST_IP);
		int slavePort = Integer.parseInt(PropertiesUtil.getPropertiesValue(SLAVE_HOST_PORT));
		
		masterPool = new JedisPool(jedisPoolConfig, masterHost, masterPort);
		slavePool = new JedisPool(jedisPoolConfig, slaveHost, slavePort);
		
		// Cleared only after both pools exist, so a thread that sees false through this volatile
		// field also sees the pools.
		initFlag = false;
		
		time = 0;
		
		// probe the master; if it is unreachable, swap master and slave
		try{
			
			Jedis master = masterPool.getResource();
			
			// Any command that reaches the server shows the master answers; this one only sets a
			// one-second lifetime on a throwaway key.
			master.expire("xxxxxx", 1);
			
			masterPool.returnResource(master);
		}
		catch(Exception e){
			
			// The swap happens here because time was just set to 0.
			convertMandS();
			
			// Reset so that a failure soon after can swap the roles straight back.
			time = 0;
		}
		
	}
	
	public static void destory(){
		
		try{
			if(masterPool != null){
				masterPool.destroy();
			}
			if(slavePool != null){
				slavePool.destroy();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static Jedis getWriteJedis(){
		
		if(initFlag){
			init();
		}
		
		try{
			
			return masterPool.getResource();
		}
		catch(Exception e){
			
			// Swaps the roles and tries once more; if the last swap was under ten minutes ago the
			// second attempt hits the same pool, and its exception reaches the caller.
			convertMandS();
			
			return masterPool.getResource();
		}
	}
	
	public static Jedis getReadJedis(){
		
		if(initFlag){
			init();
		}
		
		// spread reads randomly over both pools, falling back to the other one
		if(new Random().nextBoolean()){
			
			try{
				
				return getReadResource(masterPool);
				
			}
			catch(Exception e){
				
				// An exception from the fallback pool reaches the caller.
				return getReadResource(slavePool);
			}
		}
		
		else {
			
			try{
				
				return getReadResource(slavePool);
				
			}
			catch(Exception e){
				
				return getReadResource(masterPool);
			}
		}
	}
	
	public static void returnWriteResource(Jedis jedis){
		
		// Goes to whichever pool is master at the time of return.
		masterPool.returnResource(jedis);
	}
	
	private static Jedis getReadResource(JedisPool pool){
		
		Jedis jedis = pool.getResource();
		
		// Recorded only after getResource succeeds, so it names the pool that actually supplied
		// the connection, the fallback one included.
		readPool.set(pool);
		
		return jedis;
	}
	
	public static void returnReadResource(Jedis jedis){
		
		// Needs an earlier getReadJedis on this same thread; the thread-local holds the pool of
		// its latest read only.
		readPool.get().returnResource(jedis);
	}
	
	// A connection whose command failed is dropped from its pool; null is one never handed out.
	public static void returnBrokenWriteResource(Jedis jedis){
		
		if(jedis != null){
			masterPool.returnBrokenResource(jedis);
		}
	}
	
	public static void returnBrokenReadResource(Jedis jedis){
		
		if(jedis != null){
			readPool.get().returnBrokenResource(jedis);
		}
	}
	
	// swaps master and slave at most once every ten minutes
	public synchronized static void convertMandS(){
		
		// 1000 * 60 * 10 is 600000 ms; a failure within ten minutes of the last swap leaves the
		// roles as they are, so two threads failing together do not swap twice.
		if(System.currentTimeMillis() - time > 1000 * 60 * 10){
			
			JedisPool tempPool = masterPool;
			
			masterPool = slavePool;
			
			slavePool = tempPool;
			
			time = System.currentTimeMillis();
		}
	}

}
