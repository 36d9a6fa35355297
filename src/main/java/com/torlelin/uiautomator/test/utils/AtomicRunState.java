package com.torlelin.uiautomator.test.utils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Lifecycle DONT_START_YET -> MAY_START -> RUNNING -> STOPPED. The forward steps use
 * compareAndSet, so only one caller wins each step.
 */
public class AtomicRunState
{

 private enum RunState {
       
       DONT_START_YET,     // Not yet allowed to start
       MAY_START,          // Starting allowed
       RUNNING,            // Running
       STOPPED             // Has been stopped
    
 }

 private final RunState mInitialState;
 private final AtomicReference<RunState> mState;

 public AtomicRunState(boolean mayStart)
 {
  mInitialState = mayStart ? RunState.MAY_START : RunState.DONT_START_YET;
  mState = new AtomicReference<RunState>(mInitialState);
 }
  
 /**
  * Start if allowed to start
  * @return true if started, false if not allowed
  */
 public boolean startIfAllowed()
 {
  // Of several concurrent callers, at most one gets true.
  return mState.compareAndSet(RunState.MAY_START, RunState.RUNNING);
 }
    
 /**
  * Stop
  */
 public void stop()
 {
  // Unconditional, from any state, including one that never started.
  mState.set(RunState.STOPPED);
 }

 /**
  * Reset to initial run state
  */
 public void reset()
 {
  // Returns to the state chosen in the constructor, even from RUNNING or STOPPED.
  mState.set(mInitialState);
 }
    
 /**
  * Check if is running
  * @return true if running
  */
 public boolean isRunning()
 {
  return mState.get() == RunState.RUNNING;
 }

 /**
  * Check whether it has been stopped
  * @return true if it has been stopped
  */
 public boolean hasBeenStopped()
 {
  return mState.get() == RunState.STOPPED;
 }

    /**
     * Allow to start, if it did not start before
     * @return true if it is now allowed to start, false if did start before
     */
    public boolean allowToStart() {
        // False once the state has moved past DONT_START_YET, or if the state began at MAY_START.
        return mState.compareAndSet(RunState.DONT_START_YET,RunState.MAY_START);
    }

    /**
     * Check whether it allowed to (but not yet) running
     * @return  true if starting is allowed and it has not started yet
     */
    public boolean isStartAllowed() {
        return mState.get() == RunState.MAY_START;
    }

}
