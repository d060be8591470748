package fr.zenrevan.ibeacon.platform.javascript.methods;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;

/**
 * This class implements access to the shared area by JS scripts.
 *
 */
public class JSMethod_sharedArea extends JSMethod_xxx {

    /**
     * Current shared area to use to share data. If it is not set, the
     * methods of this class will fail
     */
    private IRSiBeaconSharedArea sharedArea = null;

    // -- CTOR

    public JSMethod_sharedArea(IRSiBeaconSharedArea sa) {
        super();
        sharedArea = sa;
    }

    public Object readSharedValueForKey(String key) throws Exception {
        if (sharedArea == null) {
            throw new Exception("SharedArea is not available");
        }
        return sharedArea.RSiBeacon_sharedAreaReadValue(key);
    }

    // JS method
    private Object _readSharedValueForKey(String key) throws Exception {
        Object res = readSharedValueForKey(convertFromJSString(key));
        // The Java value is converted back so the script receives a native JS value, not a Java
        // object.
        return convertToJSObject(js_ctx, js_scope, res);
    }

    /**
     * Returns the Boolean from the shared area, which is true only when the key was not already
     * set. Fails if there is no shared area, or when the area is read-only.
     */
    public Object writeSharedValue(String key, Object value) throws Exception {
        if (sharedArea == null) {
            throw new Exception("SharedArea is not available");
        }
        return sharedArea.RSiBeacon_sharedAreaWriteValue(key, value);
    }

    // JS method
    private Object _writeSharedValue(String key, Object value) throws Exception {
        // The value is converted from its JS form first so the shared area stores plain Java or
        // JSON values.
        return writeSharedValue(convertFromJSString(key), convertFromJSObject(value));
    }

    @Override
    public String[] getMethodName() {
        return new String[] {"_readSharedValueForKey", "readSharedValueForKey", "_writeSharedValue",
            "writeSharedValue"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[] {String.class}, new Class<?>[] {String.class, Object.class},};
    }

}
