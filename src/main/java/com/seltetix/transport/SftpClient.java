/*
 * Uploads files to one SFTP server described by an SftpConfig, from an in-memory byte array
 * written to a temporary file or from an existing local path. Each upload opens a fresh
 * password-authenticated SSH session, writes into the configured remote directory, then closes and
 * discards the session.
 */
package com.seltetix.transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpClient {

	private SSHClient sshClient = null;

	private SftpConfig sftpConfig;

	private static final Logger logger = LoggerFactory.getLogger(SftpClient.class);

	public SftpClient(SftpConfig sftpClientConfig) {
		this.sftpConfig = sftpClientConfig;
	}

	/**
	 * Known hosts are loaded before connect so the server key is checked during the handshake, and
	 * password login needs the open connection; a non-numeric port string throws
	 * NumberFormatException.
	 */
	private void connection() throws NumberFormatException, IOException {
		if (this.sshClient == null) {
			this.sshClient = new SSHClient();
		}

		this.sshClient.loadKnownHosts();
		this.sshClient.connect(this.sftpConfig.getHost(), Integer.valueOf(this.sftpConfig.getPort()));
		this.sshClient.authPassword(this.sftpConfig.getUsername(), this.sftpConfig.getPassword());
	}

	public void upload(byte[] content, String fileName, String fileExtn) throws Exception {

		if (content == null) {
			logger.error("File content is null");
			throw new Exception("File content is null");
		}

		File tempFile = null;
		FileOutputStream fos = null;

		try {
			// The name is fileName plus fileExtn with no separator, so the extension carries its
			// own dot (report and .csv give report.csv); a new temp directory keeps that name
			// exact on the server.
			tempFile = Files.createTempDirectory("sftp").resolve(fileName + fileExtn).toFile();

			fos = new FileOutputStream(tempFile);

			fos.write(content);

			fos.close();

			uploadToServer(tempFile);

		} catch (Exception e) {
			logger.error("Error while uploding the File through sftp ");
			logger.error("Exception :", e);
			throw e;
		} finally {
			if (fos != null)
				fos.close();
			// The temp file and then its directory are removed whether or not the upload worked;
			// the directory delete succeeds only once it is empty.
			if (tempFile != null) {
				tempFile.delete();
				tempFile.getParentFile().delete();
			}
		}

	}
	public void upload(String fileName, String fileExtn) throws Exception {
		File file = new File(fileName+fileExtn);
		uploadToServer(file);

	}



	@SuppressWarnings("deprecation")
	private void uploadToServer(File file) throws Exception {
		if (this.sftpConfig != null) {

			if (this.sftpConfig.getHost() != null && this.sftpConfig.getPort() != null
					&& this.sftpConfig.getUsername() != null && this.sftpConfig.getPassword() != null
					&& this.sftpConfig.getRemotePath() != null) {

				try {
					connection();

					SFTPClient sftpClient = this.sshClient.newSFTPClient();
					sftpClient.getFileTransfer().setPreserveAttributes(false);
					sftpClient.mkdirs(this.sftpConfig.getRemotePath());
					sftpClient.put(new FileSystemFile(file), this.sftpConfig.getRemotePath());
					sftpClient.close();

				} catch (Exception e) {
					logger.error("Error while uploding the File through sftp ");
					logger.error("Exception :", e);
					throw e;

				} finally {
					// Nulling the closed client makes the next connection() create a new
					// SSHClient.
					this.sshClient.close();
					this.sshClient = null;
				}

			} else {
				logger.error("SFTP Config parameter is missing");
				throw new Exception("SFTP Config parameter is missing");
			}
		} else {
			logger.error("sftpClientConfig configuration is null");
			throw new Exception("sftpClientConfig configuration is null");
		}
	}

}
