// Replacement for the COS server registry's list of server configurations.
package com.lanvebex.smaslm.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class SMAExeCOSConfigurations {
	@XmlElement(name = "configuration")
	private List<SMAExeCOSConfiguration> configurations = new ArrayList<>();

	public void add(SMAExeCOSConfiguration configuration) {
		configurations.add(configuration);
	}

	public Iterator<SMAExeCOSConfiguration> iterator() {
		return configurations.iterator();
	}
}
