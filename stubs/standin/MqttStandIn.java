/*
 * Stand-in for the cloud's MQTT broker (the push channel MQManager connects to on MQ_PORT 3010): a small
 * MQTT 3.1.1 server on 127.0.0.1. It answers CONNECT (CONNACK 0; the user name is the app's access token),
 * SUBSCRIBE (SUBACK granting QoS 0), PINGREQ and client PUBLISH (PUBACK for QoS 1), and lets the cloud
 * stand-in push QoS-0 messages to the connections of a user.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MqttStandIn {

    private static ServerSocket server;
    private static Thread acceptor;
    private static final List<Connection> connections = new CopyOnWriteArrayList<>();

    private static class Connection {
        final Socket socket;
        volatile String clientId;
        volatile String userName;
        volatile boolean connected;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(int header, byte[] body) throws IOException {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                packet.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            packet.write(body);
            OutputStream out = socket.getOutputStream();
            out.write(packet.toByteArray());
            out.flush();
        }

        void close() {
            connected = false;
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized void start(int port) {
        stop();
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true); // the connections stop() closed may still hold the port
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = serverSocket;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Connection connection = new Connection(serverSocket.accept());
                        connections.add(connection);
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(connection);
                            }
                        }, "mqtt-standin-connection");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "mqtt-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
            // the port is released only when the thread blocked in accept wakes up
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    /**
     * Sends a QoS-0 PUBLISH to every connection whose user name is accessToken, or to all when it is null.
     */
    public static void push(String accessToken, String topic, String payload) {
        byte[] topicBytes = utf8(topic);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[topicBytes.length + payloadBytes.length];
        System.arraycopy(topicBytes, 0, body, 0, topicBytes.length);
        System.arraycopy(payloadBytes, 0, body, topicBytes.length, payloadBytes.length);
        // Delivery ignores subscriptions: each connected connection of the user gets the message
        // on this topic, whatever it subscribed to.
        for (Connection connection : connections) {
            if (connection.connected && (accessToken == null || accessToken.equals(connection.userName))) {
                try {
                    connection.write(0x30, body);
                } catch (IOException e) {
                    connection.close();
                }
            }
        }
    }

    public static boolean isConnected(String accessToken) {
        for (Connection connection : connections) {
            if (connection.connected && accessToken != null && accessToken.equals(connection.userName)) {
                return true;
            }
        }
        return false;
    }

    private static void serve(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                int header = in.read();
                if (header < 0) {
                    break;
                }
                int length = 0;
                int multiplier = 1;
                int digit;
                do {
                    digit = in.readUnsignedByte();
                    length += (digit & 0x7f) * multiplier;
                    multiplier *= 128;
                } while ((digit & 0x80) != 0);
                byte[] body = new byte[length];
                in.readFully(body);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                switch (header >> 4) {
                    case 1: // CONNECT
                        packet.readUTF(); // protocol name, "MQTT" (3.1.1) or "MQIsdp" (3.1)
                        packet.readUnsignedByte(); // protocol level
                        // CONNECT is always answered with return code 0. The protocol level, the
                        // password and the keep-alive are never checked, and no timer is run. A
                        // 3.1.1 broker refuses an unsupported protocol level with a nonzero code
                        // and drops a client that stays silent for one and a half times its
                        // keep-alive.
                        int flags = packet.readUnsignedByte();
                        packet.readUnsignedShort(); // keep alive
                        String clientId = packet.readUTF();
                        if ((flags & 0x04) != 0) { // will topic and message
                            // The will is only read past and is never published. A broker sends
                            // the will when the connection ends without a DISCONNECT.
                            packet.readUTF();
                            packet.skipBytes(packet.readUnsignedShort());
                        }
                        String userName = (flags & 0x80) != 0 ? packet.readUTF() : null;
                        // a client id may be connected once: the older connection is closed
                        for (Connection other : connections) {
                            if (other != connection && clientId.equals(other.clientId)) {
                                other.close();
                            }
                        }
                        connection.clientId = clientId;
                        connection.userName = userName;
                        connection.write(0x20, new byte[]{0, 0});
                        connection.connected = true;
                        break;
                    case 3: // PUBLISH from the client: only acknowledged
                        int qos = (header >> 1) & 0x03;
                        // The message is not forwarded to any subscriber, as a broker would
                        // forward it. A QoS-2 PUBLISH gets no PUBREC here.
                        packet.skipBytes(packet.readUnsignedShort());
                        if (qos == 1) {
                            int packetId = packet.readUnsignedShort();
                            connection.write(0x40, new byte[]{(byte) (packetId >> 8), (byte) packetId});
                        }
                        break;
                    case 8: // SUBSCRIBE: every filter (even an empty one) is granted QoS 0
                        ByteArrayOutputStream ack = new ByteArrayOutputStream();
                        ack.write(body, 0, 2);
                        packet.skipBytes(2);
                        while (packet.available() > 0) {
                            packet.skipBytes(packet.readUnsignedShort());
                            // The requested QoS read here is discarded. A broker may grant up to
                            // that level. The filters are not stored either.
                            packet.readUnsignedByte();
                            ack.write(0);
                        }
                        connection.write(0x90, ack.toByteArray());
                        break;
                    case 12: // PINGREQ
                        connection.write(0xd0, new byte[0]);
                        break;
                    case 14: // DISCONNECT
                        connection.close();
                        return;
                    // UNSUBSCRIBE falls here and gets no UNSUBACK, unlike on a broker.
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // connection closed
        }
        connection.close();
    }

    private static byte[] utf8(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] encoded = new byte[bytes.length + 2];
        encoded[0] = (byte) (bytes.length >> 8);
        encoded[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, encoded, 2, bytes.length);
        return encoded;
    }
}
