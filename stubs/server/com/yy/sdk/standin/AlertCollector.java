/*
 * Stand-in for the SDK's alert server (HttpUtils posts its alerts there; test scope: AppHost starts
 * it with StandInServer). An HTTP server on 127.0.0.1 that answers each POST with 200 and keeps its
 * Authorization header and body.
 */
package com.yy.sdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class AlertCollector {

    /** One alert as it was posted. */
    public static class Alert {
        public final String authorization;
        public final byte[] body;

        Alert(String authorization, byte[] body) {
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final List<Alert> mAlerts = new ArrayList<Alert>();

    /** Starts listening on 127.0.0.1 at any free port. */
    public AlertCollector() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Alert alert = new Alert(exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestBody().readAllBytes());
                if ("POST".equals(exchange.getRequestMethod())) {
                    synchronized (mAlerts) {
                        mAlerts.add(alert);
                    }
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    /** The value for the SDK's alert URL setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The alerts posted so far, oldest first. */
    public List<Alert> alerts() {
        synchronized (mAlerts) {
            return new ArrayList<Alert>(mAlerts);
        }
    }

    public void close() {
        mServer.stop(0);
    }
}
