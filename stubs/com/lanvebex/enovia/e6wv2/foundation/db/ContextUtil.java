// Stand-in for the host platform's CSRF check: the token's value must equal the one the sign-in stand-in
// stored in the session under the token's name.
package com.lanvebex.enovia.e6wv2.foundation.db;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

public class ContextUtil {
	public static void validateCSRFKey(Context context, HttpServletRequest request, CSRFToken token) throws FoundationException {
		HttpSession session = request.getSession(false);
		Object expected = session == null ? null : session.getAttribute(token.getName());
		if (expected == null || !expected.equals(token.getValue()))
			throw new FoundationException("Invalid " + token.getName() + ".");
	}
}
