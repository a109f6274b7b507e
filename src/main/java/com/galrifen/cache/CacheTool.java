package com.galrifen.cache;

import com.galrifen.cache.util.PropertiesUtil;

public class CacheTool {
	
	public static Cache getCache(){
		
		String className = PropertiesUtil.getPropertiesValue("CACHE_IMPL");
		
		try {
			// The CACHE_IMPL class needs a public no-argument constructor. Any failure is printed
			// and yields null.
			return (Cache) Class.forName(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
