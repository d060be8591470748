/*
 * Full user record as sent by the API. String getters pass through StringUtils.trimToNull, so
 * blank and empty values both come back as null. Numeric fields stay at zero when absent, and
 * nested objects are returned as received, possibly null.
 */
package fr.zenrevan.chorus.network.model;

import org.apache.commons.lang3.StringUtils;

public class UserNet {
    private String user_id;
    private String login;
    private String email;
    /**
     * Primitive ints default to 0 when the key is missing, so a 0 cannot be told apart from an
     * absent value.
     */
    private int civility_id;
    private String civility_value;
    private String lastname;
    private String firstname;
    private String address;
    private String postal_code;
    private String city;
    private String country_code;
    private String country_value;
    private String birthdate;
    private String mobile;
    /**
     * These consent flags are held as int but exposed through getters as double.
     */
    private int accept_profiling;
    private int accept_klepierre_marketing;
    private int accept_third_party;
    /**
     * getNewsletters returns this array directly, without copying it.
     */
    private UserNewslettersNet[] newsletters;
    private int mobile_account_status;
    private String mobile_account_status_message;
    /**
     * Preference ids arrive as comma-separated strings and are parsed on demand by
     * UserPreferencesNet.
     */
    private UserPreferencesNet preferences;
    /**
     * Nested step data; UserStepinNet lists its data member for array removal in
     * CollectionAdapter.
     */
    private UserStepinNet stepin;
    /**
     * Read from the goloyal_v2 key, while its getter is named getGoLoyalv2.
     */
    private UserGoLoyalv2Net goloyal_v2;

    public String getUser_id() {
        // For example, " 42 " becomes "42", and "   " becomes null.
        return StringUtils.trimToNull(user_id);
    }

    public String getLogin() {
        return StringUtils.trimToNull(login);
    }

    public String getEmail() {
        return StringUtils.trimToNull(email);
    }

    public int getCivility_id() {
        return civility_id;
    }

    public String getCivility_value() {
        return StringUtils.trimToNull(civility_value);
    }

    public String getLastname() {
        return StringUtils.trimToNull(lastname);
    }

    public String getFirstname() {
        return StringUtils.trimToNull(firstname);
    }

    public String getAddress() {
        return StringUtils.trimToNull(address);
    }

    public String getPostal_code() {
        return StringUtils.trimToNull(postal_code);
    }

    public String getCity() {
        return  StringUtils.trimToNull(city);
    }

    public String getCountry_code() {
        return StringUtils.trimToNull(country_code);
    }

    public String getCountry_value() {
        return  StringUtils.trimToNull(country_value);
    }

    public String getBirthdate() {
        return StringUtils.trimToNull(birthdate);
    }

    public String getMobile() {
        return StringUtils.trimToNull(mobile);
    }

    /**
     * Widens the int to double, so 1 becomes 1.0.
     */
    public double getAccept_profiling() {
        return accept_profiling;
    }

    public double getAccept_klepierre_marketing() {
        return accept_klepierre_marketing;
    }

    public double getAccept_third_party() {
        return accept_third_party;
    }

    public int getMobile_account_status() {
        return mobile_account_status;
    }

    public String getMobile_account_status_message() {
        return StringUtils.trimToNull(mobile_account_status_message);
    }

    public UserPreferencesNet getPreferences() {
        return preferences;
    }

    public UserNewslettersNet[] getNewsletters() {
        return newsletters;
    }

    public UserStepinNet getStepin() {
        return stepin;
    }

    public UserGoLoyalv2Net getGoLoyalv2() {
        return goloyal_v2;
    }
}
