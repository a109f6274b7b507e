/*
 * Implements Cache on Redis through Jedis connections from RedisConnection: writes take a write
 * connection, reads take a read connection, and values pass through SerilizeUtil. Each method
 * hands its connection back to its pool on success, or as broken on an exception. A failed write
 * returns false and schedules a retry a minute later on the shared daemon timer. The static
 * retries map tags each key of that write with a token object, and a later write to the key
 * (through overtake) or a deleteAll removes the tag, so the stale retry finds nothing due and does
 * nothing. A failed read returns false, -99 or null and is not retried.
 */
package com.galrifen.cache.redis;

import com.galrifen.cache.Cache;
import com.galrifen.cache.util.SerilizeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import redis.clients.jedis.Jedis;

@SuppressWarnings("unused")
public class RedisCache implements Cache{
	
	/** Runs the retries of failed writes, each a minute after its failure. */
	private static final Timer timer = new Timer(true);
	
	/** The failed write whose retry each key still waits for. */
	private static final Map<String, Object> retries = new HashMap<String, Object>();
	
	/** The failed deleteAll whose retry still waits. */
	private static volatile Object deleteAllRetry;
	
	// A write takes out the retries still waiting for its keys, and that of deleteAll: run later,
	// they would undo it.
	private synchronized static void overtake(String... keys){
		
		// Removing the keys drops their tags, so the due call of a pending retry no longer finds
		// its own token and skips these keys.
		retries.keySet().removeAll(Arrays.asList(keys));
		
		// Any write also voids a pending deleteAll retry, which would otherwise flush this newer
		// value.
		deleteAllRetry = null;
	}
	
	// Marks the keys of a failed write as waiting for its retry.
	private synchronized static Object failed(String... keys){
		
		// A fresh object serves only as an identity token; due compares it with ==.
		Object write = new Object();
		
		for(String key : keys){
			// A key that fails again gets the newer token in place of the older one: if set("a")
			// fails with token T1 and then with T2, T1's task finds T2 under "a" and skips it, and
			// only T2's task writes.
			retries.put(key, write);
		}
		
		return write;
	}
	
	// The keys that still wait for the retry of this write, taken out as it runs.
	private synchronized static List<String> due(Object write, String... keys){
		
		List<String> due = new ArrayList<String>();
		
		for(String key : keys){
			// Identity test: a key re-tagged by a newer failure, or untagged by overtake or
			// deleteAll, does not match.
			if(retries.get(key) == write){
				// Removed as it is claimed, so one retry takes the key; the retried call tags it
				// anew if it fails again.
				retries.remove(key);
				due.add(key);
			}
		}
		
		return due;
	}

	@Override
	public boolean set(final String key,final Object value) {
		
		// Called before the attempt, so even a successful write cancels older pending retries for
		// the key.
		overtake(key);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			byte[] valueBytes = SerilizeUtil.serialize(value);
			
			writeJedis.set(keyBytes, valueBytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			// writeJedis is still null if getWriteJedis itself threw; returnBrokenWriteResource
			// ignores null.
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(key);
			
			// retry once a minute until the write succeeds or a later write to the key overtakes it
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// due returns the key only while this failure's token is still its tag.
					if(!due(write, key).isEmpty()){
						set(key, value);
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean setMap(final Map<String,Object> map) {
		
		// Keys are copied into an array before the try because both failed and the retry task use
		// them.
		final String[] keys = map.keySet().toArray(new String[map.size()]);
		
		overtake(keys);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			// Keys and values alternate: a map {a=1, b=2} fills four slots a, 1, b, 2 in keySet
			// order.
			byte[][] bytes = new byte[map.size() * 2][];
			
			int i = 0;
			
			for(String key : map.keySet()){
				
				bytes[i++] = key.getBytes();
				
				bytes[i++] = SerilizeUtil.serialize(map.get(key));
				
			}
			
			// An empty map sends no command and still returns true.
			if(bytes.length > 0){
				writeJedis.mset(bytes);
			}
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(keys);
			
			// The retry reads the values from this same map instance, so changes made to them before
			// the retry runs are what get written. Keys that a later write has overtaken are left out.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Map<String, Object> rest = new HashMap<String, Object>(map);
					// Example: keys a and b fail, then set("a") overtakes a; due returns only b,
					// so the retry writes b alone.
					rest.keySet().retainAll(due(write, keys));
					if(!rest.isEmpty()){
						// A retry that fails again schedules its own retry for the keys it still
						// holds.
						setMap(rest);
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean set(final String key,final Object value,final int seconds) {
		
		overtake(key);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			byte[] valueBytes = SerilizeUtil.serialize(value);
			
			// The value and its lifetime are two separate commands; an exception at expire after a
			// successful set still returns false, and the retry repeats both.
			writeJedis.set(keyBytes, valueBytes);
			writeJedis.expire(keyBytes, seconds);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(key);
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!due(write, key).isEmpty()){
						set(key, value, seconds);
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean setMap(final Map<String, Object> map, final int seconds) {
		
		final String[] keys = map.keySet().toArray(new String[map.size()]);
		
		overtake(keys);
		
		Jedis writeJedis = null;
		
		try{

			writeJedis = RedisConnection.getWriteJedis();
			
			byte[][] bytes = new byte[map.size() * 2][];
			
			int i = 0;
			
			for(String key : map.keySet()){
				
				bytes[i++] = key.getBytes();
				
				bytes[i++] = SerilizeUtil.serialize(map.get(key));
				
			}
			
			if(bytes.length > 0){
				writeJedis.mset(bytes);
			}
			
			// keys sit at the even positions
			for(int j = 0; j < bytes.length; j += 2){
				// Lifetimes are set key by key after the MSET; an exception partway still returns
				// false, and the retry rewrites every due key with its lifetime.
				writeJedis.expire(bytes[j], seconds);
			}
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(keys);
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Map<String, Object> rest = new HashMap<String, Object>(map);
					rest.keySet().retainAll(due(write, keys));
					if(!rest.isEmpty()){
						setMap(rest, seconds);
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean expire(final String key,final int seconds) {
		
		// overtake goes by key alone, so this drops a pending retry of any write kind on the key,
		// set included.
		overtake(key);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			
			writeJedis.expire(keyBytes, seconds);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(key);
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!due(write, key).isEmpty()){
						expire(key, seconds);
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean persist(final String key) {
		
		overtake(key);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			
			writeJedis.persist(keyBytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(key);
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!due(write, key).isEmpty()){
						persist(key);
					}
				}
			}, 60000);
			return false;
		}
	}

	@Override
	public boolean deleteAll() {
		
		// it overtakes every retry still waiting
		synchronized(RedisCache.class){
			retries.clear();
			deleteAllRetry = null;
		}
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			// FLUSHALL removes the keys of every database on the master, not only those written
			// through this class.
			writeJedis.flushAll();
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = new Object();
			// Only one deleteAll retry is kept; a newer failure replaces this token.
			deleteAllRetry = write;
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A write or deleteAll after this failure has reset or replaced the token, so
					// the flush is skipped rather than erase newer data.
					if(deleteAllRetry == write){
						deleteAll();
					}
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean delete(final String... keys) {
		
		overtake(keys);
		
		Jedis writeJedis = null;
		
		try{
			
			writeJedis = RedisConnection.getWriteJedis();
			
			byte[][] bytes = new byte[keys.length][];
			
			for(int i = 0; i < bytes.length; ++i){
				bytes[i] = keys[i].getBytes();
			}
			
			// No keys sends no command, and the call still returns true.
			if(bytes.length > 0){
				writeJedis.del(bytes);
			}
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch (Exception e){
			
			RedisConnection.returnBrokenWriteResource(writeJedis);
			
			final Object write = failed(keys);
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Only keys that still carry this token are deleted again.
					List<String> rest = due(write, keys);
					if(!rest.isEmpty()){
						delete(rest.toArray(new String[rest.size()]));
					}
				}
			}, 60000);
			
			return false;
			
		}
	}

	@Override
	public boolean exists(final String key) {
		
		Jedis readJedis = null;
		
		try{
			
			readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			boolean result = readJedis.exists(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			
			return result;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenReadResource(readJedis);
			
			// A failed lookup reads the same as a missing key.
			return false;
		}
	}

	@Override
	public long ttl(final String key) {
		
		Jedis readJedis = null;
		
		try{
			
			readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			long result = readJedis.ttl(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			
			return result;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenReadResource(readJedis);
			
			// -99 marks a failed lookup; it differs from the negative values Redis returns for a
			// missing key or a key without expiry.
			return -99l;
		}
	}

	@Override
	public Object get(final String key) {
		
		Jedis readJedis = null;
		
		try{
			
			readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			byte[] valueBytes = readJedis.get(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			// Cleared once returned, so if deserialize throws, the catch does not hand this
			// connection to the pool a second time as broken.
			readJedis = null;
			
			return SerilizeUtil.deserialize(valueBytes);
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenReadResource(readJedis);
			
			return null;
		}
	}

	@Override
	public List<Object> getList(final String... keys) {
		
		Jedis readJedis = null;
		
		try{
			
			readJedis = RedisConnection.getReadJedis();
			
			byte[][] bytes = new byte[keys.length][];
			
			for(int i = 0; i < bytes.length; ++i){
				bytes[i] = keys[i].getBytes();
			}
			
			// No keys gives an empty list without a server call; otherwise MGET yields one entry
			// per key, in key order.
			List<byte[]> mget = bytes.length > 0 ? readJedis.mget(bytes) : new ArrayList<byte[]>();
			
			List<Object> list = new ArrayList<Object>();
			
			for(byte[] b : mget){
				
				list.add(SerilizeUtil.deserialize(b));
			}
			
			RedisConnection.returnReadResource(readJedis);
			
			return list;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenReadResource(readJedis);
			
			// null on failure, unlike the empty list of an empty request.
			return null;
		}
	}

	@Override
	public List<String> keys(final String pattern) {
		
		Jedis readJedis = null;
		
		try{

			readJedis = RedisConnection.getReadJedis();
			
			// KEYS matches glob-style patterns such as user:* across the keys of the server.
			Set<byte[]> set = readJedis.keys(pattern.getBytes());
			
			List<String> list = new ArrayList<String>();
			
			for(byte[] b : set){
				
				// Decoded with the platform default charset, as key.getBytes encodes keys on the
				// write side.
				list.add(new String(b));
			}
			
			RedisConnection.returnReadResource(readJedis);
			
			return list;
		}
		catch(Exception e){
			
			RedisConnection.returnBrokenReadResource(readJedis);
			
			return null;
		}
	}
}
