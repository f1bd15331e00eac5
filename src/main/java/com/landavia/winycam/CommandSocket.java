/*
 * Sends one command to the camera and reads its answer, one TCP connection per command, on PORT
 * of the camera address. The form is one line of UTF-8 text each way:
 *   phone:  NAME [ARGUMENT]\n        camera: OK [FIELDS]\n   or   ERR [REASON]\n
 * The names are TIME (argument: the phone's time as yyyyMMddHHmmss; fields: project name, model
 * name, major, minor, build number and model type, space-separated), ACCESSSD, CFG (settings file
 * uploaded), FW (firmware uploaded), REARCAM, FORMAT, SETPWD (argument: the new password) and
 * RESETPWD. Any answer but OK, or none within TIMEOUT_MS, throws IOException.
 */
package com.landavia.winycam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommandSocket {
	public static final int PORT = 5000;
	private static final int TIMEOUT_MS = 5000;

	public FWVersion sendTimeCmd() throws IOException {
		String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		String[] f = send("TIME " + now).split(" ");
		if (f.length < 7) {
			throw new IOException("short answer to TIME");
		}
		FWVersion ver = new FWVersion();
		ver.projectName = f[1];
		ver.modelName = f[2];
		try {
			ver.major = Integer.parseInt(f[3]);
			ver.minor = Integer.parseInt(f[4]);
			ver.build_date = Integer.parseInt(f[5]);
			ver.model = Integer.parseInt(f[6]);
		} catch (NumberFormatException e) {
			throw new IOException("bad answer to TIME", e);
		}
		return ver;
	}

	public void sendAccessSDCmd() throws IOException {
		send("ACCESSSD");
	}

	public void sendCFGCmd() throws IOException {
		send("CFG");
	}

	public void sendFWCmd() throws IOException {
		send("FW");
	}

	public void sendRearCamCmd() throws IOException {
		send("REARCAM");
	}

	public void sendFormatCmd() throws IOException {
		send("FORMAT");
	}

	public void sendSetPasswordCmd(byte[] password) throws IOException {
		send("SETPWD " + new String(password, StandardCharsets.UTF_8));
	}

	public void sendResetPasswordCmd() throws IOException {
		send("RESETPWD");
	}

	private String send(String command) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(MyApplication.CAMERA_ADDRESS, PORT), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String answer = in.readLine();
			if (answer == null || !(answer.equals("OK") || answer.startsWith("OK "))) {
				throw new IOException("camera refused " + command + ": " + answer);
			}
			return answer;
		}
	}
}
