import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for UDP discovery requests on a fixed port and answers each with an empty datagram, so
 * the requester learns this host's address from the sender field.
 */
public class DiscoverableServer implements Runnable{
	private int port;

	public DiscoverableServer(int port){
		this.port=port;
	}
	@Override
	public void run() {
		try {
			try (DatagramSocket discoverServerSocket = new DatagramSocket(this.port)) {
				discoverServerSocket.setBroadcast(true);
				// il timeout fa uscire periodicamente da receive, così il ciclo può controllare stop
				discoverServerSocket.setSoTimeout(1000);
				while(!stop){
					try {
						DatagramPacket receivePacket = new DatagramPacket(new byte[1000], 1000);
						discoverServerSocket.receive(receivePacket);

						// Si recupera la porta dal pacchetto di richiesta
						int port1 = receivePacket.getData()[0];
						int port2 = receivePacket.getData()[1];

						port1 = port1 & 0xff;
						port2 = port2 & 0xff;
						port2 = (port2 << 8);
						// The first two request bytes form a little-endian port: bytes 0x89 0x13
						// give 0x89 + 0x1300 = 5001. Masking with 0xff stops negative signed bytes
						// from corrupting the sum.
						int remotePort = port1 + port2;

						// Viene creato il pacchetto di risposta, vuoto: il client ricava l'indirizzo di questa macchina dal mittente
						DatagramPacket sendPacket = new DatagramPacket(new byte[0], 0);
						sendPacket.setAddress(receivePacket.getAddress());
						// The reply goes to the port named in the request, not the request's
						// source port.
						sendPacket.setPort(remotePort);

						// Viene inviato il pacchetto
						discoverServerSocket.send(sendPacket);
						System.out.println("IP mandato");
					} catch (SocketException ignore) {
					} catch (IOException ignore) {
					}
				}
			}
		} catch (SocketException ex) {
			Logger.getLogger(DiscoverableServer.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(DiscoverableServer.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
	private Thread thread;
	volatile boolean stop=false;
	public void start(){
		stop = false; 
		thread = new Thread(this);
		thread.start();

	}
	
	public void stop(){ 
		stop = true;

	}

}
