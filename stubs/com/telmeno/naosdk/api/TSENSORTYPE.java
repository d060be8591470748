/*
 * Local stand-in for the NAO SDK's TSENSORTYPE (not the vendor's code).
 */
package com.telmeno.naosdk.api;

public enum TSENSORTYPE {
    WIFI,
    BLE,
    MEMS,
    LOCOS,
    MEMS_MAGNETO
}
