/*
 * Stand-in for Couchbase Server's REST port, which can't be had here: it only serves each
 * bucket's config, whose one node points at a memcached server that does the key-value work.
 * Start: java stubs/CouchbaseServer.java [restPort=8091] [memcachedPort=11211] [bucket...=test]
 * It listens on 127.0.0.1 until it is stopped.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CouchbaseServer {

  private static final String PREFIX = "/pools/default/buckets/";

  public static void main(String[] args) throws Exception {
    int restPort = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
    int memcachedPort = args.length > 1 ? Integer.parseInt(args[1]) : 11211;
    List<String> buckets = args.length > 2
        ? Arrays.asList(args).subList(2, args.length) : List.of("test");

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String name = path.substring(Math.min(PREFIX.length(), path.length()));
      if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX)
          || !buckets.contains(name)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = ("{\"name\":\"" + name + "\",\"nodes\":[{\"hostname\":\"localhost:" + restPort
          + "\",\"ports\":{\"direct\":" + memcachedPort + "}}]}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("Serving buckets " + buckets + " on 127.0.0.1:" + restPort
        + ", memcached port " + memcachedPort);
  }
}
