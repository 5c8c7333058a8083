package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;

import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Os trabalhos do SDK de ponta a ponta: a aplicação de exemplo (src/test/webapp) num Jetty embutido
 * e o servidor de autorização stand-in (stubs/), por HTTP, com cookies e sem seguir redirecionamentos.
 */
class SignInTest {

	private static final String APP = URI.create(AuthConfig.CALLBACK_URI).resolve("/").toString();

	private static Process authorizationServer;
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		authorizationServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AuthorizationServer.java", "src/main/resources/" + AuthConfig.CONFIG_FILE).inheritIO().start();
		URI app = URI.create(APP);
		server = new Server(new InetSocketAddress(app.getHost(), app.getPort()));
		server.setHandler(new WebAppContext("src/test/webapp", "/"));
		server.start();

		URI authorize = URI.create(AuthConfig.AUTHORIZATION_URI);
		for (int attempt = 0;; attempt++) {
			try (Socket socket = new Socket(authorize.getHost(), authorize.getPort())) {
				break;
			} catch (IOException e) {
				if (attempt == 100 || !authorizationServer.isAlive()) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		authorizationServer.destroy();
	}

	private static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER)
				.build();
	}

	private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
	}

	private static String location(HttpResponse<?> response) {
		return response.headers().firstValue("Location").orElseThrow();
	}

	/** Envia o formulário do servidor de autorização e devolve a URL de callback que ele responde. */
	private static String authorize(String authorizeUrl, String userName) throws Exception {
		HttpRequest form = HttpRequest.newBuilder(URI.create(AuthConfig.AUTHORIZATION_URI))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(URI.create(authorizeUrl).getRawQuery() + "&username=" + userName)).build();
		HttpResponse<String> response = newClient().send(form, BodyHandlers.ofString());
		assertEquals(302, response.statusCode());
		return location(response);
	}

	private static String sessionCookies(HttpClient client) {
		return ((CookieManager) client.cookieHandler().orElseThrow()).getCookieStore().getCookies().toString();
	}

	/** Entra por /api/login, o formulário e o callback JAX-RS (que troca o id da sessão); devolve o cliente com a sessão. */
	private static HttpClient signedIn(String userName) throws Exception {
		HttpClient client = newClient();
		String authorizeUrl = location(get(client, APP + "api/login"));
		String cookies = sessionCookies(client);
		HttpResponse<String> callback = get(client, authorize(authorizeUrl, userName));
		assertEquals(303, callback.statusCode());
		assertEquals(APP + "api/login", location(callback));
		assertNotEquals(cookies, sessionCookies(client));
		return client;
	}

	private static AuthorizationCode code(String userName) throws Exception {
		String callback = authorize(OAuth2Lib.composeAuthzRequestURL(new OidcUser()).toString(), userName);
		return OAuth2Lib.parseAuthenticationRequest(URI.create(callback).getRawQuery()).getAuthorizationCode();
	}

	@Test
	void loginSemUsuarioRedirecionaParaAutorizacao() throws Exception {
		HttpResponse<String> response = get(newClient(), APP + "api/login");
		assertEquals(303, response.statusCode());
		String location = location(response);
		assertTrue(location.startsWith(AuthConfig.AUTHORIZATION_URI + "?"), location);
		Map<String, List<String>> params = URLUtils.parseParameters(URI.create(location).getRawQuery());
		assertEquals(List.of("code"), params.get("response_type"));
		assertEquals(List.of(AuthConfig.CLIENT_ID), params.get("client_id"));
		assertEquals(List.of(AuthConfig.CALLBACK_URI), params.get("redirect_uri"));
		assertEquals(List.of(AuthConfig.SCOPE), params.get("scope"));
		assertTrue(params.containsKey("state") && params.containsKey("nonce"), location);
	}

	@Test
	void callbackCarregaOUsuarioNaSessao() throws Exception {
		HttpClient client = signedIn("maria");
		assertEquals(200, get(client, APP + "api/login").statusCode());

		// entrando duas vezes pela mesma sessão, só vale o state da última
		client = newClient();
		String earlier = location(get(client, APP + "api/login"));
		get(client, APP + "api/login");
		assertEquals(500, get(client, authorize(earlier, "maria")).statusCode());
		assertEquals("{}", get(client, APP + "api/userinfo").body());
	}

	@Test
	void userinfoELogout() throws Exception {
		HttpClient client = signedIn("joao");
		assertTrue(get(client, APP + "api/userinfo").body().contains("\"user_name\":\"joao\""));
		assertEquals(200, get(client, APP + "api/logout").statusCode());
		assertEquals("{}", get(client, APP + "api/userinfo").body());
	}

	@Test
	void callbackComErroDeAutorizacao() throws Exception {
		HttpClient client = newClient();
		HttpResponse<String> response = get(client, authorize(location(get(client, APP + "api/login")), ""));
		assertEquals(500, response.statusCode());
		assertTrue(response.body().startsWith("Authorization Endpoint Error: access_denied - "), response.body());
		assertTrue(response.body().endsWith(" - null"), response.body());
	}

	@Test
	void servletDeExemploComOCallbackServlet() throws Exception {
		HttpClient client = newClient();
		HttpResponse<String> guard = get(client, APP + "hello");
		assertEquals(302, guard.statusCode());
		String callback = authorize(location(guard), "ana");
		String cookies = sessionCookies(client);
		HttpResponse<String> response = get(client, APP + "oidc/callback?" + URI.create(callback).getRawQuery());
		assertEquals(302, response.statusCode());
		assertEquals(APP + "hello", location(response));
		assertNotEquals(cookies, sessionCookies(client));
		assertEquals("Olá, ana!", get(client, APP + "hello").body().trim());
	}

	@Test
	void idTokenComAssinaturaInvalida() throws Exception {
		// token_key passa a responder a chave pública de outro par RSA
		byte[] otherKey = new RSAKeyGenerator(2048).generate().toPublicJWK().toJSONString()
				.getBytes(StandardCharsets.UTF_8);
		HttpServer keys = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		keys.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, otherKey.length);
			exchange.getResponseBody().write(otherKey);
			exchange.close();
		});
		keys.start();
		String tokenKeyUri = AuthConfig.TOKEN_KEY_URI;
		AuthConfig.TOKEN_KEY_URI = "http://localhost:" + keys.getAddress().getPort() + "/";
		try {
			HttpClient client = newClient();
			HttpResponse<String> response = get(client, authorize(location(get(client, APP + "api/login")), "rui"));
			assertEquals(403, response.statusCode());
			assertEquals("Invalid Id Token signature", response.body());

			client = newClient();
			String callback = authorize(location(get(client, APP + "hello")), "rui");
			assertEquals(403, get(client, APP + "oidc/callback?" + URI.create(callback).getRawQuery()).statusCode());
		} finally {
			AuthConfig.TOKEN_KEY_URI = tokenKeyUri;
			keys.stop(0);
		}
	}

	@Test
	void renovaOTokenDeAcesso() throws Exception {
		OIDCTokens tokens = (OIDCTokens) ((AccessTokenResponse) OAuth2Lib.getAccessToken(code("carla"))).getTokens();
		Object userId = OAuth2Lib.checkToken(tokens.getBearerAccessToken()).get("user_id");
		assertNotNull(userId);

		AccessToken renewed = OAuth2Lib.refreshToken(tokens.getRefreshToken().getValue());
		assertNotEquals(tokens.getAccessToken().getValue(), renewed.getValue());
		assertEquals(userId, OAuth2Lib.checkToken(new BearerAccessToken(renewed.getValue())).get("user_id"));
		assertThrows(RuntimeException.class, () -> OAuth2Lib.refreshToken("desconhecido"));
	}

	@Test
	void codigoETokenRecusadosPeloServidor() throws Exception {
		AuthorizationCode code = code("davi");
		OAuth2Lib.getAccessToken(code);
		assertEquals(Messages.format(Messages.get().ERROR_TOKEN_RESPONSE, "invalid_grant"),
				assertThrows(RuntimeException.class, () -> OAuth2Lib.getAccessToken(code)).getMessage());

		OidcUser user = new OidcUser();
		user.userId = "davi";
		user.accessToken = new BearerAccessToken("desconhecido");
		assertFalse(OAuth2Lib.isAuthenticated(user));
	}
}
