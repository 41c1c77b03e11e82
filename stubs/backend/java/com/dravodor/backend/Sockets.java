// Part of the backend stand-in: the socket.io servers (TLS, polling transport only) on the ports
// 11, 7, 51 and 53 followed by the company's padded sub id, one each for every socket host name.
package com.dravodor.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Sockets {
    private static final String[] PREFIXES = {"11", "7", "51", "53"};
    private final Map<String, SocketIOServer> servers = new LinkedHashMap<>();

    Sockets(String subId, String keyStore) throws IOException {
        // The app pads the sub id with leading zeros to three digits.
        String padded = String.format("%3s", subId).replace(' ', '0');
        for (String prefix : PREFIXES) {
            Configuration config = new Configuration();
            config.setHostname("127.0.0.1");
            config.setPort(Integer.parseInt(prefix + padded));
            config.setKeyStoreFormat("PKCS12");
            config.setKeyStore(new FileInputStream(keyStore));
            config.setKeyStorePassword(Backend.PASSWORD);
            config.setTransports(Transport.POLLING);
            config.getSocketConfig().setReuseAddress(true);
            SocketIOServer server = new SocketIOServer(config);
            server.start();
            servers.put(prefix, server);
        }
    }

    /** Sends the message to every client of every port, its "fn" fnOn11 on port 11, else fnOthers. */
    void send(ObjectNode message, String fnOn11, String fnOthers) {
        for (Map.Entry<String, SocketIOServer> server : servers.entrySet()) {
            ObjectNode copy = message.deepCopy();
            copy.put("fn", server.getKey().equals("11") ? fnOn11 : fnOthers);
            server.getValue().getBroadcastOperations().sendEvent("message", copy.toString());
        }
    }
}
