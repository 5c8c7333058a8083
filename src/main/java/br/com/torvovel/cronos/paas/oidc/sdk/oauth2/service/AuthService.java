/*
 * JAX-RS endpoints at the root path for login, the OAuth2 callback and logout. login and
 * oauth2/callback are @Secured, so OidcAuthenticationFilter runs first and their bodies run only
 * for an authenticated request; logout only clears the local session.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.service;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.AuthConfig;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.annotation.Secured;
import br.com.torvovel.cronos.paas.util.Logger;
import br.com.torvovel.cronos.paas.util.Validator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;

@Path("/")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class AuthService {
	
	private Logger logger = Logger.getLogger(AuthService.class);

	@Context
	private HttpServletRequest httpServletRequest;

	@GET
	@Path("login")
	@Produces({ MediaType.APPLICATION_JSON })
	@Secured
	public Response doLogin() throws URISyntaxException {
		// After login, a configured default URI gets a 303 to it; otherwise an empty 200 is
		// returned.
		if (!Validator.isNullOrEmpty(AuthConfig.DEFAULT_REDIRECT_URI)) {
			return Response.status(Response.Status.SEE_OTHER).location(new URI(AuthConfig.DEFAULT_REDIRECT_URI)).build();
		}

		return Response.ok().build();
	}

	@GET
	@Path("oauth2/callback")
	@Produces({ MediaType.APPLICATION_JSON })
	@Secured
	public Response doOAuthCodeCallback() {
		// The filter normally answers the callback with a redirect; this body runs only when the
		// user is already authenticated.
		return Response.ok().build();
	}

	@GET
	@Path("logout")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response doLogout() {
		logger.debug("Cleaning up Relying Party session.");
		try {
			HttpSession httpSession = httpServletRequest.getSession();
			if (httpSession != null) {
				// The attribute is cleared before invalidate, which drops the whole session; the
				// pre-matching filter then finds no user on the next request.
				httpSession.setAttribute("oidcUser", null);
				httpSession.invalidate();
			}
			return Response.ok().build();
		} catch (Exception exception) {
			// Any failure, such as invalidating a session that is already invalid, becomes a
			// WebApplicationException, which JAX-RS answers with a 500.
			throw new WebApplicationException(exception);
		}
	}
}
