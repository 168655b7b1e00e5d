package io.norveto.sdk.web;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A web request: method, path, headers in the order they were added, and an optional payload (the body).
 */
public class WebRequest {
    private final String method;
    private final String path;
    private final Map<String, List<String>> headers;
    private final Object payload;

    private WebRequest(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.payload = builder.payload;
    }

    public static Builder get(String path) {
        return new Builder("GET", path);
    }

    public static Builder post(String path) {
        return new Builder("POST", path);
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Returns the cookies of every Cookie header, whatever the case of its name, in order.
     */
    public List<HttpCookie> getCookies() {
        // A Cookie header reads "a=1; b=2": pairs split by semicolons, name and value by the first equals sign.
        return headers.entrySet().stream().filter(header -> header.getKey().equalsIgnoreCase("Cookie"))
                .flatMap(header -> header.getValue().stream())
                .flatMap(header -> Arrays.stream(header.split(";")))
                .map(String::trim)
                .filter(pair -> pair.contains("="))
                .map(pair -> new HttpCookie(pair.substring(0, pair.indexOf('=')),
                                            pair.substring(pair.indexOf('=') + 1)))
                .toList();
    }

    /**
     * Returns a builder that starts from this request.
     */
    public Builder toBuilder() {
        Builder builder = new Builder(method, path).payload(payload);
        headers.forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        return builder;
    }

    public static class Builder {
        private final String method;
        private final String path;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private Object payload;

        private Builder(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /**
         * Adds a header value; earlier values of the same name stay.
         */
        public Builder header(String name, String value) {
            headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        public WebRequest build() {
            return new WebRequest(this);
        }
    }
}
