/*
 * Stores the parts of an HTTP request: URI, method, body bytes, accept, accept-charset and
 * content-type values, and a list of extra headers. Every field stays null until its setter runs.
 * Setters do no checks, so any value, null included, is stored as given.
 */
package net.dalsalix.mc.rest;

import java.util.List;

/**
 * Mutable request holder. Every setter returns this request, so calls can be chained.
 * Interceptors change it in place, and a retried request is the same object sent again.
 */
public class HttpRequest {

    /**
     * The five methods a request can carry. The method field is still null until setMethod is
     * called.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }

    private String uri;
    private HttpMethod method;
    private byte[] body;
    private String accept;
    private String acceptCharset;
    private String contentType;
    private List<HttpHeader> httpHeaders;

    public HttpRequest() {
    }

    public String getUri() {
        return uri;
    }

    public HttpRequest setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Keeps the array itself rather than a copy, so later writes to it change this request's body.
     */
    public HttpRequest setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public String getAccept() {
        return accept;
    }

    public HttpRequest setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public HttpRequest setAcceptCharset(String acceptCharset) {
        this.acceptCharset = acceptCharset;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public HttpRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public List<HttpHeader> getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Keeps the list by reference, so headers added to it afterwards also belong to this request.
     */
    public HttpRequest setHttpHeaders(List<HttpHeader> httpHeaders) {
        this.httpHeaders = httpHeaders;
        return this;
    }
}
