package com.dalrimex.j2ee.agent.util;

import java.util.regex.Pattern;

/**
 * Matches a class name against a pattern in which '*' stands for any run of characters, e.g.
 * "a/b/*" matches "a/b/C" and "a/b/c/D". A pattern without '*' matches only itself.
 */
public class ClassNameMatcher {

	private Pattern pattern;

	public ClassNameMatcher(String classPattern) {
		StringBuffer regex = new StringBuffer();
		String[] parts = classPattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public boolean matches(String className) {
		return pattern.matcher(className).matches();
	}
}
