package com.alletra.goblindefenders2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app with the native calls of the file named by -Dcalls, one
 * "Method {json}" a line, and prints each message to the native side and each dialog the game
 * shows. After each call the app runs until it is quiet; a call whose line ends with " &" is handed
 * on together with the next one. Last, it lists the files the app keeps in its external files dir.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run() throws Exception
	{
		GameHost host = new GameHost();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example.calls"))))
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			host.call(line.replaceFirst(" &$", ""));
			if (!line.endsWith(" &"))
				for (String out : host.run())
					System.out.println(out);
		}
		File files = host.game.getExternalFilesDir("");
		String[] names = files.list();
		Arrays.sort(names);
		System.out.println("files in " + files + ": " + Arrays.toString(names));
	}
}
