// Stand-in for the CAS sign-in server: signs in the user named in HTTP Basic credentials (any password), stores
// a CAS assertion in the session, gives the session a CSRF token sent back in the ENO_CSRF_TOKEN header, and
// issues proxy tickets that remember the service they were issued for.
package com.lanvebex.platform.signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.proxy.ProxyRetriever;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;

@WebFilter("/*")
public class SignInFilter implements Filter {
	private static final String CSRF_TOKEN = "ENO_CSRF_TOKEN";

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
			HttpSession session = request.getSession(true);
			session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl(new AttributePrincipalImpl(user,
					Collections.<String, Object>emptyMap(), "PGT-" + UUID.randomUUID(), new ProxyTickets())));
			if (session.getAttribute(CSRF_TOKEN) == null)
				session.setAttribute(CSRF_TOKEN, UUID.randomUUID().toString());
		}
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(CSRF_TOKEN) != null)
			((HttpServletResponse) res).setHeader(CSRF_TOKEN, (String) session.getAttribute(CSRF_TOKEN));
		chain.doFilter(req, res);
	}

	/** Issues a fresh proxy ticket per call and remembers the service it was issued for. */
	public static class ProxyTickets implements ProxyRetriever {
		private static final long serialVersionUID = 1L;
		private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

		@Override
		public String getProxyTicketIdFor(String proxyGrantingTicketId, String targetService) {
			String ticket = "PT-" + UUID.randomUUID();
			ISSUED.put(ticket, targetService);
			return ticket;
		}

		/** True once for a ticket issued for exactly this service. */
		public static boolean redeem(String ticket, String service) {
			return ticket != null && service.equals(ISSUED.remove(ticket));
		}
	}
}
