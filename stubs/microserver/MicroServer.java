// Stand-in for the analytics collection server that the plug-in uploads to, which can't be had
// here. Run as: java stubs/microserver/MicroServer.java PORT
// It listens on 127.0.0.1 only, takes a POST or PUT whose body is a JSON object and refuses any
// other body, printing one line for each.
package microserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MicroServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String pack = body.trim();
            boolean taken = (method.equals("POST") || method.equals("PUT")) && pack.startsWith("{") && pack.endsWith("}");
            System.out.println(method + " " + exchange.getRequestURI().getPath() + " " + body + (taken ? "" : " refused"));
            byte[] answer = (taken ? "{\"status\":\"OK\"}" : "{\"status\":\"ERROR\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(taken ? 200 : 400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        server.start();
        System.out.println("MicroServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
