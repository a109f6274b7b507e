package com.galrifen.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns values into bytes for Redis and back, with Java serialization.
 */
public class SerilizeUtil {
	
	public static byte[] serialize(Object object) throws Exception {
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		
		out.writeObject(object);
		out.close();
		
		return bytes.toByteArray();
	}
	
	/**
	 * @return  the object, or null for null bytes (a missing key)
	 */
	public static Object deserialize(byte[] bytes) throws Exception {
		
		if(bytes == null){
			return null;
		}
		
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		
		try{
			return in.readObject();
		}
		finally{
			in.close();
		}
	}
}
