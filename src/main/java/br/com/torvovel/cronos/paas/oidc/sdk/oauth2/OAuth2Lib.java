package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;
import br.com.torvovel.cronos.paas.util.Logger;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.MissingFormatArgumentException;

import net.minidev.json.JSONObject;

/**
 * Classe que dá suporte ao desenvolvimento acelerado de clientes openid
 * connect.
 */
public class OAuth2Lib {

	public final static String OIDC_USER = "oidcUser";

	private static Logger logger = Logger.getLogger(OAuth2Lib.class);

	/**
	 * Verifica se o usuário está autenticado.
	 * 
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @return boolean indicando se está autenticado
	 */
	public static boolean isAuthenticated(final HttpServletRequest request, final HttpServletResponse response) {

		boolean authenticated = false;

		HttpSession session = request.getSession();
		Object attr = session.getAttribute(OIDC_USER);

		if (attr != null && attr instanceof OidcUser) {
			OidcUser user = (OidcUser) attr;
			authenticated = isAuthenticated(user);
		}

		logger.debug(String.format("[isAuthenticated] : %s", authenticated));

		return authenticated;
	}

	/**
	 * Verifica se o usuário está autenticado.
	 * 
	 * @param user OidcUser
	 * @return boolean indicando se está autenticado
	 */
	public static boolean isAuthenticated(OidcUser user) {

		boolean authenticated = false;
		JSONObject json;

		if (user != null && user.userId != null && user.accessToken != null) {

			json = checkToken(user.accessToken);
			logger.debug(String.format("[isAuthenticated] check_token: %s", json.toJSONString()));
			authenticated = user.userId.equals(json.get("user_id"));
		}

		return authenticated;
	}

	/**
	 * Faz login no servidor oidc se já não estiver logado.
	 * 
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException Erro de IO
	 */
	public static void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!isAuthenticated(request, response)) {
			OidcUser user = new OidcUser();
			user.originalUrl = request.getRequestURL().toString();
			HttpSession session = request.getSession();

			session.setAttribute(OIDC_USER, user);

			response.sendRedirect(composeAuthzRequestURL(user).toString());
		}
	}

	/**
	 * Monta a requisição de autorização para o servidor openid connect openid.
	 * 
	 * @param user Usuário da sessão, que guarda o state e o nonce da requisição
	 * @return URL pronta para ser enviada para o servidor.
	 */
	public static URL composeAuthzRequestURL(OidcUser user) {

		try {

			// O tipo de resposta (Response type) é "authorization code"
			ResponseType rt = new ResponseType(ResponseType.Value.CODE);

			// Usamos somente os escopos definidos
			Scope scope = Scope.parse(AuthConfig.SCOPE);

			// Preenchemos o client_id
			ClientID clientID = new ClientID(AuthConfig.CLIENT_ID);

			// URL de redirecionamento
			URL redirectURI = new URL(AuthConfig.CALLBACK_URI);

			// Gerando um estado opaco e um nonce para a requisição, guardados no usuário da sessão
			State state = new State();

			Nonce nonce = new Nonce();
			user.state = state;
			user.nonce = nonce;

			// Compõe a requisição de autenticação
			AuthenticationRequest authRequest = new AuthenticationRequest(redirectURI.toURI(), rt, scope, clientID,
					redirectURI.toURI(), state, nonce);

			String queryString = authRequest.toQueryString();

			// Converte na URL
			URL authzEndpointURL = new URL(AuthConfig.AUTHORIZATION_URI);
			return new URL(authzEndpointURL + "?" + queryString);

		} catch (Exception e) {
			// Todos os casos de erro são tratados com a mesma mensagem
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_COMPOSE_OICD_URL, e);
		}
	}

	/**
	 * Parse de uma requisição de autenticação recebida no callback para analisar o
	 * sucesso ou o erro na autorização/autenticação. Caso a autenticação seja bem
	 * sucedida retorna o código para a autorização que então pode ser utilizado em
	 * conjunto com as chaves de acesso para obter o token de acesso. O state da
	 * resposta tem de ser o guardado no usuário da sessão.
	 * 
	 * @param request Dados da requisição recebida no callback
	 * @return Dados da resposta à requisição de autenticação
	 */
	public static AuthenticationSuccessResponse parseAuthenticationRequest(final HttpServletRequest request) {
		AuthenticationSuccessResponse authzSuccess = parseAuthenticationRequest(request.getQueryString());
		Object attr = request.getSession().getAttribute(OIDC_USER);
		State state = attr instanceof OidcUser ? ((OidcUser) attr).state : null;
		if (state == null || !state.equals(authzSuccess.getState())) {
			throw new RuntimeException(Messages.get().ERROR_INVALID_STATE);
		}
		return authzSuccess;
	}

	/**
	 * Parse de uma requisição de autenticação recebida no callback para analisar o
	 * sucesso ou o erro na autorização/autenticação. Caso a autenticação seja bem
	 * sucedida retorna o código para a autorização que então pode ser utilizado em
	 * conjunto com as chaves de acesso para obter o token de acesso.
	 * 
	 * @param queryString Query string da requisição recebida no callback
	 * @return Dados da resposta à requisição de autenticação
	 */
	public static AuthenticationSuccessResponse parseAuthenticationRequest(final String queryString) {

		if (queryString == null || queryString.trim().isEmpty()) {
			throw new RuntimeException(Messages.get().ERROR_MISSING_URL_QUERY_STRING);
		}

		// Converte a query string em uma resposta openid connect
		AuthenticationResponse authResponse;
		try {

			authResponse = AuthenticationResponseParser.parse(new URL(AuthConfig.AUTHORIZATION_URI + "?" + queryString).toURI());

		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_PARSE_OIDC_RESPONSE, e);
		}

		// Verifica se houve erro na autenticação
		if (authResponse instanceof AuthenticationErrorResponse) {
			AuthenticationErrorResponse authzError = (AuthenticationErrorResponse) authResponse;
			throw new RuntimeException(
					Messages.format(Messages.get().ERROR_AUTHZ_RESPONSE, authzError.getErrorObject()));
		}

		// Informa que a autorização e a autenticação funcionaram e informa do código de autorização
		return (AuthenticationSuccessResponse) authResponse;
	}

	/**
	 * Pede o token de acesso ao servidor openid utilizando o authorization code.
	 * 
	 * @param code Código de autorização
	 * @return Resposta ao pedido do token
	 */
	public static TokenResponse getAccessToken(AuthorizationCode code) {

		HTTPRequest httpRequest;
		HTTPResponse httpResponse;
		TokenRequest accessTokenRequest;
		TokenResponse tokenResponse;

		if (code == null) {
			throw new RuntimeException(Messages.get().ERROR_MISSING_AUTH_CODE);
		}

		// Autenticação do cliente
		ClientID clientID = new ClientID(AuthConfig.CLIENT_ID);
		Secret clientSecret = new Secret(AuthConfig.CLIENT_SECRET);

		// basic authentication
		ClientAuthentication clientAuth = new ClientSecretBasic(clientID, clientSecret);
		Scope scope = new Scope();

		// Constrói a requisição
		try {

			// O token endpoint
			URL tokenEndpointURL = new URL(AuthConfig.TOKEN_URI);

			AuthorizationCodeGrant authCodeGrant =
					new AuthorizationCodeGrant(code, new URI(AuthConfig.CALLBACK_URI));

			accessTokenRequest = new TokenRequest(tokenEndpointURL.toURI(), clientAuth,
					authCodeGrant, scope);

			httpRequest = accessTokenRequest.toHTTPRequest();
		} catch (SerializeException | URISyntaxException | MalformedURLException e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_CREATE_TOKEN_REQUEST, e);
		}

		// Envia a requisição
		try {
			httpResponse = httpRequest.send();
		} catch (IOException e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_GET_TOKEN, e);
		}

		// Parsed da resposta e processamento do token como resposta OpenID Connect
		try {

			tokenResponse = OIDCTokenResponseParser.parse(httpResponse);

		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_PARSE_TOKEN_RESPONSE, e);
		}

		if (tokenResponse instanceof TokenErrorResponse) {
			TokenErrorResponse tokenError = (TokenErrorResponse) tokenResponse;
			throw new RuntimeException(
					Messages.format(Messages.get().ERROR_TOKEN_RESPONSE, tokenError.getErrorObject()));
		}

		return tokenResponse;
	}

	/**
	 * Obtêm o token assinado através da resposta à requisição de autorização.
	 * 
	 * @param tokenResponse Resposta à requisição de autorização
	 * @return Token assinado
	 */
	public static SignedJWT getSignedToken(TokenResponse tokenResponse) {

		AccessTokenResponse tokenSuccess = (AccessTokenResponse) tokenResponse;
		OIDCTokens oidcTokens = (OIDCTokens) tokenSuccess.getTokens();
		return (SignedJWT) oidcTokens.getIDToken();
	}

	/**
	 * Obter o ID Token assinado através da concessão de autorização de código
	 * (authorization code grant).
	 * 
	 * @param code Código de autorização
	 * @return Token assinado
	 */
	public static SignedJWT getSignedToken(AuthorizationCode code) {
		TokenResponse tokenResponse = getAccessToken(code);
		return getSignedToken(tokenResponse);
	}

	/**
	 * Obter a chave pública para aplicar o token.
	 * 
	 * @param accessToken Token de acesso
	 * @return Dados da chave pública
	 */
	public static JSONObject getTokenKey(BearerAccessToken accessToken) {
		JSONObject tokenKey = null;
		HTTPResponse httpResponse;

		// O cliente faz autenticação do tipo client_secret_basic
		ClientID clientID = new ClientID(AuthConfig.CLIENT_ID);
		Secret clientSecret = new Secret(AuthConfig.CLIENT_SECRET);

		// Constrói a requisição
		try {

			// O token key endpoint
			URL tokenKeyEndpointURL = new URL(AuthConfig.TOKEN_KEY_URI);

			UserInfoRequest tokenKeyRequest = new UserInfoRequest(tokenKeyEndpointURL.toURI(),
					accessToken);
			HTTPRequest httpRequest = tokenKeyRequest.toHTTPRequest();
			ClientSecretBasic basic = new ClientSecretBasic(clientID, clientSecret);
			basic.applyTo(httpRequest);

			httpResponse = httpRequest.send();
			tokenKey = httpResponse.getContentAsJSONObject();

		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_GET_TOKEN_KEY, e);
		}

		return tokenKey;
	}

	/**
	 * Verifica se o token de acesso é válido.
	 * 
	 * @param accessToken Token de acesso
	 * @return Resultado da verificação
	 */
	@SuppressWarnings("Duplicates")
	public static JSONObject checkToken(BearerAccessToken accessToken) {
		JSONObject json = null;
		ClientAuthentication clientAuth;
		ClientID clientID;
		Secret clientSecret;

		try {
			clientID = new ClientID(AuthConfig.CLIENT_ID);
			clientSecret = new Secret(AuthConfig.CLIENT_SECRET);
			clientAuth = new ClientSecretBasic(clientID, clientSecret);

			URL checkTokenEndpointURL = new URL(AuthConfig.CHECK_TOKEN_URI);

			TokenRevocationRequest checkTokenRequest =
					new TokenRevocationRequest(checkTokenEndpointURL.toURI(), clientAuth, accessToken);

			HTTPRequest httpRequest = checkTokenRequest.toHTTPRequest();
			HTTPResponse httpResponse = httpRequest.send();
			json = httpResponse.getContentAsJSONObject();

		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_GET_TOKEN_KEY, e);
		}

		return json;

	}

	/**
	 * Obter as informações do usuário.
	 * 
	 * @param accessToken Token de acesso
	 * @return Informações do usuário
	 */
	public static JSONObject getUserInfo(BearerAccessToken accessToken) {
		JSONObject userInfo = new JSONObject();

		try {

			// Prepara a requisição de informações do usuário
			URL userinfoEndpointURL = new URL(AuthConfig.USER_INFO_URI);
			UserInfoRequest userInfoRequest =
					new UserInfoRequest(userinfoEndpointURL.toURI(), accessToken);

			HTTPResponse httpResponse = userInfoRequest.toHTTPRequest().send();

			userInfo = httpResponse.getContentAsJSONObject();
		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_COULD_NOT_GET_USERINFO, e);
		}

		return userInfo;
	}

	/**
	 * Verifica a assinatura do token.
	 * 
	 * @param signedToken Token assinado
	 * @param tokenKey Chave pública para verificação
	 * @return Resulatdo da verificação
	 */
	public static boolean verifySignedToken(SignedJWT signedToken, JSONObject tokenKey) {
		JWSVerifier verifier;
		boolean valid = false;

		if (signedToken != null) {
			switch (AuthConfig.ALGORITHM_CERTIFICATE) {
				case "RSA":
					RSAKey jwk = null;
					try {

						jwk = RSAKey.parse(tokenKey.toJSONString());

					} catch (Exception e) {
						throw new RuntimeException(Messages.get().ERROR_COULD_NOT_PROCESS_ID_TOKEN, e);
					}

					try {

						verifier = new RSASSAVerifier(jwk.toRSAPublicKey());
						valid = signedToken.verify(verifier);
						break;

					} catch (Exception e) {
						throw new RuntimeException(Messages.get().ERROR_COULD_NOT_PROCESS_ID_TOKEN, e);
					}
				default:

					String tokenKeyValue = tokenKey.get("value").toString();

					// converte a string em array de bytes, com zeros só até 64 bytes (acima do bloco do HMAC a chave seria hasheada)
					byte[] sharedSecret = new byte[Math.max(64, tokenKeyValue.length())];
					for (int i = 0; i < tokenKeyValue.length(); i++) {
						sharedSecret[i] = (byte) tokenKeyValue.charAt(i);
					}
					try {

						verifier = new MACVerifier(sharedSecret);
						valid = signedToken.verify(verifier);

					} catch (Exception e) {
						throw new RuntimeException(Messages.get().ERROR_COULD_NOT_PROCESS_ID_TOKEN, e);
					}
			}
		}

		return valid;
	}

	/**
	 * Verifica se a annotation WebServlet está presente.
	 * 
	 * @param object Objeto jakarta.servlet.http.HttpServlet.
	 * @return Resulatdo da verificação
	 */
	public static boolean checkIfWebServletAnnotationExists(Object object) {
		Class<?> clazz = object.getClass();
		if (!clazz.isAnnotationPresent(WebServlet.class)) {
			throw new MissingFormatArgumentException("You must note the class with @WebServlet");
		}
		return true;
	}

	/**
	 * Obtém um novo token de acesso a partir do refresh token.
	 *
	 * @param refreshTokenValue Refresh token string.
	 * @return New Access Token.
	 */
	public static AccessToken refreshToken(String refreshTokenValue) {

		//Creates a token grant using refresh token string
		RefreshToken refreshToken = new RefreshToken(refreshTokenValue);
		AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);

		//Setup auth parameters for basic authentication
		ClientID clientID = new ClientID(AuthConfig.CLIENT_ID);
		Secret clientSecret = new Secret(AuthConfig.CLIENT_SECRET);
		ClientAuthentication clientAuth = new ClientSecretBasic(clientID, clientSecret);

		try {
			URI tokenEndpoint = new URI(AuthConfig.TOKEN_URI);

			TokenRequest request = new TokenRequest(tokenEndpoint, clientAuth, refreshTokenGrant);

			TokenResponse response = OIDCTokenResponseParser.parse(request.toHTTPRequest().send());

			if (!response.indicatesSuccess()) {

				//Token request not successful
				TokenErrorResponse tokenError = (TokenErrorResponse) response;

				throw new RuntimeException(Messages.format(Messages.get().ERROR_TOKEN_RESPONSE,
						tokenError.getErrorObject()));
			} else {

				//Token request successful
				AccessTokenResponse successResponse = (AccessTokenResponse) response;

				OIDCTokens oidcTokens = (OIDCTokens) successResponse.getTokens();

				return oidcTokens.getAccessToken();
			}
		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_PARSE_TOKEN_RESPONSE, e);
		}

	}
}
