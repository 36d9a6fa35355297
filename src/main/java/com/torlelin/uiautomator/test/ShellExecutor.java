/*
 * Runs shell commands on the device and returns their output, either as one joined string or as a
 * recycled list of lines. From Lollipop on, every command goes through the UiAutomation shell via
 * UiAutomationWrapper and is read back from the returned file descriptor; older releases use
 * commons-exec or ProcessBuilder instead. One lazily created instance is shared, and its
 * synchronized methods let only one command run through it at a time.
 */
package com.torlelin.uiautomator.test;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;
import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class ShellExecutor {

	private static ShellExecutor instance = null;

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ShellExecutor getInstance() {
		if (instance == null) {
			instance = new ShellExecutor();
		}
		return instance;
	}

	protected ShellExecutor() {
		// Exists only to defeat instantiation.
	}

	/**
	 * Joins the arguments with single spaces and runs the result, returning the output lines
	 * concatenated. For example, ("pm", "list", "LOG_LEVEL=DEBUG") logs "Command line: pm list
	 * LOG_LEVEL=DEBUG" at the matched level and runs "pm list". A LOG_LEVEL value that doesn't
	 * match a level is logged as a warning and passed to the command unchanged.
	 */
	public synchronized String runADBCommand(String ... adbCommand) throws IOException {
		RecycledStringBuilder logBuf = RecycledStringBuilder.recycle("Command line: ");
		RecycledStringBuilder cmdBuf = RecycledStringBuilder.recycle();
		UiaLogger.Level logLevel = UiaLogger.Level.INFO;
		for (String arg : adbCommand) {
			logBuf.get().append(arg).append(" ");
			// A LOG_LEVEL=<level> argument sets the log level and is not passed to the command
			if (arg.startsWith("LOG_LEVEL=")) {
				// A value that itself contains '=', such as "LOG_LEVEL=a=b", splits into three
				// parts and fails the length check.
				String[] keyVal = arg.split("=");
				if (keyVal.length == 2) {
					UiaLogger.Level l = UiaLogger.matchLogLevel(keyVal[1]);
					if (l != null) {
						logLevel = l;
						continue;
					}
				}
				UiaLogger.w("Failed to extract the log level from: ", arg);
			}
			cmdBuf.get().append(arg).append(" ");
		}
		UiaLogger.log(logLevel, logBuf.toString().trim());
		logBuf.purge();
		// Trimming drops the trailing space that the loop appends after the last argument.
		final String commandString = cmdBuf.toString().trim();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			ParcelFileDescriptor pfd = UiAutomationWrapper.getUiAutomation().executeShellCommand(commandString);
			InputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
				StringBuilder out = new StringBuilder();
				try {
					// readLine strips line terminators, so output "a\nb" comes back as "ab".
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						out.append(line);
					}
					Log.d("Auto", String.format("shellCommand: buf '%s'", out.toString()));
					return out.toString();
				} finally {
					// Runs after the result string is built, or when reading fails, so the
					// recycled builder and descriptors are released on every exit.
					releaseShellResources(cmdBuf, pfd, fileInputStream, reader);
				}
			}
		} else {
			// Before Lollipop, commons-exec runs the parsed command from /data/local/tmp and pumps
			// both stdout and stderr into one buffer.
			DefaultExecutor exec = new DefaultExecutor();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PumpStreamHandler psh = new PumpStreamHandler(out);
			exec.setStreamHandler(psh);
			CommandLine cmd = CommandLine.parse(commandString);
			exec.setWorkingDirectory(new File("/data/local/tmp"));
			exec.execute(cmd);
			cmdBuf.purge();
			return out.toString();
		}
	}
	
	/**
	 * Asking for LINES makes slurp return a RecycledStringLinkedList, so the cast holds. A null
	 * location is passed, so no working directory is set.
	 */
	public RecycledStringLinkedList executeAdbCommandInDefaultLocation (String... commands) throws IOException {
		return (RecycledStringLinkedList) executeAdbCommand(commands, null, DataMonitor.CommandExecutionResultType.LINES);
	}

	/**
	 * Each close is in its own try, so a failure in one still lets the later closes and the
	 * builder purge run.
	 */
	private void releaseShellResources(RecycledStringBuilder cmdBuf, ParcelFileDescriptor pfd,
			InputStream fileInputStream, BufferedReader reader) {
		try {
			pfd.close();
		} catch (Exception e) {
			//Nothing to do here
		}
		try {
			fileInputStream.close();
		} catch (Exception e) {
			//Nothing to do here
		}
		try {
			reader.close();
		} catch (Exception e) {
			//Nothing to do here
		}
		try {
			cmdBuf.purge();
		} catch (Exception e) {
			//Nothing to do here
		}
	}

	/**
	 * On Lollipop and later, the commands are joined with spaces and the location is ignored.
	 * Older releases pass each element to ProcessBuilder as a separate argument.
	 */
	synchronized Object executeAdbCommand (String[] commands, File location, DataMonitor.CommandExecutionResultType resType) throws IOException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ParcelFileDescriptor pfd = null;
			try {
				String command = "";
				for (String cmd : commands) {
					command += cmd;
					command += " ";
				}
				pfd = UiAutomationWrapper.getUiAutomation().executeShellCommand(command);
				FileDescriptor fd = pfd.getFileDescriptor();
				try (InputStream fileInputStream = new FileInputStream(fd)) {
					return slurp (fileInputStream, resType);
				}
			} finally {
				if (pfd != null) {
					try {
						pfd.close();
					} catch (IOException e) {
						//Nothing to do here
					}
				}
			}
		} else {
			Process process = null;
			try {
				ProcessBuilder pb = new ProcessBuilder(commands);

				StringBuilder sb = new StringBuilder("Executing: ");
				UiaLogger.join(sb, pb.command(), "", " ");

				if (location != null) {
					pb.directory(location);
					sb.append(" from directory ").append(location.getAbsolutePath());
				}

				// Merging stderr into stdout lets slurp read both streams from one reader.
				pb.redirectErrorStream(true);
				process = pb.start ();
				
				InputStream reader = process.getInputStream();
				return slurp (reader, resType);
				
			} finally {
				if (process != null) {
					try {
						// The process is destroyed only after slurp has read all of its output, or
						// after reading has failed.
						process.destroy();
					} catch (Exception e) {
						
					}
				}
			}
		}
	}
	
	/**
	 * Closing the reader at the end also closes the given stream. Any result type other than LINES
	 * or STRING is logged as an error and yields null.
	 */
	private synchronized Object slurp (InputStream is, DataMonitor.CommandExecutionResultType resType) throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(is));) {
			switch (resType) {
			case LINES: {
				return slurpLines (r);
			}
			case STRING: {
				return slurpStringBuilder(r).toString();
			}
			}
			UiaLogger.e ("Unrecognizeable CommandExecutionResultType " + resType.name());
			return null;
		}
	}
	
	private static StringBuilder slurpStringBuilder(BufferedReader r) throws IOException {
		StringBuilder total = new StringBuilder();
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			total.append(line);
		}
		return total;
	}
	
	/**
	 * The list is taken from the recycle pool, and the caller gets it with one line per element,
	 * minus terminators.
	 */
	private static RecycledStringLinkedList slurpLines(BufferedReader r) throws IOException {
		RecycledStringLinkedList totalR = RecycledStringLinkedList.recycle();
		List<String> total = totalR.get();
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			total.add(line);
		}
		return totalR;
	}

	/**
	 * Returns process names parsed from ps output, or an empty list before Lollipop. From Android
	 * O on, "-A" is needed so ps lists all processes rather than only the caller's own.
	 */
	public List<String> getRunningPackagesFromPs() throws IOException {
		List<String> packagesList = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String psCommand = "ps";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				psCommand = "ps -A";
			}
			ParcelFileDescriptor pfd = UiAutomationWrapper.getUiAutomation().executeShellCommand(psCommand);
			try (InputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
				 BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					String[] mLines = line.split("\\s+");
					// The name is the last whitespace-separated column, e.g. "u0_a12 1234 ...
					// com.example.app" gives "com.example.app". Names containing ':' (such as
					// "com.example.app:remote") or '/' are skipped.
					String currPkg = mLines[mLines.length - 1].trim();
					if (currPkg != null && !currPkg.isEmpty() && !currPkg.contains(":") && !currPkg.contains("/")) {
						packagesList.add(currPkg);
					}
				}
			} finally {
				pfd.close();
			}
		}
		return packagesList;
	}
}
