/*
 * Stand-in for the dash camera, a device: on one address it answers CommandSocket's line protocol
 * on CommandSocket.PORT, serves its SD card folder by FTP on port 21 (anonymous, rooted at the
 * card) and the recordings list and files by HTTP on port 80 (/filelist.cgi, /mmc/NAME). Its home
 * folder holds camera.properties (its identity and Wi-Fi password) and sd/ (its card). It acts on
 * its own state: the time it was sent, the card emptied on FORMAT, the password set and reset,
 * setup.update taken as setup.cfg on CFG, a bb_*.bin firmware taken, and its version with it, on FW.
 * Alone: java stubs.CameraStub [address] [home], by default 127.0.0.2 and stubs/camera.
 */
package stubs;

import com.landavia.winycam.CommandSocket;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class CameraStub {
	public final File home;
	public final File sd;
	public final Properties identity = new Properties();
	/** Every command line received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile String time;

	private final String address;
	private ServerSocket commands;
	private FtpServer ftp;
	private HttpServer http;

	public CameraStub(String address, File home) throws IOException {
		this.address = address;
		this.home = home;
		this.sd = new File(home, "sd");
		try (FileInputStream in = new FileInputStream(new File(home, "camera.properties"))) {
			identity.load(in);
		}
	}

	public CameraStub start() throws Exception {
		InetAddress bind = InetAddress.getByName(address);
		commands = new ServerSocket(CommandSocket.PORT, 50, bind);
		Thread t = new Thread(this::serveCommands, "camera-commands");
		t.setDaemon(true);
		t.start();

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress(address);
		lf.setPort(21);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress(address);
		dc.setPassiveExternalAddress(address);
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(sd.getAbsolutePath());
		anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(anonymous);
		ftp = sf.createServer();
		ftp.start();

		http = HttpServer.create(new InetSocketAddress(bind, 80), 0);
		http.createContext("/filelist.cgi", ex -> {
			StringBuilder sb = new StringBuilder();
			for (File f : listSd()) {
				if (f.getName().endsWith(".avi")) {
					sb.append(f.getName()).append('\n');
				}
			}
			WebStub.reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/mmc/", ex -> {
			File f = new File(sd, new File(ex.getRequestURI().getPath()).getName());
			WebStub.reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
		});
		http.start();
		return this;
	}

	public void stop() throws IOException {
		commands.close();
		ftp.stop();
		http.stop(0);
	}

	private File[] listSd() {
		File[] files = sd.listFiles();
		return files == null ? new File[0] : files;
	}

	private void serveCommands() {
		while (!commands.isClosed()) {
			try (Socket s = commands.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				if (line == null) {
					continue;
				}
				received.add(line);
				OutputStream out = s.getOutputStream();
				out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the next connection is served
			}
		}
	}

	/** Acts on one command and returns the answer line. */
	synchronized String answer(String line) throws IOException {
		String[] cmd = line.split(" ", 2);
		switch (cmd[0]) {
			case "TIME":
				time = cmd.length > 1 ? cmd[1] : null;
				return "OK " + identity.getProperty("projectName") + " " + identity.getProperty("modelName") + " "
						+ identity.getProperty("major") + " " + identity.getProperty("minor") + " "
						+ identity.getProperty("build") + " " + identity.getProperty("modelType");
			case "ACCESSSD":
			case "REARCAM":
				return "OK";
			case "FORMAT":
				for (File f : listSd()) {
					f.delete();
				}
				return "OK";
			case "SETPWD":
				if (cmd.length < 2 || cmd[1].length() != 8) {
					return "ERR password";
				}
				identity.setProperty("wifiPassword", cmd[1]);
				return "OK";
			case "RESETPWD":
				identity.setProperty("wifiPassword", "00000000");
				return "OK";
			case "CFG": {
				File update = new File(sd, "setup.update");
				if (!update.renameTo(new File(sd, "setup.cfg"))) {
					return "ERR no setup.update";
				}
				return "OK";
			}
			case "FW":
				for (File f : listSd()) {
					String[] v = f.getName().matches("bb_.*_\\d+\\.\\d+\\.\\d+\\.bin")
							? f.getName().substring(f.getName().lastIndexOf('_') + 1, f.getName().length() - 4).split("\\.") : null;
					if (v != null) {
						identity.setProperty("major", v[0]);
						identity.setProperty("minor", v[1]);
						identity.setProperty("build", v[2]);
						File installed = new File(home, "firmware");
						installed.mkdirs();
						Files.move(f.toPath(), new File(installed, f.getName()).toPath(),
								java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						return "OK";
					}
				}
				return "ERR no firmware";
			default:
				return "ERR unknown command";
		}
	}

	public static void main(String[] args) throws Exception {
		new CameraStub(args.length > 0 ? args[0] : "127.0.0.2", new File(args.length > 1 ? args[1] : "stubs/camera")).start();
		System.out.println("camera stand-in running; Ctrl-C stops it");
		Thread.currentThread().join();
	}
}
