/*
 * Publishes the COS resource class and the CAS-session resource class under the
 * /resources/eepservices path by listing both from getServices.
 */
package com.lanvebex.smaeep.api.services;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

//Declares all "APIs" that should be registered.
@ApplicationPath("/resources/eepservices")
public class SMAEEPRegisterAPIs extends ModelerBase
{
	public SMAEEPRegisterAPIs() {
		super();
	}

	@Override
	public Class<?>[] getServices() {
        return new Class[] {
        		SMACOSServiceAPI.class,
        		SMAEEPServiceAPI.class
        };
	}
	
}
