package testmodules;

import java.io.FileWriter;
import java.io.IOException;

/**
 * share/file1.txt spans several 64 KiB parts, so the tests make it instead of shipping it.
 */
public class TestFiles {
	public static void makeFile1() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; text.length() < 8 * 65536 + 32768; i++)
			text.append("line ").append(i).append(" of test file one\n");
		try {
			for (String path : new String[] { "share/file1.txt", "share/file1.txt.bck" }) {
				FileWriter out = new FileWriter(path);
				out.write(text.toString());
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
