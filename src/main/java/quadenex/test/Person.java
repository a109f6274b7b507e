package quadenex.test;

import java.io.Serializable;

/**
 * The value the harness RedisCacheTest stores in Redis.
 */
public class Person implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	
	private int age;
	
	public Person(String name, int age){
		this.name = name;
		this.age = age;
	}
	
	@Override
	public String toString() {
		return "Person[name=" + name + ", age=" + age + "]";
	}
}
