package net.dalsalix.mc.rest;

/**
 * Status code and body of a response. The body is null when the response had no readable stream.
 */
public class HttpResponse {

    private final int statusCode;
    private final byte[] data;

    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getData() {
        return data;
    }
}
