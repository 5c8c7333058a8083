/*
 * Authenticates requests to @Secured resources through the OpenID Connect authorization code flow,
 * unless the pre-matching filter has already installed an authenticated OidcSecurityContext from
 * the session. Otherwise one of three branches runs: an IdP error becomes a 500, a callback
 * carrying a code is exchanged for tokens that are then verified and turned into a session user,
 * and any other request starts the flow by redirecting to the authorization endpoint. Each branch
 * aborts the request or throws, so an unauthenticated request never reaches the resource method.
 * The session attribute "oidcUser" links the redirect, the callback and later requests.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.filter;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.AuthConfig;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.annotation.Secured;
import br.com.torvovel.cronos.paas.util.Logger;
import br.com.torvovel.cronos.paas.util.Validator;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.minidev.json.JSONObject;

@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class OidcAuthenticationFilter implements ContainerRequestFilter {

	private Logger logger = Logger.getLogger(OidcAuthenticationFilter.class);

	// Access HTTP context.
	@Context
	private UriInfo uriInfo;
	@Context
	private HttpServletRequest httpServletRequest;
	@Context
	private HttpServletResponse httpServletResponse;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Authenticated requests pass through untouched.
		if (!isAuthenticated(requestContext)) {
			attemptAuthentication(requestContext);
		}
	}

	private boolean isAuthenticated(ContainerRequestContext requestContext) {
		SecurityContext securityContext = requestContext.getSecurityContext();
		// Only an OidcSecurityContext counts; a container context of any other type returns false,
		// even if it has a principal.
		return securityContext != null && securityContext instanceof OidcSecurityContext
				? OAuth2Lib.isAuthenticated((OidcUser) securityContext.getUserPrincipal()) : false;
	}

	private void attemptAuthentication(ContainerRequestContext requestContext) throws IOException {
		// The error check comes first, so an IdP error sent to the callback path is reported
		// rather than treated as a code.
		if (!Validator.isNullOrEmpty(httpServletRequest.getParameter("error"))) {
			logger.debug(String.format("Tratando request com erro: %s", httpServletRequest.getParameter("error")));
			handleError(requestContext);
		} else if (uriInfo.getPath().endsWith("oauth2/callback")
				&& !Validator.isNullOrEmpty(httpServletRequest.getParameter("code"))) {
			logger.debug("Tratando \"Authorization Server\" response CODE para obtenção de um ACCESS_TOKEN.");
			handleAuthorizationCodeResponse(requestContext);
		} else {
			logger.debug("Inicializando \"OpenID Connect Authorization Flow\".");
			handleAuthorizationRequest(requestContext);
		}
	}

	private void handleAuthorizationRequest(ContainerRequestContext requestContext) throws IOException {
		OidcUser user = new OidcUser();
		// getRequestURL drops the query string, so the later redirect back returns to the path
		// only.
		user.originalUrl = httpServletRequest.getRequestURL().toString();

		HttpSession session = httpServletRequest.getSession();
		// The same object goes to composeAuthzRequestURL and is read back in the callback, where
		// its nonce is compared.
		session.setAttribute("oidcUser", user);

		try {
			// A 303 makes the browser follow the authorization URL with GET.
			requestContext.abortWith(Response.status(Response.Status.SEE_OTHER)
					.location(new URI(OAuth2Lib.composeAuthzRequestURL(user).toString())).build());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	// Process the response sent by the Authorization Server (IdP).
	private void handleAuthorizationCodeResponse(ContainerRequestContext requestContext) throws IOException {
		HttpSession session = httpServletRequest.getSession();
		OidcUser user = (OidcUser) session.getAttribute("oidcUser");
		// Without a session user, for example when the callback arrives in a new session, the
		// fallback target becomes the callback URL itself.
		if (user == null) {
			user = new OidcUser();
			user.originalUrl = httpServletRequest.getRequestURL().toString();
		}

		// An empty userId means the code has not been processed yet; a repeated callback for a
		// user already logged in skips the exchange and only redirects.
		if (user.userId == null || user.userId.length() == 0) {
			// 1. Parse the authorisation code grant
			AuthorizationSuccessResponse authzSuccess = OAuth2Lib.parseAuthenticationRequest(httpServletRequest);
			AuthorizationCode code = authzSuccess.getAuthorizationCode();

			// 2. Get access token
			TokenResponse tokenResponse = OAuth2Lib.getAccessToken(code);
			AccessTokenResponse tokenSuccess = (AccessTokenResponse) tokenResponse;
			OIDCTokens oidcTokens = (OIDCTokens) tokenSuccess.getTokens();
			BearerAccessToken accessToken = (BearerAccessToken) oidcTokens.getAccessToken();
			RefreshToken refreshToken = oidcTokens.getRefreshToken();
			JWT idToken = oidcTokens.getIDToken();

			// 3. Validate JWT Token Signature and nonce.
			SignedJWT signedJWTToken = OAuth2Lib.getSignedToken(tokenResponse);
			JSONObject tokenKey = OAuth2Lib.getTokenKey(accessToken);
			// A missing or unverified token ends with 403 before the session user is touched.
			if (signedJWTToken == null || !OAuth2Lib.verifySignedToken(signedJWTToken, tokenKey)) {
				requestContext.abortWith(
						Response.status(Response.Status.FORBIDDEN).entity("Invalid Id Token signature").build());
				return;
			}
			// Compares the nonce kept in the session user with the nonce claim of the signed
			// token.
			if (!user.nonce.getValue().equals(signedJWTToken.getPayload().toJSONObject().get("nonce"))) {
				throw new RuntimeException(Messages.get().ERROR_INVALID_NONCE);
			}

			// 4. Get UserInfo.
			JSONObject userInfo = OAuth2Lib.getUserInfo(accessToken);
			user.userInfo = userInfo;
			// user_id and user_name must be present, since toString on a missing value throws; the
			// name fields default to "".
			user.userId = userInfo.get("user_id").toString();
			user.userName = userInfo.get("user_name").toString();
			user.name = userInfo.get("name") != null ? userInfo.get("name").toString() : "";
			user.givenName = userInfo.get("given_name") != null ? userInfo.get("given_name").toString() : "";
			user.familyName = userInfo.get("family_name") != null ? userInfo.get("family_name").toString() : "";
			user.accessToken = accessToken;
			user.refreshToken = refreshToken;
			user.idToken = idToken;

			requestContext.setSecurityContext(new OidcSecurityContext(user));
			// Later requests rely on this session attribute, which the pre-matching filter reads.
			session.setAttribute("oidcUser", user);
			// Gives the session a new identifier after login, keeping its attributes, so the
			// identifier issued before login no longer refers to the authenticated session.
			httpServletRequest.changeSessionId();
		}

		try {
			// A non-empty DEFAULT_REDIRECT_URI wins; otherwise, if it is empty and originalUrl is
			// /app/api/login, the browser returns to /app/api/login, where the pre-matching filter
			// now finds the user.
			String redirectURI = !Validator.isNullOrEmpty(AuthConfig.DEFAULT_REDIRECT_URI)
					? AuthConfig.DEFAULT_REDIRECT_URI : user.originalUrl;
			requestContext.abortWith(
					Response.status(Response.Status.SEE_OTHER).location(new URI(redirectURI)).build());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private void handleError(ContainerRequestContext requestContext) {
		String error = httpServletRequest.getParameter("error");
		String errorDescription = httpServletRequest.getParameter("error_description");
		// Missing parameters are null and appear as "null" in the message.
		String errorURI = httpServletRequest.getParameter("error_uri");

		requestContext.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(String.format("Authorization Endpoint Error: %s - %s - %s", error, errorDescription, errorURI))
				.build());
		return;
	}

}
