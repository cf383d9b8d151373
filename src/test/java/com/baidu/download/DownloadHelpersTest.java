/*
 * Robolectric tests of the download helpers FileUtils and LibraryLoader, each test working inside
 * a temporary folder that JUnit removes afterwards. They check MD5 hex strings, unzipping into one
 * flat folder without overwriting, creating files along with their parent folders, removing a tree
 * that holds a link, and loading native libraries by path or by name.
 */
package com.baidu.download;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void md5HexKeepsTheLeadingZeroOfSmallBytes() throws Exception {
		// The expected strings are the standard MD5 digests of "" and "hello", 32 hex digits with
		// two per byte, so a byte below 16 must keep its leading zero to match; a folder and a
		// null input give null.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", FileUtils.toMD5(""));
		assertEquals("5d41402abc4b2a76b9719d911017c592", FileUtils.getFileMD5(write(tmp.newFile(), "hello")));
		assertNull(FileUtils.getFileMD5(tmp.getRoot()));
		assertNull(FileUtils.toMD5(null));
	}

	@Test
	public void unzipDropsTheZipsFoldersAndKeepsFilesAlreadyThere() throws Exception {
		File zip = tmp.newFile("libs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// One folder entry without data, one file inside that folder and one top-level file.
			for (String[] entry : new String[][] { { "armeabi/", null }, { "armeabi/libffmpeg.so", "new lib" },
					{ "readme.txt", "new readme" } }) {
				out.putNextEntry(new ZipEntry(entry[0]));
				if (entry[1] != null) {
					out.write(entry[1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		File dest = tmp.newFolder("libs");
		// A file already at the destination, with the same name as a zip entry.
		write(new File(dest, "readme.txt"), "old readme");

		// Expected: the file from inside armeabi/ lands straight in dest, the existing readme is
		// not overwritten, and no armeabi folder is made.
		FileUtils.unZipIt(zip.getPath(), dest.getPath());
		assertEquals("new lib", read(new File(dest, "libffmpeg.so")));
		assertEquals("old readme", read(new File(dest, "readme.txt")));
		assertFalse(new File(dest, "armeabi").exists());
	}

	@Test
	public void filesAreCreatedWithTheirFoldersAndRemovedWithAllInside() throws Exception {
		String root = tmp.getRoot().getPath() + "/a";
		// Both paths have missing parents, so createNewFile must first make a, b and c.
		assertTrue(FileUtils.createNewFile(root + "/b/c/file.txt"));
		assertTrue(FileUtils.createNewFile(root + "/d.txt"));
		assertTrue(FileUtils.isFileExists(root + "/b/c/file.txt"));
		assertTrue(FileUtils.isDirExists(root + "/b/c"));
		// isFileExists and isDirExists each answer false for the other kind of entry.
		assertFalse(FileUtils.isFileExists(root + "/b/c"));
		assertFalse(FileUtils.isDirExists(root + "/d.txt"));

		// A link to a folder whose files no one may delete: removing ends, and takes the link.
		Files.createSymbolicLink(new File(root, "link").toPath(), new File("/proc/sys/kernel/random").toPath());
		Thread remover = new Thread(() -> FileUtils.remove(root));
		// A daemon thread, so a remove that never ends can't keep the test JVM alive; join waits
		// at most 10 seconds, and the assertion then checks that the whole tree is gone.
		remover.setDaemon(true);
		remover.start();
		remover.join(10000);
		assertFalse(new File(root).exists());
	}

	@Test
	public void libraryLoaderRefusesWhatIsNotAnExistingSoAndLoadsEachNameOnce() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Refused by path: null, a file not ending in .so, a missing .so and a .so that holds no
		// library; refused by name: an empty or unknown name.
		assertFalse(LibraryLoader.loadLibraryByFullPath(context, null));
		assertFalse(LibraryLoader.loadLibraryByFullPath(context, write(tmp.newFile("libx.txt"), "x").getPath()));
		assertFalse(LibraryLoader.loadLibraryByFullPath(context, tmp.getRoot() + "/libnone.so"));
		assertFalse(LibraryLoader.loadLibraryByFullPath(context, write(tmp.newFile("libbroken.so"), "no library").getPath()));
		assertFalse(LibraryLoader.loadLibraryByName(""));
		assertFalse(LibraryLoader.loadLibraryByName("no-such-library"));

		// A real library shipped with the running JDK loads by its full path.
		assertTrue(LibraryLoader.loadLibraryByFullPath(context, System.getProperty("java.home") + "/lib/libattach.so"));
		// Loaded once by its name: another file of that name is not loaded again.
		File other = tmp.newFolder("other");
		// This file has junk content yet the call returns true, so a name already loaded is not
		// loaded again from a new path.
		assertTrue(LibraryLoader.loadLibraryByFullPath(context, write(new File(other, "libattach.so"), "no library").getPath()));
	}
}
