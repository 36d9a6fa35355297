/*
 * Translates one character or a braced shortcut token into an Android key code plus a meta state,
 * so that text can be typed as a sequence of key presses. Callers pass a single character or a
 * token such as "{enter}". charToKey returns a new AutomatorKey holding the two values, and
 * getAvilableShotcut lists the tokens that the multi-character branch accepts.
 */
package com.torlelin.uiautomator.test.executor;

import android.view.KeyEvent;

public class AutomatorKey{
	/**
	 * The constructor always sets both fields. A metaState of 0 means no modifier key is held.
	 */
	public int keyCode = -1;
	public int metaState = 0;

	public AutomatorKey(int keyCode, int metaState) {
		this.keyCode = keyCode;
		this.metaState = metaState;
	}

	/**
	 * Returns a new array on every call. Each entry is a token that charToKey matches.
	 */
	public static String[] getAvilableShotcut() {
		return new String[] { "{escape}", "{enter}", "{home}", "{insert}", "{menu}", "{f2}", "{switch}", "{zoom_in}",
				"{zoom_out}" };
	}

	public static AutomatorKey charToKey(String inText) {
		AutomatorKey key = null;
		// Any input longer than one character must be a whole token. Matching ignores case, so
		// "{ENTER}" works, and a token not in the list throws.
		if (inText.length() > 1) {
			String inTextLower = inText.toLowerCase();
			if ("{escape}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_ESCAPE, 0);
			} else if ("{enter}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_ENTER, 0);
			} else if ("{home}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_HOME, 0);
			} else if ("{insert}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_INSERT, 0);
			} else if ("{menu}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_MENU, 0);
			} else if ("{f2}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_MENU, 0);
			} else if ("{switch}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_SWITCH_CHARSET, 0);
			} else if ("{zoom_in}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_ZOOM_IN, 0);
			} else if ("{zoom_out}".equals(inTextLower)) {
				key = new AutomatorKey(KeyEvent.KEYCODE_ZOOM_OUT, 0);
			} else {
				throw new RuntimeException("Unknow char number: " + inText);
			}
			return key;
		}
		// Only a single character reaches this point. An empty string fails at charAt(0) with an
		// index exception.
		char _char = inText.charAt(0);
		if (Character.isDigit(_char)) {
			// The key codes for 0 to 9 are consecutive, as are those for A to Z, so the offset
			// from the first code picks the key: '7' gives KEYCODE_0 + 7.
			return new AutomatorKey(KeyEvent.KEYCODE_0 + (_char - '0'), 0);
		}
		if (_char >= 'a' && _char <= 'z') {
			return new AutomatorKey(KeyEvent.KEYCODE_A + (_char - 'a'), 0);
		}
		if (_char >= 'A' && _char <= 'Z') {
			// Capitals reuse the lowercase key with shift held: 'C' gives KEYCODE_A + 2 with
			// META_SHIFT_ON.
			return new AutomatorKey(KeyEvent.KEYCODE_A + (_char - 'A'), KeyEvent.META_SHIFT_ON);
		}
		// A symbol without its own key code is sent as its unshifted key with META_SHIFT_ON,
		// following a US layout: '!' is shift plus 1, and ':' is shift plus semicolon.
		switch (_char) {
		case ' ':
			return new AutomatorKey(KeyEvent.KEYCODE_SPACE, 0);
		case '"':
			return new AutomatorKey(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.META_SHIFT_ON);
		case '\'':
			return new AutomatorKey(KeyEvent.KEYCODE_APOSTROPHE, 0);
		case '#':
			return new AutomatorKey(KeyEvent.KEYCODE_POUND, 0);
		case '*':
			return new AutomatorKey(KeyEvent.KEYCODE_STAR, 0);
		case '+':
			return new AutomatorKey(KeyEvent.KEYCODE_PLUS, 0);
		case ',':
			return new AutomatorKey(KeyEvent.KEYCODE_COMMA, 0);
		case '-':
			return new AutomatorKey(KeyEvent.KEYCODE_MINUS, 0);
		case '.':
			return new AutomatorKey(KeyEvent.KEYCODE_PERIOD, 0);
		case '/':
			return new AutomatorKey(KeyEvent.KEYCODE_SLASH, 0);
		case ':':
			return new AutomatorKey(KeyEvent.KEYCODE_SEMICOLON, KeyEvent.META_SHIFT_ON);
		case ';':
			return new AutomatorKey(KeyEvent.KEYCODE_SEMICOLON, 0);
		case '@':
			return new AutomatorKey(KeyEvent.KEYCODE_AT, 0);
		case '[':
			return new AutomatorKey(KeyEvent.KEYCODE_LEFT_BRACKET, 0);
		case '\\':
			return new AutomatorKey(KeyEvent.KEYCODE_BACKSLASH, 0);
		case ']':
			return new AutomatorKey(KeyEvent.KEYCODE_RIGHT_BRACKET, 0);
		case '`':
			return new AutomatorKey(KeyEvent.KEYCODE_GRAVE, 0);
		// Newline and tab are typed as the Enter and Tab keys.
		case '\n':
			return new AutomatorKey(KeyEvent.KEYCODE_ENTER, 0);
		case '\t':
			return new AutomatorKey(KeyEvent.KEYCODE_TAB, 0);

		case '<':
			return new AutomatorKey(KeyEvent.KEYCODE_COMMA, KeyEvent.META_SHIFT_ON);
		case '>':
			return new AutomatorKey(KeyEvent.KEYCODE_PERIOD, KeyEvent.META_SHIFT_ON);
		case '?':
			return new AutomatorKey(KeyEvent.KEYCODE_SLASH, KeyEvent.META_SHIFT_ON);
		case '!':
			return new AutomatorKey(KeyEvent.KEYCODE_1, KeyEvent.META_SHIFT_ON);
		case '$':
			return new AutomatorKey(KeyEvent.KEYCODE_4, KeyEvent.META_SHIFT_ON);
		case '%':
			return new AutomatorKey(KeyEvent.KEYCODE_5, KeyEvent.META_SHIFT_ON);
		case '^':
			return new AutomatorKey(KeyEvent.KEYCODE_6, KeyEvent.META_SHIFT_ON);
		case '&':
			return new AutomatorKey(KeyEvent.KEYCODE_7, KeyEvent.META_SHIFT_ON);
		case '(':
			return new AutomatorKey(KeyEvent.KEYCODE_9, KeyEvent.META_SHIFT_ON);
		case ')':
			return new AutomatorKey(KeyEvent.KEYCODE_0, KeyEvent.META_SHIFT_ON);
		case '~':
			return new AutomatorKey(KeyEvent.KEYCODE_GRAVE, KeyEvent.META_SHIFT_ON);
		case '_':
			return new AutomatorKey(KeyEvent.KEYCODE_MINUS, KeyEvent.META_SHIFT_ON);
		case '=':
			return new AutomatorKey(KeyEvent.KEYCODE_EQUALS, 0);
		case '{':
			return new AutomatorKey(KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.META_SHIFT_ON);
		case '}':
			return new AutomatorKey(KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.META_SHIFT_ON);
		case '|':
			return new AutomatorKey(KeyEvent.KEYCODE_BACKSLASH, KeyEvent.META_SHIFT_ON);
		default:
			// The message carries the numeric char value, so input that cannot be printed still
			// shows up in the error.
			throw new RuntimeException("Unknow char number: " + (int) _char);
		}
		
	}

}
