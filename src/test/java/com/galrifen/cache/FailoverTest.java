package com.galrifen.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrifen.cache.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Shuts the master down, so surefire runs it in a JVM of its own (reuseForks=false): RedisConnection
 * keeps static state.
 */
public class FailoverTest {
	
	@Test
	public void writesGoOnOnTheSlaveWhenTheMasterIsDown() throws Exception {
		
		Cache cache = CacheTool.getCache();
		assertTrue(cache.set("before", "up"));
		
		String port = PropertiesUtil.getPropertiesValue("MASTER_HOST_PORT");
		run("redis-cli", "-h", PropertiesUtil.getPropertiesValue("MASTER_HOST_IP"), "-p", port, "shutdown", "nosave");
		
		try{
			// The idle connection to the stopped master fails this write; it is retried a minute later.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("during", "stale");
			map.put("retried", "late");
			assertFalse(cache.setMap(map));
			
			// Then the pools swap.
			boolean written = false;
			for(int i = 0; i < 5 && !written; i++){
				written = cache.set("during", "down");
			}
			assertTrue(written);
			assertEquals("down", cache.get("during"));
			
			// The retry writes only what no later write has overtaken.
			Thread.sleep(65000);
			assertEquals("down", cache.get("during"));
			assertEquals("late", cache.get("retried"));
		}
		finally{
			// the master again as the README starts it, and the slave's link up
			run("redis-server", "--port", port, "--daemonize", "yes", "--save", "", "--dir", "/tmp");
			
			Jedis slave = CacheTest.connect("SLAVE");
			for(int i = 0; i < 300 && !slave.info().contains("master_link_status:up"); i++){
				Thread.sleep(100);
			}
			assertTrue(slave.info().contains("master_link_status:up"));
			slave.disconnect();
		}
	}
	
	private static void run(String... command) throws Exception {
		
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
