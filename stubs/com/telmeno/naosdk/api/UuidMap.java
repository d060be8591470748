/*
 * Local stand-in for the NAO SDK's UuidMap (not the vendor's code): the beacon UUIDs the engine
 * hands to the BLE sensor.
 */
package com.telmeno.naosdk.api;

public class UuidMap {
}
