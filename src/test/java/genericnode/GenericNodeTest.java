/*
 * Integration tests that start the node as a separate JVM with the arguments ts and a free port,
 * connect one TCP client, and check the reply line each text command gets. Setup and teardown give
 * every test a fresh process and connection, and send writes one line and reads exactly one reply.
 * Replication tests announce a fake peer by UDP to port 4410, then play that peer's side of the
 * dput1/dput2 and ddel1/ddel2 dialog through replicates.
 */
package genericnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test starts a real node as the README does, and talks to it over TCP on 127.0.0.1. */
class GenericNodeTest {

    private Process node;
    private int port;
    private Socket client;
    private PrintStream out;
    private BufferedReader in;

    @BeforeEach
    void startNode() throws Exception {
        // Port 0 makes the OS choose a free port, and the probe socket is closed so the node can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the current JVM's java binary on target/classes, so the classes must be compiled
        // first; node output is appended to target/node.log.
        node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgenericnode.broadcast=127.0.0.1",
                "-cp", "target/classes", "genericnode.GenericNode", "ts", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/node.log")))
                .start();
        // Retries every 100 ms while the node starts; the 101st failure (i == 100) is rethrown, so
        // the wait is about 10 seconds at most.
        for (int i = 0; client == null; i++) {
            try {
                client = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // A missing reply then fails the test after 5 seconds instead of hanging it.
        client.setSoTimeout(5000);
        out = new PrintStream(client.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
    }

    @AfterEach
    void stopNode() throws Exception {
        client.close();
        node.destroy();
        node.waitFor();
    }

    /**
     * Each command must produce exactly one reply line, or the read waits for the timeout.
     */
    private String send(String line) throws IOException {
        out.println(line);
        return in.readLine();
    }

    @Test
    void putThenGetGivesTheValueAndMissingKeyGivesNull() throws Exception {
        assertEquals("put key = a", send("put a 1"));
        assertEquals("get key = a get val = 1", send("get a"));
        assertEquals("get key = b get val = null", send("get b"));
    }

    @Test
    void delRemovesTheKey() throws Exception {
        assertEquals("put key = a", send("dput2 a 1"));
        assertEquals("delete key = a", send("del a"));
        assertEquals("get key = a get val = null", send("get a"));
    }

    @Test
    void storeListsEveryPair() throws Exception {
        send("put a 1");
        send("put b 2");
        String store = send("store");
        assertTrue(store.contains("key:a-value:1,") && store.contains("key:b-value:2,"), store);
    }

    @Test
    void exitShutsTheNodeDown() throws Exception {
        assertEquals("Server Shutdown!", send("exit"));
        assertTrue(node.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, node.exitValue());
    }

    @Test
    void peerCommandsLockCommitAndAbort() throws Exception {
        assertEquals("OK", send("dput1 k v"));
        assertEquals("key= k is locked", send("dput1 k v"));
        // An abort answers with an empty line, which readLine returns as "".
        assertEquals("", send("dputabort k"));
        assertEquals("OK", send("dput1 k v"));
        assertEquals("put key = k", send("dput2 k v"));
        assertEquals("get key = k get val = v", send("get k"));
        assertEquals("OK", send("ddel1 k"));
        assertEquals("key= k is locked", send("ddel1 k"));
        assertEquals("", send("ddelabort k"));
        assertEquals("OK", send("ddel1 k"));
        assertEquals("delete key = k", send("ddel2 k"));
        assertEquals("get key = k get val = null", send("get k"));
        // The key is gone after ddel2, yet ddel1 still answers OK, so the commit released the
        // lock.
        assertEquals("OK", send("ddel1 k"));
    }

    /**
     * Sends the text ten times, 100 ms apart, to loopback port 4410; repeating covers datagrams
     * that are lost or arrive before the node listens.
     */
    private static void announce(String text) throws Exception {
        byte[] bytes = text.getBytes();
        try (DatagramSocket udp = new DatagramSocket()) {
            for (int i = 0; i < 10; i++) {
                udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 4410));
                Thread.sleep(100);
            }
        }
    }

    /**
     * Sends the command to the node; the announced peer then checks each line it receives and answers it with the
     * line after it in the dialog, and at the end finds the connection closed.
     */
    private void replicates(ServerSocket peer, String command, String... dialog) throws IOException {
        send(command);
        try (Socket s = peer.accept()) {
            s.setSoTimeout(5000);
            BufferedReader peerIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream peerOut = new PrintStream(s.getOutputStream(), true);
            // Even indices are lines the node must send and odd indices are the peer's answers, so
            // an odd-length dialog ends on an expected line with no answer.
            for (int i = 0; i < dialog.length; i += 2) {
                assertEquals(dialog[i], peerIn.readLine());
                if (i + 1 < dialog.length) peerOut.println(dialog[i + 1]);
            }
            // null shows the node closed the peer connection after the last expected line.
            assertNull(peerIn.readLine());
        }
    }

    @Test
    void putAndDelAreReplicatedToAnnouncedPeers() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            announce("127.0.0.1:" + peer.getLocalPort());
            replicates(peer, "put k v", "dput1 k v", "OK", "dput2 k v");
            replicates(peer, "del k", "ddel1 k", "OK", "ddel2 k");
            // After one locked refusal, the node must retry dput1 on the same connection and
            // commit once it gets OK.
            replicates(peer, "put k w", "dput1 k w", "key= k is locked", "dput1 k w", "OK", "dput2 k w");
            // The loop fills indices 0 to 21 with eleven dput1/locked pairs, and index 22 expects
            // the node to give up with dputabort after the eleventh refusal.
            String[] locked = new String[23];
            for (int i = 0; i < 22; i += 2) {
                locked[i] = "dput1 k x";
                locked[i + 1] = "key= k is locked";
            }
            locked[22] = "dputabort k x";
            replicates(peer, "put k x", locked);
        }
    }

    @Test
    void datagramThatIsNotIpAndPortIsNoPeer() throws Exception {
        // junk is not an ip:port, so no peer is added and the put is answered without any peer
        // dialog.
        announce("junk");
        assertEquals("put key = a", send("put a 1"));
    }

    @Test
    void unknownCommandAndEmptyLineAreAnswered() throws Exception {
        assertEquals("wrong parameter!", send("foo"));
        assertEquals("No input", send(""));
        // After the empty line, the node closes the connection, so the next read gets end of
        // stream.
        assertNull(in.readLine());
    }
}
