// Stand-in for the Minecraft server: its console start
package org.bukkit.craftbukkit;

import java.io.*;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

public class Main {
	public static void main(String[] args) throws Exception {
		boolean legacy = args.length > 0 && args[0].equals("--legacy");
		// Loads a single plug-in jar, where a server loads every jar in its plugins folder.
		if (args.length != (legacy ? 2 : 1)) {
			System.err.println("Usage: java -jar server.jar [--legacy] <plugin jar>");
			System.exit(1);
		}
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		CraftServer server = new CraftServer(new File(System.getProperty("user.dir")), legacy, out);
		server.load(new File(args[args.length - 1]).toURI().toURL());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.handle(line);
			} catch (RuntimeException e) {
				e.printStackTrace(out);
			}
		}
		server.stop();
		System.exit(0);
	}
}
