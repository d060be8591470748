/*
 * Runs the beacon script loop on a dedicated thread with its own Rhino context. run() enters the
 * context, registers Java-backed functions and runs the preparation scripts once. Each tick then
 * pulls the raw beacon matrix from the parent manager, exposes it to JavaScript and runs the run
 * script, sleeping the manager's echo period in between. Only the volatile stop and running flags
 * are shared with the thread that calls requestStop().
 */
package fr.zenrevan.chorus.iBeaconV2;

import com.google.gson.JsonArray;

import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_common;
import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_forward;
import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_iBeaconExecuteStatus;
import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_sharedArea;
import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_xxx;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RSiBeaconV2RunningThread extends java.lang.Thread 
{
	private static final String TAG = RSiBeaconV2RunningThread.class.getName();
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	/**
	 * Written by requestStop() on another thread and read between ticks; volatile makes the write
	 * visible without a lock.
	 */
	private volatile boolean  stop = false ;
	/**
	 * True only from a successful context setup until after Context.exit(), so requestStop() knows
	 * whether there is a loop to wait for.
	 */
	private volatile boolean  running = false ;
	
	/**
	 * A Rhino Context is bound to the thread that entered it, so it and its scope are created in
	 * run() and used only there.
	 */
	private Context 	  _jsCxt 			= null ;
	private Scriptable    _scope  			= null ;
	private RSiBeaconV2Manager	   _parent = null ;	
	
	public RSiBeaconV2RunningThread(RSiBeaconV2Manager pParent)
	{
		_parent = pParent ;
	}
	
	private void run_() throws Exception
	{
		logger.d(TAG, "run") ;
		
		JsonArray iBeaconBrut = _parent.compileMatrixBrut() ;
		// Without beacon data the tick ends here: the run script is skipped and the previous
		// matrix stays in scope.
		if (iBeaconBrut == null || iBeaconBrut.size() <= 0) return ;
		ScriptableObject.putProperty(_scope, "iBeaconMaxtrixBrut", JSMethod_xxx.convertToJSObject(_jsCxt, _scope, iBeaconBrut)) ;

		// ==== FORCE EXECUTE STATUS ========================================================================================
		new JSMethod_iBeaconExecuteStatus(RSiBeaconV2Manager.ExecuteStatus.RANGING) 	.attach(_jsCxt, _scope) ;
	
		String jsRun = _parent.getDatasource().RSiBeacon_getJSRun() ;
		if (jsRun != null && jsRun.length() > 0)
		{
			boolean retour = RSiBeaconV2Helper.executeJSsimple(_jsCxt, _scope, jsRun, "RUN", _parent.getDatasource(), logger, TAG) ;
			if (!retour)
				logger.w(TAG, "Fail to run JS") ;
		}
	}
	
	@Override
	public void run()
	{
		logger.d(TAG, "Starting processing thread") ;
		
		// ===== INIT THIS THREAD ==========================================================================================================
		try
		{
			_jsCxt = Context.enter();
			// Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which
			// Android cannot load.
			_jsCxt.setOptimizationLevel(-1);
			_scope = _jsCxt.initStandardObjects() ;

			prepareJSContextMainThread() ;
		}
		catch(Exception e)
		{
			logger.e(e, TAG, "Unable to init JS context") ;
			if (_jsCxt != null) Context.exit();
			return ;
		}
		
		running = true ;
		while(!stop)
		{
			try
			{
				// Exceptions are logged per tick, so one failing script or conversion does not end
				// the thread.
				run_() ;
			}
			catch(Exception e)
			{
				logger.w(e, TAG, "Error running thread") ;
			}
			
			// SLEEP
			try
			{
				// The period is converted from seconds to ms and read each tick, e.g. 3 gives a
				// 3000 ms sleep; an interrupt from requestStop() is swallowed here and the loop
				// then sees stop.
				Thread.sleep(((long)_parent.getTimerEchoInS())*1000) ;
			}
			catch(Exception e){}
		}
		
		if (_jsCxt != null) Context.exit();

		running = false ;
	}
	
	/**
	 * The worker only sees stop between ticks, so a long sleep can outlast the 5 s poll. In that
	 * case interrupt() wakes it, and this method returns without waiting again. Called before
	 * running is set, this method only sets stop and returns.
	 */
	public void requestStop()
	{
		stop = true ;
		if (!running) return ;
		
		long waiting = System.currentTimeMillis() + (long)5000 ; // Max 5s waiting
		while(running && System.currentTimeMillis() < waiting)
		{
			try {Thread.sleep(10);} catch(Exception e) {} // Just Wait 10ms
		}
		
		if (running)
		{
			// It's an error not normal :)
			logger.w(TAG, "Timeout during MyThread stopping") ;
			
			this.interrupt() ; // Interrupt thread
		}
	}
	
	/**
	 * Java-backed functions are registered first so the preparation scripts, run in list order,
	 * can call them; a failing script is only logged and the rest still run. The update protocol
	 * hook runs last on the same context and scope.
	 */
	private void prepareJSContextMainThread() throws Exception
	{
		// Attach common JS methods
		new JSMethod_common			(_parent.get_appLifeCycleHelper())	.attach(_jsCxt, _scope) ;
		new JSMethod_sharedArea		(_parent.getDatasource())			.attach(_jsCxt, _scope) ;
		new JSMethod_forward		(_parent.getApplicationContext())	.attach(_jsCxt, _scope) ;

		// ==== PREPARE JS CONTEXT =======================================================================================
		ArrayList<String> prepareJSContexts = _parent.getDatasource().RSiBeacon_getJSForPrepareJSContext() ;
		if (prepareJSContexts != null)
		{
			for(int i=0;i<prepareJSContexts.size();i++)
			{
				String jsPrepare = prepareJSContexts.get(i) ;
				String parametersTrace = ("Prepare JS - idx=" + i) ;
				boolean retour = RSiBeaconV2Helper.executeJSsimple(_jsCxt, _scope, jsPrepare, parametersTrace, _parent.getDatasource(), logger, TAG) ;
				if (!retour)
					logger.w(TAG, parametersTrace + " has not been executed") ;
			}
		}

		if (_parent.getJSUpdateProtocol() != null)
			_parent.getJSUpdateProtocol().prepareJSContextMainThread(_jsCxt, _scope) ;
	}
}
