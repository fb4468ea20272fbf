/*
 * Runs Startup in a child JVM and checks that it executes entry.groovy from the working directory,
 * passing the command-line arguments to it as args.
 */
package com.meltevia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

	@Test
	void runsEntryGroovyWithTheArguments(@TempDir Path dir) throws Exception {
		Tools.write(dir.resolve("entry.groovy"), "println 'entry: ' + args.join(',')\n");

		String output = Tools.run(dir, 0, "com.meltevia.Startup", "a", "b");

		assertTrue(output.contains("entry: a,b"), output);
	}
}
