/**
 * Runs the UDP discovery responder on port 5001.
 */
public class Main {

	public static void main(String[] args) {
		DiscoverableServer discoverableServer =new DiscoverableServer(5001);
		// Calling run rather than start keeps the receive loop on the main thread, so main blocks
		// here.
		discoverableServer.run();
	}

}
