import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HexFormat;

/** Prints "ready", then each datagram to UDP port 9 in hex; ends after 10 s without one. */
class WakeReceiver {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(9)) {
            socket.setSoTimeout(10_000);
            System.out.println("ready");
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                System.out.println(HexFormat.of().formatHex(buffer, 0, p.getLength()));
            }
        }
    }
}
