/*
 * Tests SFTPFacade against a live SSH server that SftpServerStandIn starts once for the whole
 * class, serving the shared temp folder root, so a remote path such as "/up.txt" is the file
 * root/up.txt. Tests build remote state by writing into root directly and check results by reading
 * root back, while local files go in a per-test folder. Setup order matters: the server runs and
 * user.home points at a temp home whose known_hosts holds the server key before any connect. Each
 * test then connects in connect() and ends the connection in disconnect().
 */
package edu.elnelio.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sftpserver.SftpServerStandIn;

public class SFTPFacadeTest {
	/**
	 * Static, so every test shares one remote root; each test uses its own file names so that
	 * tests cannot see each other's leftovers.
	 */
	@TempDir
	static Path root;
	@TempDir
	static Path home;
	@TempDir
	Path local;
	static SshServer server;
	/**
	 * JUnit's default per-method lifecycle builds a new instance, and so a new facade, for each
	 * test.
	 */
	SFTPFacade sftp = new SFTPFacade();

	@BeforeAll
	static void startServer() throws Exception {
		server = SftpServerStandIn.start(root, "user", "secret");
		// the facade trusts only hosts in ~/.ssh/known_hosts: list the stand-in's key there, for "localhost" alone
		System.setProperty("user.home", home.toString());
		Files.createDirectory(home.resolve(".ssh"));
		// Takes the first host key the server offers and writes its public half as an OpenSSH key
		// text, giving a known_hosts line of the form "localhost <type> <base64>".
		String key = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
		Files.writeString(home.resolve(".ssh/known_hosts"), "localhost " + key + "\n");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@BeforeEach
	void connect() {
		// Asserting here fails every test early if the server or known_hosts setup is broken.
		assertTrue(sftp.connect("localhost", "user", "secret"));
	}

	@AfterEach
	void disconnect() {
		sftp.endConnection();
	}

	private Path localFile(String name, String text) throws Exception {
		return Files.writeString(local.resolve(name), text);
	}

	@Test
	void connectChecksPasswordAndEndConnectionCloses() {
		assertTrue(sftp.isConnected());
		sftp.endConnection();
		assertFalse(sftp.isConnected());
		// A wrong password gives false and leaves the facade disconnected.
		assertFalse(sftp.connect("localhost", "user", "wrong"));
		assertFalse(sftp.isConnected());
		// same server, but its key is not listed for this host name
		assertFalse(sftp.connect("127.0.0.1", "user", "secret"));
	}

	@Test
	void uploadFileOverwrites() throws Exception {
		assertTrue(sftp.uploadFile(localFile("a.txt", "first").toString(), "/up.txt"));
		assertTrue(sftp.uploadFile(localFile("b.txt", "second").toString(), "/up.txt"));
		// The second upload to the same remote path replaces the first content.
		assertEquals("second", Files.readString(root.resolve("up.txt")));
	}

	@Test
	void downloadFileOverwrites() throws Exception {
		Files.writeString(root.resolve("down.txt"), "remote");
		Path target = localFile("down.txt", "old local text");
		assertTrue(sftp.downloadFile(target.toString(), "/down.txt"));
		// The old local text is gone: the local file now holds exactly the remote bytes.
		assertArrayEquals(Files.readAllBytes(root.resolve("down.txt")), Files.readAllBytes(target));
		assertFalse(sftp.downloadFile(local.resolve("x").toString(), "/missing.txt"));
	}

	@Test
	void deleteFileRemovesOnce() throws Exception {
		Files.writeString(root.resolve("del.txt"), "x");
		assertTrue(sftp.deleteFile("/del.txt"));
		assertFalse(Files.exists(root.resolve("del.txt")));
		// Deleting a file that is already gone gives false.
		assertFalse(sftp.deleteFile("/del.txt"));
	}

	@Test
	void existsTellsFileDirectoryAndNothing() throws Exception {
		Files.writeString(root.resolve("exists.txt"), "x");
		Files.createDirectory(root.resolve("existsDir"));
		assertTrue(sftp.fileExists("/exists.txt"));
		assertFalse(sftp.directoryExists("/exists.txt"));
		assertFalse(sftp.fileExists("/existsDir"));
		assertTrue(sftp.directoryExists("/existsDir"));
		assertFalse(sftp.fileExists("/nothing"));
		assertFalse(sftp.directoryExists("/nothing"));
	}

	@Test
	void directoryListingGivesNamesOrNull() throws Exception {
		Path dir = Files.createDirectory(root.resolve("list"));
		Files.writeString(dir.resolve("one"), "1");
		Files.createDirectory(dir.resolve("two"));
		// Order is not checked, so compare as a set; the equality also shows that the entries "."
		// and ".." are left out.
		assertEquals(Set.of("one", "two"), new HashSet<>(sftp.directoryListing("/list")));
		assertNull(sftp.directoryListing("/noSuchDir"));
	}

	@Test
	void forceDirectoryMakesEveryLevel() {
		assertTrue(sftp.forceDirectory("/force/a/b"));
		assertTrue(Files.isDirectory(root.resolve("force/a/b")));
		// Forcing a directory that already exists still gives true.
		assertTrue(sftp.forceDirectory("/force/a/b"));
		// A relative path resolves against root, the user's home on this server.
		assertTrue(sftp.forceDirectory("rel/c"));
		assertTrue(Files.isDirectory(root.resolve("rel/c")));
	}

	@Test
	void makeSymbolicLinkReplacesLink() throws Exception {
		Files.writeString(root.resolve("target1.txt"), "1");
		Files.writeString(root.resolve("target2.txt"), "2");
		assertTrue(sftp.makeSymbolicLink("/target1.txt", "/link"));
		// Reusing the link name replaces the old link, so reading through it gives "2".
		assertTrue(sftp.makeSymbolicLink("/target2.txt", "/link"));
		assertTrue(Files.isSymbolicLink(root.resolve("link")));
		assertEquals("2", Files.readString(root.resolve("link")));
		assertFalse(sftp.makeSymbolicLink("/missing.txt", "/link2"));
	}

	@Test
	void renameFileRefusesExistingTarget() throws Exception {
		Files.writeString(root.resolve("from.txt"), "from");
		Files.writeString(root.resolve("taken.txt"), "taken");
		// The target exists, so the rename fails and from.txt stays for the next step.
		assertFalse(sftp.renameFile("/from.txt", "/taken.txt"));
		assertTrue(sftp.renameFile("/from.txt", "/to.txt"));
		assertEquals("from", Files.readString(root.resolve("to.txt")));
		assertFalse(Files.exists(root.resolve("from.txt")));
		assertFalse(sftp.renameFile("/from.txt", "/other.txt"));
	}
}
