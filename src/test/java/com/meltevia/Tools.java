package com.meltevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the tools as the README does: in a child JVM whose working directory is a script tree.
 */
final class Tools {

	/** The header blocks that the shipped model gives the two types of {@link #serverTree}. */
	static final String MODELS = crlf("/*!Model", "Server:Server", "properties:",
			"ip:IP address,string,ipAddr,null", "memory:Memory,int,null,MB", "*/",
			"/*!Model", "NetworkCard:Network card", "properties:",
			"mac:MAC address,string,macAddr,null", "speed:Speed,int,null,Mbps", "*/");

	static final String ACTION = crlf("/*!Action", "action.name=Server discovery", "action.protocols=ssh", "*/");

	/** Runs java with the given arguments in dir, checks its exit code and returns its output. */
	static String run(Path dir, int exitCode, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, so it sees the tools and the stubs
		// built with the tests.
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Error output is merged into standard output so failures show in the assertion message.
		// Reading it all before waitFor keeps a full pipe from blocking the child.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		assertEquals(exitCode, process.waitFor(), output);
		return output;
	}

	/** A script tree with the shipped conf/ and nothing else. */
	static Path tree(Path dir) throws IOException {
		// Read relative to the test JVM's working directory, which must be the project root.
		write(dir.resolve("conf/ci-model-define.xml"), Files.readString(Paths.get("conf/ci-model-define.xml")));
		return dir;
	}

	/**
	 * A script tree whose action creates a Server and, through $script.use, a NetworkCard, with
	 * cmdbCodes already added to the model by RewriteCIXml.
	 */
	static Path serverTree(Path dir) throws Exception {
		tree(dir);
		write(dir.resolve("actions/server.groovy"), ACTION + crlf("$script.use(\"lib/nic\");",
				"def server = $ci.create(\"Y_Server\", ip);", "discovery.output(server);"));
		write(dir.resolve("lib/nic.groovy"), crlf("def addNic(server, mac) {",
				"\t$ci.create(server, \"y_NetworkCard\", mac);", "}"));
		// Runs after the scripts are written. MODELS uses the cmdbCodes it adds, such as Server
		// for Y_Server.
		run(dir, 0, "com.meltevia.RewriteCIXml");
		return dir;
	}

	static void write(Path file, String text) throws IOException {
		// Lets tests write nested paths such as lib/inner.groovy in one call.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	static String crlf(String... lines) {
		// Every line, the last included, ends with CRLF; crlf("a", "b") gives "a\r\nb\r\n".
		return String.join("\r\n", lines) + "\r\n";
	}

	private Tools() {
	}
}
