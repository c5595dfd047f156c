/*
 * Stand-in for a network camera, for runs and tests on loopback: a plain HTTP server that answers
 * every GET with an MJPEG stream (multipart/x-mixed-replace), one JPEG frame every 200 ms, each a
 * small picture it draws and encodes itself (its colour changes from frame to frame). Run by hand
 * with main (see there).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class MjpegCamera {

	public static final int WIDTH = 64, HEIGHT = 48;

	private final ServerSocket server;
	/** Frames sent so far, to all clients. */
	public volatile int frames;

	public MjpegCamera(String host, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "camera client").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "camera " + host + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// request line and headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			while (!server.isClosed()) {
				byte[] jpeg = frame(frames++);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** A picture in one colour with a white bar that moves with the frame number, as JPEG. */
	private static byte[] frame(int n) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((n % 12) / 12f, 1f, 0.8f));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.fillRect(n % WIDTH, 0, 4, HEIGHT);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", b);
		return b.toByteArray();
	}

	/** Runs a camera until it is stopped: [host [port]], defaults 127.0.0.1 8090. */
	public static void main(String[] args) throws Exception {
		MjpegCamera camera = new MjpegCamera(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("Camera on http://" + (args.length > 0 ? args[0] : "127.0.0.1") + ":" + (args.length > 1 ? args[1] : "8090") + "/");
		Thread.currentThread().join();
	}
}
