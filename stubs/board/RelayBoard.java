/*
 * Stand-in for the relay board, a LAN device that can't be had here: it is not the device. It
 * answers the TCP commands that NettyClient and Sr201Manager send, on 127.0.0.1, with 8 relays and
 * the board's settings held in memory only: no persistence, no real network change.
 *
 * Start: java stubs/board/RelayBoard.java [port]   (default 6722; 0 takes a free port)
 */
package board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RelayBoard {

    public final boolean[] relays = new boolean[8];
    public String ip = "127.0.0.1";
    public String netmask = "255.0.0.0";
    public String gateway = "127.0.0.1";
    public String remember = "1";
    public String firmware = "1.0.0";
    public String serial = "STANDIN01";
    public String dns = "127.0.0.1";
    public String cloudUrl = "localhost";
    public String cloudEnabled = "0";
    public String cloudPass = "123456";
    private final ServerSocket server;

    public RelayBoard(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "relay_board_accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "relay_board_connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    // Commands may arrive glued together: "#...;" is a settings command, anything else two characters.
    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                String reply;
                if (c == '#') {
                    StringBuilder command = new StringBuilder();
                    while ((c = in.read()) != -1 && c != ';') {
                        command.append((char) c);
                    }
                    reply = ">" + setting(command.toString()) + ";";
                } else {
                    reply = relay((char) c, (char) in.read());
                }
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException ex) {
            // the client went away
        }
    }

    // '0' asks for the state, '1' switches a relay on and '2' off, 'X' meaning every relay.
    synchronized String relay(char action, char which) {
        if (action == '1' || action == '2') {
            for (int i = 0; i < relays.length; i++) {
                if (which == 'X' || which == '1' + i) {
                    relays[i] = action == '1';
                }
            }
        }
        StringBuilder state = new StringBuilder();
        for (boolean relay : relays) {
            state.append(relay ? '1' : '0');
        }
        return state.toString();
    }

    // The command character, the session number and, for a setter, ',' and the value.
    synchronized String setting(String command) {
        String value = command.substring(command.indexOf(',') + 1);
        switch ((command + " ").charAt(0)) {
            case '1':
                return String.join(",", ip, netmask, gateway, "0", remember, firmware, serial + cloudPass,
                        dns, cloudUrl, cloudEnabled);
            case '2': ip = value; break;
            case '3': netmask = value; break;
            case '4': gateway = value; break;
            case '6': remember = value; break;
            case '8': dns = value; break;
            case '9': cloudUrl = value; break;
            case 'A': cloudEnabled = value; break;
            case 'B': cloudPass = value; break;
            case '7': break;
            default: return "ERR";
        }
        return "OK";
    }

    public static void main(String[] args) throws Exception {
        RelayBoard board = new RelayBoard(args.length > 0 ? Integer.parseInt(args[0]) : 6722);
        System.out.println("relay board stand-in listening on 127.0.0.1:" + board.getPort());
        Thread.currentThread().join();
    }
}
