package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.UiSelector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads selectors written in Java syntax, such as
 * {@code new UiSelector().className("android.widget.Button").text("OK")}, several separated by
 * ';'. Each method is a UiSelector method called by reflection; its arguments are string
 * literals, ints, booleans or a nested {@code new UiSelector()...}.
 */
public class UiAutomatorParser {

	private final String text;
	private int pos = 0;

	public UiAutomatorParser(String text) {
		this.text = text == null ? "" : text;
	}

	public List<UiSelector> parse() throws UiSelectorSyntaxException {
		List<UiSelector> selectors = new ArrayList<UiSelector>();
		skipSpaces();
		while (pos < text.length()) {
			selectors.add(parseSelector());
			skipSpaces();
			if (pos < text.length()) {
				expect(';');
				skipSpaces();
			}
		}
		return selectors;
	}

	private UiSelector parseSelector() throws UiSelectorSyntaxException {
		if (!text.startsWith("new", pos)) {
			throw error("expected 'new UiSelector()'");
		}
		pos += 3;
		skipSpaces();
		if (!"UiSelector".equals(identifier())) {
			throw error("expected 'UiSelector' after 'new'");
		}
		skipSpaces();
		expect('(');
		skipSpaces();
		expect(')');
		UiSelector selector = new UiSelector();
		skipSpaces();
		while (pos < text.length() && text.charAt(pos) == '.') {
			pos++;
			skipSpaces();
			int start = pos;
			String name = identifier();
			if (name.isEmpty()) {
				throw error("expected a method name");
			}
			skipSpaces();
			expect('(');
			List<Object> args = new ArrayList<Object>();
			skipSpaces();
			if (peek() != ')') {
				args.add(parseArgument());
				skipSpaces();
				while (peek() == ',') {
					pos++;
					skipSpaces();
					args.add(parseArgument());
					skipSpaces();
				}
			}
			expect(')');
			selector = invoke(selector, name, args, start);
			skipSpaces();
		}
		return selector;
	}

	private Object parseArgument() throws UiSelectorSyntaxException {
		char c = peek();
		if (c == '"') {
			return stringLiteral();
		}
		if (c == '-' || Character.isDigit(c)) {
			int start = pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			try {
				return Integer.valueOf(text.substring(start, pos));
			} catch (NumberFormatException e) {
				pos = start;
				throw error("expected an int");
			}
		}
		if (text.startsWith("new", pos)) {
			return parseSelector();
		}
		int start = pos;
		String word = identifier();
		if ("true".equals(word) || "false".equals(word)) {
			return Boolean.valueOf(word);
		}
		pos = start;
		throw error("expected a string, an int, a boolean or 'new UiSelector()'");
	}

	private String stringLiteral() throws UiSelectorSyntaxException {
		int start = pos++;
		StringBuilder sb = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
			}
			sb.append(c);
		}
		pos = start;
		throw error("unterminated string");
	}

	private UiSelector invoke(UiSelector selector, String name, List<Object> args, int start)
			throws UiSelectorSyntaxException {
		for (Method m : UiSelector.class.getMethods()) {
			if (m.getName().equals(name) && m.getReturnType() == UiSelector.class && takes(m.getParameterTypes(), args)) {
				try {
					return (UiSelector) m.invoke(selector, args.toArray());
				} catch (Exception e) {
					Throwable cause = e.getCause() == null ? e : e.getCause();
					pos = start;
					throw error("UiSelector." + name + " failed: " + cause.getMessage());
				}
			}
		}
		pos = start;
		throw error("UiSelector has no method " + name + " taking " + args.size() + " such argument(s)");
	}

	private static boolean takes(Class<?>[] types, List<Object> args) {
		if (types.length != args.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Object arg = args.get(i);
			boolean ok = (types[i] == int.class && arg instanceof Integer)
					|| (types[i] == boolean.class && arg instanceof Boolean)
					|| (types[i] == String.class && arg instanceof String)
					|| (types[i] == UiSelector.class && arg instanceof UiSelector);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private String identifier() {
		int start = pos;
		while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	private void expect(char c) throws UiSelectorSyntaxException {
		if (peek() != c) {
			throw error("expected '" + c + "'");
		}
		pos++;
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private UiSelectorSyntaxException error(String what) {
		return new UiSelectorSyntaxException("Invalid UiSelector at position " + pos + ": " + what + " in '" + text + "'");
	}
}
