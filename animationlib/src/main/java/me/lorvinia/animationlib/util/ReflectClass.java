/*
 * Wraps a Class and hands out Field, Constructor and Method wrappers whose operations all run
 * through wrap, so checked reflective exceptions and IllegalArgumentException come out as
 * ReflectException. Field and method lookups search the class and then each superclass, while
 * getDeclaredFields and getConstructor look at the class alone. Constructor and Method make their
 * handle accessible on creation; a Field needs makeAccessible before it can touch non-public
 * members.
 */
package me.lorvinia.animationlib.util;

import org.bukkit.Bukkit;

/**
 * A class looked up by reflection. Every failed lookup or call throws ReflectException.
 */
public final class ReflectClass {

	public enum Package {
		NMS("net.minecraft.server."), CBK("org.bukkit.craftbukkit.");

		private final String prefix;

		Package(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * The version is the last part of the server class's package, such as v1_8_R3.
		 */
		public ReflectClass getClass(String name) {
			String server = Bukkit.getServer().getClass().getPackage().getName();
			String version = server.substring(server.lastIndexOf('.') + 1);
			// With version v1_8_R3, NMS and "EntityPlayer" give
			// "net.minecraft.server.v1_8_R3.EntityPlayer"; a missing class surfaces as
			// ReflectException.
			return wrap(() -> new ReflectClass(Class.forName(prefix + version + "." + name)));
		}
	}

	private final Class<?> handle;

	public ReflectClass(Class<?> handle) {
		this.handle = handle;
	}

	public Class<?> getHandle() {
		return handle;
	}

	/**
	 * Declared in this class or a superclass, with any access.
	 */
	public Field getField(String name) {
		// The first match from handle upward wins, so a field in a subclass hides one of the same
		// name above it; interfaces are not searched.
		for (Class<?> c = handle; c != null; c = c.getSuperclass()) {
			try {
				return new Field(c.getDeclaredField(name));
			} catch (NoSuchFieldException ignored) {}
		}
		throw new ReflectException(new NoSuchFieldException(handle.getName() + "." + name));
	}

	public Field[] getDeclaredFields() {
		return java.util.Arrays.stream(handle.getDeclaredFields()).map(Field::new).toArray(Field[]::new);
	}

	public Constructor getConstructor(Class<?>... parameters) {
		return wrap(() -> new Constructor(handle.getDeclaredConstructor(parameters)));
	}

	public Method getMethod(String name, Class<?>... parameters) {
		// Parameter types must match the declared ones exactly; the first class up the chain that
		// declares a match supplies the method.
		for (Class<?> c = handle; c != null; c = c.getSuperclass()) {
			try {
				return new Method(c.getDeclaredMethod(name, parameters));
			} catch (NoSuchMethodException ignored) {}
		}
		throw new ReflectException(new NoSuchMethodException(handle.getName() + "." + name));
	}

	public static final class Field {
		private final java.lang.reflect.Field handle;

		private Field(java.lang.reflect.Field handle) {
			this.handle = handle;
		}

		public Field makeAccessible() {
			handle.setAccessible(true);
			return this;
		}

		public Class<?> getOwner() {
			return handle.getDeclaringClass();
		}

		public ReflectClass getReflectType() {
			return new ReflectClass(handle.getType());
		}

		public Object get(Object target) {
			return wrap(() -> handle.get(target));
		}

		public void set(Object target, Object value) {
			wrap(() -> {
				handle.set(target, value);
				return null;
			});
		}

		public int getStaticInt() {
			// A null target reads a static field; getInt also widens smaller primitive types such
			// as short.
			return wrap(() -> handle.getInt(null));
		}

		public void setStatic(Object value) {
			set(null, value);
		}
	}

	public static final class Constructor {
		private final java.lang.reflect.Constructor<?> handle;

		private Constructor(java.lang.reflect.Constructor<?> handle) {
			this.handle = handle;
			handle.setAccessible(true);
		}

		public Object newInstance(Object... args) {
			return wrap(() -> handle.newInstance(args));
		}

		public ReflectClass getReflectOwner() {
			return new ReflectClass(handle.getDeclaringClass());
		}
	}

	public static final class Method {
		private final java.lang.reflect.Method handle;

		private Method(java.lang.reflect.Method handle) {
			this.handle = handle;
			handle.setAccessible(true);
		}

		public Object invoke(Object target, Object... args) {
			// An exception thrown by the target method arrives as InvocationTargetException, a
			// ReflectiveOperationException, so it also ends up wrapped in ReflectException.
			return wrap(() -> handle.invoke(target, args));
		}

		public ReflectClass getReflectType() {
			return new ReflectClass(handle.getReturnType());
		}
	}

	public static final class ReflectException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ReflectException(Throwable cause) {
			super(cause);
		}
	}

	private interface Call<T> {
		T call() throws ReflectiveOperationException;
	}

	private static <T> T wrap(Call<T> call) {
		try {
			return call.call();
		} catch (ReflectiveOperationException | IllegalArgumentException ex) {
			throw new ReflectException(ex);
		}
	}
}
