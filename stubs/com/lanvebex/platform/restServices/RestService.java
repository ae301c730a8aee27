// Stand-in for the host platform's REST service base: builds a Context for the user of the CAS assertion in
// the session, with the tenant from the TENANT property.
package com.lanvebex.platform.restServices;

import com.matrixone.apps.domain.util.PropertyUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

public class RestService {
	protected Context authenticate(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession(false);
		Assertion assertion = session == null ? null : (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
		if (assertion == null)
			throw new Exception("No signed-in user.");
		return new Context(assertion.getPrincipal().getName(), PropertyUtil.getEnvironmentProperty(null, "TENANT"));
	}

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean isSecurityContext) throws Exception {
		return authenticate(request);
	}
}
