/*
 * Runs each Cache operation against the configured master and slave Redis servers and checks what
 * comes back. Every test starts from an emptied server and, after each write, waits for
 * replication before reading, because a read may be served by either server. That wait compares
 * the replication offsets that INFO reports on each server. connect opens a direct Jedis
 * connection from the MASTER_ or SLAVE_ host settings, outside the cache, and FailoverTest uses it
 * too.
 */
package com.galrifen.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrifen.cache.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Each job of the Cache, through CacheTool.getCache() against the running master/slave pair.
 */
public class CacheTest {
	
	private Cache cache;
	
	@Before
	public void setUp() throws Exception {
		
		cache = CacheTool.getCache();
		
		// deleteAll must succeed so that no key from an earlier test remains, and the slave must
		// apply the flush too, or a read sent to it could still see old keys.
		assertTrue(cache.deleteAll());
		awaitSlave();
	}
	
	@Test
	public void getCacheBuildsTheClassNamedByCacheImpl(){
		
		// The comparison is by fully qualified name, so CACHE_IMPL must hold the class's binary
		// name.
		assertEquals(PropertiesUtil.getPropertiesValue("CACHE_IMPL"), cache.getClass().getName());
	}
	
	@Test
	public void setThenGetReturnsAnEqualCopy() throws Exception {
		
		Map<String, List<String>> value = new HashMap<String, List<String>>();
		value.put("a", new ArrayList<String>(Arrays.asList("x", "y")));
		
		assertTrue(cache.set("value", value));
		awaitSlave();
		
		// assertEquals compares with equals, so a map rebuilt from the stored bytes passes.
		assertEquals(value, cache.get("value"));
		// A key that was never set reads as null rather than throwing.
		assertNull(cache.get("never-stored"));
	}
	
	@Test
	public void setWithSecondsGivesTheKeyThatLifetime() throws Exception {
		
		assertTrue(cache.set("short", "lived", 100));
		awaitSlave();
		
		assertEquals("lived", cache.get("short"));
		long ttl = cache.ttl("short");
		// TTL counts down in whole seconds, so by the time it is read it may be below 100, but for
		// a live key it is at least 1.
		assertTrue("ttl " + ttl, ttl >= 1 && ttl <= 100);
	}
	
	@Test
	public void getListAnswersInTheOrderOfTheKeys() throws Exception {
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("one", 1);
		map.put("two", "2");
		
		assertTrue(cache.setMap(map));
		awaitSlave();
		
		// Results follow the order of the arguments, and null holds the place of an absent key, so
		// two, missing, one gives "2", null, 1. The Integer 1 and the String "2" keep their types.
		assertEquals(Arrays.asList("2", null, 1), cache.getList("two", "missing", "one"));
		
		// no keys: nothing to write or read
		assertTrue(cache.setMap(new HashMap<String, Object>()));
		// Empty maps, with or without a lifetime, must still report success.
		assertTrue(cache.setMap(new HashMap<String, Object>(), 100));
		assertEquals(new ArrayList<Object>(), cache.getList());
	}
	
	@Test
	public void setMapWithSecondsGivesEveryKeyThatLifetime() throws Exception {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("first", 1);
		map.put("second", 2);
		
		assertTrue(cache.setMap(map, 100));
		awaitSlave();
		
		for(String key : map.keySet()){
			long ttl = cache.ttl(key);
			assertTrue(key + " ttl " + ttl, ttl >= 1 && ttl <= 100);
		}
	}
	
	@Test
	public void expirePersistTtlAndExists() throws Exception {
		
		assertTrue(cache.set("key", "value"));
		assertTrue(cache.expire("key", 100));
		awaitSlave();
		
		long ttl = cache.ttl("key");
		assertTrue("ttl " + ttl, ttl >= 1 && ttl <= 100);
		assertTrue(cache.exists("key"));
		
		assertTrue(cache.persist("key"));
		awaitSlave();
		
		// In Redis, a TTL of -1 means a key without expiry and -2 means no such key.
		assertEquals(-1, cache.ttl("key"));
		assertEquals(-2, cache.ttl("missing"));
		assertFalse(cache.exists("missing"));
	}
	
	@Test
	public void deleteRemovesTheKeysAndDeleteAllEmptiesTheServer() throws Exception {
		
		assertTrue(cache.set("k1", 1));
		assertTrue(cache.set("k2", 2));
		assertTrue(cache.set("k3", 3));
		
		assertTrue(cache.delete("k1", "k2"));
		// A delete with no keys is expected to succeed without changing anything.
		assertTrue(cache.delete());
		awaitSlave();
		assertEquals(Arrays.asList("k3"), cache.keys("*"));
		
		assertTrue(cache.deleteAll());
		awaitSlave();
		assertTrue(cache.keys("*").isEmpty());
	}
	
	@Test
	public void keysReturnsExactlyTheKeysTheGlobMatches() throws Exception {
		
		assertTrue(cache.set("user:1", 1));
		assertTrue(cache.set("user:22", 2));
		assertTrue(cache.set("order:1", 3));
		awaitSlave();
		
		// Compared as sets because KEYS gives no fixed order, and order:1 must not match.
		assertEquals(new HashSet<String>(Arrays.asList("user:1", "user:22")), new HashSet<String>(cache.keys("user:*")));
	}
	
	/**
	 * Reads spread over both pools and must hand each connection back to its own pool, and a failed
	 * command must give its connection back too. Three times MAX_ACTIVE calls take more than
	 * MAX_ACTIVE from each pool; if they are not handed back, the pools run dry and each later call
	 * waits MAX_WAIT.
	 */
	@Test(timeout = 10000)
	public void readsHandTheirConnectionsBack() throws Exception {
		
		assertTrue(cache.set("read", "often"));
		// This list is written straight to the master, so the later get of "list" hits a Redis
		// wrong-type error, and that failed read must still return its connection.
		Jedis master = connect("MASTER");
		master.rpush("list", "not a cached value");
		master.disconnect();
		awaitSlave();
		
		// With a MAX_ACTIVE of 8, for example, this makes 24 rounds of three calls.
		int calls = 3 * Integer.parseInt(PropertiesUtil.getPropertiesValue("MAX_ACTIVE"));
		// A baseline for checking that the failed writes do not each start a thread.
		int threads = Thread.activeCount();
		
		for(int i = 0; i < calls; i++){
			assertEquals("often", cache.get("read"));
			assertNull(cache.get("list"));
			// A plain Object is not Serializable, so set returns false and stores nothing.
			assertFalse(cache.set("unserializable", new Object()));
		}
		
		// the failed writes wait for their retries on one timer thread
		assertTrue(Thread.activeCount() <= threads + 1);
		assertTrue(cache.set("read", "still"));
	}
	
	/**
	 * Reads go to either server: waits until the slave has applied all that the master took.
	 */
	private static void awaitSlave() throws InterruptedException {
		
		Jedis master = connect("MASTER");
		Jedis slave = connect("SLAVE");
		
		try{
			// 500 tries 10 ms apart allow about five seconds before the test fails.
			for(int i = 0; i < 500; i++){
				if(offset(master, "master_repl_offset").equals(offset(slave, "slave_repl_offset"))){
					return;
				}
				Thread.sleep(10);
			}
			throw new AssertionError("the slave did not catch up with the master");
		}
		finally{
			// These connections are closed whether or not the slave caught up.
			master.disconnect();
			slave.disconnect();
		}
	}
	
	static Jedis connect(String server){
		
		return new Jedis(PropertiesUtil.getPropertiesValue(server + "_HOST_IP"),
				Integer.parseInt(PropertiesUtil.getPropertiesValue(server + "_HOST_PORT")));
	}
	
	private static String offset(Jedis jedis, String field){
		
		String info = jedis.info();
		// Points just past the field name and its colon; for "master_repl_offset:1234" the
		// substring runs to the line's CRLF and yields "1234".
		int start = info.indexOf(field + ":") + field.length() + 1;
		
		return info.substring(start, info.indexOf("\r\n", start));
	}
}
