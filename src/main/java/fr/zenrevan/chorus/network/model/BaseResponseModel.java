package fr.zenrevan.chorus.network.model;

/**
 * Common part of every IApi payload (ApiResponse.content): the API's code and message.
 */
public class BaseResponseModel {
    private String code;
    private String message;

    /**
     * The parsed code, carrying the message of this reply.
     */
    public ResponseStatus getResponseStatus() {
        ResponseStatus status = ResponseStatus.parse(code == null ? "" : code);
        status.setMessage(message);
        return status;
    }
}
