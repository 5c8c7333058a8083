/*
 * Completes the OIDC authorization-code login on the browser's return from the provider, using the
 * OidcUser already stored in the session under "oidcUser". While that user has no userId, it
 * parses the authorization response and exchanges the code for tokens. It then checks the signed
 * token against the published key and the token's nonce against the stored one, and fills the user
 * from the userinfo call. After login the session id is changed and the browser is redirected to
 * the user's originalUrl; an already logged-in user is redirected there at once.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.servlet;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import net.minidev.json.JSONObject;

public class OidcCallbackServlet extends HttpServlet {
	
	private static final long serialVersionUID = -696840155622416565L;

	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		
		HttpSession session = req.getSession();		
		OidcUser user = (OidcUser)session.getAttribute("oidcUser");

		// A null or empty userId means the login is still pending; otherwise the callback only
		// redirects.
		if( user.userId == null || user.userId.length() == 0 ) {						
			
			AuthorizationSuccessResponse authzSuccess = OAuth2Lib.parseAuthenticationRequest(req);
			AuthorizationCode code = authzSuccess.getAuthorizationCode();
	
			TokenResponse tokenResponse = OAuth2Lib.getAccessToken(code);						
			AccessTokenResponse tokenSuccess = (AccessTokenResponse)tokenResponse;
			OIDCTokens oidcTokens = (OIDCTokens)tokenSuccess.getTokens();
						
			BearerAccessToken accessToken = (BearerAccessToken)oidcTokens.getAccessToken();
			RefreshToken refreshToken =  oidcTokens.getRefreshToken();
			JWT idToken = oidcTokens.getIDToken();

			SignedJWT signedJWTToken = OAuth2Lib.getSignedToken(tokenResponse);
			
			// Get the published keys
			JSONObject tokenKey = OAuth2Lib.getTokenKey(accessToken);
			// A missing signed token or a failed signature check ends the request with 403 before
			// the user is filled in.
			if( signedJWTToken == null || !OAuth2Lib.verifySignedToken(signedJWTToken, tokenKey) ) {							
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Id Token signature");
					return;			
			}
			// The nonce in the token payload must equal the nonce held on the session user; a
			// mismatch throws with a localized message.
			if( !user.nonce.getValue().equals(signedJWTToken.getPayload().toJSONObject().get("nonce")) ) {
				throw new RuntimeException(Messages.get().ERROR_INVALID_NONCE);
			}
		    
			JSONObject userInfo = OAuth2Lib.getUserInfo(accessToken);
	
			user.userInfo = userInfo;
			// user_id and user_name are read with toString, so they must be present; name,
			// given_name and family_name fall back to an empty string when absent.
			user.userId = userInfo.get("user_id").toString();
			user.userName = userInfo.get("user_name").toString();
			user.name = userInfo.get("name")==null? "" : userInfo.get("name").toString();
			user.givenName = userInfo.get("given_name")==null? "" : userInfo.get("given_name").toString();
			user.familyName = userInfo.get("family_name")==null? "" : userInfo.get("family_name").toString();
			user.accessToken = accessToken;
			user.refreshToken = refreshToken;
			user.idToken = idToken;
			
			session.setAttribute("oidcUser", user);
			// Gives the logged-in session a new id, with its attributes kept, after the filled
			// user has been stored.
			req.changeSessionId();
			
			resp.sendRedirect(user.originalUrl);
						
		} else {
			
			resp.sendRedirect(user.originalUrl);	
		}
	}
}
