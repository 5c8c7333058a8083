/*
 * Treats null, empty and whitespace-only strings alike as empty.
 */
package br.com.torvovel.cronos.paas.util;

public class Validator {

	public static boolean isNullOrEmpty(String str) {
		return null == str || "".equals(str.trim()); 
	}
}
