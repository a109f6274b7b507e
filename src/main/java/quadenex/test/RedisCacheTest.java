/*
 * Exercises a Cache obtained from CacheTool through JUnit tests that print the results of plain
 * and expiring writes, single and multi-key reads, expiry changes, deletes, key-pattern search and
 * a timed write/read loop. The init method sets the redisCache field before each test. testGet and
 * testOther read keys such as x and test that only other tests write, so their output depends on
 * what the store already holds.
 */
package quadenex.test;

import com.galrifen.cache.Cache;
import com.galrifen.cache.CacheTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RedisCacheTest {
	private Cache redisCache;
	
	@Before
	public void init(){
		redisCache = CacheTool.getCache();
	}
	
	@Test
	public void testSet(){
		System.out.println(redisCache.set("x", "y"));
		// Overwrites the same key, this time passing an expiry argument of 300.
		System.out.println(redisCache.set("x", "yy",300));
	}
	
	@Test
	public void testSetMap() throws Exception{
		Person person1 = new Person("张三", 11);
		Person person2 = new Person("李四", 22);
		List<Person> list = new ArrayList<Person>();
		list.add(person1);
		list.add(person2);
		Map<String, List<Person>> map = new HashMap<String, List<Person>>();
		map.put("haha", list);
		map.put("xixi", list);
		System.out.println(redisCache.set("test", map));
		// Writes the same map again under test, now with an expiry argument of 300, then reads it
		// back.
		System.out.println(redisCache.set("test", map, 300));
		System.out.println(redisCache.get("test"));
	}
	@Test
	public void testGet(){
		System.out.println(redisCache.get("x"));
		// Asks for five keys in one call; aaaa, bbbbb and x2 are never written in this class, so
		// the printed list shows what comes back for absent keys.
		List<Object> list = redisCache.getList("x","aaaa","bbbbb","x2","test");
		System.out.println(list);
	}
	
	@Test
	public void testOther(){
		// Prints the remaining life of x before expire and persist below change it.
		System.out.println(redisCache.ttl("x"));
		System.out.println(redisCache.expire("x", 111));// 再次设置过期时间时会覆盖之前设置的过期时间，取消过期时间：persist
		System.out.println(redisCache.exists("xx"));
		System.out.println(redisCache.persist("x"));// 取消过期时间
	}
	
	@Test
	public void testDelete(){
		System.out.println(redisCache.delete("x3"));
	}
	
	@Test
	public void testDeleteAll(){
		redisCache.deleteAll();
	}
	
	@Test
	public void testDown() throws InterruptedException {
		System.out.println("测试开始: "+new Date(System.currentTimeMillis()).toLocaleString());
		// Writes keys a0 to a299 with one second of sleep per pass, so the loop takes about 300
		// seconds.
		for(int i=0; i < 300;i++){
			Thread.sleep(1000);
			boolean writeResult = redisCache.set("a"+i, "(b"+i+")", 3600);
			if(!writeResult){
				System.out.println(i+"******写异常");
				System.out.println(new Date(System.currentTimeMillis()).toLocaleString());
			}else{
				// Reads back only after a successful write; a null read is logged as a read
				// failure.
				Object read = redisCache.get("a"+i);
				if(read == null){
					System.out.println(i+"******读异常");
					System.out.println(new Date(System.currentTimeMillis()).toLocaleString());
				}
			}
		}
		System.out.println("测试结束: "+new Date(System.currentTimeMillis()).toLocaleString());
		// Keeps the test running another 300000 ms, five minutes, after the loop ends.
		Thread.sleep(300000);
	}
	
	@Test
	public void testKeys() throws Exception{
		redisCache.set("ax", "y");
		redisCache.set("bx1", "y");
		redisCache.set("cx2", "y");
		redisCache.set("dx3", "y");
		redisCache.set("ex4", "y");
		
		// The pattern *1* matches keys containing 1; of the five written here only bx1 does,
		// though keys such as a1 left by testDown may match too.
		System.out.println(redisCache.keys("*1*"));
	}
}
