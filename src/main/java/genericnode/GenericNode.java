/*
 * Runs a key-value node that answers text commands over TCP, keeps its pairs in a shared in-memory
 * map, and copies puts and deletes to peers it finds by UDP broadcast. main starts a UDP listener
 * on port 4410 and a broadcaster that announces this host's ip:port every five seconds, then gives
 * each accepted TCP client its own thread. Every command line passes through the synchronized
 * process method, which guards both the map and the list of reserved keys. A local put or del
 * starts one replication thread per known peer. That thread reserves the key on the peer with
 * dput1/ddel1, then applies it with dput2/ddel2, or sends an abort once its retries run out.
 */
package genericnode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericNode {

    public static HashMap<String, String> data = new HashMap<>();
    private static Operations operation = new Operations();
    
    private static final int TIMEOUT = 1000;
    
    /**
     * Each entry is an {ip, port} string pair. The copy-on-write list lets the UDP receiver thread
     * add peers while process iterates the list on another thread without a
     * ConcurrentModificationException.
     */
    private static List<String[]> peers = new CopyOnWriteArrayList<>();
    /**
     * Keys reserved by a peer's phase-one command and not yet committed or aborted. This list is
     * read and changed only inside the synchronized process method.
     */
    private static List<String> lockedKeys = new ArrayList();
    
    public static void main(String[] args) throws IOException {
        // The port comes from the second argument, so a start with fewer than two arguments throws
        // before any thread is created.
        int port = Integer.valueOf(args[1]);
        try (ServerSocket server = new ServerSocket(port)) {
            Socket client = null;
            new UDPReceiverThread();
            InetAddress addr = InetAddress.getLocalHost();
            String ip = addr.getHostAddress();
            new BroadcastThread(ip,port);
            boolean listen = true;
            System.out.println("TCP server is on, waiting for data from client......");
            while (listen) {
                // accept blocks until a client connects. listen is never cleared, so this loop
                // ends only when a session sends exit and calls System.exit.
                client = server.accept();
                new ServerThread(client);
            }
        }
    }

    /**
     * Locking on the class serializes every command from every client. The method returns an empty
     * string when para[0] is null or for the abort commands. A command missing its key or value
     * throws ArrayIndexOutOfBoundsException, which ServerThread turns into "wrong parameter!". For
     * example, "put a 1" stores a=1, returns "put key = a" and starts one ClientThread per peer.
     */
    public static synchronized String process(String[] para) throws IOException {
        String res = "";
        if (null != para[0]) 
            switch (para[0]) {
                case "put":    
                    operation.insert(para[1], para[2]);
                    res = "put key = " + para[1];
                    // The replication threads start while the class lock is held but run on their
                    // own, so the reply returns before any peer answers.
                    for (int i = 0; i < peers.size(); i++) {
                        String ip = peers.get(i)[0];
                        int port = Integer.valueOf(peers.get(i)[1]);
                        String[]strings_put = {para[0],para[1],para[2]};
                        new ClientThread(strings_put, ip, port);
                    }
                    break;
                case "get":
                    // A missing key prints "get val = null", because HashMap.get returns null.
                    res = "get key = " + para[1] + " get val = " + operation.get(para[1]);
                    break;
                case "del":
                    operation.delete(para[1]);
                    res = "delete key = " + para[1];
                    for (int i = 0; i < peers.size(); i++) {
                        String ip = peers.get(i)[0];
                        int port = Integer.valueOf(peers.get(i)[1]);
                        String[]strings_del = {para[0],para[1]};
                        new ClientThread(strings_del, ip, port);
                    }
                    break;
                case "store":
                    res = operation.store();
                    break;
                case "exit":
                    res = "Server Shutdown!";
                    break;
                case "dput1":       //dput1 key value
                    // Phase one only reserves the key and ignores the value. A second dput1 or
                    // ddel1 for the same key before it is committed or aborted gets the "is
                    // locked" reply.
                    if (!lockedKeys.contains(para[1])) {
                        res = "OK";
                        lockedKeys.add(para[1]);
                    } 
                    else{
                        res = "key= " + para[1] + " is locked";
                    }
                    break;
                case "dput2":       //dput2 key value
                    // Phase two applies the change whether or not the key was reserved. Removing a
                    // key that is absent from lockedKeys does nothing.
                    operation.insert(para[1], para[2]);
                    res = "put key = " + para[1];
                    lockedKeys.remove(para[1]);
                    break;
                case "ddel1":       //ddel1 key
                    if (!lockedKeys.contains(para[1])) {
                        res = "OK";
                        lockedKeys.add(para[1]);
                    } 
                    else {
                        res = "key= " + para[1] + " is locked";
                    }    break;
                case "ddel2":       //ddel2 key
                    operation.delete(para[1]);
                    res = "delete key = " + para[1];
                    lockedKeys.remove(para[1]);
                    break;
                // Either abort drops the reservation and leaves the data untouched.
                case "ddelabort":
                case "dputabort":
                    if (lockedKeys.contains(para[1])) {
                        lockedKeys.remove(para[1]);
                    }
                    break;
                default:
                    res = "wrong parameter!";
                    break;
            }
        return res;
    }

    private static class ServerThread implements Runnable {

        private Socket client = null;

        public ServerThread(Socket client) {
            this.client = client;
            new Thread(this).start();
        }

        public void run() {
            try {
                PrintStream out = new PrintStream(client.getOutputStream());
                BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));

                boolean flag = true;
                while (flag) {
                    String str = buf.readLine();
                    // A blank line or the end of the stream ends the session with a "No input"
                    // reply.
                    if (str == null || "".equals(str)) {
                        out.println("No input");
                        flag = false;
                    } 
                    else {
                        // For example, "put a 1" splits into ["put","a","1"]. process ignores
                        // tokens after the ones it reads.
                        String[] para = str.split(" ");
                        String res;
                        try {
                            res = process(para);
                        } catch (ArrayIndexOutOfBoundsException e) { // a command without its key or value
                            res = "wrong parameter!";
                        }
                        out.println(res);
                        // The check runs after the reply is written, so the exit command's own
                        // response goes out before the process stops.
                        if (para[0].equals("exit")) {
                            System.exit(0); // shutdown
                        }
                    }
                }
                out.close();
                client.close();
            } 
            catch (IOException e) {
                Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, e);
            }
            finally {
                try {
                    client.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sends one put or delete to one peer using the reserve-then-commit protocol that process
     * implements on the receiving side.
     */
    private static class ClientThread implements Runnable {

        private String para[];
        private String ip;
        int port;

        public ClientThread(String[] strings, String ipAddr,int portNum) {
            para = strings;
            ip = ipAddr;
            port = portNum;
            new Thread(this).start();
        }

        public void run() {
            try (Socket client = new Socket(ip, port)) { //create socket
                // Each read waits at most 1000 ms. A longer wait throws SocketTimeoutException,
                // which ends the exchange after printing a message.
                client.setSoTimeout(TIMEOUT);
                PrintStream out = new PrintStream(client.getOutputStream());
                BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));

                // Any command other than put is sent as a delete.
                String str = para[0].equals("put") ? ("dput1 " + para[1] + " " + para[2]) : ("ddel1 " + para[1]);
                out.println(str);

                // After the first refusal, phase one is resent up to ten more times without any
                // pause. If the peer keeps answering "is locked", the tenth retry brings tryCount
                // to 0 and the abort is sent instead of a commit.
                int tryCount = 10;

                try {
                    String feedback = buf.readLine();
                    String strCommit = para[0].equals("put") ? ("dput2 " + para[1] + " " + para[2]) : ("ddel2 " + para[1]);
                    if ("OK".equals(feedback)) {
                        out.println(strCommit);
                    } 
                    else {
                        while (tryCount > 0) {
                            out.println(str);
                            tryCount--;
                            if ("OK".equals(buf.readLine())) {
                                out.println(strCommit);
                                break;
                            }
                            if (tryCount==0) {
                                // The put abort also carries the value, but process reads only the
                                // key for either abort.
                                String str_abort = para[0].equals("put") ? ("dputabort " + para[1] + " " + para[2]) : ("ddelabort " + para[1]);
                                out.println(str_abort);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    System.out.println("Time out, No response");
                }
                
            } catch (IOException ex) {
                Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    private static class BroadcastThread implements Runnable {

        private String ip;
        private int port;

        public BroadcastThread(String ipAddr, int portNum) {
            ip = ipAddr;
            port = portNum;
            new Thread(this).start();
        }

        public void run() {
            try {
                DatagramSocket serverSocket = new DatagramSocket();
                String s = ip + ":" + port;
                byte[] buf = s.getBytes();
                // By default the announcement goes to the limited broadcast address. The
                // genericnode.broadcast system property can replace it, and port 4410 matches the
                // receiver.
                InetAddress destination = InetAddress.getByName(System.getProperty("genericnode.broadcast", "255.255.255.255"));
                while(true){
                    // The payload is the fixed "ip:port" text built once above. Any exception,
                    // including an interrupted sleep, is logged and stops the announcements.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, destination, 4410);
                    serverSocket.send(packet);
                    TimeUnit.SECONDS.sleep(5);
                }  
            } catch (Exception ex) {
                Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static class UDPReceiverThread implements Runnable {

        public UDPReceiverThread() {
            new Thread(this).start();
        }

        public void run() {
            while(true){
            try {
                // A socket is bound for each packet and closed after it. If binding fails, for
                // example because the port is taken, the failure is logged and the loop tries
                // again at once.
                try (DatagramSocket clientSocket = new DatagramSocket(4410)) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    clientSocket.receive(packet);
                    // Only the received bytes are decoded. For example, "h:5000" splits into
                    // ["h","5000"], while text with no colon or more than one colon fails the
                    // length check.
                    String[] str_receive = new String(packet.getData(), 0, packet.getLength()).split(":");
                    // arrays need content comparison, contains() would compare references; only ip:port is a peer
                    if (str_receive.length == 2 && str_receive[1].matches("\\d{1,5}") && peers.stream().noneMatch(peer -> Arrays.equals(peer, str_receive))) {
                        peers.add(str_receive);
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
            } 
            }
        }
        
    }
    
    
    /**
     * A thin wrapper over the static data map with no locking of its own. It depends on callers
     * going through the synchronized process method.
     */
    private static class Operations {

        public void insert(String key, String val) {
            data.put(key, val);
        }

        public String get(String key) {
            return data.get(key);
        }

        public void delete(String key) {
            data.remove(key);
        }

        public String store() {
            String res = "";
            // For example, a map holding a=1 and b=2 gives "key:a-value:1,key:b-value:2," in
            // HashMap iteration order, with a trailing comma. An empty map gives an empty string.
            for (String key : data.keySet()) {
                res += "key:" + key + "-value:" + data.get(key) + ",";
            }
            return res;
        }    
    }
}
