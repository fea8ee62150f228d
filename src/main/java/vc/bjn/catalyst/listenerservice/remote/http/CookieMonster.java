/*
 * Static helpers read, add and expire cookies in the CookieStore kept in a JAX-RS Client's
 * configuration under EndpointTargetFactory.COOKIE_STORE_PROPERTY, and pull one cookie out of a
 * response's Set-Cookie headers. Lookups turn a request URI into a CookieOrigin and let one shared
 * BestMatchSpec decide whether a cookie's domain, path, port and secure flag fit that origin.
 * Reads skip cookies expired at call time, and removal marks cookies expired and then purges them.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.apache.http.message.BasicHeader;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;

/**
 * Wrapper class for cookie handling.
 */
public final class CookieMonster {

    /**
     * One spec instance is shared by every method, both to match stored cookies against an origin
     * and to parse Set-Cookie headers.
     */
    private static final CookieSpec COOKIE_MATCHER = new BestMatchSpec();

    private CookieMonster() {
    }

    /**
     * Adds to the store held by the client; no expiry or origin check is made here.
     */
    public static void add(Client httpClient, Cookie cookie) {
        getCookieStore(httpClient).addCookie(cookie);
    }

    public static boolean has(Client httpClient, String cookieName, URI uri) {
        return get(httpClient, cookieName, uri) != null;
    }

    /**
     * Returns the first cookie in store order that is unexpired now, has exactly this name and
     * matches the URI's origin; null when none does.
     */
    public static Cookie get(Client httpClient, String cookieName, URI uri) {
        Date now = new Date();
        CookieStore cookieStore = getCookieStore(httpClient);
        List<Cookie> allCookies = cookieStore.getCookies();
        CookieOrigin cookieOrigin = uriToCookieOrigin(uri);
        for (Cookie cookie : allCookies) {
            if (!cookie.isExpired(now)
                    && cookieName.equals(cookie.getName())
                    && COOKIE_MATCHER.match(cookie, cookieOrigin)) {
                return cookie;
            }
        }
        return null;
    }

    public static void remove(Client httpClient, String cookieName, URI uri) {
        CookieStore cookieStore = getCookieStore(httpClient);
        List<Cookie> allCookies = cookieStore.getCookies();
        CookieOrigin cookieOrigin = uriToCookieOrigin(uri);
        for (Cookie cookie : allCookies) {
            // A null name expires every cookie in the store regardless of origin; otherwise only
            // cookies with this name that match the URI are expired.
            if ((cookieName == null)
                    || (cookieName.equals(cookie.getName()) && COOKIE_MATCHER.match(cookie, cookieOrigin))) {
                ((BasicClientCookie) cookie).setExpiryDate(new Date(0));
            }
        }
        // Setting the expiry to the epoch and then clearing against the current time removes the
        // marked cookies, along with any that had already expired.
        cookieStore.clearExpired(new Date());
    }

    /**
     * URI.getPort() returns -1 when no port is given, so it is clamped to 0; an https URI with no
     * port gives port 0 and secure true, and any other scheme gives secure false.
     */
    public static CookieOrigin uriToCookieOrigin(URI uri) {
        return new CookieOrigin(uri.getHost(),
                Math.max(0, uri.getPort()),
                uri.getPath(),
                "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * Parses the value of header Set-Cookie in the provided JAX-RS response.
     * <p/>
     * To mimic the browser behaviour, only the last value for the cookie is returned.
     * <p/>
     * If path is specified, only the cookie with the given path attribute is returned.
     * If path is not specified, a cookie with any path is accepted.
     */
    public static Cookie parseResponseSetCookieHeader(URI requestUri, Response response, String cookieName, String path) {
        // The origin supplies the default domain and path for cookies whose header omits them and
        // is used when the spec validates what it parses.
        CookieOrigin cookieOrigin = uriToCookieOrigin(requestUri);
        List<Object> rawCookieHeaderValues = response.getHeaders().get("Set-Cookie");

        if (rawCookieHeaderValues != null) {
            // Headers are walked last to first, and the cookies within each header likewise, so
            // the first match is the last one sent; two headers setting the cookie to a and then b
            // give b.
            for (Object rawHeaderValue : Lists.reverse(rawCookieHeaderValues)) {
                Header header = new BasicHeader("Set-Cookie", (String) rawHeaderValue);
                try {
                    // A header that fails to parse is skipped and the search continues with the
                    // earlier headers.
                    List<Cookie> parsedCookies = COOKIE_MATCHER.parse(header, cookieOrigin);
                    for (Cookie parsedCookie : Lists.reverse(parsedCookies)) {
                        if (cookieName.equals(parsedCookie.getName())
                                && (path == null || path.equals(parsedCookie.getPath()))) {
                            return parsedCookie;
                        }
                    }
                } catch (MalformedCookieException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Returns a read-only snapshot of the cookies unexpired at call time; later changes to the
     * store do not alter it.
     */
    public static List<Cookie> getAll(Client httpClient) {
        CookieStore cookieStore = getCookieStore(httpClient);
        List<Cookie> allCookies = cookieStore.getCookies();
        List<Cookie> nonExpiredCookies = new ArrayList<Cookie>(allCookies.size());
        Date now = new Date();
        for (Cookie cookie : allCookies) {
            if (!cookie.isExpired(now)) {
                nonExpiredCookies.add(cookie);
            }
        }
        return Collections.unmodifiableList(nonExpiredCookies);
    }

    /**
     * Every method depends on this cast, so the client must have been configured with a
     * CookieStore under this property.
     */
    private static CookieStore getCookieStore(Client httpClient) {
        return (CookieStore) httpClient.getConfiguration().getProperty(EndpointTargetFactory.COOKIE_STORE_PROPERTY);
    }
}
