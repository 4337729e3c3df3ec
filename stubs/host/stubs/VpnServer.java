// Stand-in for the VPN server: run `java stubs/host/stubs/VpnServer.java PORT`, or start(port) in-process.
// It speaks the tunnel's framing (a 2-byte big-endian length, then one IP packet), serves several clients
// at once, answers each IPv4 ICMP echo request with its echo reply and drops every other packet.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class VpnServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]));
        System.out.println("VPN server listening on port " + server.getLocalPort());
    }

    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return server;
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                if (echoReply(packet)) {
                    out.writeShort(packet.length);
                    out.write(packet);
                    out.flush();
                }
            }
        } catch (IOException ended) {
        }
    }

    // Turns an IPv4 ICMP echo request into its reply in place; false for any other packet.
    static boolean echoReply(byte[] p) {
        int header = p.length < 20 ? 0 : (p[0] & 0x0f) * 4;
        if (header < 20 || p.length < header + 8 || (p[0] >> 4) != 4 || p[9] != 1 || p[header] != 8)
            return false;
        for (int i = 12; i < 16; i++) {
            byte source = p[i];
            p[i] = p[i + 4];
            p[i + 4] = source;
        }
        p[header] = 0;
        setChecksum(p, 0, header, 10);
        setChecksum(p, header, p.length, header + 2);
        return true;
    }

    static void setChecksum(byte[] p, int from, int to, int at) {
        p[at] = p[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2)
            sum += ((p[i] & 0xff) << 8) | (i + 1 < to ? p[i + 1] & 0xff : 0);
        while ((sum >> 16) != 0)
            sum = (sum & 0xffff) + (sum >> 16);
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }
}
