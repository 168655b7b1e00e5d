/*
 * Collects cookies in a builder and freezes them into a response; build() copies the list, so
 * cookies added to the builder afterwards do not reach a response that is already built.
 */
package io.norveto.sdk.web;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * A web response that a handler returns to set cookies.
 */
public class WebResponse {
    private final List<HttpCookie> cookies;

    private WebResponse(List<HttpCookie> cookies) {
        // List.copyOf gives an unmodifiable list and throws NullPointerException if a null cookie
        // was added.
        this.cookies = List.copyOf(cookies);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public static class Builder {
        private final List<HttpCookie> cookies = new ArrayList<>();

        private Builder() {
        }

        public Builder cookie(HttpCookie cookie) {
            cookies.add(cookie);
            return this;
        }

        public WebResponse build() {
            return new WebResponse(cookies);
        }
    }
}
