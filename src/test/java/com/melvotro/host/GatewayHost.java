package com.melvotro.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/** Runs the gateway stand-in of stubs/gateway as its own process on this machine, once per JVM. */
public class GatewayHost {
	static final File OVERRIDES = new File("target/gateway-overrides.properties");

	/** Starts the gateway unless it runs, with these settings (name, value, ...) over stubs/gateway/gateway.properties. */
	public static void start(String... settings) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(OVERRIDES)) {
			p.store(out, "test settings of the gateway stand-in");
		}
		if (running()) {
			return;
		}
		Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "gateway.Gateway", "stubs/gateway/gateway.properties",
				OVERRIDES.getPath()).redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
		for (int i = 0; i < 300 && !running(); i++) {
			Thread.sleep(100);
		}
	}

	static boolean running() {
		return listening("127.0.0.1", 443);
	}

	/** Whether something on this machine accepts connections at host:port. */
	public static boolean listening(String host, int port) {
		try (Socket s = new Socket(host, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
