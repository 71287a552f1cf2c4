/*
 * The route of the stand-ins: sends the app's calls to the vendor's hosts that its code names (the
 * sign-in hosts of OAuth2Util and SSO_Token_Exchange_Service, the server names that SSO writes into
 * server_name, and the report hosts of CdemoUtility.getReportURLString) to the vendor-server
 * replacement on this machine over plain http, without changing those names in the app.
 * HttpURLConnection is routed by a URL stream handler factory, set once for the JVM by to(port);
 * other hosts keep Java's own handlers. Apache HttpClient is routed by Route.Apache, a Robolectric
 * shadow of AbstractHttpClient: a test that uses it names it in @Config(shadows) and the package
 * org.apache.http.impl.client in instrumentedPackages.
 */
package vendor;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

import static org.robolectric.util.reflector.Reflector.reflector;

public class Route {

    static final Set<String> HOSTS = Set.of("app.mi-host.example", "uat.mi-host.example", "auto.mi-host.example",
            "sandbox.mi-host.example", "app.inspect.example", "uat.inspect.example", "auto.inspect.example",
            "sandbox.inspect.example", "live.server.example", "live-uat.server.example");
    /** A system property, so that every Robolectric sandbox's copy of this class sees the same port. */
    private static final String PORT = "vendor.route.port";

    /** Sends the vendor's hosts to the replacement listening on the port. */
    public static synchronized void to(int port) {
        boolean first = System.getProperty(PORT) == null;
        System.setProperty(PORT, String.valueOf(port));
        if (first) {
            try {
                URL http = new URL("http://localhost/");
                URL https = new URL("https://localhost/");
                // Java allows the factory to be set only once per JVM and throws on a second call,
                // which is why first is checked; later calls only change the port, which
                // port(String) reads on every connection. Both URLs are made before the factory is
                // set, so they keep Java's own handlers.
                URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new Handler(http, http) : p.equals("https") ? new Handler(https, http) : null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The local port for a routed host, or -1. */
    static int port(String host) {
        return HOSTS.contains(host) && System.getProperty(PORT) != null ? Integer.parseInt(System.getProperty(PORT)) : -1;
    }

    /** Opens routed URLs on localhost over http, others with the handlers of Java's own URLs it holds. */
    private static class Handler extends URLStreamHandler {
        private final URL own;
        private final URL http;

        Handler(URL own, URL http) {
            this.own = own;
            this.http = http;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return own.getDefaultPort();
        }

        private URL target(URL u) throws IOException {
            int port = port(u.getHost());
            // A URL built on a context of the same protocol takes that context's handler, so
            // unrouted hosts open with Java's handler rather than coming back here. Routed hosts
            // keep their path and query but go to localhost over http.
            return port < 0 ? new URL(own, u.toExternalForm()) : new URL(http, "http://localhost:" + port + u.getFile());
        }
    }

    /** Sends Apache HttpClient's requests for the vendor's hosts to the replacement. */
    @Implements(AbstractHttpClient.class)
    public static class Apache {
        @RealObject
        private AbstractHttpClient real;

        @Implementation
        protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
            int port = target == null ? -1 : port(target.getHostName());
            return reflector(Client.class, real).doExecute(port < 0 ? target : new HttpHost("localhost", port, "http"), request, context);
        }
    }

    @ForType(AbstractHttpClient.class)
    interface Client {
        @Direct
        CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException;
    }
}
