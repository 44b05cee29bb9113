/*
 * Wraps a JSch SFTP connection so callers can connect with a password, then list, stat, transfer,
 * rename, link and delete remote paths, with each operation reporting failure as false or null
 * instead of throwing. connect opens a session and an sftp channel held in shared fields that the
 * file operations use, so it must succeed before those are called; endConnection closes both and
 * resets them. forceDirectory builds nested directories one level at a time through
 * makeRemoteDirectory, which treats a failed mkdir as success when the directory already exists.
 */
package edu.elnelio.crypto;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SFTPFacade {
	private static final String DIR_NAME_DELIMITER = "/";
	private static final int SSH_PORT = 22;
	/**
	 * One JSch instance is reused across connections, and connect sets its known hosts file again
	 * each time.
	 */
	private JSch jsch = new JSch();
	/**
	 * Null until connect succeeds and again after endConnection; the file operations dereference
	 * it directly.
	 */
	private ChannelSftp remoteServer;
	private Session currentSession;
	
	/**
	 * Returns true if mkdir succeeds or if it fails but the path is already a directory, so an
	 * existing directory counts as created.
	 */
	private boolean makeRemoteDirectory(String remoteDir) {
		try {
			remoteServer.mkdir(remoteDir);
		} catch (SftpException e) {
			if(!directoryExists(remoteDir))
				return false;
		}
		return true;
	}

	/**
	 * Connects only to a host whose key is in ~/.ssh/known_hosts.
	 * 
	 * @param host
	 *            String
	 * @param userName
	 *            String
	 * @param password
	 *            String
	 * @return boolean
	 */
	public boolean connect(final String host, final String userName, final String password) {
		// Closes any previous session first so the fields never refer to two connections at once.
		endConnection();
		try {
			jsch.setKnownHosts("~/.ssh/known_hosts");
			currentSession = jsch.getSession(userName, host, SSH_PORT);
			UserInfo ui = new UserInfo() {

				@Override
				public String getPassphrase() {
					return null;
				}

				@Override
				public String getPassword() {
					return password;
				}

				@Override
				public boolean promptPassphrase(String message) {
					return true;
				}

				@Override
				public boolean promptPassword(String message) {
					return true;
				}

				@Override
				public boolean promptYesNo(String message) {
					// Answering no to host-key questions makes JSch refuse a host whose key is not
					// already known instead of adding it.
					return false;
				}

				@Override
				public void showMessage(String message) {
				}
			};

			currentSession.setUserInfo(ui);
			currentSession.connect();

			// The channel can only be opened after the session has connected and authenticated.
			remoteServer = (ChannelSftp) currentSession.openChannel("sftp");
			remoteServer.connect();

			return true;
		} catch (JSchException e) {
			// Clears a half-opened session so isConnected reports false after a failed attempt.
			endConnection();
		}
		return false;
	}

	/**
	 * Method deleteFile.
	 * 
	 * @param remoteFile
	 *            String
	 * @return boolean
	 */
	public boolean deleteFile(String remoteFile) {
		try {
			remoteServer.rm(remoteFile);
		} catch (SftpException e) {
			return false;
		}
		return true;
	}

	/**
	 * @param remoteFile
	 *            String
	 * @return boolean
	 */
	public boolean directoryExists(String remoteFile) {
		boolean retVal = false;

		try {
			// Any SftpException, including one for a missing path, leaves retVal false.
			retVal = remoteServer.stat(remoteFile).isDir();
		} catch (SftpException e) {
			String s = e.getMessage();
			if (s.equals("No such file")) {
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * @param remoteDirectory
	 *            String
	 * @return List<String>
	 */
	public List<String> directoryListing(String remoteDirectory) {
		// Returns null when listing fails but an empty list for an empty directory, so callers
		// must tell the two apart.
		List<String> retVal = null;
		try {
			Vector<ChannelSftp.LsEntry> vec = remoteServer.ls(remoteDirectory);
			retVal = new ArrayList<String>();
			for (ChannelSftp.LsEntry lse : vec) {
				String fileName = lse.getFilename();
				// Drops the self and parent entries so only real names remain.
				if(!fileName.equals(".") && !fileName.equals("..")) {
					retVal.add(fileName);
				}
			}
		} catch (SftpException e) {
		}
		return retVal;
	}

	/**
	 * @param localFile
	 *            String
	 * @param remoteFile
	 *            String
	 * @return boolean
	 */
	public boolean downloadFile(String localFile, String remoteFile) {
		boolean retVal = false;
		try {
			SftpProgressMonitor monitor = new SftpProgressMonitor() {

				@Override
				public boolean count(long count) {
					return true;
				}

				@Override
				public void end() {
				}

				@Override
				public void init(int op, String src, String dest, long max) {
				}
			};

			// OVERWRITE replaces an existing local file; the monitor's count returning true lets
			// the transfer run to the end.
			remoteServer.get(remoteFile, localFile, monitor, ChannelSftp.OVERWRITE);
			retVal = true;
		} catch (SftpException e) {

		}
		return retVal;
	}

	public void endConnection() {
		if ((currentSession != null) && currentSession.isConnected()) {
			// The channel is closed before its session is disconnected; both fields end null even
			// if the session was already down.
			if ((remoteServer != null) && remoteServer.isConnected()) {
				remoteServer.exit();
			}
			remoteServer = null;
			currentSession.disconnect();
		}
		currentSession = null;
	}


	/**
	 * @param remoteFile
	 *            String
	 * @return boolean
	 */
	public boolean fileExists(String remoteFile) {
		boolean retVal = false;

		try {
			retVal = !remoteServer.stat(remoteFile).isDir();
		} catch (SftpException e) {
			String s = e.getMessage();
			if (s.equals("No such file")) {
				retVal = false;
			}

		}

		return retVal;

	}

	/**
	 * @param remoteDir
	 *            String
	 * @return boolean
	 */
	public boolean forceDirectory(String remoteDir) {
		// For "/a/b" the parts are "", "a" and "b", so the loop tries "/", "/a/" and "/a/b/" in
		// that order, each parent before its child. Only the last level's result is returned, and
		// a path of only "/" splits to no parts and returns false.
		String[] dirNames = remoteDir.split(DIR_NAME_DELIMITER);
		StringBuilder currentDir = new StringBuilder();
		boolean success = false;
		for (String dir : dirNames) {
			currentDir.append(dir + DIR_NAME_DELIMITER);
			success = makeRemoteDirectory(currentDir.toString());
		}
		return success;
	}

	/**
	 * @return boolean
	 */
	public boolean isConnected() {
		// Both the session and the sftp channel must be up.
		boolean retVal = currentSession != null && currentSession.isConnected() && remoteServer != null && remoteServer.isConnected();
		return retVal;
	}

	/**
	 * @param remoteFile
	 *            String
	 * @param linkName
	 *            String
	 * @return boolean
	 */
	public boolean makeSymbolicLink(String remoteFile, String linkName) {
		try {
			if (fileExists(remoteFile) || directoryExists(remoteFile)) {
				// An existing entry at linkName is passed to deleteFile first, and that result is
				// not checked before symlink runs.
				if (fileExists(linkName) || directoryExists(linkName))
					deleteFile(linkName);
				remoteServer.symlink(remoteFile, linkName);
				return true;
			}
		} catch (SftpException se) {
		}
		return false;
	}

	/**
	 * @param sourceFile
	 *            String
	 * @param targetFile
	 *            String
	 * @return boolean
	 */
	public boolean renameFile(String sourceFile, String targetFile) {

		try {
			if (fileExists(sourceFile) || directoryExists(sourceFile)) {
				// An existing target makes the rename return false without touching either path.
				if (fileExists(targetFile) || directoryExists(targetFile))
					return false;

				remoteServer.rename(sourceFile, targetFile);
				return true;
			}
		} catch (SftpException e) {

		}
		return false;
	}

	/**
	 * Method uploadFile.
	 * 
	 * @param localFile
	 *            String
	 * @param remoteFile
	 *            String
	 * @return boolean
	 */
	public boolean uploadFile(String localFile, String remoteFile) {
		boolean retVal = false;
		try {
			SftpProgressMonitor monitor = new SftpProgressMonitor() {

				@Override
				public boolean count(long count) {
					return true;
				}

				@Override
				public void end() {
				}

				@Override
				public void init(int op, String src, String dest, long max) {

				}
			};

			// OVERWRITE replaces any existing remote file at remoteFile.
			remoteServer.put(localFile, remoteFile, monitor, ChannelSftp.OVERWRITE);
			retVal = true;
		} catch (SftpException e) {
		}
		return retVal;
	}
}
