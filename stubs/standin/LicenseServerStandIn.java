/*
 * Stand-in for the license server of "Unlimited, client network" licenses, which is a separate
 * program not in this project. It speaks what com.ibm.contest.shared.licensing.Util sends: one
 * Java-serialized request per TCP connection, answered by one serialized response. It has no
 * licenses installed, so it refuses every request. It listens on the loopback address only.
 * Run: java standin.LicenseServerStandIn <port>
 */
package standin;

import com.ibm.contest.shared.licensing.AdminResponse;
import com.ibm.contest.shared.licensing.ILicenseRequest;
import com.ibm.contest.shared.licensing.IRequest;
import com.ibm.contest.shared.licensing.IResponse;
import com.ibm.contest.shared.licensing.LicenseResponse;
import com.ibm.contest.shared.licensing.Util;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenseServerStandIn implements Runnable, Closeable {
	public static final String REFUSAL = "No licenses are installed on this license server";

	private final ServerSocket serverSocket;

	/** Binds to the port on the loopback address; 0 picks a free port. */
	public LicenseServerStandIn(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Serves on a background thread. */
	public LicenseServerStandIn start() {
		Thread thread = new Thread(this, "license server stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				IRequest request = Util.readRequest(socket);
				System.out.println("license server stand-in: refusing " + request);
				Util.writeResponse(socket, request instanceof ILicenseRequest
						? new LicenseResponse(null, IResponse.ServerError.ERROR_NO_LICENSES_INSTALLED, REFUSAL, null)
						: new AdminResponse(IResponse.ServerError.ERROR_NO_LICENSES_INSTALLED, REFUSAL, null));
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws IOException {
		LicenseServerStandIn server = new LicenseServerStandIn(Integer.parseInt(args[0]));
		System.out.println("license server stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
