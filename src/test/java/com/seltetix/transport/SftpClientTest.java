/*
 * Tests SftpClient against an in-process Apache SSHD server that accepts one username and password
 * and serves a virtual file system rooted at a temp directory. Setup redirects user.home to a temp
 * home and writes the server's host key into its known_hosts, so the client's host check passes.
 * One test removes that file to see the check refuse the server. Uploads are verified by reading
 * the files straight from the served root.
 */
package com.seltetix.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.schmizz.sshj.transport.TransportException;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SftpClientTest {

	private static SshServer server;
	private static Path root;
	private static Path work;

	@BeforeAll
	static void start() throws Exception {
		work = Files.createTempDirectory("sftp-test");
		root = Files.createDirectories(work.resolve("root"));
		// SftpClient checks the server's host key against ~/.ssh/known_hosts
		Files.createDirectories(work.resolve("home/.ssh"));
		// Set before any client runs, so the known_hosts under the temp home is the one consulted
		// instead of the real user's.
		System.setProperty("user.home", work.resolve("home").toString());

		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 picks a free port; config() and the known_hosts line read the real one after
		// start().
		server.setPort(0);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(work.resolve("host.key"));
		server.setKeyPairProvider(hostKeys);
		// Only the pair user/secret logs in; any other password is rejected.
		server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Remote paths resolve under root, so tests read uploaded files there directly.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
		// A non-default port needs the bracketed "[host]:port" form; the key written is the first
		// one the provider loads.
		Files.writeString(knownHosts(), "[127.0.0.1]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic()) + "\n");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(true);
	}

	private static SftpConfig config(String remotePath) {
		SftpConfig config = new SftpConfig();
		config.setHost("127.0.0.1");
		config.setPort(String.valueOf(server.getPort()));
		config.setUsername("user");
		config.setPassword("secret");
		config.setRemotePath(remotePath);
		return config;
	}

	private static Path knownHosts() {
		return work.resolve("home/.ssh/known_hosts");
	}

	/**
	 * Snapshots the JVM temp directory so a test can assert that an upload left no temp files
	 * behind.
	 */
	private static Set<Path> tempEntries() throws Exception {
		try (Stream<Path> list = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return list.collect(Collectors.toSet());
		}
	}

	@Test
	void uploadBytesIntoNestedRemotePathUnderTheGivenName() throws Exception {
		Set<Path> temp = tempEntries();
		byte[] content = "id;amount\n1;10\n".getBytes();
		// Name "q1" and suffix ".csv" join into q1.csv, and the missing in/reports directories are
		// created on the server.
		new SftpClient(config("in/reports")).upload(content, "q1", ".csv");
		assertArrayEquals(content, Files.readAllBytes(root.resolve("in/reports/q1.csv")));

		SftpConfig wrongPassword = config("in/reports");
		wrongPassword.setPassword("wrong");
		// Even after the failed login, the temp directory must match the snapshot taken before the
		// upload.
		assertThrows(Exception.class, () -> new SftpClient(wrongPassword).upload(content, "q2", ".csv"));
		assertEquals(temp, tempEntries());
	}

	@Test
	void uploadLocalFile() throws Exception {
		Path local = Files.write(work.resolve("local.txt"), "local content".getBytes());
		// The local path is given without its extension; ".txt" is appended to find local.txt,
		// which keeps that name remotely under out.
		new SftpClient(config("out")).upload(work.resolve("local").toString(), ".txt");

		assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(root.resolve("out/local.txt")));
	}

	@Test
	void uploadRefusesServerMissingFromKnownHosts() throws Exception {
		byte[] known = Files.readAllBytes(knownHosts());
		Files.delete(knownHosts());
		try {
			assertThrows(TransportException.class, () -> new SftpClient(config("out")).upload("x".getBytes(), "refused", ".txt"));
		} finally {
			// Restored in finally so later tests still find the host key even if the assertion
			// fails.
			Files.write(knownHosts(), known);
		}
	}

	@Test
	void uploadRejectsMissingContentAndConfig() {
		// Each check matches the exact message: null content, then a null remote path, then a null
		// config.
		assertEquals("File content is null",
				assertThrows(Exception.class, () -> new SftpClient(config("out")).upload(null, "abc", ".txt")).getMessage());
		assertEquals("SFTP Config parameter is missing",
				assertThrows(Exception.class, () -> new SftpClient(config(null)).upload("missing", ".txt")).getMessage());
		assertEquals("sftpClientConfig configuration is null",
				assertThrows(Exception.class, () -> new SftpClient(null).upload("missing", ".txt")).getMessage());
	}
}
