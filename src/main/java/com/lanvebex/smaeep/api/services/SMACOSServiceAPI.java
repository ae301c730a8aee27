package com.lanvebex.smaeep.api.services;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.smaeep.api.common.SMAEEPMyAppsService;
import com.lanvebex.smaeep.api.common.SMAEEPServiceValidate;
import com.lanvebex.smaeep.api.common.SMAEEPWebAPIException;
import com.lanvebex.smaexe.plm.services.SMAExePlmServices;
import com.lanvebex.smaslm.common.SMAExeCOSConfiguration;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.http.auth.AuthenticationException;

/**
 * REST services for COS server URLs, tickets and server configurations.
 */

//Services Path
@Path("/cos")
public class SMACOSServiceAPI extends RestService
{
	/**
	 * Returns the URL of the COS Server.
	 * @param request
	 * @return response containing the url as String.
	 */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/url")
    public Response getURL(@Context HttpServletRequest request)
	{
		matrix.db.Context context = null;

		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	response = Response.ok(new SMAEEPMyAppsService().getCOSServiceUrl(request, context)).build();
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Validate a license and returns it's response. Entitlement is validated if user has logged into 3DSpace.
     * @param license
     * 			valid license to be verified.
     * @param request
     * @return response 200 and OK if the license is valid, else 403
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/validateLicense")
    public Response validateLicense(@Context HttpServletRequest request, @QueryParam("license")String license)
	{
		matrix.db.Context context = null;

		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	String retval = SMAEEPServiceValidate.verifyLicense(context, license, request);
            	context.commit();
            	if("OK".equalsIgnoreCase(retval))
            	{
            		response = Response.ok(retval).build();
            	}
            	else
            	{
            		response = Response.status(Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE).entity("Make sure user has logged into 3DSpace with valid license for the COS Administration App").build();
            	}
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Provides list of registered COS URLs
     * @param request
     * @return the registered COS URLs.
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, "application/ds-json", MediaType.APPLICATION_JSON})
    @Path("/urls")
    public Response getURLs(@Context HttpServletRequest request)
	{
    	matrix.db.Context context = null;
		Response response = null;
    	try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	response = Response.ok(new SMAEEPMyAppsService().getCOSServiceUrls(request, context)).build();
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Provides bulk ticket for the PLM Object Domain object Ids  and corresponding access_id
     * @param request
     * @param ids
     *           list of ids of the PLM Objects
     * @param access
     *           list of either READ or MODIFY corresponding to the ids
     * @return plmobject id and associated ticket for the given access.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/ticket")
	public Response getCOSTicket(@Context HttpServletRequest request,
			@QueryParam("id") List<String> ids,
			@QueryParam("access") List<String> access)
	{    	
		matrix.db.Context context = null;
		Response response = null;
		try{
            context = getAuthenticatedContext(request);
            try{
            	String[] ids_array = ids.toArray(new String[ids.size()]);
            	String[] access_array = access.toArray(new String[access.size()]);
            	if(null != ids_array && ids_array.length == 0 && null != access_array && access_array.length == 0)
            	{
            		response=  SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid arguments or no parameters passed with the request.");
            	}
            	else if (null != ids_array && ids_array.length > 0 && null != access_array && access_array.length > 0)
            	{
            		// Multiple Ids
            		if(ids_array.length != access_array.length)
            		{
            			response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"The number of PLM Objects ids and the access information passed should be same in number.");
            		}
            		else
            		{
            			context.start(true);
            			response = Response.ok(SMAExePlmServices.getTicketUsingM1Ids(ids_array,access_array, context)).build();
            			context.commit();
            		}
            	}
            	else if(null != ids_array && ids_array.length == 0 && null != access_array && access_array.length == 1)
            	{
            		// No Ids but single access
            		String accessString = access_array[0];
            		if(null != accessString && (accessString.equalsIgnoreCase("READ") || accessString.equalsIgnoreCase("MODIFY")))
            		{
            			context.start(true);
                		response = Response.ok(SMAExePlmServices.getTicket(context, access_array[0])).build();
                		context.commit();
            		}
            		else
            		{
            			response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid access value passed with the request");
            		}
            	}
            	else
            	{
            		response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid number of access value passed with the request");
            	}
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Gets the Default server name on 3DSpace
     * @param request
     * @return String containing the default server name on 3DSpace
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/default")
    public Response getDefault(@Context HttpServletRequest request)
	{
		matrix.db.Context context = null;
		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	response = Response.ok(SMAExePlmServices.getDefaultServerName(context)).build();
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * To set the default server for allocating tickets
     * @param request
     * @param default_server
     * 						 the default server name to replace the old default server name
     * @return String containing the default server name on 3DSpace
     */
    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/default")
    public Response setDefault(@Context HttpServletRequest request,
    		@QueryParam("serverName")String default_server)
	{
		matrix.db.Context context = null;
		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	SMAEEPServiceValidate.verifyCSRF(context, request);
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.FORBIDDEN, ex.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
            }
            String retval = null;
            try{
            	retval = SMAExePlmServices.setDefaultServerName(context, default_server);
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
            if(null != retval && retval.length() > 0)
            	response = Response.ok(retval).build();
            else
            {
            	throw new SMAEEPWebAPIException(Status.NOT_FOUND, "Invalid server name: " + default_server);
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Registers a COS Server configuration
     * @param request
     * @param registrationData
     * 						  Registration data for COS Server
     * @return OK once the registration is stored on 3DSpace.
     */
    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_XML)
    @Path("/configurations/register")
    public Response registerServer(@Context HttpServletRequest request, SMAExeCOSConfiguration registrationData)
	{
		matrix.db.Context context = null;
		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	SMAEEPServiceValidate.verifyCSRF(context, request);
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.FORBIDDEN, ex.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
            }
            try{

            	SMAExePlmServices.registerServer(context, registrationData.toXml(false,false));
            	context.commit();
            	response = Response.ok("OK").build();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Unregister's server given it's name
     * @param request
     * @param serverName
     * 			name of the server to be unregistered
     * @return Removed server name
     */
    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/configurations/{serverName}")
    public Response unregisterServer(@Context HttpServletRequest request, @PathParam("serverName")String serverName)
	{
		matrix.db.Context context = null;
		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	SMAEEPServiceValidate.verifyCSRF(context, request);
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.FORBIDDEN, ex.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
            }
            String retval = null;
            try{
            	retval = SMAExePlmServices.removeServer(context, serverName);
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
            if(null != retval && retval.length() > 0)
            	response = Response.ok(retval).build();
            else
            	throw new SMAEEPWebAPIException(Status.NOT_FOUND, "Invalid server name: " + serverName);
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}


    /**
     * Gets Server configurations
     * @param request
     * @return List of all server configurations.
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, "application/ds-json", MediaType.APPLICATION_JSON})
    @Path("/configurations")
    public Response getConfigs(@Context HttpServletRequest request)
	{
		matrix.db.Context context = null;
		Response response = null;
    	try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	response = Response.ok(new SMAEEPMyAppsService().getCOSServiceConfigs(request, context)).build();
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Gets Server configurations of a specific server given it's name
     * @param request
     * @param serverName
     * 					server name for the configurations
     * @return Server configurations for given server
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, "application/ds-json", MediaType.APPLICATION_JSON})
    @Path("/configurations/{serverName}")
    public Response getConfigByServer(@Context HttpServletRequest request, @PathParam("serverName")String serverName)
	{
		matrix.db.Context context = null;
		Response response = null;
    	try
		{
            context = getAuthenticatedContext(request);
            SMAExeCOSConfiguration retObject = null;
            try{
            	context.start(true);
            	retObject = new SMAEEPMyAppsService().getCOSServiceConfigByServer(request, context, serverName);
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
            if(null == retObject)
            	throw new SMAEEPWebAPIException(Status.NOT_FOUND, "Server " + serverName + " cannot be found.");
            else
            	response = Response.ok(retObject).build();
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}


    /**
     * Returns the PLM Object Id for current user corresponding to Person Object
     * @param request
     * @return String containing the PLM Object Id of the current user's Person Object
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/personResourceId")
    public Response getPersonResourceId(@Context HttpServletRequest request)
	{
		matrix.db.Context context = null;
		Response response = null;
		try
		{
            context = getAuthenticatedContext(request);
            try{
            	context.start(true);
            	response = Response.ok(SMAExePlmServices.getDomainObjectIdByPerson(context)).build();
            	context.commit();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

    /**
     * Returns the URL or Web Service URL for the Server name in the method
     * @param request
     * 			the request object
     * @param serverName
     * 			COS Server Name
     * @return URL corresponding to the given server name
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/configurations/{serverName}/url")
    public Response getUrlByServer(@Context HttpServletRequest request,@PathParam("serverName")String serverName)
	{
		matrix.db.Context context = null;
		Response response = null;
    	try
		{
            context = getAuthenticatedContext(request);
            String retObject = null;
            try{
            	context.start(true);
            	retObject = new SMAEEPMyAppsService().getCOSServiceUrl(request, context, serverName);
            	context.commit();
            	response = Response.ok(retObject).build();
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.NOT_FOUND, ex.getLocalizedMessage() + "Invalid server name.");
            }
            if(null == retObject)
            	throw new SMAEEPWebAPIException(Status.NOT_FOUND, "Invalid server name.");
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}


    /**
     * Provides bulk ticket for the PLM Object Domain object Ids  and corresponding access_id
     * @param request
     * @param serverName
     * 					server name to be used for the ticket
     * @param ids
     *           list of ids of the PLM Objects
     * @param access
     *           list of either READ or MODIFY corresponding to the ids
     * @return plmobject id and associated ticket for the given access.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/configurations/{serverName}/ticket")
	public Response getCOSTicketByServer(@Context HttpServletRequest request,
			@PathParam("serverName")String serverName,
			@QueryParam("id") List<String> ids,
			@QueryParam("access") List<String> access)
	{
		matrix.db.Context context = null;
		Response response = null;
		try{
            context = getAuthenticatedContext(request);
            try{
            	String[] ids_array = ids.toArray(new String[ids.size()]);
            	String[] access_array = access.toArray(new String[access.size()]);
            	if(null != ids_array && ids_array.length == 0 && null != access_array && access_array.length == 0)
            	{
            		response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid arguments or no parameters passed with the request.");
            	}
            	else if (null != ids_array && ids_array.length > 0 && null != access_array && access_array.length > 0)
            	{
            		// Multiple Ids
            		if(ids_array.length != access_array.length)
            		{
            			response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"The number of PLM Objects ids and the access information passed should be same in number.");
            		}
            		else
            		{
            			context.start(true);
            			response = Response.ok(SMAExePlmServices.getTicketUsingM1Ids(ids_array,access_array, context, serverName)).build();
            			context.commit();
            		}
            	}
            	else if(null != ids_array && ids_array.length == 0 && null != access_array && access_array.length == 1)
            	{
            		// No Ids but single access
            		String accessString = access_array[0];
            		if(null != accessString && (accessString.equalsIgnoreCase("READ") || accessString.equalsIgnoreCase("MODIFY")))
            		{
            			context.start(true);
                		response = Response.ok(SMAExePlmServices.getTicket(context, access_array[0], serverName)).build();
                		context.commit();
            		}
            		else
            		{
            			response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid access value passed with the request");
            		}
            	}
            	else
            	{
            		response = SMAEEPWebAPIException.textResponse(Status.BAD_REQUEST,"Invalid number of access value passed with the request");
            	}
            }
            catch(Exception ex)
            {
            	throw new SMAEEPWebAPIException(Status.INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
            }
		}
		catch (AuthenticationException e) {
			throw new SMAEEPWebAPIException(Status.FORBIDDEN, e.getLocalizedMessage() + " Make sure user has logged into 3DSpace with valid credentials.");
		}
		finally{
			this.closeContext(context);
		}
		return response;
	}

	/**
	 * Gets an authenticated context based on information in the request.
	 * - If a SecurityContext header is set on the request, the context is built using the security context.
	 * - If no SecurityContext header is set on the request, the user will be authenticated from the request
	 *
	 * @param request - Request to create context for
	 *
	 * @return Authenticated Context
	 * @throws AuthenticationException
	 */
	private matrix.db.Context getAuthenticatedContext(HttpServletRequest request) throws AuthenticationException {

		try
		{
			String securityContext = request.getHeader("SecurityContext");

			boolean isSecurityContext = (securityContext != null && !securityContext.isEmpty());

			return isSecurityContext ? getAuthenticatedContext(request, isSecurityContext) : authenticate(request);
		} catch (Exception e) {
			throw new AuthenticationException(e.getLocalizedMessage());
		} 
			
	}

	private void closeContext(matrix.db.Context context)
	{
		if(context != null)
		{
			try {
				if(context.isTransactionActive())
				{
					context.abort();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try{
				context.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
