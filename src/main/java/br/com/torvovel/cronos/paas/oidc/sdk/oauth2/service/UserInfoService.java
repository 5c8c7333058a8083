/*
 * Serves GET /userinfo as a JSON string: "{}" when the principal set by the pre-matching filter is
 * not authenticated, otherwise the body returned by the UAA userinfo endpoint. The upstream call
 * goes through WebTargetFactory, so the caller's access token travels as a Bearer header. The
 * resource is not @Secured, so an anonymous caller gets "{}" instead of a login redirect.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.service;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.AuthConfig;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.client.WebTargetFactory;
import br.com.torvovel.cronos.paas.util.Logger;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriBuilder;

@Path("/userinfo")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class UserInfoService {

	private Logger logger = Logger.getLogger(UserInfoService.class);

	@Context
	private SecurityContext securityContext;

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get() {
		logger.debug("Accessando /userinfo");
		try {
			String userinfo = "{}";
			// A null principal is passed through as null; a principal of another type fails the
			// cast and is wrapped below.
			if (OAuth2Lib.isAuthenticated((OidcUser) securityContext.getUserPrincipal())) {
				userinfo = this.getUAAUserInfo();
			}
			return Response.ok(userinfo).build();
		} catch (Exception exception) {
			throw new WebApplicationException(exception);
		}
	}

	private String getUAAUserInfo() {
		// path appends a segment, so a base of /uaa becomes /uaa/userinfo.
		UriBuilder uriResourceServerBase = UriBuilder.fromUri(AuthConfig.UAA_ENDPOINT_BASE_URI);

		WebTargetFactory factory = WebTargetFactory.getInstance();
		WebTarget target = factory.getWebTarget(securityContext, uriResourceServerBase.path("userinfo").build());

		// get(String.class) throws for a non-success status, and get() wraps that in a new
		// WebApplicationException.
		return target.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
	}
}
