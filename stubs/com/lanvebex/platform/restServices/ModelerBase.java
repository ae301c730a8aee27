// Stand-in for the host platform's JAX-RS application base: its classes are getServices() plus the host's
// application/ds-json writer.
package com.lanvebex.platform.restServices;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;

public abstract class ModelerBase extends Application {
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>(Arrays.asList(getServices()));
		classes.add(DsJsonWriter.class);
		return classes;
	}

	/** Writes application/ds-json with the writer that serves application/json. */
	@Produces("application/ds-json")
	public static class DsJsonWriter implements MessageBodyWriter<Object> {
		@Context
		private Providers providers;

		@SuppressWarnings("unchecked")
		private MessageBodyWriter<Object> jsonWriter(Class<?> type, Type genericType, Annotation[] annotations) {
			return (MessageBodyWriter<Object>) providers.getMessageBodyWriter(type, genericType, annotations, MediaType.APPLICATION_JSON_TYPE);
		}

		@Override
		public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			return jsonWriter(type, genericType, annotations) != null;
		}

		@Override
		public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
			jsonWriter(type, genericType, annotations).writeTo(entity, type, genericType, annotations, MediaType.APPLICATION_JSON_TYPE, headers, out);
		}
	}
}
