/*
 * Checks that UiAutomatorParser turns a text of UiSelector expressions separated by ';' into the
 * list of selectors it describes. It also checks that bad input raises UiSelectorSyntaxException
 * with a message saying what is wrong. The Robolectric runner lets UiSelector, which uses Android
 * classes, run on the host, and parsed selectors are compared by their toString with ones built
 * directly in Java.
 */
package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.UiSelector;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UiAutomatorParserTest {

	@Test
	public void parsesChainedAndSeveralSelectors() throws Exception {
		List<UiSelector> selectors = new UiAutomatorParser(
				"new UiSelector().className(\"android.widget.Button\").text(\"say \\\"OK\\\"\").instance(2) ;"
						+ " new UiSelector().scrollable(true).childSelector(new UiSelector().index(0));").parse();
		assertEquals(2, selectors.size());
		assertEquals(new UiSelector().className("android.widget.Button").text("say \"OK\"").instance(2).toString(),
				selectors.get(0).toString());
		assertEquals(new UiSelector().scrollable(true).childSelector(new UiSelector().index(0)).toString(),
				selectors.get(1).toString());
	}

	@Test
	public void reportsWhatIsWrong() {
		assertSyntaxError("new UiSelector().text(\"OK)", "unterminated string");
		assertSyntaxError("new UiSelector().noSuchMethod(1)", "no method noSuchMethod");
		assertSyntaxError("new UiSelector().text(OK)", "expected a string");
		assertSyntaxError("UiSelector().text(\"OK\")", "expected 'new UiSelector()'");
		assertSyntaxError("new UiSelector().text(\"a\") new UiSelector()", "expected ';'");
	}

	/**
	 * Passes only if parse throws UiSelectorSyntaxException with the fragment in its message; a
	 * successful parse fails through fail, and any other exception propagates.
	 */
	private static void assertSyntaxError(String text, String message) {
		try {
			new UiAutomatorParser(text).parse();
			fail("parsed " + text);
		} catch (UiSelectorSyntaxException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
