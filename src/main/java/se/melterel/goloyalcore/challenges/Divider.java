/*
 * Empty marker placed between reward groups in the rewards list.
 */
package se.melterel.goloyalcore.challenges;

class Divider {
    public Divider() {
    }
}
