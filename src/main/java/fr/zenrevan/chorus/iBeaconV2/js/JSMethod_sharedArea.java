/*
 * Gives scripts readSharedValueForKey(key) and writeSharedValue(key, value) over the datasource's
 * shared area. The private wrappers turn JS arguments into Java values and call the public
 * methods. A read result is converted back for the script with the context and scope stored by
 * attach().
 */
package fr.zenrevan.chorus.iBeaconV2.js;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceProtocol;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;

public class JSMethod_sharedArea extends JSMethod_xxx
{
	private static final String TAG = JSMethod_sharedArea.class.getName() ;
	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance() ;
	private RSiBeaconV2DatasourceProtocol 	_ds = null ;
	
	public JSMethod_sharedArea(RSiBeaconV2DatasourceProtocol pManager)
	{
		_ds = pManager ;
	}
	
	public Object readSharedValueForKey(String pKey) throws Exception 
	{
		// A missing datasource throws, and the exception propagates into the calling script's
		// execution.
		if (_ds == null) throw new Exception("SharedArea is not available") ;
		return _ds.RSiBeacon_sharedAreaReadValue(pKey) ;
	}
	private Object _readSharedValueForKey(String pKey) throws Exception
	{
		return JSMethod_xxx.convertToJSObject(js_ctx, js_scope, readSharedValueForKey(JSMethod_xxx.convertFromJSString(pKey))) ;
	}
	
	public Object writeSharedValue(String pKey, Object pData) throws Exception 
	{
		if (_ds == null) throw new Exception("SharedArea is not available") ;
		return _ds.RSiBeacon_sharedAreaWriteValue(pKey, pData) ;
	}
	private Object _writeSharedValue(String pKey, Object pData) throws Exception
	{
		// The write result goes back to the script without convertToJSObject, unlike a read.
		return writeSharedValue(JSMethod_xxx.convertFromJSString(pKey), JSMethod_xxx.convertFromJSObject(pData)) ;
	}
	
	@Override
	public String[] getMethodName() 
	{
		return new String[]{"_readSharedValueForKey", "readSharedValueForKey", "_writeSharedValue", "writeSharedValue"};
	}

	@Override
	public Class[][] getParamaters() 
	{
		return new Class[][]{
				{java.lang.String.class},
				{java.lang.String.class, java.lang.Object.class},
			};
	}
}
