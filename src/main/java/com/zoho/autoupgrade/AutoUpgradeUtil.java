package com.zoho.autoupgrade;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This util class exposes helper methods to download patches, handle checksum validations, serialize patch info objects to file, deserialize the same ...etc
 *
 */
public class AutoUpgradeUtil {
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");
	
	/**
	 * Reloaded whenever it is null or empty, so an empty configuration is fetched again on every
	 * call.
	 */
	private static Properties props = null;
	
	static Properties getProperties() {
		if (props == null || props.isEmpty()) {
			props = PersistenceInitializer.getConfigurationProps("AutoUpgrade");
		}
		return props;
	}
	
	/**
	 * Returns true or throws and never returns false. A non-https URL raises
	 * IllegalArgumentException, which downloadPatches does not retry.
	 */
	private static boolean saveFileFromUrl(File downloadLoc, String httpsUrl) throws IOException{
		if ( isURLHttps(httpsUrl) ) {
			FileUtils.copyURLToFile(new URL(httpsUrl), downloadLoc);
		}else{
			LOGGER.log(Level.SEVERE, "InValid download URL specified : {0}", httpsUrl);
			throw new IllegalArgumentException("InValid downoad URL specified...");
		}
		return true;
	}
	
	/**
	 * Only the https scheme passes. In development.mode, local hosts such as localhost are
	 * accepted too.
	 */
	public static boolean isURLHttps(String url) {
		String[] schemes = {"https"};
		UrlValidator urlValidator;
		if (Configuration.getString("development.mode", "false").equalsIgnoreCase("true")) {
			urlValidator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS);
		}
		else {
			urlValidator = new UrlValidator(schemes);
		}
	   return urlValidator.isValid(url);
	}
	
	/**
	 * Reads the ProductName property from conf/update_conf.xml under the server home. Returns null
	 * when parsing fails or no property matches.
	 */
	protected static String getProductName() {
		String home_dir = AppResources.SERVER_HOME;
		String filePath = home_dir + File.separator + "conf" + File.separator + "update_conf.xml";
		File xmlFile = new File(filePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("property");
			for (int i=0;i<nodeList.getLength();i++) {
				if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) nodeList.item(i);
					if(element.getAttributes().getNamedItem("name").getNodeValue().equals("ProductName")) {
						return element.getAttributes().getNamedItem("value").getNodeValue();
					}
				}
			}
			return null;
		} catch (SAXException | ParserConfigurationException | IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Method for downloading the patches listed in the passed Patchinfo list to the patches folder under the server home.
	 * @param patchInfoList List of PatchInfo, which contains the Patch Download link.
	 * @param retryCount PatchDownload Retry count
	 * @throws IOException If Unable to download the patches to the specified location.
	 */
	public static void downloadPatches(List<PatchInfo> patchInfoList, int retryCount) throws IOException{
		for(final PatchInfo patch: patchInfoList) {
			final String downloadLocation = AppResources.SERVER_HOME + File.separator + "patches" + File.separator + patch.getFileName();
			File file = new File(downloadLocation);
			File patchesDir = new File(AppResources.SERVER_HOME + File.separator + "patches");
			// Canonical paths resolve ".." segments, so a file name such as "../conf/x.ppm" lands
			// outside patches and is rejected before any download starts.
			if (!file.getCanonicalFile().toPath().startsWith(patchesDir.getCanonicalFile().toPath())) {
				LOGGER.log(Level.SEVERE, "InValid patch file name specified : {0}", patch.getFileName());
				throw new IllegalArgumentException("InValid patch file name specified...");
			}
			String exceptionMessage = null;
			// Each patch gets retryCount attempts, and only a failed attempt uses one up.
			int attemptsLeft = retryCount;
			while(attemptsLeft > 0) {
				try {
					// An existing file counts as downloaded and its content is not checked here.
					// verifyPatch checks the checksum later.
					if(file.exists()) {
						LOGGER.log(Level.INFO, "file : {0} already downloaded and placed in patches folder", patch.getFileName());
						break;
					}
					else if(saveFileFromUrl(file, patch.getPatchDownloadLink())) {
						LOGGER.log(Level.INFO, "patch : {0} downloaded successful",file.getCanonicalPath());
						break;
					}
				}
				catch (IOException e) {
					exceptionMessage = e.getMessage();
					// A file left by a failed copy is partial, so the next attempt fetches it again.
					FileUtils.deleteQuietly(file);
				}
				attemptsLeft--;
			}
			// Throws only when every attempt ended in an IOException. A retryCount of 0 or less on
			// entry attempts nothing and throws nothing.
			if(attemptsLeft == 0 && exceptionMessage!=null){
				throw new IOException(("patch download Retry count exceed for patch : "+file.getName()).concat(System.lineSeparator()).concat(exceptionMessage));
			}
		}
	}
	
	/**
	 * Method for validating PatchInfo list passed to caller APIS. Checks that the required fields are not null and that the filename ends with the .ppm extension.
	 * @param patchInfoList PatchInfo List for which the patches details needs to downloaded and further signature/checksum validated.
	 */
	public static void validatePatches(List<PatchInfo> patchInfoList) {
		// Stops at the first failing check, so the order of the checks decides which message is
		// reported.
		for(PatchInfo patchInfo: patchInfoList) {
			if(patchInfo.getBaseVersion() == null) {
				throw new IllegalArgumentException("PatchInfo#baseVersion field should not be empty");
			}else if(patchInfo.getPatchVersion() == null) {
				throw new IllegalArgumentException("PatchInfo#patchVersion field should not be empty");
			}else if(patchInfo.getProductName() == null) {
				throw new IllegalArgumentException("PatchInfo#productName field should not be empty");
			}else if(patchInfo.getPatchDownloadLink() == null) {
				throw new IllegalArgumentException("PatchInfo#patchDownloadLink field should not be empty");
			}else if(patchInfo.getCheckSum() == null) {
				throw new IllegalArgumentException("PatchInfo#checksum field should not be empty");
			}else if(patchInfo.getSignerThumbprint() == null) {
				throw new IllegalArgumentException("Patch#signerThumbPrint field should not be empty");
			}else if(patchInfo.getFileName() == null) {
				throw new IllegalArgumentException("Patch#FileName field should not be empty");
			}else if(! patchInfo.getFileName().endsWith(".ppm")) {
				throw new AutoUpgradeException(AutoUpgradeException.FILENAME_EXTENSION_MISMATCH, "ppm filename must ends with .ppm extension");
			}
		}
	}
	
	/**
	 * Method to return the lowest of the patch validity of the patches listed within the PatchInfo List passed.
	 * @param patchInfoList PatchInfo List for getting the patch ppm patch details which need to undergo signature validation.
	 * @return The earliest patch validity, or null if no patch has one
	 */
	public static Date getMinPatchValidity(List<PatchInfo> patchInfoList) {
		// Patches without a validity are ignored. An empty list, or one where no patch has a
		// validity, gives null.
		return patchInfoList.stream()
				.map(PatchInfo::getPatchValidity)
				.filter(Objects::nonNull)
				.min(Comparator.naturalOrder())
				.orElse(null);
	}
	
	/**
	 * Generates the SHA-512 hash (hex) for the specified File parameter. If the file cannot be read, {@link IOException} is thrown.
	 * @param file {@link File} which needs to be inspected for the hash calculation.
	 * @return The checksum value computed for the specified {@link File}
	 */
	public static String getSHA512Checksum(File file) throws IOException{
		// The file is streamed, not loaded whole. The result is 128 lowercase hex characters, and
		// callers compare it with case-sensitive equals.
		String checkSum = null;
		try ( FileInputStream fis = new FileInputStream(file) ) {
			checkSum = DigestUtils.sha512Hex(fis);
		}
		return checkSum;
	}

	/**
	 * Writes the specified PatchInfo List payload to the specified {@link File} parameter. Also creates new file if {@link File} is not exists.
	 * @param file {@link File} object to place the serialized PatchInfo List payload's state.
	 * @param payload Patchinfo List payload for serializing the PatchInfo state.
	 * @throws IOException If the PatchInfo state cannot be written to the specified {@link File}.
	 */
	protected static void storePatchMetaInfo(File file, List<PatchInfo> payload) throws IOException{
		if(!file.exists()) {
			file.createNewFile();
		}
		// FileOutputStream truncates the file, so the stored list always replaces earlier
		// contents.
		try(FileOutputStream fileOut = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(payload);
		}
	}
	
	/**
	 * Returns the PatchInfo list deserialized from the specified {@link File} with the Persisted PatchInfo state.
	 * @param file {@link File} object containing the serialized PatchInfo state.
	 * @return List of PatchInfo objects from the File that's passed, or an empty list if the file doesn't exist
	 * @throws IOException If the file cannot be read
	 * @throws ClassNotFoundException If the class of the serialized object cannot be found
	 */
	protected static List<PatchInfo> readPatchMetaInfo(File file) throws IOException, ClassNotFoundException{
		// A missing file is treated as no stored patches rather than an error.
		if(!file.exists()) {
			return new ArrayList<>();
		}
		List<PatchInfo> patchInfos;
		try(FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			// The cast is unchecked, so a file holding some other list type fails only when its
			// elements are used.
			patchInfos = (List<PatchInfo>) in.readObject();
		}
		return patchInfos;
	}
}
