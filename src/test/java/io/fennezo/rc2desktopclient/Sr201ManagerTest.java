/*
 * Tests Sr201Manager's static entry points against two in-memory RelayBoard instances on loopback
 * ports. Tests that write relays first wait through gatesShowing until a reading shows the all-off
 * state that switchAllRelaysOff set, then act, then poll again until the change appears. Every
 * read of a board's fields locks that board, the same lock as its synchronized relay and setting
 * methods. Tests that open a client to an unserved port call disconnectDevice themselves, so the
 * shared tcp_clients map never keeps a retrying client.
 */
package io.fennezo.rc2desktopclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import board.RelayBoard;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each job of Sr201Manager against the relay board stand-in from stubs/. Polling clients stay in
 * Sr201Manager's static map between tests, so closeAll runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Sr201ManagerTest {

    static final String HOST = "127.0.0.1";
    static RelayBoard board;
    static RelayBoard other;

    @BeforeAll
    static void startBoards() throws Exception {
        // Port 0 gives each board a free loopback port; the second board lets disconnect tests
        // drop a client without touching the one polling the first.
        board = new RelayBoard(0);
        other = new RelayBoard(0);
    }

    @BeforeEach
    void switchAllRelaysOff() {
        // Locking the board shuts out its connection threads, whose relay method runs under the
        // same monitor, while the array is cleared.
        synchronized (board) {
            Arrays.fill(board.relays, false);
        }
    }

    /** readGates on the board, again for up to 3 s until output1 shows the expected state. */
    static HashMap<String, Object> gatesShowing(boolean output1) throws InterruptedException {
        HashMap<String, Object> gates = Sr201Manager.readGates(HOST, board.getPort());
        // Up to 30 retries 100 ms apart, about 3 s; if output1 never matches, the last reading is
        // still returned so the caller's assert shows the mismatch.
        for (int i = 0; i < 30 && !gates.get("output1").equals(output1); i++) {
            Thread.sleep(100);
            gates = Sr201Manager.readGates(HOST, board.getPort());
        }
        return gates;
    }

    static boolean relay(RelayBoard relayBoard, int index) {
        synchronized (relayBoard) {
            return relayBoard.relays[index];
        }
    }

    /** A loopback port that was free a moment ago, so no board listens on it. */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void readGatesReportsTheBoardsState() throws Exception {
        synchronized (board) {
            // Relay index 0 is output1: the board matches relay i against the character '1' + i.
            board.relays[0] = true;
        }
        HashMap<String, Object> gates = gatesShowing(true);
        assertEquals(true, gates.get("connected"));
        assertEquals(true, gates.get("output1"));
        assertEquals(false, gates.get("input1"));
        // date holds a Long millisecond timestamp of the reading, which must be less than a second
        // old.
        assertTrue(System.currentTimeMillis() - (long) gates.get("date") < 1000);
    }

    @Test
    void setSingleOutputSwitchesOneRelayOnAndOff() throws Exception {
        // Waiting for the all-off reading first ensures the true reading below comes from this
        // command, not from an earlier state.
        gatesShowing(false);
        Sr201Manager.setSingleOutput(HOST, board.getPort(), 1, true);
        assertEquals(true, gatesShowing(true).get("output1"));
        assertTrue(relay(board, 0));
        // Index 1 staying off shows that only the named output was switched.
        assertFalse(relay(board, 1));
        Sr201Manager.setSingleOutput(HOST, board.getPort(), 1, false);
        assertEquals(false, gatesShowing(false).get("output1"));
        assertFalse(relay(board, 0));
    }

    @Test
    void setAllOutputSwitchesEveryRelay() throws Exception {
        gatesShowing(false);
        Sr201Manager.setAllOutput(HOST, board.getPort(), true);
        assertEquals(true, gatesShowing(true).get("output1"));
        // Index 7 is the last of the eight relays, so the all-relays command reached the end of
        // the array.
        assertTrue(relay(board, 7));
        Sr201Manager.setAllOutput(HOST, board.getPort(), false);
        assertEquals(false, gatesShowing(false).get("output1"));
        assertFalse(relay(board, 7));
    }

    @Test
    void readConfReturnsTheBoardsSettings() {
        long before = System.currentTimeMillis();
        HashMap<String, Object> conf = Sr201Manager.readConf(HOST, board.getPort());
        assertEquals(true, conf.get("connected"));
        // The timestamp must be no older than the call, so the values below are fresh from the
        // board.
        assertTrue((long) conf.get("date") >= before);
        synchronized (board) {
            assertEquals(board.ip, conf.get("ip"));
            assertEquals(board.gateway, conf.get("gateway"));
            // The board sends remember and cloud-enabled as "1" or "0" strings, and readConf gives
            // them as Booleans.
            assertEquals(board.remember.equals("1"), conf.get("remember_last_state"));
            // The board sends serial and cloud password joined in one field, so this check and the
            // next show readConf splitting them back apart.
            assertEquals(board.serial, conf.get("device_serial"));
            assertEquals(board.cloudPass, conf.get("cloud_pass"));
            assertEquals(board.cloudEnabled.equals("1"), conf.get("cloud_enabled"));
        }
    }

    @Test
    void setConfWritesTheGivenSettingsAndKeepsTheNullOnes() {
        String netmask;
        String dns;
        // The current values are read under the lock so the later asserts can show that null
        // arguments left them unchanged.
        synchronized (board) {
            netmask = board.netmask;
            dns = board.dns;
        }
        // Arguments, as the asserts below map them: ip, netmask, gateway, remember, dns, cloud
        // URL, cloud enabled, cloud password; the new ip changes only the board's memory, and it
        // still listens on 127.0.0.1.
        assertEquals(true, Sr201Manager.setConf(HOST, board.getPort(), "127.0.0.9", null, "127.0.0.254", false,
                null, "cloud.test", true, "654321"));
        HashMap<String, Object> conf = Sr201Manager.readConf(HOST, board.getPort());
        assertEquals("127.0.0.9", conf.get("ip"));
        assertEquals(netmask, conf.get("netmask"));
        assertEquals("127.0.0.254", conf.get("gateway"));
        assertEquals(false, conf.get("remember_last_state"));
        assertEquals(dns, conf.get("dns"));
        assertEquals("cloud.test", conf.get("cloud_url"));
        assertEquals(true, conf.get("cloud_enabled"));
        assertEquals("654321", conf.get("cloud_pass"));
    }

    @Test
    void disconnectDeviceForgetsAndClosesTheClient() throws Exception {
        // tcp_clients is keyed by "host:port".
        String key = HOST + ":" + other.getPort();
        Sr201Manager.readGates(HOST, other.getPort());
        NettyClient client = Sr201Manager.tcp_clients.get(key);
        assertTrue(client.isConnected());
        Sr201Manager.disconnectDevice(HOST, other.getPort());
        assertFalse(Sr201Manager.tcp_clients.containsKey(key));
        // Closing takes effect asynchronously, so the test waits up to 2 s for the connection to
        // drop.
        for (int i = 0; i < 20 && client.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(client.isConnected());
        // With no client left for this address, the command must not reach the board; the 500 ms
        // pause gives a stray write time to land.
        Sr201Manager.setAllOutput(HOST, other.getPort(), true);
        Thread.sleep(500);
        assertFalse(relay(other, 0));
    }

    @Test
    void withNoBoardOnThePortNothingConnects() throws Exception {
        int closedPort = closedPort();
        HashMap<String, Object> gates = Sr201Manager.readGates(HOST, closedPort);
        // Dropping the client right away keeps a retrying connection to the dead port out of later
        // tests.
        Sr201Manager.disconnectDevice(HOST, closedPort);
        assertEquals(false, gates.get("connected"));
        // -1 marks that no reading has been taken.
        assertEquals(-1L, gates.get("date"));
        HashMap<String, Object> conf = Sr201Manager.readConf(HOST, closedPort);
        assertEquals(false, conf.get("connected"));
        assertNull(conf.get("netmask"));
        assertEquals(false, Sr201Manager.setConf(HOST, closedPort, "127.0.0.9", null, null, null, null, null, null,
                null));
    }

    @Test
    void retriesWithNoBoardStayAtOneStackLevel() throws Exception {
        int closedPort = closedPort();
        Sr201Manager.readGates(HOST, closedPort);
        // The sample falls inside the wait before that retry.
        Thread.sleep(4000); // the first retry comes 5 s after the first attempt
        long deepest = 0;
        // A reconnect that calls doConnect from within doConnect would leave several such frames
        // on the polling thread; if no thread has that name, deepest stays 0 and the test fails.
        for (var thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("sr201_read_thread")) {
                deepest = Math.max(deepest, Arrays.stream(thread.getValue())
                        .filter(frame -> frame.getMethodName().equals("doConnect")).count());
            }
        }
        // Disconnecting before the assert stops the retries even when the assert fails.
        Sr201Manager.disconnectDevice(HOST, closedPort);
        assertEquals(1, deepest);
    }

    @Test
    void setSingleOutputForAnAddressNeverPolledSendsNothing() throws Exception {
        Sr201Manager.setSingleOutput("localhost", board.getPort(), 1, true);
        Thread.sleep(500);
        assertFalse(relay(board, 0));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeAllDropsEveryPolledBoard() throws Exception {
        // Reading both boards guarantees the map holds a live client for each before closeAll
        // runs.
        Sr201Manager.readGates(HOST, board.getPort());
        Sr201Manager.readGates(HOST, other.getPort());
        NettyClient first = Sr201Manager.tcp_clients.get(HOST + ":" + board.getPort());
        NettyClient second = Sr201Manager.tcp_clients.get(HOST + ":" + other.getPort());
        Sr201Manager.closeAll();
        assertTrue(Sr201Manager.tcp_clients.isEmpty());
        for (int i = 0; i < 20 && (first.isConnected() || second.isConnected()); i++) {
            Thread.sleep(100);
        }
        assertFalse(first.isConnected());
        assertFalse(second.isConnected());
    }
}
