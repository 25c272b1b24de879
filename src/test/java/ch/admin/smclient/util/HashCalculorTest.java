/*
 * Pins the hash format: the three ASCII bytes abc must give their SHA-256 digest as 64 lowercase
 * hex characters, with no prefix or separators.
 */
package ch.admin.smclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HashCalculorTest {
	@TempDir
	File dir;

	@Test
	public void hashesTheContentWithSha256() throws Exception {
		File file = new File(dir, "a.txt");
		FileUtils.writeStringToFile(file, "abc", StandardCharsets.US_ASCII);
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				new HashCalculor().calculateHashOf(file));
	}
}
