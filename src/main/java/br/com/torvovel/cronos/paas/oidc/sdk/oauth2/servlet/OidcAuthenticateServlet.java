/*
 * Sends requests from sessions without a logged-in OIDC user to the provider's sign-in flow.
 * Requests from sessions with a logged-in user go to normal servlet dispatch. The check reads the
 * OidcUser stored in the session under "oidcUser".
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.servlet;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;
import br.com.torvovel.cronos.paas.util.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

public class OidcAuthenticateServlet extends HttpServlet {
	
	private static final long serialVersionUID = -2077591322051264658L;

	private static Logger logger = Logger.getLogger(OidcCallbackServlet.class);

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.debug("[OidcAuthenticateServlet] service");
		HttpSession session = request.getSession();
		
		OidcUser user = (OidcUser)session.getAttribute("oidcUser");
		
		// A missing user, or a user whose userId is null, counts as not logged in.
		// OAuth2Lib.signIn then produces the response, and no doGet or doPost handler runs.
		if( user == null || user.userId == null ) {
			OAuth2Lib.signIn(request, response);
		} else {
			// HttpServlet's method-based dispatch to doGet, doPost and the rest is reached only
			// when a userId is present.
			super.service(request, response);
		}	
	}
}
