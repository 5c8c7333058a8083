/*
 * Hands out JAX-RS web targets built from one shared client, created once. When the caller's
 * principal is an OidcUser, it attaches a request filter that adds that user's access token as a
 * Bearer Authorization header to every call sent through the returned target.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.client;

import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.OidcUser;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.net.URI;

public class WebTargetFactory {

	/**
	 * Holder idiom: the instance is built when getInstance first touches this nested class, and
	 * class initialisation runs only once.
	 */
	private static class WebTargetFactoryHolder {
		private static WebTargetFactory instance = new WebTargetFactory();
	}

	private final Client client = ClientBuilder.newClient();

	private WebTargetFactory() {
	}

	public static WebTargetFactory getInstance() {
		return WebTargetFactoryHolder.instance;
	}

	public WebTarget getWebTarget(final SecurityContext securityContext, URI target) {
		WebTarget webTarget = client.target(target);
		// A null context or a principal of another type gives a plain target that sends no
		// Authorization header.
		if (securityContext != null && securityContext.getUserPrincipal() instanceof OidcUser) {
			// Registering on the target, not the client, keeps each filter on this target only, so
			// calls for different users never share one.
			webTarget.register(new ClientRequestFilter() {
				@Override
				public void filter(ClientRequestContext requestContext) throws IOException {
					requestContext.getHeaders().add("Authorization", "Bearer " + getAccessToken());
				}

				private String getAccessToken() {
					// The principal is read when the request is sent, not when the target is
					// built.
					OidcUser user = (OidcUser) securityContext.getUserPrincipal();
					return user == null ? "" : user.accessToken.getValue();
				}
			});
		}

		return webTarget;
	}
}
