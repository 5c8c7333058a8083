package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;
import br.com.torvovel.cronos.paas.oidc.sdk.oauth2.servlet.OidcCallbackServlet;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingFormatArgumentException;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Chamadas da biblioteca que não dependem do servidor de autorização.
 */
class OAuth2LibTest {

	@WebServlet("/anotado")
	static class AnnotatedServlet extends HttpServlet {
	}

	@Test
	void errosDaRespostaDeAutenticacao() {
		Messages messages = Messages.get();
		assertEquals(messages.ERROR_MISSING_URL_QUERY_STRING,
				assertThrows(RuntimeException.class, () -> OAuth2Lib.parseAuthenticationRequest("")).getMessage());

		String error = assertThrows(RuntimeException.class,
				() -> OAuth2Lib.parseAuthenticationRequest("error=access_denied&state=x")).getMessage();
		assertEquals(Messages.format(messages.ERROR_AUTHZ_RESPONSE, "access_denied"), error);
		assertTrue(error.contains("access_denied"), error);

		assertEquals(messages.ERROR_MISSING_AUTH_CODE,
				assertThrows(RuntimeException.class, () -> OAuth2Lib.getAccessToken(null)).getMessage());
	}

	@Test
	void anotacaoWebServlet() {
		assertTrue(OAuth2Lib.checkIfWebServletAnnotationExists(new AnnotatedServlet()));
		assertThrows(MissingFormatArgumentException.class,
				() -> OAuth2Lib.checkIfWebServletAnnotationExists(new OidcCallbackServlet()));
	}

	@Test
	void assinaturaDoIdToken() throws Exception {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("maria").build();
		RSAKey rsaKey = new RSAKeyGenerator(2048).generate();
		SignedJWT rsaToken = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
		rsaToken.sign(new RSASSASigner(rsaKey));
		assertTrue(OAuth2Lib.verifySignedToken(rsaToken, new JSONObject(rsaKey.toPublicJWK().toJSONObject())));
		assertFalse(OAuth2Lib.verifySignedToken(rsaToken,
				new JSONObject(new RSAKeyGenerator(2048).generate().toPublicJWK().toJSONObject())));

		String algorithm = AuthConfig.ALGORITHM_CERTIFICATE;
		AuthConfig.ALGORITHM_CERTIFICATE = "HMAC";
		try {
			String secret = "0123456789abcdef0123456789abcdef";
			SignedJWT macToken = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
			macToken.sign(new MACSigner(secret));
			assertTrue(OAuth2Lib.verifySignedToken(macToken, new JSONObject(Map.of("value", secret))));
			assertFalse(OAuth2Lib.verifySignedToken(macToken,
					new JSONObject(Map.of("value", "fedcba9876543210fedcba9876543210"))));
		} finally {
			AuthConfig.ALGORITHM_CERTIFICATE = algorithm;
		}
	}

	@Test
	void todasAsMensagensTemTexto() throws Exception {
		for (Messages messages : List.of(Messages.get(), Messages.get(Locale.ENGLISH))) {
			for (Field field : Messages.class.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					assertNotNull(field.get(messages), field.getName());
				}
			}
		}
	}
}
