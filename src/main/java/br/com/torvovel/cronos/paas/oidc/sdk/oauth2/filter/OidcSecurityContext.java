package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.filter;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

/**
 * Contexto de segurança da requisição cujo principal é o usuário autenticado
 * no servidor openid connect.
 */
public class OidcSecurityContext implements SecurityContext {

	private final OidcUser user;

	public OidcSecurityContext(OidcUser user) {
		this.user = user;
	}

	@Override
	public Principal getUserPrincipal() {
		return user;
	}

	@Override
	public boolean isUserInRole(String role) {
		return user.containsRole(role);
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getAuthenticationScheme() {
		return "OIDC";
	}
}
