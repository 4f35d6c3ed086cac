/*
 * An integration test against a Couchbase server on localhost, bucket "test". It opens one main
 * client and four extra clients, then, with random pauses between steps, stores a JSON-serialized
 * object under a random UUID key, reads it back and compares it, and deletes it. The helper steps
 * share the client and myObj fields: connect must run before insert, and insert before get and
 * delete. At the end every client is shut down.
 */
import com.google.gson.Gson;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import junit.framework.Assert;

import net.spy.memcached.CouchbaseClient;
import net.spy.memcached.internal.GetFuture;
import net.spy.memcached.internal.OperationFuture;

import org.junit.Test;

/**
 * Test the {@link CouchbaseClient} by just doing a connect, get, set and remove.
 */
public class CouchbaseClientTest {

  /**
   * Couchbase membase host to test.
   */
  private static final String HOST   = "localhost";

  /**
   * Couchbase membase bucket to test.
   */
  private static final String BUCKET = "test";

  /**
   * Number of extra clients to spin up and tear down.
   */
  private static final int EXTRA_CONNS = 4;

  /**
   * Milliseconds to sleep randomly in between ops.
   */
  private static final int STEP_SLEEP_RANGE = 1000;

  /**
   * Milliseconds to sleep at the end before shutting the clients down.
   */
  private static final int LAST_SLEEP = 10000;


  /**
   * This class is here to have an object to store and get back.
   */
  private static class TestObject {

    /**
     * Test string attribute.
     */
    public String value = "";
  }

  /**
   * Holds the test object used for get and set.
   */
  private TestObject myObj = null;

  /**
   * The client instance to test.
   */
  private CouchbaseClient client = null;

  /**
   * The main testcase.
   *
   * <p>This method makes sure that the connect, insert, get and remove
   * functionalities of the couchbase client work as expected.</p>
   *
   * <p>The test also spins up EXTRA_CONNS extra clients and shuts them
   * down at the end.</p>
   *
   * @throws Exception If something goes wrong.
   */
  @Test
  public void fullTest() throws Exception {
    // Seeded from the clock, so the pause lengths differ on each run.
    Random rand = new Random(System.currentTimeMillis());

    // Sets the client field that insert, get and delete all use.
    connect();

    // Spin up extra connections
    List<CouchbaseClient> extras = new ArrayList<CouchbaseClient>();
    try {
      // The extra clients are never used for operations; they only stay open alongside the main
      // client until shutdown.
      for (int i = 0; i < EXTRA_CONNS; i++) {
        extras.add(createClient(HOST, BUCKET));
      }

      // nextInt(STEP_SLEEP_RANGE) gives a pause of 0 to 999 milliseconds.
      Thread.sleep(rand.nextInt(STEP_SLEEP_RANGE));
      insert();
      Thread.sleep(rand.nextInt(STEP_SLEEP_RANGE));
      get();
      Thread.sleep(rand.nextInt(STEP_SLEEP_RANGE));
      delete();
      // Holds all connections open for ten seconds after the last operation before shutting them
      // down.
      Thread.sleep(LAST_SLEEP);
    } finally {
      client.shutdown();
      for (CouchbaseClient extra : extras) {
        extra.shutdown();
      }
    }
  }

  /**
   * Creates a new {@link CouchbaseClient} instance.
   *
   * @param host Hostname to connect to
   * @param bucket Bucket name to use.
   * @return The client instance.
   * @throws Exception If an exception occurs during connect.
   */
  private CouchbaseClient createClient(String host, String bucket) throws Exception {
    List<URI> hosts = new ArrayList<URI>();
    hosts.add(new URI("http://" + host + ":8091/pools"));
    // The bucket name is passed both as the bucket and as the following argument.
    return new CouchbaseClient(hosts, bucket, bucket, "");
  }

  /**
   * Tests that there can be a connection established to the membase server.
   *
   * @throws Exception if an exception occurs during connect.
   */
  public void connect() throws Exception {
    client = createClient(HOST, BUCKET);
    Assert.assertTrue(client != null);
  }

  /**
   * Tests that an object can be inserted into membase using the client.
   *
   * @throws Exception if an exception occurs during insert.
   */
  public void insert() throws Exception {
    myObj = new TestObject();
    // A fresh UUID serves as both the stored value and the key, so get can compare the two.
    myObj.value = UUID.randomUUID().toString();

    System.out.println("object ID is " + myObj.value);

    // Expires after 500 seconds
    OperationFuture<Boolean> op = client.add(myObj.value, 500, new Gson().toJson(myObj));
    // add succeeds only if the key is absent, and the random key makes a clash unlikely. op.get()
    // blocks until the server answers.
    Assert.assertTrue(op.get());
  }

  /**
   * Tests that the inserted object can be retrieved again.
   *
   * @throws Exception if something goes wrong during get.
   */
  public void get() throws Exception {
    GetFuture<Object> response = client.asyncGet(myObj.value);
    Object raw = response.get();
    
    TestObject test = null;
    if (raw != null) {
        // The value was stored as a JSON string, so it is cast back to String before parsing.
        test = new Gson().fromJson((String)raw, TestObject.class);
    }
 
    // A null raw value means the key was not found; test then stays null and this assertion fails.
    Assert.assertTrue(test != null);
    Assert.assertTrue(test.value.equals(myObj.value));
  }

  /**
   * Tests that the object can be removed from the server.
   *
   * @throws Exception if something goes wrong during delete.
   */
  public void delete() throws Exception {
    OperationFuture<Boolean> response = client.delete(myObj.value);
    Boolean success = response.get();
    // Fails if the server reports the key could not be removed.
    Assert.assertTrue(success);
  }
}
