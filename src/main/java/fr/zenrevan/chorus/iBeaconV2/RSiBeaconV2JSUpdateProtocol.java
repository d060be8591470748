/*
 * Single hook that receives a Rhino context and scope to prepare; it may throw.
 */
package fr.zenrevan.chorus.iBeaconV2;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public interface RSiBeaconV2JSUpdateProtocol {
	public void prepareJSContextMainThread(Context jsContext, Scriptable jsScope) throws Exception;
}
