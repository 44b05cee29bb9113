package edu.elnelio.crypto;

import java.io.File;

/**
 * An example caller: uploads a local file into a remote folder, lists it and downloads the file back.
 */
public class SFTPExample {
	/**
	 * @param args
	 *            host, user name, password, local file, remote directory
	 */
	public static void main(String[] args) {
		String localFile = args[3];
		String remoteDir = args[4];
		// The upload keeps the local file's name, so "data/a.txt" into "up" gives "up/a.txt".
		String remoteFile = remoteDir + "/" + new File(localFile).getName();
		SFTPFacade sftp = new SFTPFacade();
		if (!sftp.connect(args[0], args[1], args[2])) {
			System.out.println("could not connect to " + args[0]);
			return;
		}
		System.out.println("connect: true");
		System.out.println("forceDirectory: " + sftp.forceDirectory(remoteDir));
		System.out.println("uploadFile: " + sftp.uploadFile(localFile, remoteFile));
		System.out.println("directoryListing: " + sftp.directoryListing(remoteDir));
		// Saved beside the original with ".copy" added, since a download replaces any file already
		// there.
		System.out.println("downloadFile: " + sftp.downloadFile(localFile + ".copy", remoteFile));
		sftp.endConnection();
		System.out.println("endConnection: isConnected " + sftp.isConnected());
	}
}
