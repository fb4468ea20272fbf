/*
 * Runs entry.groovy from the working directory in a new Groovy shell, passing the command-line
 * arguments straight through.
 */
package com.meltevia;

import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;

import org.codehaus.groovy.control.CompilationFailedException;

public class Startup {

    public static void main(String[] args) throws CompilationFailedException, IOException {
    	GroovyShell shell = new GroovyShell();
		String path = System.getProperty("user.dir");
		shell.run(new File(path+"/entry.groovy"), args);
    }
}
