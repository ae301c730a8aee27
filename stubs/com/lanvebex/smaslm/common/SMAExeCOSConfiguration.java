// Replacement for the COS server registry's configuration of one server, with only the fields the callers use.
package com.lanvebex.smaslm.common;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SMAExeCOSConfiguration {
	private static JAXBContext jaxbContext;

	private String id;
	private String eedUrl;
	private String proxyServerUrl;
	private String eedwsUri;
	private String fullCosUrl;

	public String getId() {
		return id;
	}

	public String getEedUrl() {
		return eedUrl;
	}

	public void setEedUrl(String eedUrl) {
		this.eedUrl = eedUrl;
	}

	public void setProxyServerUrl(String proxyServerUrl) {
		this.proxyServerUrl = proxyServerUrl;
	}

	public void setEedwsUri(String eedwsUri) {
		this.eedwsUri = eedwsUri;
	}

	public void setFullCosUrl(String fullCosUrl) {
		this.fullCosUrl = fullCosUrl;
	}

	public String toXml(boolean formatted, boolean fragment) throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
		StringWriter xml = new StringWriter();
		marshaller.marshal(this, xml);
		return xml.toString();
	}

	public static SMAExeCOSConfiguration fromXml(String xml) throws JAXBException {
		return (SMAExeCOSConfiguration) context().createUnmarshaller().unmarshal(new StringReader(xml));
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (jaxbContext == null)
			jaxbContext = JAXBContext.newInstance(SMAExeCOSConfiguration.class);
		return jaxbContext;
	}
}
