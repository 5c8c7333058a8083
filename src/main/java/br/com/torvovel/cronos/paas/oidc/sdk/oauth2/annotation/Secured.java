/*
 * Marker annotation kept at runtime; JAX-RS filters carrying it run only for resource classes or
 * methods also annotated with it.
 */
package br.com.torvovel.cronos.paas.oidc.sdk.oauth2.annotation;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Secured {
}
