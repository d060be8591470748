/*
 * Exposes two globals to scripts: console(value), which logs a converted value at verbose level,
 * and appStatus(), which reports "background" or "active" from the app life-cycle helper.
 */
package fr.zenrevan.chorus.iBeaconV2.js;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2AppLifeCycle;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;

public class JSMethod_common extends JSMethod_xxx
{
	private static final String TAG = JSMethod_common.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	public JSMethod_common(RSiBeaconV2AppLifeCycle pAppLifeCycling)
	{
		appLifeCycle = pAppLifeCycling ;
	}
	private RSiBeaconV2AppLifeCycle appLifeCycle = null ;
	
	private void _console(Object pDataTrace) throws Exception
	{
		Object o = convertFromJSObject(pDataTrace) ;
		// Objects and arrays arrive as Gson trees and log as JSON text; undefined and null log
		// nothing.
		if (o != null) logger.v("JS", o.toString()) ;
	}
	
	public String appStatus() throws Exception
	{
		if (appLifeCycle.isBackground()) return "background" ;
		else return "active" ;
	}
	
	
	@Override
	public String[] getMethodName() 
	{
		return new String[]{"_console", "console","appStatus", "appStatus"};
	}

	@Override
	public Class[][] getParamaters() 
	{
		// One entry per name pair: console takes any value, appStatus takes none.
		return new Class[][]{
				{java.lang.Object.class},
				{}
			};
	}
}
