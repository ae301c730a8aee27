/*
 * Builds JAX-RS error responses. The constructors wrap a Response in a throwable
 * WebApplicationException, and the static helpers return a Response directly. Unless a status is
 * passed, both default to 500 Internal Server Error. The body is the exception message, a
 * caller-given string, or the full stack trace captured by getStackTrace.
 */
package com.lanvebex.smaeep.api.common;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class SMAEEPWebAPIException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	/**
	 * The response body is the full printed stack trace of the exception, which is also kept as
	 * the cause.
	 */
	public SMAEEPWebAPIException(Exception exception) {
		super(exception, Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getStackTrace(exception)).build());
	}

	public SMAEEPWebAPIException(String message) {
		super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build());
	}
	
	public SMAEEPWebAPIException(Exception exception, String message) {
		super(exception, Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build());
	}
	
	/**
	 * Sets the status but no cause, so getCause() has nothing from this call.
	 */
	public SMAEEPWebAPIException(Status status, String message) {
		super(Response.status(status).entity(message).build());
	}
	
	public SMAEEPWebAPIException(Exception exception, Status status) {
		super(exception, Response.status(status).entity(getStackTrace(exception)).build());
	}

	public SMAEEPWebAPIException(Exception exception, Status status, String message) {
		super(exception, Response.status(status).entity(message).build());
	}
	
	public SMAEEPWebAPIException(Response response){
		super(response);
	}

	/**
	 * The body is exception.getMessage(), which may be null for exceptions created without a
	 * message.
	 */
	public static Response getResponse(Exception exception) {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exception.getMessage()).build();
	}
	
	/**
	 * Returns a 204 No Content builder that callers can extend before build().
	 */
	public static Response.ResponseBuilder getResponseBuilder() {
		return Response.noContent();
	}

	public static Response getResponse(Exception exception, Status status) {
		return Response.status(status).entity(exception.getMessage()).build();
	}
	
	public static Response getResponse(String message, Status status) {
		return Response.status(status).entity(message).build();
	}
	
	public static Response getResponseWithStackTrace(Exception exception) {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getStackTrace(exception)).build();
	}

	public static Response getResponseWithStackTrace(Exception exception, Status status) {
		return Response.status(status).entity(getStackTrace(exception)).build();
	}

	/**
	 * Prints the trace into a StringWriter so it can be sent as the response entity.
	 */
	private static String getStackTrace(Exception e){
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}
	
	/**
	 * Marks the body as text/plain. A null responseString throws here because toString() is called
	 * on it.
	 */
	public static Response textResponse(Status status, String responseString){
		return Response.status(status)
	            .type(MediaType.TEXT_PLAIN_TYPE)
	            .entity(responseString.toString())
	            .build();
	}	
}
