package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Configuração de autenticação, lida uma única vez do arquivo
 * auth-config.properties no classpath.
 */
public class AuthConfig {

	/** Nome do arquivo de configuração no classpath */
	public static final String CONFIG_FILE = "auth-config.properties";

	public static String SCOPE;
	public static String CLIENT_ID;
	public static String CLIENT_SECRET;
	public static String CALLBACK_URI;
	public static String AUTHORIZATION_URI;
	public static String TOKEN_URI;
	public static String TOKEN_KEY_URI;
	public static String CHECK_TOKEN_URI;
	public static String USER_INFO_URI;
	public static String UAA_ENDPOINT_BASE_URI;
	public static String ALGORITHM_CERTIFICATE;
	public static String DEFAULT_REDIRECT_URI;

	static {
		Properties config = new Properties();
		try (InputStream input = AuthConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			config.load(input);
			// cada campo recebe a propriedade de mesmo nome
			for (Field field : AuthConfig.class.getFields()) {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(null, config.getProperty(field.getName()));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(Messages.get().ERROR_AUTH_CONFIG_LOAD, e);
		}
	}
}
