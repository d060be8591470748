/*
 * Local stand-in for the NAO SDK's ISensorProxy (not the vendor's code): a sensor that an
 * ISensorProxyFactory builds for the engine.
 */
package com.telmeno.naosdk.api;

public interface ISensorProxy {
}
