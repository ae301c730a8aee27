/*
 * Resolves the URL of the service named smaexecloudndb for the current tenant and applies it to
 * the COS URLs or configurations that SMAExePlmServices returns. Each public method starts from
 * those on-premise values and replaces them only when the context has a real tenant (not null, not
 * empty, not "OnPremise"), and only for the entry whose server id equals
 * SMAExePlmServices.getEEDId(). The replacement comes from retrieveServiceURL, which calls the
 * MYAPPS_URL services API with a CAS proxy grant taken from the HTTP session. Any lookup failure
 * is printed and the on-premise value is kept.
 */
package com.lanvebex.smaeep.api.common;

import com.lanvebex.smaexe.plm.services.SMAExePlmServices;
import com.lanvebex.smaslm.common.SMAExeCOSConfiguration;
import com.lanvebex.smaslm.common.SMAExeCOSConfigurations;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public class SMAEEPMyAppsService {
	/**
	 * Compared without regard to case against each service's "name" field under the matching
	 * platform in the services JSON.
	 */
	private static final String SMAEXE_SERVICE_NAME = "smaexecloudndb";

	/**
	 * Returns the on-premise URL unless the tenant is a real one and the default server name
	 * equals the EED id, in which case the looked-up URL is returned instead.
	 */
	public String getCOSServiceUrl(HttpServletRequest iRequest, Context context) throws Exception {
		// On-Premise environment
		String sCosUrl = SMAExePlmServices.getCOSUrl(context);
		
		String sTenant = context.getTenant();
		
		// A null, empty or "OnPremise" tenant in any letter case skips the lookup, so on-premise
		// installs never touch the session or the network.
		if (sTenant != null && sTenant.length() > 0 && !sTenant.equalsIgnoreCase("OnPremise")) {
			// Only if local is referenced as THE EEP to associate with.
			if(SMAExePlmServices.getDefaultServerName(context).equals(SMAExePlmServices.getEEDId())){
				try {
					// getSession(false) does not create a session, so the lookup needs an existing
					// one that holds the CAS assertion. If the lookup throws, the on-premise URL
					// from above is returned.
					sCosUrl = retrieveServiceURL(iRequest.getSession(false), context, SMAEXE_SERVICE_NAME, sTenant);
				} catch (Exception e) {
					System.out.println(
							"getCOSServiceUrl swallowing retrieveServiceURL execption: " + e.toString());
				}
			}
		}
		return sCosUrl;
	}

	/**
	 * Same rule as the two-argument form, except that the caller's iServerId, not the default
	 * server name, is compared to the EED id.
	 */
	public String getCOSServiceUrl(HttpServletRequest iRequest, Context context, String iServerId) throws Exception {
		// On-Premise
		String sCosUrl = SMAExePlmServices.getCOSUrl(context,iServerId);
		String sTenant = context.getTenant();
		
		if (sTenant != null && sTenant.length() > 0 && !sTenant.equalsIgnoreCase("OnPremise")) { 
			if(iServerId.equals(SMAExePlmServices.getEEDId())){
				try {
					sCosUrl = retrieveServiceURL(iRequest.getSession(false), context, SMAEXE_SERVICE_NAME, sTenant);
				} catch (Exception e) {
					System.out.println(
							"getCOSServiceUrl swallowing retrieveServiceURL execption: " + e.toString());
				}
			}
		}
		return sCosUrl;
	}

	/**
	 * Returns every on-premise configuration, and sets the looked-up URL as the EED URL only on
	 * entries whose id equals the EED id.
	 */
	public SMAExeCOSConfigurations getCOSServiceUrls(HttpServletRequest iRequest, Context context)
			throws Exception {
		SMAExeCOSConfiguration sExeCosConfiguration = null;
		SMAExeCOSConfigurations sExeCosConfigurations;
		// On-Premise environment
		sExeCosConfigurations = SMAExePlmServices.getCOSUrls(context);

		String sTenant = context.getTenant();

		if (sTenant != null && sTenant.length() > 0 && !sTenant.equalsIgnoreCase("OnPremise")) {

			String sCosUrl = null;

			try {
				// Only if local is referenced as THE EEP to associate with.
				sCosUrl = retrieveServiceURL(iRequest.getSession(false), context, SMAEXE_SERVICE_NAME, sTenant);

				// The lookup runs once, before this loop. If it throws, no entry is changed.
				Iterator<SMAExeCOSConfiguration> iterator = sExeCosConfigurations.iterator();
				while (iterator.hasNext()) {
					sExeCosConfiguration = iterator.next();
					if (SMAExePlmServices.getEEDId().equals(sExeCosConfiguration.getId()))
						sExeCosConfiguration.setEedUrl(sCosUrl);
				}

			} catch (Exception e) {
				System.out.println("getCOSServiceUrls swallowing execption: " + e.toString());
			}

		}
		return sExeCosConfigurations;
	}
	
	/**
	 * Like getCOSServiceUrls, but starts from the cached configurations and splits the looked-up
	 * URL into a server root and a path.
	 */
	public SMAExeCOSConfigurations getCOSServiceConfigs(HttpServletRequest iRequest, Context context)
			throws Exception {
		SMAExeCOSConfiguration sExeCosConfiguration = null;
		SMAExeCOSConfigurations sExeCosConfigurations;
		// On-Premise environment
		sExeCosConfigurations = SMAExePlmServices.getCacheConfigs(context);

		String sTenant = context.getTenant();

		if (sTenant != null && sTenant.length() > 0 && !sTenant.equalsIgnoreCase("OnPremise")) {

			String sCosUrl = null;

			try {
				// Only if local is referenced as THE EEP to associate with.
				sCosUrl = retrieveServiceURL(iRequest.getSession(false), context, SMAEXE_SERVICE_NAME, sTenant);

				Iterator<SMAExeCOSConfiguration> iterator = sExeCosConfigurations.iterator();
				while (iterator.hasNext()) {
					sExeCosConfiguration = iterator.next();
					if (SMAExePlmServices.getEEDId().equals(sExeCosConfiguration.getId())) {						
						URL sCosUrlDecomposed = new URL(sCosUrl);
						String serverUrl = sCosUrlDecomposed.getProtocol() + "://" + sCosUrlDecomposed.getAuthority();
						if (!serverUrl.trim().endsWith("/"))
							serverUrl += "/";
						String eedwsUri = sCosUrlDecomposed.getPath();
						if (eedwsUri.trim().startsWith("/"))
							eedwsUri = eedwsUri.substring("/".length());
						sExeCosConfiguration.setProxyServerUrl(serverUrl);
						sExeCosConfiguration.setEedwsUri(eedwsUri);
						sExeCosConfiguration.setFullCosUrl(sCosUrl);
					}
				}

			} catch (Exception e) {
				System.out.println("getCOSServiceConfigs swallowing execption: " + e.toString());
			}

		}
		return sExeCosConfigurations;
	}
	/**
	 * Returns the on-premise configuration for iServerId. It is changed only when that id is the
	 * EED id and the tenant is a real one.
	 */
	public SMAExeCOSConfiguration getCOSServiceConfigByServer(HttpServletRequest iRequest, Context context, String iServerId)
			throws Exception {
		SMAExeCOSConfiguration sExeCosConfiguration = null;
		// On-Premise environment
		sExeCosConfiguration = SMAExePlmServices.getServerConfig(context, iServerId);

		String sTenant = context.getTenant();

		if (sTenant != null && sTenant.length() > 0 && !sTenant.equalsIgnoreCase("OnPremise")) {			
			// Only if local is referenced as THE EEP to associate with.
			if(iServerId.equals(SMAExePlmServices.getEEDId())){		
				String sCosUrl = null;

				try {
					sCosUrl = retrieveServiceURL(iRequest.getSession(false), context, SMAEXE_SERVICE_NAME, sTenant);
					URL sCosUrlDecomposed = new URL(sCosUrl);
					String serverUrl = sCosUrlDecomposed.getProtocol() + "://" + sCosUrlDecomposed.getAuthority();
					if (!serverUrl.trim().endsWith("/"))
						serverUrl += "/";
					String eedwsUri = sCosUrlDecomposed.getPath();
					if (eedwsUri.trim().startsWith("/"))
						eedwsUri = eedwsUri.substring("/".length());
					sExeCosConfiguration.setProxyServerUrl(serverUrl);
					sExeCosConfiguration.setEedwsUri(eedwsUri);
					sExeCosConfiguration.setFullCosUrl(sCosUrl);				
				} catch (Exception e) {
					System.out.println("getCOSServiceConfigByServer swallowing execption: " + e.toString());
				}
			}

		}
		return sExeCosConfiguration;
	}

	/**
	 * Sends a GET to MYAPPS_URL plus "/resources/AppsMngt/api/v1/services" and reads the
	 * "platforms" array. It takes the first platform whose "id" equals the tenant, then the first
	 * service in it whose name matches. It returns that service's url without a trailing slash, or
	 * throws.
	 */
	private String retrieveServiceURL(HttpSession iSession, Context context, String iServiceName, String iTenantName)
			throws Exception {

		String sServiceURL = null;

		String cTenantName = iTenantName;
		// A null or empty tenant is matched as the platform id "OnPremise".
		if (cTenantName == null || cTenantName.isEmpty()) {
			cTenantName = "OnPremise";
		}

		String myAppsUrl = PropertyUtil.getEnvironmentProperty(context, "MYAPPS_URL");
		StringBuilder urlSB = new StringBuilder();
		urlSB.append(myAppsUrl).append("/resources/AppsMngt/api/v1/services");

		// Get CAS Connector/Proxy
		Assertion assertion = (Assertion) iSession.getAttribute("_const_cas_assertion_");
		AttributePrincipal principal = assertion.getPrincipal();

		// The proxy grant is requested for the bare services URL, before the ticket query
		// parameter is appended.
		String proxyTicket = principal.getProxyTicketFor(urlSB.toString());
		urlSB.append("?ticket=").append(proxyTicket);

		String apiUrl = urlSB.toString();

		// Connect
		HttpGet httpGet = new HttpGet(apiUrl);
		httpGet.setHeader("Accept", "application/json");
		httpGet.setHeader("charset", "UTF-8");

		// Try-with-resources closes both the response and the client, including when the exception
		// below is thrown.
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(httpGet)) {
			int responseCode = response.getStatusLine().getStatusCode();
			String contentType = null;
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			if (contentTypeHeader != null) {
				contentType = contentTypeHeader.getValue();
			}

			// Prepare to read results
			InputStream inputStream = response.getEntity().getContent();

			// Only a 200 response with a JSON content type is parsed. Any other response falls
			// through to the exception, which carries the status code.
			if (responseCode == HttpStatus.SC_OK && inputStream != null && contentType != null
					&& contentType.contains("application/json")) {
				JsonReader jsonReader = Json.createReader(inputStream);
				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();

				// Parsing results
				JsonArray jsonArray = jsonObject.getJsonArray("platforms");

				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject platform = jsonArray.getJsonObject(i);
						String platformId = platform.getString("id");
						// Filter on tenant
						if (platformId.equals(cTenantName)) {
							JsonArray services = platform.getJsonArray("services");
							if (services != null) {
								for (int j = 0; j < services.size(); j++) {
									JsonObject service = services.getJsonObject(j);
									if (service.getString("name").equalsIgnoreCase(iServiceName)) {
										sServiceURL = service.getString("url");
										if (sServiceURL.endsWith("/")) {
											sServiceURL = sServiceURL.substring(0, sServiceURL.length() - 1);
										}
										break;
									}
								}
							}
							break;
						}
					}
				}
			}
			// A missing or empty URL, a non-200 response or a non-JSON body all end up in this
			// exception.
			if (sServiceURL != null && sServiceURL.length() > 0) {
				return sServiceURL;
			} else {
				throw new Exception("SMAEEPMyAppsService retrieveServiceURL failed to find service name URL: "
						+ iServiceName + " with tenant " + cTenantName + " and return code " + responseCode);
			}
		}
	}

}
