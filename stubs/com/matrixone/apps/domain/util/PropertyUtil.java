// Stand-in for the host platform's environment properties: a JVM system property, else an OS environment variable.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
	public static String getEnvironmentProperty(Context context, String name) {
		return System.getProperty(name, System.getenv(name));
	}
}
