/*
 * Plugs JSON into AbstractRestHandler's two hooks. Input objects are serialized with Gson to a
 * UTF-8 body with JSON headers, and response bytes are decoded as UTF-8 and parsed with Gson into
 * the requested type.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import net.dalsalix.mc.utils.Log;

public class JSONRestHandler extends AbstractRestHandler {

    private static final String TAG = JSONRestHandler.class.getSimpleName();
    private final Gson gsonInstance = GsonUtils.getInstance();

    public JSONRestHandler(AsyncHttpRequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    private <TIn> byte[] parseInput(TIn input) {

        // A null input leaves the request without a body, so the executor writes nothing.
        if (input == null)
            return null;
        // If UTF-8 encoding fails, the error is logged and an empty body is sent in place of the
        // JSON.
        try {
            return gsonInstance.toJson(input).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "parseInput: parsing to json failed", e);
            e.printStackTrace();
            return new byte[0];
        }
    }

    @Override
    protected <TIn> HttpRequest addSpecificRequestData(HttpRequest httpRequest,
                                                       TIn input) {
        // JSON Accept and Content-Type headers are set even when there is no body.
        return httpRequest
                .setBody(parseInput(input))
                .setAccept("application/json")
                .setAcceptCharset("utf-8")
                .setContentType("application/json;charset=UTF-8");
    }

    @Override
    protected <TOut> TOut parseContent(byte[] body, Type outputClazz) {
        // Expects a non-null body, since constructing a String from a null array throws.
        return gsonInstance.fromJson(new String(body, StandardCharsets.UTF_8), outputClazz);
    }
}
