/*
 * Serves uploads for the tests on a port that the system picks. The handler runs on the server's
 * threads; it reads the body, then, holding the instance's lock, records the request and takes the
 * next answer, while answer() and requests() take the same lock from the test thread. Answers are
 * used up in order until one is left, and that one repeats.
 */
package com.britevo.microsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** Takes uploads on 127.0.0.1, records "METHOD body" for each, and gives the answers it was set; the last one repeats. */
class UploadServer implements AutoCloseable
{
    private final List<String> requests = new ArrayList<>();
    /**
     * Each entry is an Integer status code followed by a String body.
     */
    private final LinkedList<Object[]> answers = new LinkedList<>();
    private final HttpServer server;

    UploadServer() throws IOException
    {
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] answer;
            // Inside the lambda this is the UploadServer, so the handler shares its monitor with
            // answer() and requests().
            synchronized (this)
            {
                requests.add(exchange.getRequestMethod() + " " + body);
                // With answer(500, "", 404, ""), the first request gets 500, and the second and
                // every later one get 404.
                answer = answers.size() > 1 ? answers.removeFirst() : answers.getFirst();
            }
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // HttpExchange reads a length of 0 as a chunked body and -1 as no body, so an empty
            // answer is sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // The default answer covers any request made before a test sets its own.
        answer(200, "{\"status\":\"OK\"}");
    }

    /** Each answer is a code followed by a body. */
    synchronized void answer(Object... codesAndBodies)
    {
        answers.clear();
        for (int i = 0; i < codesAndBodies.length; i += 2)
            answers.add(Arrays.copyOfRange(codesAndBodies, i, i + 2));
    }

    synchronized List<String> requests()
    {
        // A copy, so a test can poll it while the handler keeps adding.
        return new ArrayList<>(requests);
    }

    String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
