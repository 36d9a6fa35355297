package com.torlelin.uiautomator.test;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import androidx.test.InstrumentationRegistry;
import androidx.test.uiautomator.Direction;
import androidx.test.uiautomator.UiDevice;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiScrollable;
import androidx.test.uiautomator.UiSelector;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.torlelin.uiautomator.test.accessibility.AccessibilityNodeInfoUtils;
import com.torlelin.uiautomator.test.activity.ActivityMonitor;
import com.torlelin.uiautomator.test.activity.BlockInstractions;
import com.torlelin.uiautomator.test.executor.ExecutionPlan;
import com.torlelin.uiautomator.test.executor.Executor;
import com.torlelin.uiautomator.test.keyboard.EventInjector;
import com.torlelin.uiautomator.test.location.MockLocationService;
import com.torlelin.uiautomator.test.monitor.BatteryMonitorInstantiator;
import com.torlelin.uiautomator.test.screen.ScreenProvider;
import com.torlelin.uiautomator.test.screen.ScreenServersManager;
import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandExecutor {
	
	public static UiDevice device = null;

	public CommandExecutor(UiDevice device) {
		this.device = device;
	}

	public static String convertHexToString(String hex){

		StringBuilder sb = new StringBuilder();

		for( int i=0; i<hex.length()-1; i+=2 ){
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char)decimal);
		}
		return sb.toString();
	}
	public static String getCurrentTopActivity() throws UiObjectNotFoundException
	{
		long start = System.currentTimeMillis();
		String currentRunningActivity;
		if (device != null) {
			try {
				currentRunningActivity = device.getCurrentPackageName();
				return currentRunningActivity;
			}
			catch (Exception e) {
				Log.w("Auto", "getCurrentTopActivity : getRootNode ", e);
			}
		}
		UiScrollable ListOfapplications = new UiScrollable(new UiSelector().scrollable(false));
		currentRunningActivity = ListOfapplications.getPackageName();
		Log.i("Auto","getCurrentTopActivity " + currentRunningActivity);
		Log.i("Auto","getCurrentTopActivity time execution " + (System.currentTimeMillis() - start));
		return currentRunningActivity;
	}


	@SuppressLint("NewApi")
	public static Rect addValuesToNode(JSONObject resultObj, AccessibilityNodeInfo node, boolean onlyVisable, int index) throws Exception {

		if (AccessibilityNodeInfoUtils.isSuccessfullyLoaded()) {
			try {
				long sourceNodeId = AccessibilityNodeInfoUtils.getSourceNodeId(node);
				int windowId = AccessibilityNodeInfoUtils.getWindowId(node);
				resultObj.put("sourceNodeId", sourceNodeId);
				resultObj.put("windowId", windowId);
			}
			catch (Throwable t) {
				Log.w("ExperiAccessibility", t.getMessage());
			}
		}

		Rect zeroWebview = null;

		resultObj.put("text", node.getText());
		resultObj.put("clazz", node.getClassName());
		Rect bounds = new Rect();
		node.getBoundsInScreen(bounds);
		resultObj.put("bounds", BoundsLocator.getBoundsLocatorInDump(bounds));

		if ("android.webkit.WebView".equals(node.getClassName()) && node.isVisibleToUser()) {
			Log.w("Auto", "WV child count: " + node.getChildCount());
			if (node.getChildCount() == 0 ||
					(node.getChildCount() == 1 && (node.getChild(0) == null || !node.getChild(0).isVisibleToUser()))) {
				Log.w("Auto", "Found 0 child web view");
				zeroWebview = bounds;
			}
		}

		String cname = String.valueOf(node.getClassName());
		try {
			Class<?> c = Class.forName(cname);
			if (!AndroidClassUtils.isKnownClass(c)) {
				while (c.getSuperclass() != Object.class) {
					if (AndroidClassUtils.isKnownClass(c)) {
						resultObj.put("knownSuperClass", c.getName());
						break;
					}
					c = c.getSuperclass();
				}
			}
		}
		catch (Exception e) {
			// do nothing
		}

		resultObj.put("packageName", node.getPackageName());
		resultObj.put("contentDesc", node.getContentDescription());
		resultObj.put("checkable", node.isCheckable());
		if (node.isCheckable()) {
			resultObj.put("checked", node.isChecked());
		}
		resultObj.put("clickable", node.isClickable());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			resultObj.put("id", node.getViewIdResourceName());
		}
		resultObj.put("enabled", node.isEnabled());
		resultObj.put("focusable", node.isFocusable());
		if (node.isFocusable()) {
			resultObj.put("focused", node.isFocused());
		}
		resultObj.put("scrollable", node.isScrollable());
		resultObj.put("longClickable", node.isLongClickable());
		resultObj.put("password", node.isPassword());
		resultObj.put("selected", node.isSelected());
		resultObj.put("index", index);
		resultObj.put("visibleToUser", node.isVisibleToUser());

		int count = node.getChildCount();
		JSONArray list = new JSONArray();
		for (int i = 0; i < count; i++) {
			AccessibilityNodeInfo child = node.getChild(i);
			if (child != null && (!onlyVisable || child.isVisibleToUser())) {
				JSONObject obj = new JSONObject();
				Rect result = addValuesToNode(obj, child, onlyVisable, i);
				if (result != null) {
					zeroWebview = result;
				}
				list.put(obj);
				child.recycle();
			}
		}
		resultObj.put("child", list);
		return zeroWebview;
	}

	@SuppressLint("NewApi")
	public static void addValuesToDocument(Element resultObj, AccessibilityNodeInfo node, Document doc) throws Exception {
		resultObj.setAttribute("text", String.valueOf(node.getText()));
		resultObj.setAttribute("clazz", String.valueOf(node.getClassName()));
		resultObj.setAttribute("contentDesc", String.valueOf(node.getContentDescription()));
		resultObj.setAttribute("checkable", String.valueOf(node.isCheckable()));
		resultObj.setAttribute("checked", String.valueOf(node.isChecked()));
		resultObj.setAttribute("clickable", String.valueOf(node.isClickable()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			resultObj.setAttribute("id", node.getViewIdResourceName());
		}
		resultObj.setAttribute("enabled", String.valueOf(node.isEnabled()));
		resultObj.setAttribute("focusable", String.valueOf(node.isFocusable()));
		resultObj.setAttribute("focused", String.valueOf(node.isFocused()));
		resultObj.setAttribute("scrollable", String.valueOf(node.isScrollable()));
		resultObj.setAttribute("longClickable", String.valueOf(node.isLongClickable()));
		resultObj.setAttribute("password", String.valueOf(node.isPassword()));
		resultObj.setAttribute("selected", String.valueOf(node.isSelected()));
		Rect bounds = new Rect();
		node.getBoundsInScreen(bounds);
		resultObj.setAttribute("bounds", String.valueOf(BoundsLocator.getBoundsLocatorInDump(bounds)));

		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			AccessibilityNodeInfo child = node.getChild(i);
			if (child != null && child.isVisibleToUser()) {
				Element obj = doc.createElement("node");
				addValuesToDocument(obj, child, doc);
				resultObj.appendChild(obj);
				child.recycle();
			}
		}
	}

	public static AccessibilityNodeInfo getRootNode() throws Exception {

		Object bridge = UiAutomatorBridge.getInstance().getBridgeObject();

		Log.i("Auto","obj type: " + bridge.getClass());


		for (int x = 0; x < 4; x++) {
			try {
				AccessibilityNodeInfo rootNode = UiAutomationWrapper.getUiAutomation().getRootInActiveWindow();

				Log.i("Auto","root node:" + rootNode);
				if(rootNode != null)
					return rootNode;

				if(x < 3) {
					Log.e("Auto", "Got null root node from accessibility - Retrying...");
					SystemClock.sleep(250L);
				}
				continue;
			}
			catch (Exception e) {
				Log.e("Auto","error dump", e);
				try {
					Method m = bridge.getClass().getMethod("getRootInActiveWindow");
					for (int y = 0; y < 4; y++) {
						AccessibilityNodeInfo rootNode = (AccessibilityNodeInfo) m.invoke(bridge);
						Log.i("Auto","root node:" + rootNode);
						if(rootNode != null)
							return rootNode;

						if(y < 3) {
							Log.e("Auto", "Got null root node from accessibility - Retrying...");
							SystemClock.sleep(250L);
						}
					}
				}
				catch(Exception e2) {
					Log.i("Auto","error dump", e2);
					Field ff[] = bridge.getClass().getDeclaredFields();

					for (Field f : ff) {
						Log.i("Auto", "Field: " + f.getName());
					}

					Method mm[] = bridge.getClass().getDeclaredMethods();

					for (Method m : mm) {
						Log.i("Auto", "Field: " + m.getName());
					}
				}
			}
			break;
		}
		return null;
	}

	private void updateErrorResult(Result r, String exception) {
		r.exception = true;
		r.message = exception;
	}

	public  Result execute(final String command, String... params) throws Exception {
		UiaLogger.i("execute: ",command, "(", Arrays.toString(params), ")");
		Result r = new Result();
		try {
			if ("click".equals(command)) {
				int x = Integer.parseInt(params[0]);
				int y = Integer.parseInt(params[1]);
				r.message = String.valueOf(device.click(x, y));
				ScreenServersManager.getInstance().interaptSleep();
			}
			else if ("runADBCommand".equals(command)) {
				r.message = ShellExecutor.getInstance().runADBCommand(params);
			} else if ("pressKeyCode".equals(command)) {
				int keyCode = Integer.parseInt(params[0]);
				int akey = Integer.parseInt(params[1]);
				r.message = String.valueOf(device.pressKeyCode(keyCode, akey));
				return null;
			} else if ("injectText".equals(command)) {
				String inputString = params[0];
				if(inputString != null && !inputString.isEmpty()){
					Log.d("Auto", "send text " + inputString + " to device");
					EventInjector.getInstance().injectText(inputString);
				}
				r.message = "true";
				return null;
			} else if ("pressKeyNew".equals(command)) {
				char c = (char) Integer.parseInt(params[0]);
				int meta = Integer.parseInt(params[1]);
				int repeat = Integer.parseInt(params[2]);
				KeyEvent ke = new KeyEvent(SystemClock.uptimeMillis(),
										   SystemClock.uptimeMillis(),
										    KeyEvent.ACTION_DOWN, c, 0, meta, -1, -1, 0, 0);
				KeyEvent ke1 = new KeyEvent(SystemClock.uptimeMillis(),
											SystemClock.uptimeMillis(),
											KeyEvent.ACTION_UP, c, 0, meta, -1, -1, 0, 0);
				boolean statusDown = false;
				boolean statusUp = false;
				for (int i = 0; i < repeat; i++) {
					statusDown = EventInjector.getInstance().injectKeyEvent(ke);
					Thread.sleep(100);
					statusUp = EventInjector.getInstance().injectKeyEvent(ke1);
				}
				if (statusDown && statusUp) {
					r.message = "true";
				} else {
					r.message = "false";
					Log.e("Auto", "Send key fail, keyDown: " + statusDown + ", keyUp: " + statusUp);
				}
				return null;
			} else if ("displaymetrics".equals(command)) {
				try {
					DisplayMetrics dm = InstrumentationRegistry.getTargetContext().getResources().getDisplayMetrics();
					JSONObject resultObj = new JSONObject();
					resultObj.put("width", dm.widthPixels);
					resultObj.put("height", dm.heightPixels);
					r.message = resultObj.toString();
				}
				catch (Exception e) {
					Log.e("Auto", "unable to get display metrics", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("isFingerprintHardwareAvailable".equals(command)) {
				r.message = isFingerprintHardwareAvailable() ? "true" : "false";
			} else if ("foregroundPackage".equals(command)) {
				try {
					r.message = getCurrentTopActivity();
				}
				catch (Exception e) {
					Log.e("Auto", "getCurrentTopActivity exception ", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("unlock".equals(command)) {
				try {
					r.message = unlockDevice();
				}
				catch (Exception e) {
					Log.e("Auto", "device unlock exception ", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("closerecentapps".equals(command)) {
				try {
					RecentTasksHandler.getInstance().clearRecentTasks();
					r.message = "true";
				}
				catch (Exception e) {
					Log.e("Auto", "Failed to close recent apps ", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("isClearRecentAppsDone".equals(command)) {
				boolean done = RecentTasksHandler.getInstance().isClearOperationIsDone();
				r.message = done ? "true" : "false";

			} else if ("keepScreenOn".equals(command)) {
				try {
					ScreenPowerManager.getInstance().acquireWakeLock();
					r.message = "true";
				}
				catch (Exception e) {
					Log.e("Auto", "device keepScreenOn exception ", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("releaseScreenOn".equals(command)) {
				try {
					ScreenPowerManager.getInstance().releaseWakeLock();
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "device releaseScreenOn exception ", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("dump".equals(command)) {
				Log.i("Auto","dump window hierarchy");
				UiDevice.getInstance().dumpWindowHierarchy("111.xml");
				r.message = "ok";
			} else if ("newDump".equals(command)) {
				AccessibilityNodeInfo root = getRootNode();
				JSONObject resultObj = new JSONObject();
				if (root == null) {
					String err = "UiAutomator failed to get root in active window";
					Log.e("Auto", err);
					updateErrorResult(r, err);
				} else {
					addValuesToNode(resultObj, root, true, 0);
					r.message = resultObj.toString();
				}
			} else if ("skipChromeFirstRun".equals(command)) {
				boolean skipped = ChromeUtils.skipChromeFirstRunActivity();
				if (!skipped) {
					updateErrorResult(r, "Failed to chrome skip first run activity");
				}
				else {
					r.message = "true";
				}
			} else if ("accessibilityMethod".equals(command)) {
				try {
					int windowId = Integer.parseInt(params[0]);
					long sourceNodeId = Long.parseLong(params[1]);
					AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfoUtils.findAccessibilityNodeInfoByAccessibilityId(windowId, sourceNodeId);
					if (nodeInfo == null) {
						r.exception = true;
						r.message = "Could not find AccessibilityNodeInfo.";
					} else {
						Method method = AccessibilityNodeInfo.class.getMethod(params[2]);
						Object result = method.invoke(nodeInfo);
						if (result != null) {
							r.message = result.toString();
						} else {
							r.message = "";
						}
						r.exception = false;
					}
				}
				catch (Throwable t) {
					r.exception = true;
					r.message = t.getMessage();
				}
			} else if ("keyboardFocus".equals(command)) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AccessibilityNodeInfo focusedNode = AccessibilityNodeInfoUtils.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
						JSONObject result = new JSONObject();
						result.put("windowId", AccessibilityNodeInfoUtils.getWindowId(focusedNode));
						result.put("sourceNodeId", AccessibilityNodeInfoUtils.getSourceNodeId(focusedNode));
						r.message = result.toString();
						r.exception = false;
					}
					else {
						r.exception = true;
						r.message = "Requires API level 21";
					}
				}
				catch (Throwable t) {
					r.exception = true;
					r.message = t.getMessage();
				}
			} else if ("richDump".equals(command)) {
				JSONArray list = new JSONArray();
				long startTime = System.currentTimeMillis();
				device.waitForIdle(500);
				long endTime = System.currentTimeMillis();
				Log.d("Auto","waitForIdle took: " + (endTime - startTime));
				AccessibilityNodeInfo root = getRootNode();
				dumpWindowRoot(list, root);

				List<AccessibilityWindowInfo> windows = UiAutomationWrapper.getUiAutomation().getWindows();
				for (AccessibilityWindowInfo win : windows) {
					if (!win.isActive()) {
						AccessibilityNodeInfo nodeInfo = win.getRoot();
						dumpWindowRoot(list, nodeInfo);
					}
				}

				if (list.length() == 0) {
					// retry with the active window only before failing
					UiaLogger.w("Unable to dump device windows. Will try to dump active window only..");
					root = getRootNode();
					dumpWindowRoot(list, root);
				}

				if (list.length() == 0) {
					String err = "UiAutomator failed to get non instrumented dump";
					UiaLogger.e(err);
					updateErrorResult(r, err);
				} else {
					r.message = list.toString();
				}

			} else if ("newDumpNonVisable".equals(command)) {
				AccessibilityNodeInfo root = getRootNode();
				JSONObject resultObj = new JSONObject();
				addValuesToNode(resultObj, root, false, 0);
				r.message = resultObj.toString();
			} else if ("swipeWheelPicker".equals(command)) {
				String clazz = params[0];
				int index = Integer.parseInt(params[1]);
				Direction direction;
				if (convertHexToString(params[2]).equals("up")) {
					direction = Direction.UP;
				}
				else
					direction = Direction.DOWN;
				int steps = Integer.parseInt(params[3]);
				String bounds = params[4];
				Log.i("Auto", "swipe " + clazz + "with index " + index + " " + direction.name() + " " + steps + " steps");
				boolean set = false;
				WheelPickerOperation operation = new WheelPickerOperation();
				try {
					set = operation.swipeWheelPickerBy(clazz, direction, steps, bounds);
				} catch (Exception e) {
					try {
						set = operation.swipeWheelPickerBy2(clazz, direction, steps, bounds);
					} catch (Exception e1) {
						UiaLogger.e("Failed to swipe wheel picker", e1);
					}
				}

				if (set) {
					r.message = "true";
				} else {
					updateErrorResult(r, "Failed to swipe wheel picker by " + steps);
				}
			} else if ("setWheelPicker".equals(command)) {
				String clazz = params[0];
				int index = Integer.parseInt(params[1]);
				String text = convertHexToString(params[2]);
				String bounds = params[3];
				Log.i("Auto", "set " + clazz + "with index " + index + " to " + text);
				boolean set = false;
				WheelPickerOperation operation = new WheelPickerOperation();

				try {
					set = operation.setWheelPickerTo(clazz, text, bounds);
				} catch (Exception e) {
					try {
						set = operation.setWheelPickerTo2(clazz, text, bounds);
					} catch (Exception e1) {
						UiaLogger.e("Failed to set wheel picker", e1);
					}
				}
				if (set) {
					r.message = "true";
				} else {
					updateErrorResult(r, "Failed to set picker to " + text);
				}
			} else if ("operate".equals(command)) {
				String clazz = params[1];
				int x = Integer.parseInt(params[2]);
				int y = Integer.parseInt(params[3]);
				int width = Integer.parseInt(params[4]);
				int height = Integer.parseInt(params[5]);
				UiSearchResult searchResult = OperationUtils.findByClassAndLocation(device, clazz, x, y, width, height);
				if (searchResult.object == null) {
					updateErrorResult(r, "element was not found");
					return r;
				}
				if ("SEND_TEXT".equals(params[0])) {
					String sendText = convertHexToString(params[6]);
					Log.i("Auto", "Send text: "+sendText);
					r.message = String.valueOf(searchResult.object.setText(sendText));
					ScreenServersManager.getInstance().interaptSleep();
				} else if ("SWIPE_TEXT".equals(params[0])) {
					String text = convertHexToString(params[6]);
					UiSelector textselector = new UiSelector().text(text);

					UiObject obj = device.findObject(textselector);
					if (obj.exists()) {
						Log.i("Auto", "Object was found on the first iteration");
						r.message = "true";
						ScreenServersManager.getInstance().interaptSleep();
						return r;
					}

					UiScrollable scrollable = new UiScrollable(searchResult.selector);
					int maxScrolls = 20;
					CallByReflection.callMethod(scrollable, "setMaxSearchSwipes",maxScrolls);
					scrollable.scrollToBeginning(maxScrolls);
					for (int i=0; i< maxScrolls; i++) {
						Log.i("Auto", "Running iteration: " + i);
						if(device.findObject(textselector).exists()) {
							r.message = "true";
							ScreenServersManager.getInstance().interaptSleep();
							return r;
						}
						Log.i("Auto","Element wasn't identify in this page");
						boolean itemFound = scrollable.scrollForward();
						if (!itemFound) break;
					}
					r.message = "false";
					ScreenServersManager.getInstance().interaptSleep();
				} else {
					return null;
				}

			} else if ("executePlan".equals(command)) {
				StringBuilder sb = new StringBuilder();
				for(int i = 0 ; i < params.length ;i++) {
					Log.i("Auto", "executePlan.params["+i+"] = " + params[i]);
					sb.append(params[i]);
				}

				final ExecutionPlan plan = ExecutionPlan.initFromJSon(sb.toString());
				Log.i("load" , "plan.getMainScript()=" + plan.getMainScript());

				Thread t = new Thread("Automator Execution Plan") {
					@Override
					public void run() {
						Executor.getInstance().execute(device, plan, null);
					}
				};
				t.setDaemon(true);
				t.start();
				r.message = "ok";

			} else if ("test1".equals(command)) {

				Log.i("Auto","test1");
				ExecutionPlan plan = new ExecutionPlan();
				plan.setMainScript("client.click(\"native\", \"xpath=//*[@text='Settings']\", 0, 1);");

				Executor.getInstance().execute(device, plan, null);
				r.message = "ok";

			} else if ("swipe".equals(command)) {
				int startX = Integer.parseInt(params[0]);
				int startY = Integer.parseInt(params[1]);
				int endX = Integer.parseInt(params[2]);
				int endY = Integer.parseInt(params[3]);
				r.message = String.valueOf(OperationUtils.swipe(device, startX, startY, endX, endY, Integer.parseInt(params[4]), Integer.parseInt(params[5])));
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("swipe2".equals(command)) {
				Gson gson = new Gson();
				Point[] points = gson.fromJson(params[0], Point[].class);
				r.message = String.valueOf(OperationUtils.swipe2(device, points));
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("longClick".equals(command)) {
				try {
					int x = Integer.parseInt(params[0]);
					int y = Integer.parseInt(params[1]);
					int time = Integer.parseInt(params[2]);
					MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, x, y, 0);
					touchDown.setSource(InputDevice.SOURCE_TOUCHSCREEN);
					MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, x, y, 0);
					touchUp.setSource(InputDevice.SOURCE_TOUCHSCREEN);
					long startTime = System.currentTimeMillis();
					EventInjector.getInstance().injectMotionEvent(touchDown);
					Thread.sleep(time);
					EventInjector.getInstance().injectMotionEvent(touchUp);
					long realTime = System.currentTimeMillis() - startTime;
					Log.i("Auto", "time is " + time);
					Log.i("Auto", "real time is " + realTime);
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "longClick exception = " + e.getMessage());
					updateErrorResult(r, e.getMessage());
				}
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("getDeviceTime".equals(command)) {
				try {
					r.message = getDeviceTime();
				}
				catch (Exception e) {
					Log.e("Auto", "Failed to get device time", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("getLocation".equals(command)) {
				try {
					JSONObject resultObj = new JSONObject();
					Location location = MockLocationService.getInstance().getLocation();

					resultObj.put("latitude", location.getLatitude());
					resultObj.put("longitude", location.getLongitude());
					resultObj.put("altitude", location.getAltitude());

					r.message = resultObj.toString();
				} catch (Exception e) {
					Log.e("Auto", "Failed to get device location", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("setLocation".equals(command)) {
				try {
					double latitude = Double.parseDouble(params[0]);
					double longitude = Double.parseDouble(params[1]);
					double altitude = Double.parseDouble(params[2]);
					MockLocationService.getInstance().setLocation(latitude, longitude, altitude);
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "Failed to get device location", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("clearLocation".equals(command)) {
				try {
					MockLocationService.getInstance().clearLocation();
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "Failed to get device location", e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("findByUiAutomator".equals(command)) {
				String text = params[0];
				boolean multiple = Boolean.parseBoolean(params[1]);

				JSONArray list = new JSONArray();
				List<UiSelector> parsedSelectors;
				try {
					parsedSelectors = new UiAutomatorParser(text).parse();
				}
				catch (UiSelectorSyntaxException e) {
					Log.e("Auto", "Could not parse UiSelector argument ", e);
					updateErrorResult(r, e.getMessage());
					return r;
				}

				if (parsedSelectors == null || parsedSelectors.isEmpty()) {
					String msg = "Could not find any selector matching argument";
					Log.w("Auto", msg);
					updateErrorResult(r, msg);
					return r;
				}
				if (multiple) {
					FindByUiAutomator.findByAll(list, parsedSelectors);
				}
				else {
					FindByUiAutomator.findBy(list, parsedSelectors);
				}
				r.message = list.toString();
			} else if ("getDeviceProp".equals(command)) {
				try {
					r.message = DeviceInfo.getUiAutomatorProp(params[0]);
				} catch (Exception e) {
					Log.e("Auto", "Failed to get device " + params[0] + " " + e.getMessage());
					updateErrorResult(r, e.getMessage());
				}
			} else if ("setConnection".equals(command)) {
				try {
					ConnectionManager.getInstance().setConnection(params[0], params[1]);
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "Failed to set connection " + params[0] + " to " + params[1], e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("getConnectionStatus".equals(command)) {
				try {
					r.message = ConnectionManager.getInstance().getConnectionStatus(params[0]);
				} catch (Exception e) {
					Log.e("Auto", "Failed to get connection status " + params[0], e);
					updateErrorResult(r, e.getMessage());
				}
			} else if ("startDataMonitoring".equals(command)) {
				try {
					DataMonitor.getInstance().startDataMonitor();
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "Failed to start data monitor", e);
					r.message = "false";
				}
			}else if ("stopDataMonitoring".equals(command)) {
				try {
					DataMonitor.getInstance().stopDataMonitor();
					r.message = "true";
				} catch (Exception e) {
					Log.e("Auto", "Failed to stop data monitor", e);
					r.message = "false";
				}
			} else if ("touchUp".equals(command)) {
				try {
					int x = Integer.parseInt(params[0]);
					int y = Integer.parseInt(params[1]);
					MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, x, y, 0);
					event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
					EventInjector.getInstance().injectMotionEvent(event);
					r.message = "true";
				} catch(Exception e) {
					Log.e("Auto", "touchUp exception = " + e.getMessage());
					updateErrorResult(r, e.getMessage());
				}
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("touchDown".equals(command)) {
				try {
					int x = Integer.parseInt(params[0]);
					int y = Integer.parseInt(params[1]);

					long mDownTime = SystemClock.uptimeMillis();
					MotionEvent event = MotionEvent.obtain(mDownTime, mDownTime,
							MotionEvent.ACTION_DOWN, x, y, 0);
					event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
					EventInjector.getInstance().injectMotionEvent(event);
					r.message = "true";
				} catch(Exception e) {
					Log.e("Auto", "touchDown exception = " + e.getMessage());
					updateErrorResult(r, e.getMessage());
				}
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("touchMove".equals(command)) {
				try {
					int x = Integer.parseInt(params[0]);
					int y = Integer.parseInt(params[1]);

					long eventTime = SystemClock.uptimeMillis();
					MotionEvent event = MotionEvent.obtain(eventTime, eventTime,
							MotionEvent.ACTION_MOVE, x, y, 0);
					event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
					EventInjector.getInstance().injectMotionEvent(event);
					r.message = "true";
				} catch(Exception e) {
					Log.i("Auto", "touchMove exception = " + e.getMessage());
					updateErrorResult(r, e.getMessage());
				}
			} else if (command != null && command.startsWith("identify")) {
				boolean click = false;
				boolean sendText = false;
				if (command.equals("identify_click")) {
					click = true;
				}
				else if (command.equals("identify_sendtext")) {
					sendText = true;
				}
				String method = params[0];
				String value = params[1];
				int index = Integer.valueOf(params[2]);
				Log.i("Auto","method="+method+",value="+value+ ",index=" + index);
				UiSelector selector;
				if ("ui_text".equals(method)) {
					selector = new UiSelector().text(value);
				}
				else if ("ui_partial_text".equals(method)) {
					selector = new UiSelector().textContains(value);
				}
				else if ("ui_class".equals(method)) {
					selector = new UiSelector().className(value);
				}
				else {
					r.exception = true;
					r.message = "Unknown method: " + method;
					return r;
				}
				if(index > 0) {
					selector = selector.instance(index);
				}
				UiObject object = device.findObject(selector);
				if (!object.exists()) {
					r.exception = true;
					r.message = "object not exists";
					return r;
				}
				Rect rect = object.getBounds();
				if (click) {
					object.click();
				}
				else if (sendText) {
					String textToSend = convertHexToString(params[3]);
					object.setText(textToSend);
				}
				r.message = rect.left +","+rect.top+","+(rect.right - rect.left)+","+(rect.bottom - rect.top);
			} else if (command != null && command.startsWith("exit")) {
				Log.i("Auto","exit");
				r.message = "exit";
			} else if ("screenQuality".equals(command)) {
				int quality = Integer.parseInt(params[0]);
				ScreenServersManager.getInstance().setQuality(quality);
				return null;
			} else if ("windowSize".equals(command)) {
				int windowSize = Integer.parseInt(params[0]);
				ScreenServersManager.getInstance().setWindowSize(windowSize);
				return null;
			} else if ("screenDeltaDelay".equals(command)) {
				int imageSendDeltaDefault = Integer.parseInt(params[0]);
				ScreenServersManager.getInstance().setImageSendDeltaDefault(imageSendDeltaDefault);
				return null;
			} else if ("doubleClick".equals(command)) {
				int tapX = Integer.parseInt(params[0]);
				int tapY = Integer.parseInt(params[1]);
				int timeGap = Integer.parseInt(params[2]);
				Log.i("Auto", "double tap at: (" + tapX + "," + tapY + ")");
				MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, tapX, tapY, 0);
				touchDown.setSource(InputDevice.SOURCE_TOUCHSCREEN);
				MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, tapX, tapY, 0);
				touchUp.setSource(InputDevice.SOURCE_TOUCHSCREEN);

				EventInjector.getInstance().injectMotionEvent(touchDown);
				EventInjector.getInstance().injectMotionEvent(touchUp);
				Thread.sleep(timeGap);
				EventInjector.getInstance().injectMotionEvent(touchDown);
				EventInjector.getInstance().injectMotionEvent(touchUp);
				r.message = "OK";
				ScreenServersManager.getInstance().interaptSleep();
			} else if ("performTwoPointerGesture".equals(command)) {
				try {
					UiObject obj;
					UiSelector selector = new UiSelector();
					selector = selector.className("android.widget.FrameLayout");
					if (selector != null) {
						obj = device.findObject(selector);
						Method m = obj.getClass().getMethod("performTwoPointerGesture", Point.class,Point.class,Point.class,Point.class, int.class);

						int s_x1 = Integer.parseInt(params[0]);
						int s_y1 = Integer.parseInt(params[1]);
						int s_x2 = Integer.parseInt(params[2]);
						int s_y2 = Integer.parseInt(params[3]);
						int e_x1 = Integer.parseInt(params[4]);
						int e_y1 = Integer.parseInt(params[5]);
						int e_x2 = Integer.parseInt(params[6]);
						int e_y2 = Integer.parseInt(params[7]);
						int steps = Integer.parseInt(params[8]);
						Point start1 = new Point(s_x1, s_y1);
						Point start2 = new Point(s_x2, s_y2);
						Point end1 = new Point(e_x1, e_y1);
						Point end2 = new Point(e_x2, e_y2);
						Log.w("Auto","Start 1: " + start1);
						Log.w("Auto","Start 2: " + start2);
						Log.w("Auto","End 1: " + end1);
						Log.w("Auto","End 2: " + end2);
						Log.w("Auto","Steps : " + steps);
						r.message = String.valueOf(m.invoke(obj, start1, start2, end1, end2, steps));
						ScreenServersManager.getInstance().interaptSleep();
						return r;
					}
				} catch (Exception e) {
					Method[] mm = UiObject.class.getMethods();
					for (Method m : mm) {
						Log.w("Auto", "Method: " + m.getName());
					}
					Log.w("Auto", "performTwoPointerGesture error", e);
					updateErrorResult(r, e.getMessage());
				}
				return r;
			}	else if ("performClick".equals(command)) {
				try {
					MotionEvent.PointerCoords[][] pcs = new MotionEvent.PointerCoords[1][];
					int x = Integer.parseInt(params[0]);
					int y = Integer.parseInt(params[1]);
					int count = Integer.parseInt(params[2]);
					float pressure = Float.parseFloat(params[3]);
					float size = Float.parseFloat(params[4]);
					MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
					for (int i = 0; i < points.length; ++i) {
						MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
						point.x = x;
						point.y = y;
						point.pressure = pressure;
						point.size = size;
						points[i] = point;
						Log.i("Auto", "X: " + x + ", Y: " + y + ", p: " + point.pressure + ", s:" + point.size);
					}
					pcs[0] = points;

					Clicker clicker = new Clicker();
					clicker.performMultiPointerGesture(pcs);
					r.message = "true";
					r.exception = false;
					ScreenServersManager.getInstance().interaptSleep();
					return r;
				} catch (Exception e) {
					Method[] mm = UiObject.class.getMethods();
					for (Method m : mm) {
						Log.w("Auto", "Method: " + m.getName());
					}
					Log.w("Auto", "performMultiPointerGesture error", e);

					updateErrorResult(r, e.getMessage());
				}
				return r;
			} else if ("setImageScaleRate".equalsIgnoreCase(command)) {
				int screenRate = Integer.valueOf(params[0]);
				ScreenProvider.getInstance().setRate(screenRate);
				r.message = "true";
				r.exception = false;
			} else if ("portrait".equalsIgnoreCase(command)) {
				OrientationManager.getInstance().setPortrait();
				long start = System.currentTimeMillis();
				Log.d("Auto","start waited for idle: " + (System.currentTimeMillis() - start));
				device.waitForIdle(UIExecutor.SoTimeout - (System.currentTimeMillis() - start));
				Log.d("Auto","done waiting for idle: " + (System.currentTimeMillis() - start));
				r.message = "true";
				r.exception = false;
			} else if ("landscape".equalsIgnoreCase(command)) {
				OrientationManager.getInstance().setLandScape();
				long start = System.currentTimeMillis();
				Log.d("Auto","start waited for idle: " + (System.currentTimeMillis() - start));
				device.waitForIdle(UIExecutor.SoTimeout - (System.currentTimeMillis() - start));
				Log.d("Auto","done waiting for idle: " + (System.currentTimeMillis() - start));
				r.message = "true";
				r.exception = false;
			} else if ("unfreezeRotation".equalsIgnoreCase(command)) {
				OrientationManager.getInstance().unfreezeRotation();
				long start = System.currentTimeMillis();
				Log.d("Auto","start waited for idle: " + (System.currentTimeMillis() - start));
				device.waitForIdle(UIExecutor.SoTimeout - (System.currentTimeMillis() - start));
				Log.d("Auto","done waiting for idle: " + (System.currentTimeMillis() - start));
				r.message = "true";
				r.exception = false;
			} else if ("isConventionalOrientation".equalsIgnoreCase(command)) {
				r.message = Boolean.toString(!OrientationManager.getInstance().isUnconventionalOrientation());
				r.exception = false;
			} else if ("appBlock".equalsIgnoreCase(command)) {
				Gson gson = new Gson();
				BlockInstractions blockInstractions = null;
				if (!params[0].isEmpty()) {
					blockInstractions = gson.fromJson(params[0], BlockInstractions.class);
				}
				ActivityMonitor.getInstance().setBlockers(blockInstractions);
				r.message = "true";
				r.exception = false;
			} else if ("startBatteryMonitor".equalsIgnoreCase(command)) {
				BatteryMonitorInstantiator.setBatteryMonitorMethod(params[0]);
				BatteryMonitorInstantiator.getInstance().startBatteryMonitor();
				r.message = "true";
				r.exception = false;
			} else if ("isBatteryMonitored".equalsIgnoreCase(command)) {
				if (BatteryMonitorInstantiator.getInstance().isBatteryMonitored()) {
					r.message = "true";
				} else {
					String nonMonitoringReason = BatteryMonitorInstantiator.getInstance().getNonMonitoringReason();
					r.message = nonMonitoringReason == null || nonMonitoringReason.isEmpty() ? "false" : "Exception, can not start monitor " + nonMonitoringReason;
				}
				r.exception = false;
			} else if ("stopBatteryMonitor".equalsIgnoreCase(command)) {
				BatteryMonitorInstantiator.getInstance().stopBatteryMonitor();
				r.message = "true";
				r.exception = false;
			} else if ("setTracedLogTags".equalsIgnoreCase(command)) {
				UiaLogger.setTracedTags(params[0]);
				r.message = "true";
				r.exception = false;
			}else if ("waitForIdle".equalsIgnoreCase(command)) {
				device.waitForIdle(UIExecutor.SoTimeout);
				r.message = "true";
				r.exception = false;
			} else if ("pressHome".equals(command)) {
				device.pressHome();
				if (!isPackagerInFront(device.getLauncherPackageName())) {
					device.pressHome();
				}
				r.message = "true";
				r.exception = false;
			} else if ("method".equals(command)) {
				String methodName = params[0];
				if (methodName.startsWith("method:")) {
					methodName = methodName.substring(7);
				}

				// each parameter carries a type prefix selecting its Java type
				Object[] paramsArray = new Object[params.length - 1];
				Class[] paramsType = new Class[params.length - 1];
				for (int i = 1; i < params.length; i++) {
					String param = params[i];
					if (param.startsWith("i:")) {
						paramsArray[i - 1] = Integer.valueOf(param.substring(2));
						paramsType[i - 1] = int.class;
					} else if (param.startsWith("integer:")) {
						paramsArray[i - 1] = Integer.valueOf(param.substring(8));
						paramsType[i - 1] = Integer.class;
					} else if (param.startsWith("l:")) {
						paramsArray[i - 1] = Long.valueOf(param.substring(2));
						paramsType[i - 1] = long.class;
					} else if (param.startsWith("b:")) {
						paramsArray[i - 1] = Boolean.valueOf(param.substring(2));
						paramsType[i - 1] = boolean.class;
					} else if (param.startsWith("boolean:")) {
						paramsArray[i - 1] = Boolean.valueOf(param.substring(8));
						paramsType[i - 1] = Boolean.class;
					} else if (param.startsWith("d:")) {
						paramsArray[i - 1] = Double.valueOf(param.substring(2));
						paramsType[i - 1] = double.class;
					} else if (param.startsWith("f:")) {
						paramsArray[i - 1] = Float.valueOf(param.substring(2));
						paramsType[i - 1] = float.class;
					}  else if (param.startsWith("s:")) {
						paramsArray[i - 1] = param.substring(2);
						paramsType[i - 1] = String.class;
					} else  {
						// String type
						paramsArray[i - 1] = param;
						paramsType[i - 1] = String.class;
					}
				}
				try {
					Method myMethod = device.getClass().getMethod(methodName, paramsType);
					Log.d("Auto", "Method params: " + Arrays.toString(myMethod.getParameterTypes()));
					r.message = String.valueOf(myMethod.invoke(device, paramsArray));
					ScreenServersManager.getInstance().interaptSleep();
				} catch (Exception e) {
					Log.w("Auto", "Unknown method: " + methodName);
					throw new Exception("UiAutomator cant execute" + methodName, e);
				}
			} else {
				return null;
			}
			return r;
		}  catch (IllegalStateException ex) {
			Log.w("Auto", "Unexpected IllegalStateException" , ex);
			if (UiAutomationWrapper.isUiAutomationDisconnectDetected(ex)) {
				throw ex;
			}
			updateErrorResult(r, ex.getMessage());
			return r;
		} catch (Exception e) {
			Log.w("Auto", "Unknown Exception" , e);
			updateErrorResult(r, e.getMessage());
			return r;
		}
	}

	private boolean isPackagerInFront(String packageName) {
		return packageName.equals(ActivityMonitor.getInstance().getCurrentApp());
	}

	private void dumpWindowRoot(JSONArray list, AccessibilityNodeInfo nodeInfo) {
		if (nodeInfo != null) {
			try {
				JSONObject rootResult = new JSONObject();
				addValuesToNode(rootResult, nodeInfo, false, 0);
				list.put(rootResult);
			} catch (Exception e) {
				UiaLogger.e("Failed to get dump from node " + nodeInfo.getPackageName(), e);
			} finally {
				try {
					nodeInfo.recycle();
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean isFingerprintHardwareAvailable() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			try {
				FingerprintManager mFingerprintManager = InstrumentationRegistry.getContext().getSystemService(FingerprintManager.class);
				return mFingerprintManager.isHardwareDetected();
			} catch (Exception e) {
				Log.e("Auto", "unable to check fingerprint hardware availability", e);
			}
		}
		return false;
	}

	private String getDeviceTime()
	{
		Calendar cal = Calendar.getInstance();
		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = String.format("%02d", (cal.get(Calendar.MONTH) + 1));
		String day = String.format("%02d", cal.get(Calendar.DATE));
		String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.format("%02d", cal.get(Calendar.MINUTE));
		String second = String.format("%02d", cal.get(Calendar.SECOND));
		String milliSecond = String.format("%03d", cal.get(Calendar.MILLISECOND));
		String now = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + "," +milliSecond;
		Log.i("Auto","Device Time is " + now);
		return now;
	}

	public String unlockDevice() throws IOException {
		device.pressBack();

		try {
			if (!device.isScreenOn()) {
				Log.i("Auto","wakeUp");
				device.wakeUp();
			}
		} catch (RemoteException e) {
		}
		String foregroundPackage = device.getCurrentPackageName();
		if (foregroundPackage != null && foregroundPackage.equalsIgnoreCase("com.torlelin.unlock")) {
			Log.d("Auto", "app still in the foreground, stop it");
			ShellExecutor.getInstance().runADBCommand("am", "force-stop", foregroundPackage);
		}

		try {
			if (!device.isScreenOn()) {
				Log.i("Auto","wakeUp");
				device.wakeUp();
			}
		} catch (RemoteException e) {
		}
		return "true";
	}

	private void clearText(UiObject editText) throws UiObjectNotFoundException {
		String text = editText.getText();
		if (text != null && !text.isEmpty()) {
			editText.clearTextField();
			text = editText.getText();
			if (text != null && !text.isEmpty()) {
				Log.w("Auto", "could not clear text, text = " + text);
			}
			else {
				Log.w("Auto", "1. exit text already empty");
			}
		}
		else {
			Log.w("Auto", "exit text already empty");
		}
	}

	public static boolean performMultiPointerGesture(UiObject element, MotionEvent.PointerCoords[] ... touches)
	{
		boolean success = false;
		try
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				Method method;

				method = element.getClass().getMethod("performMultiPointerGesture", MotionEvent.PointerCoords[][].class);
				Boolean rt = (Boolean) method.invoke(element, new Object[] {touches});
				success = rt;
			}
			else
				Log.e("Auto", "Device does not support API < 18!");
		}
		catch (Exception e)
		{
			Log.e("Auto", "Exception: " + e + " (" + e.getMessage() + ")");
		}

		return success;
	}

	public static boolean isAlive(Process process)
	{
		try
		{
			process.exitValue();
			return false;
		}
		catch (IllegalThreadStateException e)
		{
			return true;
		}
	}

	static class Result {
		public String message = "";
		public boolean exception = false;
	}
}
