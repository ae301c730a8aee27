// Replacement for the MyApps service: to a request whose ticket is a proxy ticket issued for exactly this URL,
// it answers the platforms/services JSON of the file named by the MYAPPS_SERVICES property.
package com.lanvebex.platform.myapps;

import com.lanvebex.platform.signin.SignInFilter;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/resources/AppsMngt/api/v1/services")
public class MyAppsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!SignInFilter.ProxyTickets.redeem(request.getParameter("ticket"), request.getRequestURL().toString())) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String services = PropertyUtil.getEnvironmentProperty(null, "MYAPPS_SERVICES");
		if (services == null || !new File(services).isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/json");
		Files.copy(new File(services).toPath(), response.getOutputStream());
	}
}
