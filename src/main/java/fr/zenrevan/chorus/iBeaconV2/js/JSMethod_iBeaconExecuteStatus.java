/*
 * Exposes a no-argument iBeaconExecuteStatus() global that reports the status fixed at
 * construction: "range" for RANGING and "unknown" for every other value.
 */
package fr.zenrevan.chorus.iBeaconV2.js;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Manager;

public class JSMethod_iBeaconExecuteStatus extends JSMethod_xxx
{
	private static final String TAG = JSMethod_iBeaconExecuteStatus.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	
	private RSiBeaconV2Manager.ExecuteStatus status = RSiBeaconV2Manager.ExecuteStatus.UNKNOWN ;
	
	public JSMethod_iBeaconExecuteStatus(RSiBeaconV2Manager.ExecuteStatus pStatus) throws Exception
	{
		status = pStatus ;
	}
	
	public String iBeaconExecuteStatus() 
	{
		switch(status)
		{
			case RANGING : return "range" ;
			default : return "unknown" ;
		}
	}
	
	@Override
	public String[] getMethodName() 
	{
		return new String[]{"iBeaconExecuteStatus", "iBeaconExecuteStatus"};
	}

	@Override
	public Class[][] getParamaters() 
	{
		// One empty parameter list for the single name pair.
		return new Class[][]{{}};
	}
}
