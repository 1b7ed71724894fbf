/*
 * Sends input to a URI with an HTTP method and returns a promise of the response, parsed either as
 * a class or as a generic Type.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;

public interface RestHandler {

    <TIn, TOut> Promise<TOut> executeRequest(String uri, HttpRequest.HttpMethod method, TIn input, Class<TOut> outputClazzType, CancellationToken ct);

    <TIn, TOut> Promise<TOut> executeRequest(String uri, HttpRequest.HttpMethod method, TIn input, Type outputImplementationType, CancellationToken ct);
}
