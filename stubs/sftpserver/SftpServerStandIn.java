/*
 * Stand-in for the remote SFTP server that SFTPFacade talks to: not part of the library.
 * It hands the SSH and SFTP work on to Apache MINA SSHD, serving one local folder on port 22.
 */
package sftpserver;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

public class SftpServerStandIn {
	public static final int SSH_PORT = 22;

	/**
	 * Starts the server on port 22, serving rootDir to one user.
	 * 
	 * @return SshServer the running server, for the caller to stop
	 */
	public static SshServer start(Path rootDir, String userName, String password) throws IOException {
		SftpFileSystemAccessor accessor = new SftpFileSystemAccessor() {
			@Override
			public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path root, String remotePath) {
				// as OpenSSH does: the path goes to the file system as it is, a trailing "/" included
				return root.resolve(remotePath);
			}
		};
		SshServer retVal = SshServer.setUpDefaultServer();
		retVal.setPort(SSH_PORT);
		// With no key file given, a new host key is made at each start, unlike a real server's
		// fixed key.
		retVal.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		retVal.setPasswordAuthenticator((user, pass, session) -> userName.equals(user) && password.equals(pass));
		retVal.setFileSystemFactory(new VirtualFileSystemFactory(rootDir.toAbsolutePath()));
		retVal.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder().withFileSystemAccessor(accessor).build()));
		retVal.start();
		return retVal;
	}

	/**
	 * @param args
	 *            rootDir, user name, password
	 */
	public static void main(String[] args) throws Exception {
		start(Paths.get(args[0]), args[1], args[2]);
		System.out.println("SFTP server stand-in listens on port " + SSH_PORT + ", serving " + args[0]);
		Thread.currentThread().join();
	}
}
