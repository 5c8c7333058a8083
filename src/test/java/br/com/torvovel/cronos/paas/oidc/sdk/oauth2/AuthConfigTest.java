package br.com.torvovel.cronos.paas.oidc.sdk.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.torvovel.cronos.paas.oidc.sdk.i18n.Messages;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class AuthConfigTest {

	/** Carrega as classes do SDK de novo, sem enxergar o arquivo de configuração. */
	static class SemConfiguracao extends URLClassLoader {
		SemConfiguracao() {
			super(new URL[] { AuthConfig.class.getProtectionDomain().getCodeSource().getLocation() },
					AuthConfigTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("br.com.torvovel.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}

		@Override
		public URL getResource(String name) {
			return AuthConfig.CONFIG_FILE.equals(name) ? null : super.getResource(name);
		}
	}

	@Test
	void falhaSemArquivoDeConfiguracao() throws Exception {
		try (SemConfiguracao loader = new SemConfiguracao()) {
			Throwable error = assertThrows(ExceptionInInitializerError.class,
					() -> Class.forName(AuthConfig.class.getName(), true, loader)).getCause();
			assertEquals(Messages.get().ERROR_AUTH_CONFIG_LOAD, error.getMessage());
		}
	}
}
