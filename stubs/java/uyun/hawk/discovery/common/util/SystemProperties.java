/*
 * Stand-in for the discovery platform's API, which no registry serves: only what the tools call.
 */
package uyun.hawk.discovery.common.util;

public class SystemProperties {

	/**
	 * Sets the system property only when it has no value yet.
	 */
	public static void setIfNotExists(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}
}
