/*
 * Drives the transactionalFileResource component, fetched by name, through copies, moves, deletes
 * and directory cleanup on files in a JUnit temporary directory. It then checks that a failing
 * transaction undoes its steps. Each helper-made file holds its own name, so a file's content
 * shows where it came from.
 */
package ch.admin.smclient.util.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransactionalFileResourceTest extends ApplicationTest {
	@TempDir
	File dir;

	private File file(String name) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, name, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void copiesMovesAndDeletesFiles() throws IOException {
		// Component.getInstance creates the instance in its context when none is there yet.
		TransactionalFileResource resource = (TransactionalFileResource) Component.getInstance("transactionalFileResource");
		File a = file("a.txt");
		File target = new File(dir, "target");
		target.mkdirs();

		resource.copy(a, new File(dir, "b.txt"));
		resource.copyToDirectory(a, target);
		File old = file("old.txt");
		// The fixed timestamp in milliseconds is compared exactly after the copy, which must carry
		// it over.
		old.setLastModified(1000000000000L);
		resource.copyWithPreservedDate(old, new File(dir, "old-copy.txt"));
		resource.move(new File(dir, "b.txt"), new File(dir, "c.txt"));
		resource.delete(a);

		assertFalse(a.exists());
		assertFalse(new File(dir, "b.txt").exists());
		// c.txt holds a.txt because it was copied from a.txt as b.txt and then moved, so deleting
		// a.txt later leaves it intact.
		assertEquals("a.txt", FileUtils.readFileToString(new File(dir, "c.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(target, "a.txt").isFile());
		assertEquals(1000000000000L, new File(dir, "old-copy.txt").lastModified());
	}

	@Test
	public void cleansAndDeletesDirectories() throws IOException {
		TransactionalFileResource resource = (TransactionalFileResource) Component.getInstance("transactionalFileResource");
		file("sub/x/1.txt");
		file("sub/2.txt");
		file("gone/3.txt");

		resource.cleanDirectory(new File(dir, "sub"));
		resource.deleteDirectory(new File(dir, "gone"));

		// cleanDirectory removes the nested folder and the file but keeps sub itself, so it lists
		// no children.
		assertArrayEquals(new String[0], new File(dir, "sub").list());
		assertFalse(new File(dir, "gone").exists());
	}

	@Test
	public void rollsBackAFailingOperation() throws IOException {
		TransactionalFileResource resource = (TransactionalFileResource) Component.getInstance("transactionalFileResource");
		File a = file("a.txt");
		File copy = new File(dir, "copy.txt");

		// The session copies and then deletes before the IOException; the failure comes out as a
		// RuntimeException, and both steps must be undone, so a.txt is back and copy.txt is gone.
		assertThrows(RuntimeException.class, () -> resource.executeInTransaction(session -> {
			session.copyFile(a, copy);
			session.deleteFile(a);
			throw new IOException("failed");
		}));
		assertTrue(a.exists());
		assertFalse(copy.exists());
	}
}
