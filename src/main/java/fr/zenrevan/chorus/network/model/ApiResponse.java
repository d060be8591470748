/*
 * Envelope filled by deserialization, holding the typed content and a request string.
 */
package fr.zenrevan.chorus.network.model;

public class ApiResponse<T extends BaseResponseModel> {
    private T content;
    private String request;

    public String getRequest() {
        return request;
    }

    public T getContent() {
        return content;
    }
}
