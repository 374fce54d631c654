// Stand-in for the REST domain service that ServiceRestjsonInvoker calls, since no real one can be had here.
// Start: java stubs/EchoService.java 8089 (listens on 127.0.0.1). For any method and path it answers 200 with
// {"method", "path" (with its query), "sysParam" (the header URL-decoded, or null), "body" (or null)}.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EchoService
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            String sysParam = exchange.getRequestHeaders().getFirst("sysParam");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().toString().replace("\\", "\\\\").replace("\"", "\\\"");
            String echo = "{\"method\":\"" + exchange.getRequestMethod() + "\",\"path\":\"" + path + "\",\"sysParam\":"
                    + (null == sysParam ? "null" : URLDecoder.decode(sysParam, StandardCharsets.UTF_8))
                    + ",\"body\":" + (body.trim().isEmpty() ? "null" : body) + "}";
            byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("EchoService on 127.0.0.1:" + args[0]);
    }
}
