/*
 * Maps API status strings to constants through parse, which switches on exact, case-sensitive text
 * and falls back to UNKNOWN_ERROR for anything unrecognised. Each constant also carries a mutable
 * message that callers set.
 */
package fr.zenrevan.chorus.network.model;

/**
 * An enumeration which represent each possible  response from the API.
 * It can be : Success, failure and a bunch of others errors
 */
public enum ResponseStatus {
    SUCCESS("SUCCESS"),

    BAD_TOKEN("BAD-TOKEN"),

    BAD_REQUEST("BAD-REQUEST"),
    LOGGED("LOGGED"),
    NEED_TO_REVALIDATE_CGU("NEED-TO-REVALIDATE-CGU"),
    NEED_TO_CREATE_ACCOUNT("NEED-TO-CREATE-ACCOUNT"),
    INVALID_LOGIN_OR_PWD("INVALID-LOGIN-OR-PWD"),
    INVALID_FB_TOKEN("INVALID-FB-TOKEN"),
    ERROR_LOGIN("ERROR-LOGIN"),
    MISSING_PHONE_OR_EMAIL("MISSING-PHONE-OR-EMAIL"),
    EMAIL_ALREADY_EXIST("EMAIL-ALREADY-EXIST"),
    LOGIN_ALREADY_EXIST("LOGIN-ALREADY-EXIST"),
    MOBILE_ALREADY_EXIST("MOBILE-ALREADY-EXIST"),
    INCORRECT_MOBILE_FORMAT("INCORRECT-MOBILE-FORMAT"),
    NOT_IMPLEMENTED("NOT-IMPLEMENTED"),

    /**
     * parse reaches this constant only through its default branch, e.g. for "null" or for
     * "success" in lower case.
     */
    UNKNOWN_ERROR("null");

    private String message;

    public String getMessage() {
        return message;
    }

    /**
     * Enum constants are single shared instances, so a message set here is seen by every holder of
     * this constant until it is replaced.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Stored by the constructor; parse does not read it and matches its own literal cases instead.
     */
    private final String code;

    ResponseStatus(String code) {
        this.code = code;
    }

    public static ResponseStatus parse(String status) {
        // A null status throws NullPointerException, as a switch on a null String does.
        switch (status) {
            case "SUCCESS":
                return SUCCESS;
            case "BAD-TOKEN":
                return BAD_TOKEN;
            case "BAD-REQUEST":
            // The underscore spelling is accepted for this status only, so "BAD_REQUEST" and
            // "BAD-REQUEST" both give BAD_REQUEST.
            case "BAD_REQUEST":
                return BAD_REQUEST;
            case "LOGGED":
                return LOGGED;
            case "NEED-TO-REVALIDATE-CGU":
                return NEED_TO_REVALIDATE_CGU;
            case "NEED-TO-CREATE-ACCOUNT":
                return NEED_TO_CREATE_ACCOUNT;
            case "INVALID-LOGIN-OR-PWD":
                return INVALID_LOGIN_OR_PWD;
            case "INVALID-FB-TOKEN":
                return INVALID_FB_TOKEN;
            case "ERROR-LOGIN":
                return ERROR_LOGIN;
            case "MISSING-PHONE-OR-EMAIL":
                return MISSING_PHONE_OR_EMAIL;
            case "EMAIL-ALREADY-EXIST":
                return EMAIL_ALREADY_EXIST;
            case "LOGIN-ALREADY-EXIST":
                return LOGIN_ALREADY_EXIST;
            case "MOBILE-ALREADY-EXIST":
                return MOBILE_ALREADY_EXIST;
            case "INCORRECT-MOBILE-FORMAT":
                return INCORRECT_MOBILE_FORMAT;
            case "NOT-IMPLEMENTED":
                return NOT_IMPLEMENTED;
            default:
                return UNKNOWN_ERROR;
        }
    }
}
