package com.galbevex.gremotepro2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests need of the hosts: the stand-ins in stubs/, and time for the app's threads. */
class Host {
	/**
	 * Filled by the reader thread; use it only under its own lock.
	 */
	static final List<String> output = new ArrayList<String>();
	static Process process;

	/** Runs the main looper until cond holds, or fails after 20 s */
	static void await(String what, BooleanSupplier cond) {
		// Idles the main looper each round so handlers posted by the app's threads run. It polls
		// every 20 ms for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; stand-in printed " + output);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static boolean said(String text) {
		synchronized (output) {
			for (String line : output)
				if (line.contains(text))
					return true;
		}
		return false;
	}

	static void awaitSaid(String text) {
		await("'" + text + "'", () -> said(text));
	}

	/** Starts a stand-in from stubs/ and waits for its first line */
	static void start(String script, String... args) throws Exception {
		// -u keeps Python from buffering, so each line reaches output as soon as it is printed.
		List<String> cmd = new ArrayList<String>(List.of("python3", "-u", "stubs/" + script));
		cmd.addAll(List.of(args));
		synchronized (output) {
			output.clear();
		}
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The reader keeps its own process even after stop clears the field.
		Process p = process;
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; )
					synchronized (output) {
						output.add(line);
					}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The site prints "serving" and the server prints "listening" once ready.
		awaitSaid(script.equals("site.py") ? "serving" : "listening");
	}

	static void startServer(String... args) throws Exception {
		// Loopback only, under the name the tests expect in the title and the lists.
		List<String> all = new ArrayList<String>(List.of("--bind", "127.0.0.1", "--name", "StandIn"));
		all.addAll(List.of(args));
		start("pcserver.py", all.toArray(new String[0]));
	}

	static void startSite(File dir) throws Exception {
		start("site.py", "--port", "8765", "--directory", dir.getAbsolutePath());
	}

	static void stop() throws Exception {
		if (process != null) {
			process.toHandle().destroy(); // SIGTERM, with its output still read
			process.waitFor();
			process = null;
		}
	}

	static long addProfile(String name, String address, String password, String mac) {
		ProfileProvider db = new ProfileProvider(RuntimeEnvironment.getApplication());
		db.open();
		long id = db.insertProfile(name, address, password, "", mac);
		db.close();
		return id;
	}
}
