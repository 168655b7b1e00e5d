/*
 * Tests that withoutCookies() removes cookies held by the fixture but leaves explicit Cookie
 * headers alone. The held cookies are either added with withCookie or taken from earlier
 * responses. Every test talks to CookieEndpoint. Its POST sets a "session" cookie holding the
 * posted body, and its GET echoes the request's cookies as "name=value" strings, so the expected
 * list shows exactly which cookies the fixture sent. Cookies persist across andThen() steps until
 * they are removed.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.net.HttpCookie;
import java.util.List;

import org.junit.jupiter.api.Test;

class TestFixtureCookieTest {

    @Test
    void removesAllStoredCookies() {
        // The given POST adds session=user next to preference=dark; calling withoutCookies() with
        // no names clears both, so the GET receives no cookies.
        fixture()
                .withCookie("preference", "dark")
                .givenPost("/cookies", "user")
                .withoutCookies()
                .whenGet("/cookies")
                .expectResult(List.of());
    }

    @Test
    void removesSelectedNamesAndPreservesOthers() {
        // The name list may repeat a name ("first") or contain one that was never stored
        // ("unknown"); neither fails, and only second=two is left.
        fixture()
                .withCookie("first", "one")
                .withCookie("second", "two")
                .withCookie("third", "three")
                .withoutCookies("first", "third", "first", "unknown")
                .whenGet("/cookies")
                .expectResult(List.of("second=two"));
    }

    @Test
    void removesEveryDomainAndPathForTheName() {
        // Both cookies are named "session" but differ in domain and path; removing by name must
        // drop both, not just one match.
        var root = new HttpCookie("session", "root");
        root.setDomain("example.com");
        root.setPath("/");
        var account = new HttpCookie("session", "account");
        account.setDomain("login.example.com");
        account.setPath("/account");

        fixture()
                .withCookie(root)
                .withCookie(account)
                .withCookie("preference", "dark")
                .withoutCookies("session")
                .whenGet("/cookies")
                .expectResult(List.of("preference=dark"));
    }

    @Test
    void acceptsAnEmptyCookieStore() {
        // Removing by name or removing everything from a fixture that holds no cookies must not
        // throw.
        fixture()
                .withoutCookies("missing")
                .withoutCookies()
                .whenGet("/cookies")
                .expectResult(List.of());
    }

    @Test
    void keepsProcessingCookiesFromLaterAsyncResponses() {
        // On the async fixture, removal clears session=first, yet the later POST's cookie is still
        // captured: the third GET sees session=second, so removal does not stop later response
        // cookies from being stored.
        TestFixture.createAsync(new CookieEndpoint())
                .givenPost("/cookies", "first")
                .whenGet("/cookies")
                .expectResult(List.of("session=first"))
                .andThen()
                .withoutCookies("session")
                .whenGet("/cookies")
                .expectResult(List.of())
                .andThen()
                .givenPost("/cookies", "second")
                .whenGet("/cookies")
                .expectResult(List.of("session=second"));
    }

    @Test
    void canRestoreResponseCookiesAfterRemovingThem() {
        var fixture = fixture();
        // The POST result is the WebResponse itself, so its session cookie can be read back out.
        WebResponse response = fixture.whenPost("/cookies", "user").getResult(WebResponse.class);

        fixture.withoutCookies();
        // Feeding the response cookies back through withCookie after clearing restores exactly
        // session=user.
        response.getCookies().forEach(fixture::withCookie);

        fixture.whenGet("/cookies").expectResult(List.of("session=user"));
    }

    @Test
    void preservesFixtureCookieHeaders() {
        // A Cookie header set with withHeader is not part of the cookie store, so only
        // header=value reaches the handler after the stored session cookie is removed.
        fixture()
                .withCookie("session", "stored")
                .withHeader("Cookie", "header=value")
                .withoutCookies()
                .whenGet("/cookies")
                .expectResult(List.of("header=value"));
    }

    @Test
    void preservesRequestCookieHeaders() {
        // The same holds for a Cookie header built into the request passed to whenWebRequest.
        fixture()
                .withCookie("session", "stored")
                .withoutCookies()
                .whenWebRequest(WebRequest.get("/cookies").header("Cookie", "request=value").build())
                .expectResult(List.of("request=value"));
    }

    private TestFixture fixture() {
        return TestFixture.create(new CookieEndpoint());
    }

    private static class CookieEndpoint {
        @HandlePost("/cookies")
        WebResponse setCookie(String value) {
            return WebResponse.builder().cookie(new HttpCookie("session", value)).build();
        }

        @HandleGet("/cookies")
        List<String> cookies(WebRequest request) {
            // Keeps the order in which cookies arrive, so the tests compare against a plain
            // ordered list.
            return request.getCookies().stream()
                    .map(cookie -> cookie.getName() + "=" + cookie.getValue())
                    .toList();
        }
    }
}
