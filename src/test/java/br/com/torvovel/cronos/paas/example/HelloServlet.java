package br.com.torvovel.cronos.paas.example;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OAuth2Lib;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.servlet.OidcAuthenticateServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Servlet de exemplo de uma aplicação: só atende usuários autenticados e os
 * cumprimenta pelo nome.
 */
public class HelloServlet extends OidcAuthenticateServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		OidcUser user = (OidcUser) request.getSession().getAttribute(OAuth2Lib.OIDC_USER);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println("Olá, " + user.getName() + "!");
	}
}
