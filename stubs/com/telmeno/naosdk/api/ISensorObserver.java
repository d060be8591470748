/*
 * Local stand-in for the NAO SDK's ISensorObserver (not the vendor's code): the engine side that
 * a sensor proxy reports to. The stand-in engine (NAOLocationHandle) reads no sensor proxy, so
 * nothing is called on it.
 */
package com.telmeno.naosdk.api;

public interface ISensorObserver {
}
