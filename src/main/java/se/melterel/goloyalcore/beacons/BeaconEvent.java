/*
 * String constants naming beacon states (enter, exit, gone) and three further kinds: offer,
 * voucher and spend.
 */
package se.melterel.goloyalcore.beacons;

/**
 * Class for holding states of beacons
 */
public class BeaconEvent {

    public static String ENTER = "enter";
    public static String EXIT = "exit";
    public static String GONE = "gone";

    public static String OFFER = "offer";
    public static String VOUCHER = "voucher";
    public static String SPEND = "spend";


}
