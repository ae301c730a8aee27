/*
 * Checks the CSRF header and feature licenses for a request. Both checks run only when the
 * PodDefinitionName environment property is non-empty; otherwise both pass.
 */
package com.lanvebex.smaeep.api.common;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.enovia.e6wv2.foundation.util.LicenseUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SMAEEPServiceValidate {
	public SMAEEPServiceValidate() {
	}

	/**
	 * The token is read from the ENO_CSRF_TOKEN request header. A FoundationException from
	 * validation is rethrown as a MatrixException without its message.
	 */
	public static void verifyCSRF(Context context, HttpServletRequest iRequest) throws MatrixException {
		CSRFToken csrfToken = new CSRFToken();
		csrfToken.setName("ENO_CSRF_TOKEN");
		csrfToken.setValue(iRequest.getHeader("ENO_CSRF_TOKEN"));
		try {
			String sPodName = PropertyUtil.getEnvironmentProperty(context, "PodDefinitionName");
			if (null != sPodName && sPodName.length() > 0)
				ContextUtil.validateCSRFKey(context, iRequest, csrfToken);
		} catch (FoundationException ex) {
			throw new MatrixException();
		}
	}

	/**
	 * Returns "OK" or "KO" instead of throwing. iFeaturesToCheck is a comma-separated feature
	 * list, and any exception during the check counts as no license.
	 */
	public static String verifyLicense(Context context, String iFeaturesToCheck, HttpServletRequest iRequest) {
		String rResult = "OK";
		boolean resultHasLicense = true;

		try {
			String sPodName = PropertyUtil.getEnvironmentProperty(context, "PodDefinitionName");
			if (null != sPodName && sPodName.length() > 0) {
				resultHasLicense = LicenseUtil.hasLicense(context, iFeaturesToCheck.split(","), iRequest);
			}
		} catch (Exception e) {
			resultHasLicense = false;
		}

		if (!resultHasLicense) {
			rResult = "KO";
		}

		return rResult;
	}
}
