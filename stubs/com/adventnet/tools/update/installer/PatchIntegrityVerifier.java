// Stand-in for the host Update Manager's PatchIntegrityVerifier: checks a ppm's jar signature and signer.
package com.adventnet.tools.update.installer;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.codec.digest.DigestUtils;

public class PatchIntegrityVerifier {
	/**
	 * True only when every file outside META-INF/ is signed, unaltered, by a certificate whose SHA-256
	 * thumbprint (hex) is the given one, ignoring case.
	 */
	public static boolean verifyPatch(String ppmPath, String thumbprint) throws Exception {
		try (JarFile jar = new JarFile(ppmPath, true)) {
			byte[] buffer = new byte[8192];
			for (JarEntry entry : Collections.list(jar.entries())) {
				// the JDK checks an entry's digest only as it is read to the end
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
					}
				}
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null) {
					return false;
				}
				boolean bySigner = false;
				for (CodeSigner signer : signers) {
					String signerThumbprint = DigestUtils.sha256Hex(signer.getSignerCertPath().getCertificates().get(0).getEncoded());
					bySigner |= signerThumbprint.equalsIgnoreCase(thumbprint);
				}
				if (!bySigner) {
					return false;
				}
			}
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}
}
