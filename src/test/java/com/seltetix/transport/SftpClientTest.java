package com.seltetix.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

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
		// SftpClient loads ~/.ssh/known_hosts, which needs the .ssh folder to exist
		Files.createDirectories(work.resolve("home/.ssh"));
		System.setProperty("user.home", work.resolve("home").toString());

		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(work.resolve("host.key")));
		server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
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

	@Test
	void uploadBytesIntoNestedRemotePath() throws Exception {
		byte[] content = "id;amount\n1;10\n".getBytes();
		new SftpClient(config("in/reports")).upload(content, "report", ".csv");

		List<Path> files;
		try (Stream<Path> list = Files.list(root.resolve("in/reports"))) {
			files = list.toList();
		}
		assertEquals(1, files.size());
		String name = files.get(0).getFileName().toString();
		assertTrue(name.startsWith("report") && name.endsWith(".csv"), name);
		assertArrayEquals(content, Files.readAllBytes(files.get(0)));
	}

	@Test
	void uploadLocalFile() throws Exception {
		Path local = Files.write(work.resolve("local.txt"), "local content".getBytes());
		new SftpClient(config("out")).upload(work.resolve("local").toString(), ".txt");

		assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(root.resolve("out/local.txt")));
	}

	@Test
	void uploadRejectsMissingContentAndConfig() {
		assertEquals("File content is null",
				assertThrows(Exception.class, () -> new SftpClient(config("out")).upload(null, "abc", ".txt")).getMessage());
		assertEquals("SFTP Config parameter is missing",
				assertThrows(Exception.class, () -> new SftpClient(config(null)).upload("missing", ".txt")).getMessage());
		assertEquals("sftpClientConfig configuration is null",
				assertThrows(Exception.class, () -> new SftpClient(null).upload("missing", ".txt")).getMessage());
	}
}
