/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces #{messages['key']} with the bundle's text and {0}, {1}, ... with the parameters.
 */
public class Interpolator {

	private static final Interpolator INSTANCE = new Interpolator();

	private static final Pattern MESSAGE_EXPRESSION = Pattern.compile("#\\{messages\\['([^']*)'\\]\\}");

	private static final Pattern PARAMETER = Pattern.compile("\\{(\\d+)\\}");

	public static Interpolator instance() {
		return INSTANCE;
	}

	public String interpolate(String text, Object... params) {
		if (text == null) {
			return null;
		}
		Matcher matcher = MESSAGE_EXPRESSION.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(SeamResourceBundle.getText(matcher.group(1))));
		}
		matcher.appendTail(sb);
		return format(sb.toString(), params);
	}

	/**
	 * Fills {0}, {1}, ... with the parameters; a placeholder without a parameter stays.
	 */
	public static String format(String text, Object... params) {
		if (params == null || params.length == 0) {
			return text;
		}
		Matcher matcher = PARAMETER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1));
			String value = index < params.length ? String.valueOf(params[index]) : matcher.group();
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
