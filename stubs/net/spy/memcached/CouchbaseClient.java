/*
 * Stand-in for the Couchbase client class, which no package registry here serves. It reads the
 * bucket's config from the server's REST port and connects to each node's memcached port with
 * spymemcached's binary protocol; every operation is MemcachedClient's own. No SASL is done.
 */
package net.spy.memcached;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CouchbaseClient extends MemcachedClient {

  public CouchbaseClient(List<URI> baseList, String bucketName, String usr, String pwd)
      throws IOException {
    super(new BinaryConnectionFactory(), nodes(baseList, bucketName));
  }

  /**
   * Reads the bucket config from the first base URI that answers and returns its nodes'
   * memcached addresses.
   */
  private static List<InetSocketAddress> nodes(List<URI> baseList, String bucketName)
      throws IOException {
    IOException last = null;
    for (URI base : baseList) {
      URLConnection conn = URI.create(base + "/default/buckets/" + bucketName).toURL()
          .openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      JsonObject config;
      try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
        config = JsonParser.parseReader(in).getAsJsonObject();
      } catch (FileNotFoundException e) {
        throw new IOException("Bucket \"" + bucketName + "\" is unknown to " + base, e);
      } catch (IOException e) {
        last = e;
        continue;
      }
      List<InetSocketAddress> addrs = new ArrayList<InetSocketAddress>();
      for (JsonElement node : config.getAsJsonArray("nodes")) {
        String hostname = node.getAsJsonObject().get("hostname").getAsString();
        int port = node.getAsJsonObject().getAsJsonObject("ports").get("direct").getAsInt();
        addrs.add(new InetSocketAddress(hostname.substring(0, hostname.lastIndexOf(':')), port));
      }
      return addrs;
    }
    throw new IOException("No server in " + baseList + " answered for bucket \"" + bucketName
        + "\"", last);
  }
}
