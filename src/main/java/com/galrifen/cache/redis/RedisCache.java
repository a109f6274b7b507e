package com.galrifen.cache.redis;

import com.galrifen.cache.Cache;
import com.galrifen.cache.util.SerilizeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import redis.clients.jedis.Jedis;

@SuppressWarnings("unused")
public class RedisCache implements Cache{

	@Override
	public boolean set(final String key,final Object value) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			// Keys are encoded with the platform default charset. keys() decodes with the same
			// charset, so both must run under one default.
			byte[] keyBytes = key.getBytes();
			byte[] valueBytes = SerilizeUtil.serialize(value);
			
			writeJedis.set(keyBytes, valueBytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			// retry once a minute until the write succeeds
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					set(key, value);
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean setMap(final Map<String,Object> map) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			// Each entry takes two slots, key then value, so three entries need six slots.
			byte[][] bytes = new byte[map.size() * 2][];
			
			int i = 0;
			
			for(String key : map.keySet()){
				
				bytes[i++] = key.getBytes();
				
				bytes[i++] = SerilizeUtil.serialize(map.get(key));
				
			}
			
			writeJedis.mset(bytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			// The retry holds this same map instance, so changes made to it before the retry runs
			// are what get written.
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					setMap(map);
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean set(final String key,final Object value,final int seconds) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			byte[] valueBytes = SerilizeUtil.serialize(value);
			
			writeJedis.set(keyBytes, valueBytes);
			// The expiry is a separate command after the value is stored. If it fails, the retry
			// rewrites the value and sets the expiry again.
			writeJedis.expire(keyBytes, seconds);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					set(key, value, seconds);
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean setMap(final Map<String, Object> map, final int seconds) {
		
		try{

			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			byte[][] bytes = new byte[map.size() * 2][];
			
			int i = 0;
			
			for(String key : map.keySet()){
				
				bytes[i++] = key.getBytes();
				
				bytes[i++] = SerilizeUtil.serialize(map.get(key));
				
			}
			
			// All values are stored first, then one expire is sent per key.
			writeJedis.mset(bytes);
			
			// keys sit at the even positions
			for(int j = 0; j < bytes.length; j += 2){
				writeJedis.expire(bytes[j], seconds);
			}
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					setMap(map, seconds);
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean expire(final String key,final int seconds) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			
			writeJedis.expire(keyBytes, seconds);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					expire(key, seconds);
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean persist(final String key) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			byte[] keyBytes = key.getBytes();
			
			writeJedis.persist(keyBytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					persist(key);
				}
			}, 60000);
			return false;
		}
	}

	@Override
	public boolean deleteAll() {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			// FLUSHALL clears every database on the server, not only the keys written through this
			// cache.
			writeJedis.flushAll();
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch(Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					deleteAll();
				}
			}, 60000);
			
			return false;
		}
	}

	@Override
	public boolean delete(final String... keys) {
		
		try{
			
			Jedis writeJedis = RedisConnection.getWriteJedis();
			
			byte[][] bytes = new byte[keys.length][];
			
			for(int i = 0; i < bytes.length; ++i){
				bytes[i] = keys[i].getBytes();
			}
			
			writeJedis.del(bytes);
			
			RedisConnection.returnWriteResource(writeJedis);
			
			return true;
		}
		catch (Exception e){
			
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					delete(keys);
				}
			}, 60000);
			
			return false;
			
		}
	}

	@Override
	public boolean exists(final String key) {
		
		try{
			
			Jedis readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			// A failure reads the same as a missing key.
			boolean result = readJedis.exists(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			
			return result;
		}
		catch(Exception e){
			
			return false;
		}
	}

	@Override
	public long ttl(final String key) {
		
		try{
			
			Jedis readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			long result = readJedis.ttl(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			
			return result;
		}
		catch(Exception e){
			
			// -99 marks a failed read. It is kept apart from the negative codes Redis itself
			// returns for a missing key or one with no expiry.
			return -99l;
		}
	}

	@Override
	public Object get(final String key) {
		
		try{
			
			Jedis readJedis = RedisConnection.getReadJedis();
			
			byte[] keyBytes = key.getBytes();
			
			byte[] bs = readJedis.get(keyBytes);
			
			RedisConnection.returnReadResource(readJedis);
			
			// A missing key gives null bytes here.
			return SerilizeUtil.deserialize(bs);
		}
		catch(Exception e){
			
			return null;
		}
	}

	@Override
	public List<Object> getList(final String... keys) {
		
		try{
			
			Jedis readJedis = RedisConnection.getReadJedis();
			
			byte[][] bytes = new byte[keys.length][];
			
			for(int i = 0; i < bytes.length; ++i){
				bytes[i] = keys[i].getBytes();
			}
			
			// MGET answers in the order of the keys, with null for missing ones, so list positions
			// match the key positions.
			List<byte[]> mget = readJedis.mget(bytes);
			
			List<Object> list = new ArrayList<Object>();
			
			for(byte[] b : mget){
				
				list.add(SerilizeUtil.deserialize(b));
			}
			
			RedisConnection.returnReadResource(readJedis);
			
			return list;
		}
		catch(Exception e){
			
			return null;
		}
	}

	@Override
	public List<String> keys(final String pattern) {
		
		try{

			Jedis readJedis = RedisConnection.getReadJedis();
			
			// The pattern uses Redis glob syntax and is matched against the whole keyspace.
			Set<byte[]> set = readJedis.keys(pattern.getBytes());
			
			List<String> list = new ArrayList<String>();
			
			for(byte[] b : set){
				
				list.add(new String(b));
			}
			
			RedisConnection.returnReadResource(readJedis);
			
			return list;
		}
		catch(Exception e){
			
			return null;
		}
	}
}
