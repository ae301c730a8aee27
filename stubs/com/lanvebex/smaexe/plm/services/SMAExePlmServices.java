// Replacement for the COS server registry: keeps the registered configurations and the default server in memory,
// hands out tickets derived from user, server, access and object id, and a stable Person id per user.
// Each read returns fresh objects, so callers never change what is stored.
package com.lanvebex.smaexe.plm.services;

import com.lanvebex.smaslm.common.SMAExeCOSConfiguration;
import com.lanvebex.smaslm.common.SMAExeCOSConfigurations;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import matrix.db.Context;

public class SMAExePlmServices {
	/** Id of the platform's own COS server. */
	private static final String EED_ID = "PlatformEED";
	/** Registered configurations as XML, by server id. */
	private static final Map<String, String> SERVERS = new LinkedHashMap<>();
	private static String defaultServerName = "";

	public static String getEEDId() {
		return EED_ID;
	}

	public static synchronized void registerServer(Context context, String xml) throws JAXBException {
		SERVERS.put(SMAExeCOSConfiguration.fromXml(xml).getId(), xml);
	}

	public static synchronized String removeServer(Context context, String serverName) {
		if (SERVERS.remove(serverName) == null)
			return null;
		if (serverName.equals(defaultServerName))
			defaultServerName = "";
		return serverName;
	}

	public static synchronized String setDefaultServerName(Context context, String serverName) {
		if (!SERVERS.containsKey(serverName))
			return null;
		return defaultServerName = serverName;
	}

	public static synchronized String getDefaultServerName(Context context) {
		return defaultServerName;
	}

	public static synchronized SMAExeCOSConfiguration getServerConfig(Context context, String serverName) throws JAXBException {
		String xml = SERVERS.get(serverName);
		return xml == null ? null : SMAExeCOSConfiguration.fromXml(xml);
	}

	public static synchronized SMAExeCOSConfigurations getCacheConfigs(Context context) throws JAXBException {
		SMAExeCOSConfigurations configurations = new SMAExeCOSConfigurations();
		for (String xml : SERVERS.values())
			configurations.add(SMAExeCOSConfiguration.fromXml(xml));
		return configurations;
	}

	public static SMAExeCOSConfigurations getCOSUrls(Context context) throws JAXBException {
		return getCacheConfigs(context);
	}

	public static String getCOSUrl(Context context) throws JAXBException {
		return getCOSUrl(context, getDefaultServerName(context));
	}

	public static String getCOSUrl(Context context, String serverName) throws JAXBException {
		SMAExeCOSConfiguration configuration = getServerConfig(context, serverName);
		return configuration == null ? null : configuration.getEedUrl();
	}

	public static String getTicket(Context context, String access) throws Exception {
		return getTicket(context, access, getDefaultServerName(context));
	}

	public static String getTicket(Context context, String access, String serverName) throws Exception {
		return ticket(context, access, serverName, "");
	}

	public static String getTicketUsingM1Ids(String[] ids, String[] access, Context context) throws Exception {
		return getTicketUsingM1Ids(ids, access, context, getDefaultServerName(context));
	}

	/** One "id=ticket" line per id; ids and accesses pair up by position. */
	public static String getTicketUsingM1Ids(String[] ids, String[] access, Context context, String serverName) throws Exception {
		StringBuilder tickets = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
			tickets.append(ids[i]).append('=').append(ticket(context, access[i], serverName, ids[i])).append('\n');
		return tickets.toString();
	}

	public static String getDomainObjectIdByPerson(Context context) {
		return uuid("Person", context.getUser());
	}

	private static synchronized String ticket(Context context, String access, String serverName, String id) throws Exception {
		if (!SERVERS.containsKey(serverName))
			throw new Exception("Unknown COS server: " + serverName);
		if (!"READ".equalsIgnoreCase(access) && !"MODIFY".equalsIgnoreCase(access))
			throw new Exception("Invalid access: " + access);
		return uuid(context.getUser(), serverName, access.toUpperCase(), id);
	}

	private static String uuid(String... parts) {
		return UUID.nameUUIDFromBytes(String.join("\n", parts).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
