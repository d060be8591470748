/*
 * Base for Java objects whose methods scripts can call as globals, plus the value conversions they
 * share. Each subclass lists its methods as pairs of Java name and JS name, with one
 * parameter-type array per pair. attach() resolves each Java method by reflection and registers it
 * in the scope under its JS name. The static converters map Rhino values to Java and Gson types
 * and back, recursing through objects and arrays.
 */
package fr.zenrevan.chorus.iBeaconV2.js;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public abstract class JSMethod_xxx extends ScriptableObject
{
	private static final String 	     TAG = JSMethod_xxx.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	
	public JSMethod_xxx() {}
	
	/**
	 * Set by attach() for subclass wrappers that build JS return values.
	 */
	protected Context 	  js_ctx   = null ;
    protected Scriptable  js_scope = null ;
    
    @Override
    public String getClassName() 
    {
        return this.getClass().getName() ;
    }
    
    // Method names come in pairs (Java name, JS name); parameters are indexed per pair
    public void attach(Context pCtx, Scriptable pScope) throws Exception
	{
		js_ctx   = pCtx ;
		js_scope = pScope ;

		String[] 	  methodNames = getMethodName() ;
		Class[][] 	  paramTypes  = getParamaters() ;

		Method   methodToInvoke = null ;
		// i walks the Java names and i/2 picks the matching parameter array, e.g. names
		// {"_console","console","appStatus","appStatus"} use paramTypes[0] and then paramTypes[1].
		for(int i=0;i<methodNames.length;i+=2)
		{
			try 
			{
				// getDeclaredMethod searches only the subclass itself, so private wrappers are
				// found but inherited methods are not. A name or signature mismatch throws
				// NoSuchMethodException and stops the remaining pairs from being attached.
				methodToInvoke = this.getClass().getDeclaredMethod(methodNames[i], paramTypes[i/2]) ;
			} 
			catch (NoSuchMethodException e) 
			{
				throw e ;
			}
			// Passing this as the function's scope lets Rhino invoke the instance method on this
			// object when a script calls it as a plain global; a later put with the same JS name
			// replaces the earlier function.
			pScope.put(methodNames[i+1], pScope, new FunctionObject(methodNames[i+1], methodToInvoke, this)) ;
		}
	}
	
	// Parameters ...........................
	public static String convertFromJSString(String pValue) throws Exception
	{
		if (pValue == null) return null ;
		// Rhino turns undefined into the text "undefined" for String parameters, so that text in
		// any letter case maps to null.
		if (pValue.equalsIgnoreCase("undefined")) return null ;
		return pValue ;
	}
	
	public static Object convertFromJSObject(Object pValue) throws Exception
	{
		if (pValue == null) return null ;
		// Undefined maps to null, objects and arrays to Gson trees, and ConsString (a concatenated
		// JS string) to String; numbers and booleans pass through, while functions or any other
		// type throw.
		if (pValue instanceof Undefined) return null ;
		
		if (pValue instanceof NativeObject)
			return JSMethod_xxx.convertJsonFromJS(pValue) ;
		if (pValue instanceof NativeArray)
			return JSMethod_xxx.convertJsonFromJS(pValue) ;
		if (pValue instanceof String || pValue instanceof ConsString)
			return pValue.toString() ;
		if (pValue instanceof Number)
			return pValue ;
		if (pValue instanceof Boolean)
			return pValue ;
		
		throw new Exception("Invalid JS Type :" + pValue.getClass().getName()) ;
	}
	
	// Return ...........
	public static Object convertToJSObject(Context pCtx, Scriptable pScope, Object pValue) throws Exception
	{
		// null becomes JS undefined and Gson values become Rhino values; strings, numbers and
		// booleans pass as they are, and any other Java type, such as a Map, throws.
		if (pValue == null) return Undefined.instance ;
		if (pValue instanceof JsonElement)
			return JSMethod_xxx.convertJsonToJS(pCtx, pScope, (JsonElement)pValue) ;
		if (pValue instanceof String)
			return pValue ;
		if (pValue instanceof Number)
			return pValue ;
		if (pValue instanceof Boolean)
			return pValue ;
			
		throw new Exception("Invalid Java Type :" + pValue.getClass().getName()) ;
	}
	
	// Convert Json to JS
	private static Object convertJsonToJS(Context pCtx, Scriptable pScope, JsonElement pData) throws Exception
	{
		if (pData == null) return Undefined.instance ; 
		// JSON null becomes undefined, not JS null.
		if (pData instanceof JsonNull) return Undefined.instance ; 
		if (pData instanceof JsonPrimitive)
		{
			JsonPrimitive jp = (JsonPrimitive)pData ;
			if (jp.isString())  return jp.getAsString() ;
			if (jp.isBoolean()) return jp.getAsBoolean() ;
			if (jp.isNumber())  return jp.getAsNumber();
			throw new Exception("Invalid Json(java) type " + pData.getClass().getName() + " : " + pData.toString()) ;
		}
		if (pData instanceof JsonObject)
		{
			JsonObject jp = (JsonObject)pData ;
			// Each JSON object becomes a new plain JS object in the given scope, filled
			// recursively.
			Scriptable ns = pCtx.newObject(pScope) ;
            Set<Map.Entry<String, JsonElement>> keys = jp.entrySet() ;
            for(Map.Entry<String, JsonElement> key : keys)
            {
            	ns.put(key.getKey(), ns, JSMethod_xxx.convertJsonToJS(pCtx, pScope, key.getValue())) ;
            }
            return ns ;
		}
		if (pData instanceof JsonArray)
		{
			JsonArray jp = (JsonArray)pData ;
			Object[] ita = new Object[jp.size()] ;
			int idx = 0 ;
			for(JsonElement e : jp)
				ita[idx++] = JSMethod_xxx.convertJsonToJS(pCtx, pScope, e) ;
			// Elements are converted first into a Java array, which becomes a dense JS array of
			// the same length.
			return pCtx.newArray(pScope, ita) ;
		}

		throw new Exception("Invalid Json(java) type " + pData.getClass().getName() + " : " + pData.toString()) ;
	}
	
	private static JsonElement convertJsonFromJS(Object pData) throws Exception
	{
		if (pData == null) return JsonNull.INSTANCE ;
		if (pData instanceof Number) return new JsonPrimitive((Number)pData) ;
		if (pData instanceof Boolean) return new JsonPrimitive((Boolean)pData) ;
		if (pData instanceof String || pData instanceof ConsString) return new JsonPrimitive(pData.toString()) ;
		if (pData instanceof NativeArray) 
		{
			NativeArray ar = (NativeArray)pData ;
			JsonArray ja = new JsonArray() ;
			// Iterates the array's element values; a nested undefined matches none of the cases
			// and throws below.
			for(Object oar : ar)
				ja.add(JSMethod_xxx.convertJsonFromJS(oar)) ;
			return ja ;
		}
		if (pData instanceof NativeObject) 
		{
			NativeObject ar = (NativeObject)pData ;
			JsonObject ja = new JsonObject() ;
			// Keys may be strings or numeric indices; toString turns each into a JSON member name,
			// e.g. key 0 becomes "0".
			Object[] keys = ar.keySet().toArray() ;
			for(Object oar : keys)
				ja.add(oar.toString(), JSMethod_xxx.convertJsonFromJS(ar.get(oar))) ;
			return ja ;
		}
		
		throw new Exception("Invalid Json(js) type " + pData.getClass().getName() + " : " + pData.toString()) ;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	public abstract String[]  getMethodName() ;
	/**
	 * Must return one parameter-type array per name pair from getMethodName(), in the same order.
	 */
	public abstract Class[][] getParamaters() ;
}
