/*
 * Exercises a UDP discovery responder over loopback, where the request carries a port number low
 * byte first and the answer is an empty datagram sent from the server's port to that port. ask
 * resends until a reply arrives, which covers a server that is not yet bound. One test runs Main
 * and checks its printed line, and the other starts, probes and stops a server on a free port.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import org.junit.Test;

public class DiscoverableServerTest {

	// Sends the request to the server until a datagram arrives on reply, and returns it.
	private static DatagramPacket ask(int serverPort, DatagramSocket reply, byte... request) throws IOException {
		// With 250 ms per wait and at most 21 sends, a missing reply fails after about five
		// seconds.
		reply.setSoTimeout(250);
		try (DatagramSocket client = new DatagramSocket()) {
			for (int i = 0; ; i++) {
				client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), serverPort));
				try {
					DatagramPacket answer = new DatagramPacket(new byte[10], 10);
					reply.receive(answer);
					return answer;
				} catch (SocketTimeoutException e) {
					if (i == 20) throw e;
				}
			}
		}
	}

	private static byte[] portBytes(DatagramSocket socket) {
		// Low byte first, so port 40073 (0x9C89) becomes 0x89 then 0x9C.
		return new byte[] {(byte) socket.getLocalPort(), (byte) (socket.getLocalPort() >> 8)};
	}

	@Test
	public void mainAnswersOnPort5001AtTheNamedPort() throws Exception {
		Thread main = new Thread(() -> Main.main(new String[0]));
		// Daemon, so the server loop left running cannot keep the JVM alive after the tests.
		main.setDaemon(true);
		main.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try (DatagramSocket reply = new DatagramSocket()) {
			DatagramPacket answer = ask(5001, reply, portBytes(reply));
			assertEquals(5001, answer.getPort());
			assertEquals(0, answer.getLength());
			// the line is printed just after the reply is sent
			for (int i = 0; i < 20 && !printed.toString().contains("IP mandato"); i++) Thread.sleep(50);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("IP mandato"));
	}

	@Test
	public void startedServerSkipsEmptyRequestsMasksHighBytesAndStops() throws Exception {
		int port;
		// Port 0 picks a free port, which is released for the server to bind.
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		DiscoverableServer server = new DiscoverableServer(port);
		server.start();
		try (DatagramSocket highReply = new DatagramSocket(40073); DatagramSocket reply = new DatagramSocket()) {
			// Both bytes are negative as Java bytes, so the reply reaches 40073 only if each is
			// masked with 0xFF before combining.
			assertEquals(0, ask(port, highReply, (byte) 0x89, (byte) 0x9C).getLength());
			// An empty request, and the next ask passes only if the server ignores it and keeps
			// serving.
			highReply.send(new DatagramPacket(new byte[0], 0, InetAddress.getLoopbackAddress(), port));
			ask(port, reply, portBytes(reply));
		} finally {
			server.stop();
		}
		// stop() frees the port within about a second
		for (int i = 0; ; i++) {
			// Binding succeeds once the server has closed its socket.
			try (DatagramSocket again = new DatagramSocket(port)) {
				return;
			} catch (SocketException e) {
				if (i == 30) throw e;
				Thread.sleep(100);
			}
		}
	}
}
