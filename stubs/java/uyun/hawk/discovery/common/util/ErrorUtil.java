/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.common.util;

public class ErrorUtil {

	/**
	 * Builds an instance of the given Throwable class, which must have a (String, Throwable)
	 * constructor, with that message and cause.
	 */
	public static <T extends Throwable> T createError(Class<T> type, String message, Throwable cause) {
		try {
			return type.getConstructor(String.class, Throwable.class).newInstance(message, cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + type.getName() + ": " + message, cause);
		}
	}
}
