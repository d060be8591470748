/*
 * Gson model of the editable profile, Serializable so it can be passed in a Bundle or an Intent.
 * Text fields pass through as plain strings. Gender is stored as a lowercase string but set
 * through the Gender enum. The opt-in flags are boxed, so each stays null until parsed or set.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The profile fields a customer can edit. The JSON names are also the profile field names that
 * the server lists in profilefields/registerfields.
 */
public class CustomerInfo implements Serializable {

    /**
     * Only used to choose the stored gender string; the enum itself is never kept.
     */
    public enum Gender {
        MALE, FEMALE, NONE
    }

    @SerializedName("firstname")
    @Expose
    private String firstName;
    @SerializedName("lastname")
    @Expose
    private String lastName;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("zipcode")
    @Expose
    private String zipCode;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("birthday")
    @Expose
    private String birthday;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("mobile")
    @Expose
    private String mobile;
    /**
     * "male", "female" or "none".
     */
    @SerializedName("gender")
    @Expose
    private String gender;
    /**
     * Boxed and protected; only email and SMS have setters here, so the other opt-ins change only
     * through parsing, this package or subclasses.
     */
    @SerializedName("optin-email")
    @Expose
    protected Boolean optInEmail;
    @SerializedName("optin-sms")
    @Expose
    protected Boolean optInSms;
    @SerializedName("optin-push")
    @Expose
    protected Boolean optInPush;
    @SerializedName("optin-facebook")
    @Expose
    protected Boolean optInFacebook;
    @SerializedName("optin-twitter")
    @Expose
    protected Boolean optInTwitter;

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getZipCode() { return zipCode; }

    public void setZipCode(String zipCode) { this.zipCode = zipCode; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getBirthday() { return birthday; }

    public void setBirthday(String birthday) { this.birthday = birthday; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getMobile() { return mobile; }

    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getGender() { return gender; }

    public void setGender(Gender gender) {
        // MALE gives "male" and FEMALE gives "female"; NONE and null both give "none", so this
        // setter writes only those three strings.
        this.gender = gender == Gender.MALE ? "male" : gender == Gender.FEMALE ? "female" : "none";
    }

    /**
     * The primitive is autoboxed, so these setters can never put the flag back to null.
     */
    public void setOptInEmail(boolean optInEmail) { this.optInEmail = optInEmail; }

    public void setOptInSms(boolean optInSms) { this.optInSms = optInSms; }
}
