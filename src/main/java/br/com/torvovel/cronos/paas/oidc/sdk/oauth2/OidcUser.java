package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import br.com.torvovel.cronos.paas.util.Validator;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.security.Principal;

import net.minidev.json.JSONObject;

/**
 * Model class for user of the AuthServer
 */
public class OidcUser implements Principal {

	public JSONObject userInfo;
	public String userId;
	public String userName;
	public String email;
	public String name;
	public String givenName;
	public String familyName;
	public BearerAccessToken accessToken;
	public RefreshToken refreshToken;
	public JWT idToken;
	public String originalUrl;
	public State state;
	public Nonce nonce;

	@Override
	public String getName() {
		return userName;
	}

	/**
	 * Verifica se todas as informações mínimas do usuário foram carregadas.
	 *
	 * @return boolena informando o resultado
	 */
	public boolean hasMinimumRequeriments() {
		String accessToken = this.accessToken == null ? null : this.accessToken.getValue();
		return !Validator.isNullOrEmpty(userId) &&
				!Validator.isNullOrEmpty(userName) &&
				!Validator.isNullOrEmpty(accessToken);
	}

	/**
	 * Verifica se o usuário contém a roles especificada.
	 *
	 * @param role String Nome da roles.
	 * @return boolean indicando se o usuário possuí a roles; sempre false.
	 */
	public boolean containsRole(String role) {
		return false;
	}
}
