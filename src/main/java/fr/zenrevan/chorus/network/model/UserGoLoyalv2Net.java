/*
 * Holds a status, a message and a data block; getStatus unboxes the Double status to a primitive
 * double.
 */
package fr.zenrevan.chorus.network.model;

public class UserGoLoyalv2Net {
    private Double status;
    private String message;
    private UserGoLoyalv2DataNet data;

    public double getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserGoLoyalv2DataNet getData() {
        return data;
    }
}
