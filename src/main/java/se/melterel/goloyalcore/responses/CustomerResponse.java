/*
 * Extends BasicResponse with one Customer parsed from the customer key; getCustomer returns null
 * when the reply lacks it.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.Customer;

public class CustomerResponse extends BasicResponse {

    @SerializedName("customer")
    @Expose
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }
}
