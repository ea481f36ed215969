// Stand-in for the AnyChat video server (the vendor's server with its business halls, queues and
// agents), on loopback: one line per message, fields split by tabs, spoken by the AnyChat SDK
// stand-in (stubs/java/com/soltetra/anychat/AnyChatCoreSDK). It logs users in, keeps the queues
// (people ahead of each user, their place and the queue's name), lets an agent call the first user
// in a queue or answer a user's call, starts the session in a room and ends it. Users logged in by
// name and password enter rooms; an agent there (its camera on) talks to them by text messages and
// transparent data, and leaves; the server can drop every link.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnyChatServer {

    /** What the server was told: logins, room entries with their password, hang-ups. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket socket;
    private final Map<Integer, String> queueNames = new HashMap<>();
    private final Map<Integer, List<Integer>> queues = new HashMap<>();
    private final Map<Integer, PrintWriter> users = new HashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    /** The room each app user is in. */
    private final Map<Integer, Integer> rooms = new HashMap<>();
    private boolean agentInRoom;
    private int nextUserId = 1001;
    private int agentId;
    private int answer;
    private int roomId;
    private int sessionUser;

    /** A hall with one queue of that id and name, in which {@code waiting} others already wait. */
    public AnyChatServer(int queueId, String queueName, int waiting) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        queueNames.put(queueId, queueName);
        List<Integer> queue = new ArrayList<>();
        for (int i = 0; i < waiting; i++) {
            queue.add(-1 - i);
        }
        queues.put(queueId, queue);
        Thread accept = new Thread(this::accept, "anychat-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The agent (its number, "name;org;certNo") calls the first app user of the queue; the session gets the room. */
    public synchronized void agentCalls(int queueId, int agent, String empNo, String empInfo, int room) {
        agentId = agent;
        roomId = room;
        for (int user : queues.get(queueId)) {
            if (users.containsKey(user)) {
                send(user, "STR", 8, agent, 8, empNo);
                send(user, "CALL", 1, agent, 0, 0, 0, empInfo);
                return;
            }
        }
    }

    /** The agent offers its service to the queue's first app user, who calls it; the agent answers with {@code error}. */
    public synchronized void agentServes(int queueId, int agent, int error, int room) {
        agentId = agent;
        answer = error;
        roomId = room;
        for (int user : queues.get(queueId)) {
            if (users.containsKey(user)) {
                send(user, "OBJECT", 6, agent, 604, 0, 0, 0, 0, "");
                return;
            }
        }
    }

    /** The agent ends the session with that status. */
    public synchronized void agentHangsUp(int status) {
        send(sessionUser, "CALL", 4, agentId, 0, 0, status, "");
    }

    /** The agent enters that room with its camera on (320x240); the app users there see it come. */
    public synchronized void agentEnters(int agent, int room) {
        agentId = agent;
        roomId = room;
        agentInRoom = true;
        for (int user : inRoom()) {
            send(user, "ROOM", agent, 1);
            send(user, "CAMERA", agent, 2, 320, 240);
        }
    }

    /** The agent sends a text message to the app users in its room. */
    public synchronized void agentSays(String message) {
        for (int user : inRoom()) {
            send(user, "TEXT", agentId, user, 0, message);
        }
    }

    /** The agent sends transparent data to the app users in its room. */
    public synchronized void agentSendsData(byte[] data) {
        for (int user : inRoom()) {
            send(user, "TRANS", agentId, Base64.getEncoder().encodeToString(data));
        }
    }

    /** The agent leaves its room. */
    public synchronized void agentLeaves() {
        agentInRoom = false;
        for (int user : inRoom()) {
            send(user, "ROOM", agentId, 0);
        }
    }

    /** The server drops every link. */
    public synchronized void dropLinks() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    private List<Integer> inRoom() {
        List<Integer> in = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : rooms.entrySet()) {
            if (entry.getValue() == roomId) {
                in.add(entry.getKey());
            }
        }
        return in;
    }

    private void accept() {
        try {
            while (true) {
                Socket client = socket.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread reader = new Thread(() -> serve(client), "anychat-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serve(Socket client) {
        int user = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                synchronized (this) {
                    log.add(line);
                    if ("LOGIN".equals(f[0])) {
                        user = nextUserId++;
                        users.put(user, out);
                        send(user, "LOGIN", user, 0);
                    } else if ("OBJECT".equals(f[0]) && "5".equals(f[1])) {
                        List<Integer> queue = queues.get(Integer.parseInt(f[2]));
                        queue.remove(Integer.valueOf(user));
                        if ("501".equals(f[3])) {
                            queue.add(user);
                        }
                        queueChanged(Integer.parseInt(f[2]));
                    } else if ("CALL".equals(f[0]) && "1".equals(f[1])) {
                        send(user, "CALL", 2, agentId, answer, 0, 0, "");
                        if (answer == 0) {
                            start(user);
                        }
                    } else if ("CALL".equals(f[0]) && "2".equals(f[1]) && "0".equals(f[3])) {
                        start(user);
                    } else if ("ENTER".equals(f[0])) {
                        send(user, "ENTER", f[1], 0);
                        int room = Integer.parseInt(f[1]);
                        rooms.put(user, room);
                        boolean agent = agentInRoom && room == roomId;
                        send(user, "ONLINE", Collections.frequency(rooms.values(), room) + (agent ? 1 : 0), room);
                        if (agent) {
                            send(user, "CAMERA", agentId, 2, 320, 240);
                        }
                    } else if ("LEAVE".equals(f[0])) {
                        rooms.remove(user);
                    } else if ("LOGOUT".equals(f[0])) {
                        break;
                    }
                }
            }
        } catch (IOException closed) {
            // the client went away
        }
        synchronized (this) {
            users.remove(user);
            rooms.remove(user);
            for (List<Integer> queue : queues.values()) {
                queue.remove(Integer.valueOf(user));
            }
        }
    }

    private void start(int user) {
        sessionUser = user;
        send(user, "CALL", 3, agentId, 0, 0, roomId, "");
    }

    /** Each app user of the queue learns how many are ahead, its place and the queue's name. */
    private void queueChanged(int queueId) {
        List<Integer> queue = queues.get(queueId);
        for (int place = 0; place < queue.size(); place++) {
            int user = queue.get(place);
            if (users.containsKey(user)) {
                send(user, "INT", 5, queueId, 504, place);
                send(user, "INT", 5, queueId, 502, place);
                send(user, "STR", 5, queueId, 8, queueNames.get(queueId));
                send(user, "OBJECT", 5, queueId, 501, 0, 0, 0, 0, "");
            }
        }
    }

    private void send(int user, Object... fields) {
        PrintWriter out = users.get(user);
        if (out == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            line.append(line.length() == 0 ? "" : "\t").append(field);
        }
        out.println(line);
    }
}
