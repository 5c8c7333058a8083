package br.com.torvovel.cronos.paas.oidc.sdk.i18n;

import br.com.torvovel.cronos.paas.i18n.MessageUtils;

import java.util.Locale;

/**
 * Classe para gerenciamento de mensagens de erro.
 */

public final class Messages extends MessageUtils {
	
	/** Erro montagem da URL do OpenID Connect */
	public String ERROR_COULD_NOT_COMPOSE_OICD_URL;
	
	/** Erro - call back com a resposta à requisição de autenticação sem query string */
	public String ERROR_MISSING_URL_QUERY_STRING;
	
	/** Erro resposta à requisição de autenticação não pode ser parsed */
	public String ERROR_COULD_NOT_PARSE_OIDC_RESPONSE;
	
	/** Erro resposta à requisição de autenticação */
	public String ERROR_AUTHZ_RESPONSE;
	
	/** Erro - o state da resposta não é o da requisição de autenticação da sessão */
	public String ERROR_INVALID_STATE;
	
	/** Erro - o nonce do ID TOKEN não é o da requisição de autenticação da sessão */
	public String ERROR_INVALID_NONCE;
	
	/** Erro código autorização não encontrado na resposta */
	public String ERROR_MISSING_AUTH_CODE;
	
	/** Erro ao criar requisição de token */
	public String ERROR_COULD_CREATE_TOKEN_REQUEST;
	
	/** Erro ao tentar obter o token */
	public String ERROR_COULD_NOT_GET_TOKEN;
	
	/** Erro ao tentar fazer o parsed da resposta do token */
	public String ERROR_PARSE_TOKEN_RESPONSE;
	
	/** Erro na resposta à requisição de token */
	public String ERROR_TOKEN_RESPONSE;
	
	/** Erro ao tentar obter a chave do token */
	public String ERROR_COULD_NOT_GET_TOKEN_KEY;
	
	/** Erro ao processar o ID TOKEN */
	public String ERROR_COULD_NOT_PROCESS_ID_TOKEN;
	
	/** Erro ao tentar obter as informações do usuário */
	public String ERROR_COULD_NOT_GET_USERINFO;
	
	/** Erro ao tentar recuperar configuração de autenticação */
	public String ERROR_AUTH_CONFIG_LOAD;
	
	/** Nome da bundle que encapsula as mensagens */
	public static final String BUNDLE_NAME = "i18n.oidc.Messages";

	/**
	 * Devolve a instância de mensagens como a localização padrão do ambiente.
	 * @return Instância de mensagens
	 */
	public static Messages get() {
		return MessageUtils.get(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Devolve a instância de mensagens como a localização definida.
	 * @param locale Localização do idioma
	 * @return Instância de mensagens
	 */
	public static Messages get(Locale locale) {
		return MessageUtils.get(BUNDLE_NAME, Messages.class, locale);
	}
}
