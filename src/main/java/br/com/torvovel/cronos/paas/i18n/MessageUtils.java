package br.com.torvovel.cronos.paas.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Classe base das classes de mensagens: cada campo público do tipo String da
 * subclasse recebe o texto da bundle que tem a mesma chave que o seu nome.
 */
public abstract class MessageUtils {

	/**
	 * Devolve a instância de mensagens com a localização padrão do ambiente.
	 *
	 * @param bundleName Nome da bundle que encapsula as mensagens
	 * @param clazz Classe de mensagens
	 * @return Instância de mensagens
	 */
	public static <T extends MessageUtils> T get(String bundleName, Class<T> clazz) {
		return get(bundleName, clazz, Locale.getDefault());
	}

	/**
	 * Devolve a instância de mensagens com a localização definida.
	 *
	 * @param bundleName Nome da bundle que encapsula as mensagens
	 * @param clazz Classe de mensagens
	 * @param locale Localização do idioma
	 * @return Instância de mensagens
	 */
	public static <T extends MessageUtils> T get(String bundleName, Class<T> clazz, Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader());
		try {
			T messages = clazz.getDeclaredConstructor().newInstance();
			for (Field field : clazz.getFields()) {
				if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())
						&& bundle.containsKey(field.getName())) {
					field.set(messages, bundle.getString(field.getName()));
				}
			}
			return messages;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Insere os argumentos nos marcadores ({0}, {1}, ...) do texto.
	 *
	 * @param text Texto da mensagem
	 * @param arguments Argumentos a inserir
	 * @return Texto formatado
	 */
	public static String format(String text, Object... arguments) {
		return MessageFormat.format(text, arguments);
	}
}
