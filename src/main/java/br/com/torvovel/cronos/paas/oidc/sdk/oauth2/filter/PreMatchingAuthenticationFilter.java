/*
 * Runs before resource matching on every request, not just @Secured ones. It copies the session's
 * "oidcUser" into an OidcSecurityContext when OAuth2Lib accepts it, so OidcAuthenticationFilter
 * lets the request through and resources such as UserInfoService see the principal.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.filter;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;
import br.com.torvovel.cronos.paas.util.Logger;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

@Provider
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class PreMatchingAuthenticationFilter implements ContainerRequestFilter {

	private Logger logger = Logger.getLogger(PreMatchingAuthenticationFilter.class);

	@Context
	private HttpServletRequest httpServletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		logger.debug("[PreMatching Authentication Filter]");

		// getSession() creates a session when none exists, so every request through here has one.
		HttpSession session = httpServletRequest.getSession();
		OidcUser oidcUser = (OidcUser) session.getAttribute("oidcUser");
		// When the stored value is rejected, the container's context stays and the @Secured filter
		// starts or continues the flow.
		if (OAuth2Lib.isAuthenticated(oidcUser)) {
			requestContext.setSecurityContext(new OidcSecurityContext(oidcUser));
		}
	}
}
