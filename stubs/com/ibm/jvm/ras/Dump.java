package com.ibm.jvm.ras;

import com.ibm.jvm.ras.findroots.HeapdumpWriter;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Stand-in for the running JVM's heap-dump facility (com.ibm.jvm.ras.Dump), which HeapdumpTest
 * calls by reflection. HeapDump() builds a few objects, walks them and their classes as the JVM
 * walks its heap (addresses given in the order met, 0x20 apart), and writes the same heap twice into
 * the current directory: heapdump1.phd through HeapdumpWriter and heapdump1.txt in the text heap
 * dump form (an instance's size is its class's instance size, 4 bytes per field; an object array 4
 * bytes per element; a primitive array its element bytes; a class 0).
 */
public class Dump {

	static class Node {
		Node next;
		Object[] items;
		int[] counts;
		char[] name;
	}

	static final String[] primNames = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};
	static final String[] textNames = {"bool[]", "char[]", "float[]", "double[]", "byte[]", "short[]", "int[]", "long[]"};

	IdentityHashMap addresses = new IdentityHashMap();
	List objects = new ArrayList();

	public void HeapDump() throws Exception {
		Node a = new Node(), b = new Node();
		a.next = b;
		b.next = a;
		a.items = new Object[] {b, null, new long[2]};
		b.counts = new int[] {1, 2, 3};
		b.name = "b".toCharArray();
		visit(a);
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.get(i);
			if (o instanceof Class) {
				if (((Class)o).getSuperclass() != null) visit(((Class)o).getSuperclass());
			} else if (!(o.getClass().isArray() && o.getClass().getComponentType().isPrimitive())) {
				visit(o.getClass().isArray() ? o.getClass().getComponentType() : o.getClass());
				Object[] refs = refs(o);
				for (int j = 0; j < refs.length; j++) if (refs[j] != null) visit(refs[j]);
			}
		}
		HeapdumpWriter w = new HeapdumpWriter("heapdump1.phd");
		PrintStream txt = new PrintStream("heapdump1.txt");
		txt.println("// Version: " + System.getProperty("java.fullversion", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.get(i);
			int address = address(o);
			Class c = o.getClass();
			if (o instanceof Class) {
				int size = 4 * instanceFields((Class)o).size();
				w.classDump(address, address(((Class)o).getSuperclass()), name((Class)o), size, new int[0]);
				txt.println(line(address, 0, "class " + name((Class)o)) + "\n\t");
			} else if (c.getComponentType() != null && c.getComponentType().isPrimitive()) {
				int type = java.util.Arrays.asList(primNames).indexOf(c.getComponentType().getName());
				int length = Array.getLength(o);
				w.primitiveArrayDump(address, type, length);
				txt.println(line(address, length << (type & 3), textNames[type]));
			} else {
				Object[] refs = refs(o);
				int[] ids = new int[refs.length];
				String text = "\t";
				for (int j = 0; j < refs.length; j++) {
					ids[j] = address(refs[j]);
					if (refs[j] != null) text += String.format("0x%08x ", ids[j]);
				}
				if (c.isArray()) {
					w.objectArrayDump(address, address(c.getComponentType()), ids);
					txt.println(line(address, 4 * refs.length, "array of " + name(c.getComponentType())));
				} else {
					w.objectDump(address, address(c), ids);
					txt.println(line(address, 4 * instanceFields(c).size(), name(c)));
				}
				txt.println(text);
			}
		}
		txt.println("// EOF: Total Objects " + objects.size());
		txt.close();
		w.close();
	}

	void visit(Object o) {
		if (addresses.get(o) == null) {
			addresses.put(o, Integer.valueOf(0x10000 + 0x20 * objects.size()));
			objects.add(o);
		}
	}

	int address(Object o) {
		return o == null ? 0 : ((Integer)addresses.get(o)).intValue();
	}

	static String name(Class c) {
		return c.getName().replace('.', '/');
	}

	static String line(int address, int size, String name) {
		return String.format("0x%08x [%d] %s", address, size, name);
	}

	static List instanceFields(Class c) {
		List fields = new ArrayList();
		Field[] f = c.getDeclaredFields();
		for (int i = 0; i < f.length; i++) if (!Modifier.isStatic(f[i].getModifiers())) fields.add(f[i]);
		return fields;
	}

	/**
	 * The values of an object's reference fields, or an object array's elements.
	 */
	static Object[] refs(Object o) throws Exception {
		if (o.getClass().isArray()) return (Object[])o;
		List fields = instanceFields(o.getClass());
		Object[] refs = new Object[fields.size()];
		for (int i = 0; i < refs.length; i++) refs[i] = ((Field)fields.get(i)).get(o);
		return refs;
	}
}
