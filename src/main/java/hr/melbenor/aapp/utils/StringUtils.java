/*
 * Treats null and whitespace-only strings as empty; LocationHelper uses it to skip blank provider
 * names.
 */
package hr.melbenor.aapp.utils;

public class StringUtils {
	public static boolean isEmpty(String src) {
		boolean result = false;
		if(null == src) result = true;
		else {
			if(src.trim().length() == 0) result = true;
		}
		return result;
	}
}
