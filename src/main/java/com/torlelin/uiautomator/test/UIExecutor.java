/*
 * Runs as an instrumentation test that turns the device into a command server. init reads the
 * launch arguments into fields and prepares the UiDevice. testRun then optionally starts the
 * screen servers, opens a loopback command socket and accepts a single client. It serves
 * newline-delimited JSON commands until the stream ends, an exit command arrives or stop is set.
 * Each command runs in a CommandExecutor, either detached on a daemon thread or awaited within the
 * SoTimeout limit and answered with one JSON line. A watchdog ends the process if no client
 * connects in time, and tearDown releases the sockets and calls System.exit.
 */
package com.torlelin.uiautomator.test;

import android.os.Bundle;
import androidx.test.InstrumentationRegistry;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.uiautomator.UiDevice;
import android.util.Log;

import com.torlelin.uiautomator.test.activity.ActivityMonitor;
import com.torlelin.uiautomator.test.monitor.ImplReg;
import com.torlelin.uiautomator.test.screen.ScreenProvider;
import com.torlelin.uiautomator.test.screen.ScreenServersManager;
import com.torlelin.uiautomator.test.utils.LogWrapper;
import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class UIExecutor{
	
		
	/**
	 * Per-command time limit in milliseconds, 58 * 1000 = 58000; WheelPickerOperation also uses it
	 * as its overall budget.
	 */
	public static int SoTimeout = 58*1000;
	private int screenServerPort;
	/**
	 * Set once a client is accepted; volatile because the watchdog thread polls it.
	 */
	private volatile boolean connected = false;
	/**
	 * Load mode skips the screen servers and the watchdog, and an unparsable input line ends the
	 * command loop instead of throwing.
	 */
	private boolean load = false;
	private int quality = 90;
	private int imageSendDelta = 500;
	private int windowSize = -1;
	private boolean emulator;
	private int screenRate = 1;
	private int commandServerPort;
	private int monitorServerPort = -1;
	private String id;
	/**
	 * Checked at the top of each command loop pass and set by stopAutomator.
	 */
	private boolean stop = false;
	private BufferedReader socketReader = null;
	private ServerSocket ss = null;
	private ServerSocket ftSs = null;
	private BufferedWriter socketWriter = null;
	/**
	 * Passed to ScreenServersManager.start; when true, no connection watchdog is started.
	 */
	private boolean resetImageOnly = false;
	
	/**
	 * Each call asks UiDevice.getInstance for the device bound to the current instrumentation;
	 * nothing is cached here.
	 */
	public final static UiDevice getUiDevice() {
		return UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());
	}
	
	/**
	 * Runs before testRun, so every launch argument is in a field before any server starts; a
	 * missing or non-numeric screenServerPort argument throws here.
	 */
	@Before
	public void init() {
		Log.i("Auto", "@Before Init ");
		Bundle arguments = InstrumentationRegistry.getArguments();	
		initParameters(arguments);
		UiAutomationWrapper.grantPermissions("android.permission.READ_PHONE_STATE");
		initDevice(getUiDevice());
		OrientationManager.getInstance().init(getUiDevice());
		RecentTasksHandler.getInstance();//init recent tasks handler
		ImplReg.setLogWrapper(LogWrapper.class);
	}
	
	
	@Test
	public void testRun() throws Exception {
		try{
			Log.i("Auto", "@Test Run");
			// Load mode skips the screen servers entirely.
			if (!load){
				ScreenProvider.getInstance().setRate(screenRate);
				ScreenServersManager.getInstance().start(this,screenServerPort,quality,windowSize ,emulator,imageSendDelta,resetImageOnly);	
				
			}
			// Activity monitoring is optional: unsupported or failing setups are logged and the
			// command server still starts.
			try {
				ActivityMonitor.getInstance().init(getUiDevice());
				
			}catch (UnsupportedOperationException use) {
	            Log.i("Auto", "Cannot init ActivityBlocker: " + use.getMessage());
	        }catch (java.lang.IllegalStateException ise){
	        	Log.i("Auto", "Cannot init ActivityBlocker: " + ise.getMessage());
	        	// Rethrowing on a lost UiAutomation connection means no command socket is opened;
	        	// the outer catch logs the error, testRun returns and the @After tearDown exits
	        	// the process.
	        	if (UiAutomationWrapper.isUiAutomationDisconnectDetected(ise)){
	        		throw ise; //will exit automator
	        	}	        	
	        }
	        catch (Exception e) {
	            Log.i("Auto", "Cannot init ActivityBlocker", e);
	        }
			// Binds only on the loopback address, because getByName(null) resolves to it; backlog
			// 0 takes the platform default, and a commandServerPort left at 0 lets the system
			// choose a free port.
			ss = new ServerSocket(commandServerPort, 0, InetAddress.getByName(null));
			if (!load && !resetImageOnly){
				// The watchdog gives the client 55 seconds to connect before tearing everything
				// down.
				startAutomatorWatchdog();
			}
			runCommunicationThread(ss, ftSs);
		}catch(Throwable t){
			Log.e("Auto", "Warning: close uiAutomator",t);
		}

	}
	
	/**
	 * Stops the screen server and DataMonitor and closes both server sockets. It flushes the
	 * writer before closing it so buffered response text goes out first; each close ignores its
	 * own errors.
	 */
	private void releaseResources() {
		Log.i("Auto","Release Resources");
		ScreenServersManager.getInstance().stopServer();
		DataMonitor.getInstance().stop();
		closeServerSocket(ss);
		closeServerSocket(ftSs);
		if (socketReader != null){
			try{
				socketReader.close();
			}catch (Exception e) { }
			socketReader = null;
		}
		
		 if (socketWriter != null ){
			try{
				socketWriter.flush();
			}catch (Exception e) { }
		}
		close(socketWriter);
		
		
		
	}
	/**
	 * Null-tolerant close that swallows any exception; used for the reader and the writer.
	 */
	private static void  close(Closeable c){
		if (c != null){
			try{
				c.close();
			}catch (Exception e) { }
		}
	}
	
	private static void  closeServerSocket(ServerSocket c){
		if (c != null){
			try{
				c.close();
			}catch (Exception e) { }
		}
	}
	
	/**
	 * Null-tolerant and ignores errors from close.
	 */
	public static void closeSocket(Socket s){
		if (s!= null){
			try{
				s.close();
			}catch(Exception e){}
		}
	}
	
	
	
	/**
	 * Sets stop first so the command loop ends at its next check, then releases every resource.
	 */
	public void stopAutomator(){
		Log.w("Auto", "stop uiautomator");
		stop = true;	
		releaseResources();
	}
	

	
	/**
	 * Accepts exactly one client; when that session ends the method returns and testRun finishes.
	 */
	private void runCommunicationThread(ServerSocket ss,ServerSocket ftSs) throws IOException, Exception, JSONException, InterruptedException {
		Log.i("Auto", "Command wait on port "+commandServerPort);
		Socket socket = ss.accept();
		handleNewCommandConnection(socket);
		
	}
	
	private  void handleNewCommandConnection(Socket socket) throws IOException, Exception,
			JSONException, InterruptedException {
		Log.i("Auto", "Command accept connection");		                	
		initReadWriteConnections(socket);
		// Tells the watchdog that a client has arrived.
		connected = true;
		while(!stop){
			JSONObject jObj = getJson(socketReader);
			// A null object means the peer closed the stream or, in load mode, sent an unparsable
			// line; in both cases the session ends.
			if (jObj == null){
				Log.w("Auto", "jObj == null");
				if (load){
					break;
				}
				break; //while loop
			}
			final String command = jObj.getString("command");
			Log.i("Auto", "Command: "+command);
			// Any command starting with exit, such as "exit" or "exitNow", ends the process
			// through tearDown; the break runs only if System.exit fails.
			if (command != null && command.startsWith("exit")){
				Log.i("Auto", "exit command");
				tearDown();
				break;
			}
			// Boolean.valueOf yields true only for "true" in any letter case, so any other value
			// makes the command fire-and-forget. A missing response or params key throws
			// JSONException and ends the session.
			final boolean response = Boolean.valueOf(jObj.getString("response"));
			JSONArray jsonArray = jObj.getJSONArray("params");
			final ArrayList<String> params = readParams(jsonArray);
			// Fire-and-forget path: the command runs on its own daemon thread and sends no reply.
			// The loop reads the next command at once, so several such commands can run at the
			// same time.
			if (!response){
				Thread t = new Thread("Automator Without Response") {
					public void run() {
						long start = System.currentTimeMillis();
						CommandExecutor commandExecutor = new CommandExecutor(getUiDevice());
						Log.i("Auto", "Create command: "+(System.currentTimeMillis()-start));
						try {
							start = System.currentTimeMillis();
							CommandExecutor.Result result = commandExecutor.execute(command, params.toArray(new String[0]));
							Log.i("Auto", "Execute command: "+(System.currentTimeMillis()-start));
							Log.i("Auto", "Result: "+result.message);
						} catch (Exception e) {
							Log.e("Auto", "Exception: "+e.getMessage());
						}
					}

				};
				t.setPriority(Thread.MAX_PRIORITY);
				t.setDaemon(true);
				t.start();
				
			}else{ // commands which requires response

				// A fresh single-thread executor per command lets a hung command be abandoned
				// after the timeout without blocking later ones.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				final CommandExecutor commandExecutor = new CommandExecutor(getUiDevice());
				Callable<CommandExecutor.Result> callable = new Callable<CommandExecutor.Result>() {
					@Override
					public CommandExecutor.Result call() throws Exception {

						return commandExecutor.execute(command, params.toArray(new String[0]));
					}
				};
				
				Future<CommandExecutor.Result> future = executor.submit(callable);
				// The worker thread ends once this command does, whichever way the wait below ends.
				executor.shutdown();
				CommandExecutor.Result result=	new CommandExecutor.Result();
				try {
					UiaLogger.d("Started..");
					
					// Blocks the read loop for up to 58000 ms. An exception thrown by the command
					// arrives as ExecutionException, which is not caught here and ends the
					// session.
					result = future.get(SoTimeout, TimeUnit.MILLISECONDS);
					UiaLogger.d("Execution Done");
					
				} catch (TimeoutException e) {
					UiaLogger.e("Command Terminate - Operation Timed-out");
					
					// cancel(true) interrupts the worker; the command stops only if it reacts to
					// interruption.
					future.cancel(true);
					
					result.message = "Error: Operation Timed-out!";
					result.exception = true;
				}
							
							

				// Exactly one response line is written per awaited command, including the timeout
				// case.
				sendResponse(socketWriter, result);
			}
			
		}
		
	}

	/**
	 * Flushes and closes any earlier streams, then wraps the new socket's streams using the
	 * platform default charset.
	 */
	private void initReadWriteConnections(Socket socket) throws IOException {
		if (socketWriter != null ){
			try{
				socketWriter.flush();
			}catch (Exception e) { }
		}
		close(socketReader);
		close(socketWriter);
		socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * Writes one line of the form {"result": message, "status": !exception}; a null result is
	 * replaced by one whose message is "null".
	 */
	private void sendResponse(BufferedWriter socketWriter, CommandExecutor.Result result) throws JSONException, IOException {
		JSONObject resultObj = new JSONObject();
		
		if(result == null){
			result =new CommandExecutor.Result();
			result.message = "null";
		}
			
		resultObj.put("result", result.message);
		resultObj.put("status", !result.exception);
		socketWriter.write(resultObj.toString()+"\n");
		socketWriter.flush();
		Log.i("Auto", "Result: "+resultObj);
	}

	/**
	 * Converts every element with String.valueOf, so 5 becomes "5" and a JSON null becomes "null";
	 * an element that cannot be read is logged and skipped.
	 */
	private ArrayList<String> readParams(JSONArray jsonArray) {
		ArrayList<String> params = new ArrayList<String>();

		int count = jsonArray.length(); // get totalCount of all jsonObjects
		for(int i = 0; i < count; i++) {
			try {
				String value = String.valueOf(jsonArray.get(i));
				params.add(value);
				Log.i("Auto", "Param: "+value);
			} catch (JSONException e) {
				Log.i("Auto", "Json Exception: "+e.getMessage());
			}
		}
		return params;
	}

	/**
	 * Reads one line and returns null at end of stream. Read or parse errors are rethrown, except
	 * in load mode, where they also yield null.
	 */
	private  JSONObject getJson(BufferedReader socketReader)  throws Exception{
		JSONObject object = null;
		try {
			String jsonText = socketReader.readLine();
			Log.i("Auto", "json: "+jsonText);
			if (jsonText == null){
				Log.i("Auto", "Can't read command, json is null, will stop");

			}else{
				object=new JSONObject(jsonText);
			}	
		}catch (Exception e) {
			Log.i("Auto", "Json Exception: "+e.getMessage());
			if (!load){
				throw e;
			}
			
		}
		return object;

	}
	
	/**
	 * Polls connected once a second for 55 rounds, about 55 s; if no client has arrived by then,
	 * tearDown exits the process. It runs as a daemon thread, so it never keeps the process alive.
	 */
	private void startAutomatorWatchdog(){
		Thread t = new Thread("Automator Watchdog") {			

			public void run() {
				Log.i("Auto", "Automator "+id+" is ready");
				int round = 55;
				for (int i=0;i<round;i++){
					if (connected){
						return;
					}
					Lullaby.sleep(1000);				
				}
				Log.e("Auto", "exit automator "+id+" on connection timeout");
				tearDown();
				
		}
		};
		t.setDaemon(true);
		t.start();		
	}
	
	/**
	 * screenServerPort is required: Integer.parseInt throws when it is absent or not a number.
	 * Other numeric keys fall back to the current field values, and flags are true only for the
	 * exact string "true". The imageRate key feeds imageSendDelta.
	 */
	private void initParameters(Bundle parms) {
		
		screenServerPort =Integer.parseInt(parms.getString("screenServerPort"));
		commandServerPort = getIntegerParams(parms,"commandServerPort",commandServerPort);
		monitorServerPort = getIntegerParams(parms,"monitorServerPort",monitorServerPort);
		emulator = "true".equals(parms.getString("emulator"));
		quality = getIntegerParams(parms,"quality",quality);
		windowSize = getIntegerParams(parms, "windowSize",windowSize);
		screenRate = getIntegerParams(parms,"screenRate",screenRate);
		imageSendDelta = getIntegerParams(parms, "imageRate",imageSendDelta);
		load = "true".equals(parms.getString("load"));
		resetImageOnly =  "true".equals(parms.getString("resetImageOnly"));
		
		id = parms.getString("id");
	}
	/**
	 * Returns value unchanged when the key is absent or unparsable; for example, quality "abc"
	 * keeps 90.
	 */
	private int getIntegerParams(Bundle parms,String key,int value){
		try {
			String parameter = parms.getString(key);
			if (parameter != null){
				value = Integer.parseInt(parameter);
			}
		} catch (Exception e) {
			Log.i("Auto","failed to get "+key +"parameter, the default value is "+value);
		}
		
		return value;
		
	}


	/**
	 * Reads the UiDevice's private mUiAutomationBridge field by reflection and calls its public
	 * no-argument connect(). If the field or method is absent, or the call fails, the error is
	 * logged and startup continues.
	 */
	public void initDevice(UiDevice device) {
		try{
			Field f = UiDevice.class.getDeclaredField("mUiAutomationBridge"); 
			f.setAccessible(true);
			Object obj = f.get(device);
			Log.i("Auto", "obj type: "+obj.getClass());
			Method m = obj.getClass().getMethod("connect");
			m.invoke(obj);
			Log.i("Auto", "Init HTC fix");
		}catch (Exception e) {
			Log.i("Auto","No init HTC fix");
		}
		
	}
	
	/**
	 * Also reached from the exit command and the watchdog, so it may run outside JUnit. After
	 * releasing resources it waits 500 ms and ends the whole process with status 0.
	 */
	@After
	public void tearDown() {
		Log.i("Auto", "@tearDown");
		stopAutomator();
		Log.i("Auto", "Exit automator");
		try{
			Lullaby.sleep(500);
			System.exit(0);
		}catch (Exception e) {
			Log.e("Auto", "Failed to system exit",e);
		}
		
		
	}

	
	
}
