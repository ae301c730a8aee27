/*
 * Reads the CAS assertion held in the caller's existing HTTP session and exposes two values from
 * it: the authenticated principal's name and a proxy ticket for a requested service URL. Both
 * endpoints answer 200 with an empty string when there is no request, no session, no assertion or
 * no principal, rather than an error status.
 */
package com.lanvebex.smaeep.api.services;

import com.lanvebex.platform.restServices.RestService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

@Path("/")
public class SMAEEPServiceAPI extends RestService 
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/username")
	public Response getUserName( @Context HttpServletRequest request)
	{
		String principal = "";
		AttributePrincipal attributePrincipal = null;
		if(null != request)
		{
			 // getSession(false) does not create a session for callers without one; a null session
			 // leads straight to the empty-string result.
			 HttpSession session = request.getSession(false);
			 Assertion assertion = session == null ? null : (Assertion) session.getAttribute("_const_cas_assertion_");
			 if(assertion != null)
			 {
				 attributePrincipal = assertion.getPrincipal();
				 if(attributePrincipal != null)
				 {
					 principal = attributePrincipal.getName();
				 }
			 }
		}
		return Response.ok(principal).build();
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/proxyTicket")
	public Response getCOSTicket( @Context HttpServletRequest request, @QueryParam("serviceUrl")String serviceUrl)
	{
		String proxyTicket = "";
		if(null != request)
		{
			 HttpSession session = request.getSession(false);
			 Assertion assertion = session == null ? null : (Assertion) session.getAttribute("_const_cas_assertion_");
			 if(assertion != null)
			 {
				 AttributePrincipal attributePrincipal = assertion.getPrincipal();
				 if(attributePrincipal != null)
				 {
					 // Asks the CAS principal for a proxy ticket scoped to serviceUrl, passing
					 // serviceUrl exactly as received, even when the query parameter is absent.
					 proxyTicket = attributePrincipal.getProxyTicketFor(serviceUrl);
				 }
			 }
		}
		return Response.ok(proxyTicket).build();
	}

}
