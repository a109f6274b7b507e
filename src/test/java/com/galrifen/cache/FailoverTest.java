package com.galrifen.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrifen.cache.util.PropertiesUtil;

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
			// Idle connections to the stopped master fail first; then the pools swap.
			boolean written = false;
			for(int i = 0; i < 5 && !written; i++){
				written = cache.set("during", "down");
			}
			assertTrue(written);
			assertEquals("down", cache.get("during"));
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
