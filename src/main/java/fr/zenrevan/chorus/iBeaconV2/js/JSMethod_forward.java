/*
 * Lets scripts send local broadcasts: forwardToNativeMethod(action, extras) becomes an Intent with
 * that action, a fixed category and the extras serialized as JSON under "meta". The static helpers
 * read such extras back from a received Intent. Each helper returns an empty value or null instead
 * of throwing when the extra is missing or malformed.
 */
package fr.zenrevan.chorus.iBeaconV2.js;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;

public class JSMethod_forward extends JSMethod_xxx
{
	private static final String TAG = JSMethod_common.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	public JSMethod_forward(android.content.Context pAppCtx)
	{
		_ctx = pAppCtx ;
	}
	private android.content.Context _ctx = null ;
	
	private void _forwardToNativeMethod(String pActionName, Object pExtras) throws Exception
	{
		String actionName = JSMethod_xxx.convertFromJSString(pActionName) ; 
		// extras must be a JS object, undefined or null; an array or a string converts to a
		// non-JsonObject and the cast throws.
		JsonObject extras = (JsonObject)convertFromJSObject(pExtras) ;
		forwardToNativeMethod(actionName, extras) ;
	}
	
	public void forwardToNativeMethod(String pActionName, JsonObject pMetas) throws Exception
	{
		// No action, including a JS undefined that was converted to null above, means no
		// broadcast.
		if (pActionName == null) return ;
		
		Intent i = new Intent(pActionName) ;
		// Receivers must register a filter with this category as well as the action, because an
		// Intent carrying a category only matches filters that list it.
		i.addCategory("RSiBEACONV2_SERVICEBROADCAST_CATEGORYEVENT") ;
		// "meta" is always present, as "{}" when there are no extras, so getMetaFromIntent yields
		// an empty object without a warning.
		if (pMetas == null)
			i.putExtra("meta", (new JsonObject()).toString()) ;
		else
			i.putExtra("meta", pMetas.toString()) ;
		
		// LocalBroadcastManager delivers only to receivers registered within this process.
		LocalBroadcastManager.getInstance(_ctx.getApplicationContext()).sendBroadcast(i);
	}
	
	// === HELPER STATIC =============================================================================================================
	private static JsonObject getJsonObjectFromIntent(Intent pIntent, String pKey) 
	{
		try
		{
			// A missing extras bundle makes getExtras() return null; the resulting exception is
			// caught below and an empty object is returned.
			String datas = pIntent.getExtras().getString(pKey) ;
			if (datas == null || datas.equalsIgnoreCase("")) return new JsonObject() ;
			
			JsonParser parser = new JsonParser() ;
			JsonElement dataE = parser.parse(datas);
			// Valid JSON of another shape, such as an array, is rejected here and also ends in an
			// empty object.
			if (!(dataE instanceof JsonObject)) throw new Exception("Result for " + pKey + " is not a JsonObject :" + dataE.getClass().getName()) ;
	        return (JsonObject)dataE ;
		}
		catch(Exception e)
		{
			logger.w("FORWARD", "Error parse data from Intent :" + e.getLocalizedMessage()) ;
			return new JsonObject() ;
		}
    }
    
    private static JsonArray getJsonArrayFromIntent(Intent pIntent, String pKey) 
	{
		try
		{
			String datas = pIntent.getExtras().getString(pKey) ;
			if (datas == null || datas.equalsIgnoreCase("")) return new JsonArray() ;
			
			JsonParser parser = new JsonParser() ;
			JsonElement dataE = parser.parse(datas);
			// Mirrors the object helper: anything that is not a JSON array, or cannot be parsed,
			// yields an empty JsonArray.
			if (!(dataE instanceof JsonArray)) throw new Exception("Result for " + pKey + " is not a JsonArray :" + dataE.getClass().getName()) ;
	        return (JsonArray)dataE ;
		}
		catch(Exception e)
		{
			logger.w("FORWARD", "Error parse data from Intent :" + e.getLocalizedMessage()) ;
			return new JsonArray() ;
		}
    }
    
    private static String getStringFromIntent(Intent pIntent, String pKey) 
	{
		try
		{
			String datas = pIntent.getExtras().getString(pKey) ;
			// Empty and missing values both come back as null.
			if (datas == null || datas.equalsIgnoreCase("")) return null ;
			return datas ;
		}
		catch(Exception e)
		{
			logger.w("FORWARD", "Error parse data from Intent :" + e.getLocalizedMessage()) ;
			return null ;
		}
    }
    
	public static JsonObject getMetaFromIntent(Intent pIntent)
	{
		return getJsonObjectFromIntent(pIntent, "meta") ;
	}
	
	@Override
	public String[] getMethodName() 
	{
		return new String[]{"_forwardToNativeMethod", "forwardToNativeMethod"};
	}

	@Override
	public Class[][] getParamaters() 
	{
		return new Class[][]{
				{java.lang.String.class, java.lang.Object.class},
			};
	}
}
