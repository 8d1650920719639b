// Stand-in for the customer-service backend, which can't be had: the chat socket.
// Each connection carries its user as attachment once it has sent "bind".
package csserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

class ChatSocket extends WebSocketServer {
    final CountDownLatch started = new CountDownLatch(1);
    private final Backend backend;

    ChatSocket(Backend backend, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.backend = backend;
        setReuseAddr(true);
    }

    // Sends a frame to every open connection bound to the user.
    void push(Backend.User user, JSONObject frame) {
        String text = frame.toJSONString();
        for (WebSocket conn : getConnections()) {
            if (conn.getAttachment() == user && conn.isOpen()) {
                conn.send(text);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject frame;
        try {
            frame = JSON.parseObject(message);
        } catch (RuntimeException e) {
            System.out.println("socket: not JSON: " + message);
            return;
        }
        System.out.println("socket <- " + message);
        JSONObject answer = backend.frame(conn, frame);
        if (answer != null && conn.isOpen()) {
            conn.send(answer.toJSONString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null) {
            // the server itself failed (e.g. the port is taken)
            System.exit(1);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
