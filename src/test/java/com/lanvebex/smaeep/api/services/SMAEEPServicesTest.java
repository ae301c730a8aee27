/*
 * Starts one embedded Jetty server on a free port and drives each endpoint through a
 * cookie-keeping Apache HTTP client, checking the status and body as one string such as "200 j5".
 * Each test begins signed in as alice, and the session cookie carries that sign-in to every later
 * call until the client is replaced. Nothing here removes registered servers between tests, so
 * each test uses its own server ids. The TENANT, MYAPPS_URL, MYAPPS_SERVICES and PodDefinitionName
 * properties switch on cloud and pod behaviour, and they are cleared after every test.
 */
package com.lanvebex.smaeep.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.platform.myapps.MyAppsServlet;
import com.lanvebex.platform.signin.SignInFilter;
import com.lanvebex.smaexe.plm.services.SMAExePlmServices;
import com.lanvebex.smaeep.api.common.SMAEEPWebAPIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Calls the services over HTTP, as the container joins them: sign-in filter, then Jersey. */
public class SMAEEPServicesTest {
	/**
	 * Shared by all tests in the class; it is created and started once in start() and stopped once
	 * in stop().
	 */
	private static Server server;
	/**
	 * Set only after the server has started, because the port is known only then; every request
	 * helper prepends it.
	 */
	protected static String base;
	/**
	 * JUnit 4 makes a new instance for each test, so each test gets a fresh client whose cookie
	 * store holds the session from signIn(); replacing it drops the sign-in.
	 */
	protected CloseableHttpClient client = HttpClients.createDefault();
	/**
	 * Stays null until a response carries the ENO_CSRF_TOKEN header; after that it holds the last
	 * value seen.
	 */
	protected String csrfToken;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		// Sessions are needed because the sign-in and the CSRF token live in the HttpSession
		// between requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(SignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// The cloud tests point MYAPPS_URL at this same server, so lookups made by the services
		// come back to this servlet.
		context.addServlet(MyAppsServlet.class, "/resources/AppsMngt/api/v1/services");
		context.addServlet(ServletContainer.class, "/resources/eepservices/*")
				.setInitParameter("javax.ws.rs.Application", SMAEEPRegisterAPIs.class.getName());
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void signIn() throws IOException {
		assertEquals("200 alice", signIn("alice"));
	}

	@After
	public void clearSettings() {
		// Without this, cloud or pod mode set by one test would leak into the tests that run after
		// it.
		for (String name : new String[] {"TENANT", "MYAPPS_URL", "MYAPPS_SERVICES", "PodDefinitionName"})
			System.clearProperty(name);
	}

	protected String signIn(String user) throws IOException {
		// The password part is fixed; for "alice" the header value is "Basic YWxpY2U6c2VjcmV0".
		String basic = Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8));
		// Any request carrying the header signs in; /username is used only because it echoes the
		// user, e.g. "200 alice".
		return get("/username", "Authorization", "Basic " + basic);
	}

	/** Returns the status, a space and the body. */
	protected String send(HttpRequestBase request, String... headers) throws IOException {
		// Headers come as name/value pairs, e.g. ("Accept", "application/json"); an odd count
		// throws ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < headers.length; i += 2)
			request.setHeader(headers[i], headers[i + 1]);
		// Closing the response releases the pooled connection, which the next call on the same
		// client needs.
		try (CloseableHttpResponse response = client.execute(request)) {
			// The token is kept only when the header is present, so a response without it does not
			// erase a value seen earlier.
			if (response.containsHeader("ENO_CSRF_TOKEN"))
				csrfToken = response.getFirstHeader("ENO_CSRF_TOKEN").getValue();
			// With no entity the result is just the status and a space, e.g. "200 ".
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode() + " " + body;
		}
	}

	protected String get(String path, String... headers) throws IOException {
		// Paths are relative to the Jersey mount, e.g. "/cos/url" becomes base +
		// "/resources/eepservices/cos/url".
		return send(new HttpGet(base + "/resources/eepservices" + path), headers);
	}

	protected String put(String path, String... headers) throws IOException {
		return send(new HttpPut(base + "/resources/eepservices" + path), headers);
	}

	protected String delete(String path, String... headers) throws IOException {
		return send(new HttpDelete(base + "/resources/eepservices" + path), headers);
	}

	protected String register(String id, String url, String... headers) throws IOException {
		HttpPut put = new HttpPut(base + "/resources/eepservices/cos/configurations/register");
		// The id and URL are inserted as raw text, so they must contain no XML markup characters.
		put.setEntity(new StringEntity("<configuration><id>" + id + "</id><eedUrl>" + url + "</eedUrl></configuration>",
				ContentType.APPLICATION_XML));
		return send(put, headers);
	}

	@Test
	public void urlOfDefaultServer() throws IOException {
		register("j1", "http://j1/eed");
		put("/cos/default?serverName=j1");
		assertEquals("200 http://j1/eed", get("/cos/url"));
	}

	@Test
	public void licenseIsNotCheckedWithoutPod() throws IOException {
		// No PodDefinitionName is set here, so no licence is checked; compare podChecksLicence.
		assertEquals("200 OK", get("/cos/validateLicense?license=A,B"));
	}

	@Test
	public void urlsListsRegisteredServers() throws IOException {
		register("j3", "http://j3/eed");
		assertTrue(get("/cos/urls").contains("<configuration><id>j3</id><eedUrl>http://j3/eed</eedUrl></configuration>"));
	}

	@Test
	public void ticketsOnDefaultServer() throws IOException {
		register("j4", "http://j4/eed");
		put("/cos/default?serverName=j4");
		// substring(4) strips "200 "; the body "a=T1\nb=T2\n" splits into 2 lines because split
		// drops the trailing empty string.
		String[] lines = get("/cos/ticket?id=a&id=b&access=READ&access=MODIFY").substring(4).split("\n");
		assertEquals(2, lines.length);
		// Ids and accesses pair up by position: a with READ, b with MODIFY.
		assertTrue(lines[0].matches("a=\\S+") && lines[1].matches("b=\\S+"));
		// substring(2) strips "a=" or "b=" so that only the two tickets are compared.
		assertNotEquals(lines[0].substring(2), lines[1].substring(2));
		// Without an id the body is a single bare ticket, with no "id=" prefix and no newline.
		String read = get("/cos/ticket?access=READ");
		assertTrue(read.matches("200 \\S+"));
		assertNotEquals(read, get("/cos/ticket?access=MODIFY"));
	}

	@Test
	public void defaultServerIsReadBack() throws IOException {
		register("j5", "http://j5/eed");
		put("/cos/default?serverName=j5");
		assertEquals("200 j5", get("/cos/default"));
	}

	@Test
	public void setDefaultAnswersName() throws IOException {
		register("j6", "http://j6/eed");
		assertEquals("200 j6", put("/cos/default?serverName=j6"));
	}

	@Test
	public void registerReplacesSameId() throws IOException {
		assertEquals("200 OK", register("j7", "http://j7/old"));
		assertEquals("200 OK", register("j7", "http://j7/new"));
		assertEquals("200 http://j7/new", get("/cos/configurations/j7/url"));
	}

	@Test
	public void unregisterRemovesServerAndDefault() throws IOException {
		register("j8", "http://j8/eed");
		put("/cos/default?serverName=j8");
		// The delete answers with the name it removed.
		assertEquals("200 j8", delete("/cos/configurations/j8"));
		assertEquals(404, status(get("/cos/configurations/j8")));
		// Removing the default server also clears the default, which then reads back as an empty
		// body.
		assertEquals("200 ", get("/cos/default"));
	}

	@Test
	public void configurationsInXmlJsonAndDsJson() throws IOException {
		register("j9", "http://j9/eed");
		// The format follows the Accept header; both JSON types below must produce the same object
		// text.
		assertTrue(get("/cos/configurations", "Accept", "application/xml").contains("<id>j9</id><eedUrl>http://j9/eed</eedUrl>"));
		for (String type : new String[] {"application/json", "application/ds-json"})
			assertTrue(get("/cos/configurations", "Accept", type).contains("{\"id\":\"j9\",\"eedUrl\":\"http://j9/eed\""));
	}

	@Test
	public void configurationOfOneServer() throws IOException {
		register("j10", "http://j10/eed");
		assertTrue(get("/cos/configurations/j10", "Accept", "application/json").startsWith("200 {\"id\":\"j10\",\"eedUrl\":\"http://j10/eed\""));
	}

	@Test
	public void personIdIsStablePerUser() throws IOException {
		String alice = get("/cos/personResourceId");
		assertTrue(alice.matches("200 \\S+"));
		// The same user gets the same id on every call.
		assertEquals(alice, get("/cos/personResourceId"));
		// Signing in again on the same client replaces the session user with bob.
		signIn("bob");
		assertNotEquals(alice, get("/cos/personResourceId"));
	}

	@Test
	public void urlOfNamedServer() throws IOException {
		register("j12", "http://j12/eed");
		assertEquals("200 http://j12/eed", get("/cos/configurations/j12/url"));
	}

	@Test
	public void ticketsOnNamedServer() throws IOException {
		register("j13", "http://j13/eed");
		register("j13b", "http://j13b/eed");
		put("/cos/default?serverName=j13b");
		String named = get("/cos/configurations/j13/ticket?id=a&access=READ");
		// A ticket request with ids answers one "id=ticket" line per id, so even a single id ends
		// with a newline.
		assertTrue(named.matches("200 a=\\S+\n"));
		// The named server is j13 and the default server is j13b, so the same id and access must
		// still give a different ticket.
		assertNotEquals(named, get("/cos/ticket?id=a&access=READ"));
		assertTrue(get("/cos/configurations/j13/ticket?access=MODIFY").matches("200 \\S+"));
	}

	@Test
	public void userNameFromSession() throws IOException {
		assertEquals("200 alice", get("/username"));
		// A new client has no session cookie; /username then answers 200 with an empty name rather
		// than 403.
		client = HttpClients.createDefault();
		assertEquals("200 ", get("/username"));
	}

	@Test
	public void proxyTicketForService() throws IOException {
		String ticket = get("/proxyTicket?serviceUrl=http://service/x");
		assertTrue(ticket.matches("200 \\S+"));
		// Each call issues a fresh proxy ticket, even for the same service URL.
		assertNotEquals(ticket, get("/proxyTicket?serviceUrl=http://service/x"));
	}

	@Test
	public void exceptionResponsesCarryStackTrace() {
		// This test builds responses directly, with no HTTP involved.
		Exception boom = new IllegalStateException("boom");
		Response response = SMAEEPWebAPIException.getResponseWithStackTrace(boom, Status.CONFLICT);
		assertEquals(409, response.getStatus());
		String trace = (String) response.getEntity();
		// The entity is the full stack trace text, which begins with the exception's toString().
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(trace.contains("at " + getClass().getName() + ".exceptionResponsesCarryStackTrace"));
		// The exception's constructor must give the same entity as the static helper.
		assertEquals(trace, new SMAEEPWebAPIException(boom, Status.CONFLICT).getResponse().getEntity());
		// Without a status the response carries only the message, not the trace.
		assertEquals("boom", SMAEEPWebAPIException.getResponse(boom).getEntity());
	}

	@Test
	public void noSignInGives403() throws IOException {
		client = HttpClients.createDefault();
		// All three verbs must be refused the same way when there is no session.
		for (String answer : new String[] {get("/cos/url"), put("/cos/default?serverName=x"), delete("/cos/configurations/x")})
			assertTrue(answer.startsWith("403 ") && answer.endsWith(" Make sure user has logged into 3DSpace with valid credentials."));
	}

	@Test
	public void wrongTicketShapesGive400() throws IOException {
		register("j400", "http://j400/eed");
		// The first pass, "", checks /cos/ticket on the default server; the second pass checks the
		// named-server form.
		for (String server : new String[] {"", "/configurations/j400"}) {
			assertEquals("400 Invalid arguments or no parameters passed with the request.", get("/cos" + server + "/ticket"));
			// Two ids with one access is a count mismatch.
			assertEquals(400, status(get("/cos" + server + "/ticket?id=a&id=b&access=READ")));
			assertEquals("400 Invalid access value passed with the request", get("/cos" + server + "/ticket?access=WRITE"));
			// Two accesses without ids are refused, though a single access without ids is
			// accepted.
			assertEquals("400 Invalid number of access value passed with the request", get("/cos" + server + "/ticket?access=READ&access=READ"));
			// An id with no access is refused.
			assertEquals(400, status(get("/cos" + server + "/ticket?id=a")));
		}
	}

	@Test
	public void unknownNamesGive404() throws IOException {
		assertEquals("404 Invalid server name: nowhere", put("/cos/default?serverName=nowhere"));
		assertEquals("404 Invalid server name: nowhere", delete("/cos/configurations/nowhere"));
		assertEquals("404 Server nowhere cannot be found.", get("/cos/configurations/nowhere"));
		assertEquals(404, status(get("/cos/configurations/nowhere/url")));
	}

	/** Sets a cloud tenant whose MyApps file holds the given platforms. */
	protected void cloudTenant(String platforms) throws IOException {
		Path services = Files.createTempFile("myapps", ".json");
		// The file is deleted when the JVM exits; the properties are cleared by clearSettings().
		services.toFile().deleteOnExit();
		Files.write(services, ("{\"platforms\":[" + platforms + "]}").getBytes(StandardCharsets.UTF_8));
		// t1 selects the matching platform id in the file.
		System.setProperty("TENANT", "t1");
		// MyApps is looked up on this same server, at the servlet mapped in start().
		System.setProperty("MYAPPS_URL", base);
		System.setProperty("MYAPPS_SERVICES", services.toString());
	}

	@Test
	public void cloudTenantTakesEedUrlFromMyApps() throws IOException {
		// Only the server with this id takes its URL from MyApps; c2 below keeps its registered
		// URL.
		String eed = SMAExePlmServices.getEEDId();
		register(eed, "http://onpremise/eed");
		register("c2", "http://c2/eed");
		// Of the two platforms only t1 matches TENANT, and its SMAExeCloudNDB service supplies the
		// URL.
		cloudTenant("{\"id\":\"t0\"},{\"id\":\"t1\",\"services\":[{\"name\":\"other\",\"url\":\"https://x/\"},"
				+ "{\"name\":\"SMAExeCloudNDB\",\"url\":\"https://cloud:8443/sma/eed/\"}]}");
		put("/cos/default?serverName=" + eed);
		assertEquals("200 https://cloud:8443/sma/eed", get("/cos/url"));
		assertEquals("200 https://cloud:8443/sma/eed", get("/cos/configurations/" + eed + "/url"));
		assertEquals("200 http://c2/eed", get("/cos/configurations/c2/url"));
		String split = "\"proxyServerUrl\":\"https://cloud:8443/\",\"eedwsUri\":\"sma/eed\",\"fullCosUrl\":\"https://cloud:8443/sma/eed\"";
		assertTrue(get("/cos/configurations/" + eed, "Accept", "application/json").contains(split));
		assertTrue(get("/cos/configurations", "Accept", "application/json").contains(split));
		String urls = get("/cos/urls");
		assertTrue(urls.contains("<id>" + eed + "</id><eedUrl>https://cloud:8443/sma/eed</eedUrl>"));
		assertTrue(urls.contains("<id>c2</id><eedUrl>http://c2/eed</eedUrl>"));
		put("/cos/default?serverName=c2");
		assertEquals("200 http://c2/eed", get("/cos/url"));
		System.clearProperty("TENANT");
		// Once TENANT is cleared the stored on-premise URL returns, so the cloud URL was never
		// written back to the registry.
		assertTrue(get("/cos/configurations/" + eed).contains("<eedUrl>http://onpremise/eed</eedUrl></configuration>"));
	}

	@Test
	public void myAppsFailureKeepsOnPremiseValues() throws IOException {
		String eed = SMAExePlmServices.getEEDId();
		register(eed, "http://onpremise/eed");
		put("/cos/default?serverName=" + eed);
		// Neither file has a platform t1 with a service named exactly SMAExeCloudNDB: the first
		// has platform t2 and a lower-case name, the second has t1 with another service.
		for (String platforms : new String[] {"{\"id\":\"t2\",\"services\":[{\"name\":\"smaexecloudndb\",\"url\":\"https://t2/\"}]}",
				"{\"id\":\"t1\",\"services\":[{\"name\":\"other\",\"url\":\"https://t1/\"}]}"}) {
			cloudTenant(platforms);
			assertEquals("200 http://onpremise/eed", get("/cos/url"));
			assertEquals("200 http://onpremise/eed", get("/cos/configurations/" + eed + "/url"));
			assertTrue(get("/cos/urls").contains("<eedUrl>http://onpremise/eed</eedUrl>"));
			// No https fullCosUrl may appear in the JSON when the MyApps lookup fails.
			assertFalse(get("/cos/configurations", "Accept", "application/json").contains("fullCosUrl\":\"https"));
		}
	}

	@Test
	public void podChecksCsrfToken() throws IOException {
		register("p1", "http://p1/eed");
		register("p2", "http://p2/eed");
		put("/cos/default?serverName=p1");
		// Pod mode makes every changing call require the session's CSRF token.
		System.setProperty("PodDefinitionName", "pod1");
		assertEquals(403, status(put("/cos/default?serverName=p2")));
		assertEquals(403, status(put("/cos/default?serverName=p2", "ENO_CSRF_TOKEN", "forged")));
		assertEquals(403, status(delete("/cos/configurations/p2")));
		assertEquals(403, status(register("p3", "http://p3/eed")));
		// The refused calls changed nothing: p1 is still the default, p2 still exists and p3 was
		// never added.
		assertEquals("200 p1", get("/cos/default"));
		assertEquals("200 http://p2/eed", get("/cos/configurations/p2/url"));
		assertEquals(404, status(get("/cos/configurations/p3/url")));
		// csrfToken was captured by send() from earlier responses in this same session.
		assertEquals("200 p2", put("/cos/default?serverName=p2", "ENO_CSRF_TOKEN", csrfToken));
		assertEquals("200 OK", register("p3", "http://p3/eed", "ENO_CSRF_TOKEN", csrfToken));
		assertEquals("200 p3", delete("/cos/configurations/p3", "ENO_CSRF_TOKEN", csrfToken));
	}

	@Test
	public void podChecksLicence() throws IOException {
		System.setProperty("PodDefinitionName", "pod1");
		// In pod mode the licence is checked, and here it is refused.
		assertEquals("403 Make sure user has logged into 3DSpace with valid license for the COS Administration App",
				get("/cos/validateLicense?license=A,B"));
	}

	protected static int status(String answer) {
		// The first three characters are the status, e.g. "404 Server nowhere cannot be found."
		// gives 404.
		return Integer.parseInt(answer.substring(0, 3));
	}
}
