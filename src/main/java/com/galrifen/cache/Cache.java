/*
 * Declares a key-value cache: single or map writes with optional lifetimes in seconds, expiry
 * changes, deletes, existence and time-to-live checks, reads of one or many keys, and lookup of
 * keys by pattern.
 */
package com.galrifen.cache;

import java.util.List;
import java.util.Map;

public interface Cache {
	
	public boolean set(String key, Object value);
	
	public boolean setMap(Map<String,Object> map);
	
	public boolean set(String key, Object value, int seconds);
	
	public boolean setMap(Map<String, Object> map, int seconds);
	
	public boolean expire(String key, int seconds);
	
	public boolean persist(String key);
	
	public boolean deleteAll();
	
	public boolean delete(String...keys);
	
	public boolean exists(String key);
	
	public long ttl(String key);
		
	public Object get(String key);
	
	public List<Object> getList(String...keys);
	
	public List<String> keys(String pattern);

}
