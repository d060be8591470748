/*
 * Local stand-in for the NAO SDK's TNAOFIXSTATUS (not the vendor's code): whether a position is
 * known.
 */
package com.telmeno.naosdk.api.external;

public enum TNAOFIXSTATUS {
    NAO_FIX_UNAVAILABLE,
    NAO_FIX_AVAILABLE
}
