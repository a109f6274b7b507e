import com.galrifen.cache.Cache;
import com.galrifen.cache.CacheTool;
import com.galrifen.cache.redis.RedisConnection;

import java.util.Arrays;

/**
 * Stores a few values through the cache, reads them back and deletes them. Run it as the README
 * gives it, with the Redis pair started.
 */
public class CacheExample {
	
	public static void main(String[] args){
		
		Cache cache = CacheTool.getCache();
		
		System.out.println("set name: " + cache.set("example:name", "Ada"));
		System.out.println("set scores for 300 s: " + cache.set("example:scores", Arrays.asList(90, 85), 300));
		
		System.out.println("get name: " + cache.get("example:name"));
		System.out.println("getList: " + cache.getList("example:name", "example:scores", "example:missing"));
		System.out.println("ttl scores: " + cache.ttl("example:scores"));
		System.out.println("keys example:*: " + cache.keys("example:*"));
		
		System.out.println("delete: " + cache.delete("example:name", "example:scores"));
		System.out.println("keys example:* after delete: " + cache.keys("example:*"));
		
		RedisConnection.destory();
	}
}
