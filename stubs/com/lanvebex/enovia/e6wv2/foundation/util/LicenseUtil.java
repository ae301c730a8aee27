// Stand-in for the host platform's licence server: it always refuses.
package com.lanvebex.enovia.e6wv2.foundation.util;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class LicenseUtil {
	public static boolean hasLicense(Context context, String[] features, HttpServletRequest request) {
		return false;
	}
}
