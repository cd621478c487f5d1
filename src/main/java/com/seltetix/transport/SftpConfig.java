/*
 * Plain settings holder for SftpClient: server host and port, login credentials and the remote
 * directory that uploads go to. SftpClientTest fills every field, and a null remotePath makes the
 * upload fail with "SFTP Config parameter is missing".
 */
package com.seltetix.transport;

public class SftpConfig {

	private String host;

	/**
	 * Kept as text; the tests fill it with String.valueOf of the server's port number.
	 */
	private String port;

	private String username;

	private String password;

	private String remotePath;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
}
