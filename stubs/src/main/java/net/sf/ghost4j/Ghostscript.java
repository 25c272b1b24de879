/*
 * Stand-in for the ghost4j library's net.sf.ghost4j.Ghostscript (an old ghost4j line that no
 * registry serves), written for this project from its callers. It hands the work on to the
 * installed Ghostscript program (gs, Debian package ghostscript): initialize runs gs with the given
 * arguments, the first one being the program name as in Ghostscript's API. Current Ghostscript
 * versions call the device pswrite ps2write; it is passed on under that name.
 */
package net.sf.ghost4j;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Ghostscript {
	private static Ghostscript instance;

	public static synchronized Ghostscript getInstance() {
		if (instance == null) {
			instance = new Ghostscript();
		}
		return instance;
	}

	public static synchronized void deleteInstance() throws GhostscriptException {
		instance = null;
	}

	public void initialize(String[] args) throws GhostscriptException {
		List<String> command = new ArrayList<String>();
		command.add("gs");
		command.add("-dBATCH");
		for (int i = 1; i < args.length; i++) {
			command.add(args[i].equals("-sDEVICE=pswrite") ? "-sDEVICE=ps2write" : args[i]);
		}
		try {
			File output = File.createTempFile("gs-", ".log");
			try {
				Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
				if (process.waitFor() != 0) {
					throw new GhostscriptException(FileUtils.readFileToString(output, "UTF-8"));
				}
			} finally {
				FileUtils.deleteQuietly(output);
			}
		} catch (IOException e) {
			throw new GhostscriptException("could not run gs", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GhostscriptException("interrupted", e);
		}
	}

	public void exit() throws GhostscriptException {
	}
}
