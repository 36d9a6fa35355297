/*
 * Runs the scripts of an ExecutionPlan in an embedded Rhino JavaScript engine and exposes a Client
 * to them as the global "client". A single shared instance holds the current client and two flags
 * that other threads flip. setStartRequest releases a waiting session, while setStop ends that
 * wait and also makes the client's next action throw. execute walks the plan in order (before
 * script, optional start wait, then the iterations) and logs each step as an ExecutionStatus.
 */
package com.torlelin.uiautomator.test.executor;

import androidx.test.uiautomator.UiDevice;
import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Executor implements ErrorReporter {
	private static Executor executor = new Executor();

	/**
	 * Both flags are volatile because other threads set them while execute polls them.
	 */
	private volatile boolean startRequest = false;
	private volatile boolean stop = false;

	Client client;

	private ExecutionStatus executionStatus = ExecutionStatus.NOT_STARTED;

	public enum ExecutionStatus {
		NOT_STARTED, START, EXECUTE_BEFORE, EXECUTE_BEFORE_END, WAIT_FOR_START_REQUEST, STOP, GOT_START_REQUEST, ITERATION_SLEEP_START, ITERATION_SLEEP_END, ITERATION_START, ITERATION_END, SESSION_END
	}

	public static Executor getInstance() {
		return executor;
	}

	private Executor() {
	}

	public void execute(UiDevice device, ExecutionPlan executionPlan, ResultListener resultListener) {
		setExecutionStatus(ExecutionStatus.START);
		startRequest = false;
		stop = false;
		// The previous client is told to stop, so a script still using it fails at its next
		// action.
		if (client != null) {
			client.setStop(true);
		}
		client = new Client(device);

		if (executionPlan.getBeforeExecutionScript() != null) {
			setExecutionStatus(ExecutionStatus.EXECUTE_BEFORE);

			executeViewJavascript(executionPlan.getBeforeExecutionScript(),client);
			setExecutionStatus(ExecutionStatus.EXECUTE_BEFORE_END);
		}
		if (executionPlan.isWaitForStartRequest()) {
			setExecutionStatus(ExecutionStatus.WAIT_FOR_START_REQUEST);

			// Polls once a second. A stop is checked before a start request, and an interrupt is
			// treated as a stop.
			while (true) {
				if (stop) {
					setExecutionStatus(ExecutionStatus.STOP);
					return;
				}
				if (startRequest) {
					setExecutionStatus(ExecutionStatus.GOT_START_REQUEST);
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					setExecutionStatus(ExecutionStatus.STOP);
					return;
				}
			}
		}

		for (int i = 0; i < executionPlan.getNumberOfIterations(); i++) {
			// Sleeps only between iterations. An interrupted sleep is logged and the next
			// iteration still runs.
			if (i != 0) {
				try {
					setExecutionStatus(ExecutionStatus.ITERATION_SLEEP_START);
					Thread.sleep(executionPlan.getTimeBetweenIterations());
					setExecutionStatus(ExecutionStatus.ITERATION_SLEEP_END);
				} catch (InterruptedException e) {
					Log.w("Load", "Error at Iteration " + " i=" + i, e);
				}
			}
			setExecutionStatus(ExecutionStatus.ITERATION_START);

			Log.i("Load", "Iteration " + " i=" + i);

			// An exception from the script is not caught here, so it leaves execute before
			// SESSION_END is set.
			executeViewJavascript(executionPlan.getMainScript(), client);

			setExecutionStatus(ExecutionStatus.ITERATION_END);
		}
		setExecutionStatus(ExecutionStatus.SESSION_END);
	}

	private void setExecutionStatus(ExecutionStatus executionStatus) {
		this.executionStatus = executionStatus;
		Log.i("Load", "Status: " + this.executionStatus);
	}

	String executeViewJavascript(String code, Client client) {
		Log.w("Load", "call executeViewJavascript");

		Log.i("Load", "executeViewJavascript code=" + code);

		Context cx = Context.enter();
		cx.setErrorReporter(this);
		Log.w("Load", "init Context");
		String retStr = null;

		// Level -1 makes Rhino interpret the script instead of generating Java bytecode.
		cx.setOptimizationLevel(-1);
		Log.w("Load", "turn off compilation");

		try {
			Scriptable scope = cx.initStandardObjects();
			Log.w("Load", "create scope");

			// Scripts reach the device through this global, for example client.click('native',
			// 'OK', 0, 1).
			ScriptableObject.putProperty(scope, "client", Context.javaToJS(client, scope));
			Log.w("Load", "add view to properties");

			Object rr = cx.evaluateString(scope, code, "doit:", 1, null);

			Log.i("Load", "executeViewJavascript rr=" + Context.toString(rr));

			retStr = Context.toString(rr);
		} finally {
			// Every Context.enter needs a matching exit on the same thread, even when evaluation
			// throws.
			Context.exit();
		}
		return retStr;
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
		Log.e("Load", "Script warning: " + message);
	}

	@Override
	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		Log.e("Load", "Script error: " + message);
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
		return null;
	}

	public boolean isStartRequest() {
		return startRequest;
	}

	public void setStartRequest(boolean startRequest) {
		this.startRequest = startRequest;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * The client is told first, so an action in progress stops at its next check. The flag also
	 * ends the start wait in execute.
	 */
	public void setStop(boolean stop) {
		if (client != null) {
			client.setStop(stop);
		}
		this.stop = stop;
	}

}
