/*
 * Local stand-in for the NAO SDK's NAOERRORCODE (not the vendor's code): the errors the stand-in
 * NAOLocationHandle reports.
 */
package com.telmeno.naosdk.api.external;

public enum NAOERRORCODE {
    GENERIC_ERROR,
    INVALID_API_KEY
}
