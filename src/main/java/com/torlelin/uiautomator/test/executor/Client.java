/*
 * Drives the device for scripts. Each action first checks the shared stop flag. It then finds its
 * target by dumping the accessibility tree into a DOM document and running an XPath query, polling
 * until a match appears or the timeout passes. The matched node's bounds attribute gives a
 * rectangle, which the click and swipe helpers turn into screen coordinates for UiDevice. When
 * another thread sets the stop flag, the next check throws a STOP ExecutorException, so a running
 * script ends at its next call.
 */
package com.torlelin.uiautomator.test.executor;

import android.annotation.SuppressLint;
import androidx.test.uiautomator.UiDevice;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.torlelin.uiautomator.test.CommandExecutor;
import com.torlelin.uiautomator.test.OperationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "RtlHardcoded", "DefaultLocale" })
public class Client {

	final String CLASS_NAME = "clazz";
	UiDevice device;

	// Another thread writes this through setStop, and checkStop reads it. Being volatile makes the
	// new value visible to the script thread without locking.
	volatile boolean stop = false;

	// Wait limit in milliseconds for the element lookups in click and elementSwipe.
	long timeout = 60000;// 1 minute
	// When this is zero, drags go through UiDevice.swipe. Any other value routes them through
	// OperationUtils.swipe with this delay.
	long startDragDelay = 0;

	public Client(UiDevice device) {
		this.device = device;
	}

	public enum KeyboardKeys {
		BACK, MENU, WAKE, ENTER, HOME, DEL, DOWN, LEFT, RIGHT, UP, RECENT_APPS
	};

	public void setDevice(String deviceName) {
		checkStop();
	}

	public void setApplicationTitle(String appName) {
		checkStop();
	}

	public void click(String zone, String element, int index, int clickCount) {
		click(zone, element, index, clickCount, 0, 0);
	}

	// Clicks the centre of the index-th match, shifted by x and y. For example, bounds
	// [0,10][100,60] give the rectangle 0,10,100,50 and a click at 50,35. A failed click is only
	// logged and the loop goes on, so no error reaches the caller.
	public void click(String zone, String element, int index, int clickCount,
			int x, int y) {
		checkStop();
		Element el = waitForView(zone, element, index, timeout);
		int position[] = getElementRec(el);
		Log.i("Load", "Perform click");
		for (int i = 0; i < clickCount; i++) {
			if (!device.click(position[0] + position[2] / 2 + x, position[1]
					+ position[3] / 2 + y)) {
				Log.e("Load", "Failed to perform click");
			}
		}

		Log.i("Load", "Click done");

	}
	
	// Taps the raw screen point clickCount times, with no stop check and no element lookup.
	public void ClickCoordinate(int x, int y, int clickCount){
		for (int i = 0; i < clickCount; i++) {
			device.click(x, y);
		}
	}

	public void elementSwipe(String zone, String element, int index,
			String direction, int offset, int time) {
		checkStop();
		Element el = waitForView(zone, element, index, timeout);
		int position[] = getElementRec(el);
		swipeInternal(position, direction, offset, time);
	}

	// rect holds x, y, width and height. The gesture runs from (x1,y1) to (x2,y2), with the offset
	// subtracted at one edge. For "down" on 0,0,1080,1920 with offset 100, it starts at 540,1820
	// and ends at 540,0.
	private void swipeInternal(int[] rect, String direction, int offset,
			int time) {
		int x1, x2, y1, y2;
		if ("down".equalsIgnoreCase(direction)) {
			x1 = x2 = rect[0] + rect[2] / 2;
			y1 = rect[1] + rect[3] - offset;
			y2 = rect[1];

		} else if ("up".equalsIgnoreCase(direction)) {
			x1 = x2 = rect[0] + rect[2] / 2;
			y2 = rect[1] + rect[3] - offset;
			y1 = rect[1];
		} else if ("left".equalsIgnoreCase(direction)) {
			x1 = rect[0];
			x2 = rect[0] + rect[2] - offset;
			y1 = y2 = rect[1] + rect[3] / 2;
		} else if ("right".equalsIgnoreCase(direction)) {
			x2 = rect[0];
			x1 = rect[0] + rect[2] - offset;
			y1 = y2 = rect[1] + rect[3] / 2;
		} else {
			// Any other direction, including null, throws WRONG_INPUT before anything moves.
			throw new ExecutorException(
					ExecutorException.ExceptionCose.WRONG_INPUT,
					"unknown direction: " + direction, null);
		}
		dragCoordinates(x1, y1, x2, y2, time);
	}

	public void swipe(String direction, int offset, int time) {
		checkStop();
		// The whole display serves as the rectangle, so the offset is measured from the screen
		// edge.
		int rect[] = new int[] { 0, 0, device.getDisplayWidth(),
				device.getDisplayHeight() };
		swipeInternal(rect, direction, offset, time);
	}

	public void testException() {
		throw new ExecutorException(ExecutorException.ExceptionCose.WRONG_INPUT,
				"unknown error", null);
	}

	// Only a timeout becomes false. STOP and ERROR exceptions still propagate, so a stop request
	// is not mistaken for a missing element.
	public boolean waitForElement(String zone, String element, int index,
			int timeout) {
		boolean ret = true;
		try {
			waitForView(zone, element, index, timeout);
		} catch (ExecutorException ex) {
			if (ex.getUserCause() != ExecutorException.ExceptionCose.TIMEOUT) {
				throw ex;
			}
			ret = false;
		}
		return ret;
	}

	public boolean isElementFound(String zone, String element, int index) {
		return waitForElement(zone, element, index, 1000);
	}

	public void launch(String activity, boolean instrument,
			boolean stopIfRunning) {
		if (stopIfRunning) {
			// The package is the part of the component name before the slash: "com.example/.Main"
			// gives "com.example".
			String pkgName = activity.split("/")[0];
			applicationClose(pkgName);
		}
		try {
			runADBCommand("am", "start", "-a", "android.intent.action.MAIN",
					"-n", activity);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void applicationClose(String pkgName) {
		// The two commands are tried independently, so kill still runs if force-stop fails.
		try {
			runADBCommand("am", "force-stop", pkgName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			runADBCommand("am", "kill", pkgName);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void dragCoordinates(int x1, int y1, int x2, int y2, int time) {
		// time / 7 becomes the UiDevice step count, so a time of 700 gives 100 steps.
		if (startDragDelay == 0) {
			device.swipe(x1, y1, x2, y2, time / 7);
		} else {
			OperationUtils.swipe(device, x1, y1, x2, y2, (int) startDragDelay,
					time);
		}
	}

	
	
	// An interruption ends the sleep early and is swallowed.
	public void sleep(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	public Element waitForView(String zoneName, String elementName, int index,
			long timeout) {
		Log.i("Load", "WaitForView");

		// runOnce guarantees at least one search, even when the timeout is zero.
		boolean runOnce = false;
		long startTime = System.currentTimeMillis();
		while (true) {
			checkStop();

			if (System.currentTimeMillis() - startTime > timeout && runOnce) {
				throw new ExecutorException(
						ExecutorException.ExceptionCose.TIMEOUT,
						"timeout: " + timeout, null);
			}
			runOnce = true;
			// Only the "native" zone is searched. With any other zone the loop never matches and
			// simply waits out the timeout.
			if (zoneName.equalsIgnoreCase("native")) {
				// A plain value is first turned into XPath, and the "xpath=" prefix is then
				// removed before evaluation.
				String evalue = valueToXPath(elementName);
				if (evalue.toLowerCase().startsWith("xpath=")) {
					evalue = evalue.substring("xpath=".length());
				}
				Document searchDoc;
				try {
					// The tree is dumped again on every pass, so each poll sees the current
					// screen.
					searchDoc = dumpSearch();
				} catch (Exception e) {
					throw new ExecutorException(
							ExecutorException.ExceptionCose.ERROR,
							"dump error", e);
				}
				NodeList nodeList = processXPath(searchDoc, evalue);
				// index is zero-based and counts matches in document order. Too few matches means
				// sleep and retry.
				if (nodeList != null && nodeList.getLength() > index) {
					return (Element) nodeList.item(index);
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}

		}
	}

	// Parses a bounds string such as "[0,10][100,60]". Splitting on brackets and commas yields "",
	// "0", "10", "", "100", "60", so parts 1, 2, 4 and 5 hold the two corners. The result is x 0,
	// y 10, width 100, height 50.
	private int[] getElementRec(Element el) {
		String values = el.getAttribute("bounds");
		String[] values2 = values.split("[\\[\\,\\]]");

		int x = Integer.parseInt(values2[1]);
		int y = Integer.parseInt(values2[2]);
		int width = Integer.parseInt(values2[4]) - x;
		int height = Integer.parseInt(values2[5]) - y;

		return new int[] { x, y, width, height };
	}

	private NodeList processXPath(Document document, String xPathStr) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		final QName func = new QName("cmd", "matches");
		xPath.setNamespaceContext(new SimpleNamespaceResolver("cmd", func
				.getNamespaceURI()));
		xPath.setXPathFunctionResolver(new XPathFunctionResolver() {
			public XPathFunction resolveFunction(QName functionName, int arity) {
				// Returning null for any other name or arity leaves those functions unresolved.
				if (functionName == null || !functionName.equals(func)
						|| arity != 2) {
					return null;
				}
				return new XPathFunction() {

					@Override
					public Object evaluate(@SuppressWarnings("rawtypes") List args)
							throws XPathFunctionException {
						Object oArg0 = args.get(0);
						boolean retVal = false;
						if (oArg0 instanceof NodeList) {
							NodeList nl = (NodeList) oArg0;
							if (nl.getLength() == 0) {
								retVal = false;
							} else {
								String value = nl.item(0).getTextContent();

								String regexp = args.get(1).toString();

								Pattern p = Pattern.compile(regexp);
								Matcher m = p.matcher(value);
								retVal = m.matches();
							}
						} else {
							retVal = false;
						}
						return retVal;
					}

				};
			}
		});

		try {
			XPathExpression xPathExpression = xPath.compile(xPathStr);

			return (NodeList) xPathExpression.evaluate(document,
					XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			Log.e("Load",
					"Exception while compiling xpath '" + xPathStr + "'", e);
			throw new RuntimeException("Exception while compiling xpath '"
					+ xPathStr + "'", e);
		}

	}

	// Builds a fresh document under a "nodes" root and lets CommandExecutor fill it from the
	// current accessibility root.
	public Document dumpSearch() throws Exception {
		Log.i("Load", "execute dump");
		checkStop();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder;

		docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("nodes");
		doc.appendChild(rootElement);
		AccessibilityNodeInfo root = CommandExecutor.getRootNode();
		CommandExecutor.addValuesToDocument(rootElement, root, doc);
		return doc;
	}

	@SuppressWarnings("unused")
	private String getXMLfromDoc(Document doc) {
		String xmlString = null;
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", Integer
							.toString(2));

			// create string from xml tree
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc.getDocumentElement());
			trans.transform(source, result);
			xmlString = sw.toString();

		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return xmlString;
	}

	private String valueToXPath(String value) {
		if (value == null) {
			return null;
		}

		if (value.toLowerCase().startsWith("xpath=")) {
			return value;
		}

		int equalIndex = value.indexOf('=');
		// A value with an apostrophe is quoted with double quotes.
		String quote = value.indexOf('\'') == -1 ? "'" : "\"";
		if (equalIndex == -1) {
			value = "xpath=//*[@text=" + quote + value + quote + "]";
		} else {
			value = "xpath=//*[@" + value.substring(0, equalIndex) + "="
					+ quote + value.substring(equalIndex + 1) + quote + "]";
		}

		return value;

	}

	// Runs at the start of each action and each poll, so a stop request takes effect within one
	// polling step.
	private void checkStop() {
		if (stop) {
			throw new ExecutorException(ExecutorException.ExceptionCose.STOP,
					"stop by user", null);
		}
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	// Runs the command on the device as a local process and returns each output line followed by a
	// newline. Standard output is read to the end before waiting for exit, so the process cannot
	// block on a full pipe. An interrupted wait is printed and the output is still returned.
	public String runADBCommand(String... adbCommand) throws IOException {

		String s = null, returnValue = "";

		Process p = Runtime.getRuntime().exec(adbCommand);

		InputStream inStream = p.getInputStream();
		BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(
				inStream));
		while ((s = brCleanUp.readLine()) != null) {
			returnValue += s + "\n";
		}
		brCleanUp.close();

		try {
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return returnValue;

	}

}
