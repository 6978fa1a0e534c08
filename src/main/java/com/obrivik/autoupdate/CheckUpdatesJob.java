package com.obrivik.autoupdate;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.platform.Platform;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.update.OsType;
import com.obrivik.update.ProductFlavor;
import com.obrivik.update.UpdateCheckReply;
import com.obrivik.update.UpdateCheckRequest;
import com.obrivik.update.UpdateDescription;
import com.obrivik.update.UpdateUtils;
import com.obrivik.update.Version;
import com.obrivik.util.FileUtils;
import com.obrivik.util.HardwareId;
import com.obrivik.util.NetworkUtils;
import com.obrivik.validation.FeatureSet;
import com.obrivik.validation.LicenseInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * This Job has the task to check if an update is available and then to
 * prompt the user if it should be downloaded. If the update has already been
 * downloaded, it sets a new Job to download the update.
 * 
 */
public class CheckUpdatesJob extends Job {

	// constants
	private static final Logger sLogger = Logger
			.getLogger(CheckUpdatesJob.class);

	public static final String kUpdateCheckUrl = "https://update.scriptwriter.example:443/update-check";

	public static final String kUpdateCheckUrlProperty = "obrivik.update.check.url";

	private static final int kMaxReplySize = 1024 * 1024; // 1MB

	// version file line identifiers
	final static String LINE_SEPERATOR_IN_VERSIONS_FILE = "\n";

	// Default time between checks (4 hours)
	final static long sDefaultRetryInterval = 4 * 60 * 60 * 1000L;

	/**
	 * Key used in the settings to store the timestamp of the last update
	 * prompt.
	 */
	public static final String sUpdatePromptDateKey = "dq.v.lupd";

	// Request
	private UpdateCheckRequest fRequest;

	/**
	 * Creates the job that asks the mothership for updates. If and how
	 * frequently to check for updates is determined by the provided JobThread
	 * object.
	 * 
	 * @param jobThread
	 */
	CheckUpdatesJob(UpdateJobThread jobThread) {
		super(jobThread, sDefaultRetryInterval);

		// The request is built once per job, so a license key or hardware id changed later is only
		// sent by a newly created job.
		fRequest = prepareUpdateCheckRequest(jobThread.getSettings());
	}

	/**
	 * Perform the upate and if available prompts user to perform the update.
	 * 
	 */
	@Override
	public void perform() throws UpdateException {
		sLogger.debug("Checking for software updates.");

		// By default we check again in 4 hours. In the case of a successful or
		// unsuccessful check. However if the server reports an Internal Server
		// Error (HTTP status code 500) we try again after 30s.
		setRetryInterval(sDefaultRetryInterval);

		try {
			// The first entry of the selected list is treated as the update to offer and download.
			// It is not sorted here, so the order comes from the reply.
			List<UpdateDescription> newerUpdates = retrieveNewerUpdates();
			if (newerUpdates.isEmpty()) {
				sLogger.debug("Up to date.");
				promptAboutNoUpdateIfNecessary();
				cleanupTempFolder();
				return;
			}

			DownloadUpdateJob downloadJob = new DownloadUpdateJob(
					getJobThread(), newerUpdates.get(0));
			// If the file for the first offered update is already on disk, the download job is
			// chained straight away. No prompt is shown and no prompt date is recorded in that
			// case.
			if (downloadJob.downloadFileExists()) {
				setNextJob(downloadJob);
				return;
			}

			// before prompting the user about the update, check if enough time
			// has passed since the prompt has been displayed last
			Settings settings = getJobThread().getSettings();
			// A prompt for the same running app version is shown at most once every 3 days. The
			// date is recorded only when a prompt really follows, so a suppressed run does not
			// extend the wait.
			if (suppressUpdatePrompt(newerUpdates.get(0), settings)) {
				sLogger.info("Update prompt suppressed due to insufficient delay between prompts.");
				return;
			}
			recordUpdatePromptDate(newerUpdates.get(0), settings);

			// Load feature showcase contents
			String featureShowcaseContents = loadShowCaseContents();

			promptUser(new UpdateAvailableUserPrompt(getJobThread(),
					newerUpdates, featureShowcaseContents, downloadJob,
					new WaitOnceJob(getJobThread(), sDefaultRetryInterval, this)));
		} catch (Exception e) {
			sLogger.error("Could not fetch update information from server: ", e);
			// check if it is an HTTP error
			long timeToNextRetry = sDefaultRetryInterval;
			if (e instanceof IOException) {
				final String errorMsg = e.getMessage();
				// Only an IOException whose message contains both "HTTP" and "500" shortens the
				// retry to 30 s. Every other failure, including other HTTP status codes, keeps the
				// 4 hour interval.
				if ((null != errorMsg) && errorMsg.contains("HTTP")
						&& errorMsg.contains("500")) {
					// Internal Server Error - try again in 30s
					timeToNextRetry = 30 * 1000L;
				}
			}
			setRetryInterval(timeToNextRetry);
			// Only the message is passed on; the cause with its stack trace is logged above.
			throw new UpdateException(e.getLocalizedMessage());
		} finally {
			// The "inform about no update" request is reset after every check, whether it
			// succeeded or failed, so it applies to a single check only.
			JobThread t = getJobThread();
			if (t instanceof UpdateJobThread) {
				((UpdateJobThread) t).resetInformAboutNoUpdate();
			}
		}
	}

	/**
	 * Loads feature showcase text from the server
	 * 
	 */
	public static String loadShowCaseContents() {
		// Returns null when the text cannot be loaded, so callers must accept null.
		String featureShowcaseUrl;
		// This is a special hack to preview the feature showcase prior to
		// releasing a new version. Please use with care.
		if (ObriVik.sFakeFeatureShowcaseUrl != null) {
			featureShowcaseUrl = ObriVik.sFakeFeatureShowcaseUrl;
		} else {
			// The system property obrivik.download.url replaces the download server's base URL.
			String downloadBase = System.getProperty("obrivik.download.url", "http://scriptwriter.example/download/");
			if (ObriVik.runsInGerman()) {
				featureShowcaseUrl = downloadBase + "feature-showcase-de.txt";
			} else {
				featureShowcaseUrl = downloadBase + "feature-showcase-en.txt";
			}
		}
		String featureShowcaseContents = null;
		try {
			featureShowcaseContents = NetworkUtils.getFileContentFromServer(
					featureShowcaseUrl, "UTF-8", "\n");
		} catch (Exception e) {
			sLogger.info("Feature showcase URL could not be loaded: "
					+ e.getMessage());
		}
		return featureShowcaseContents;
	}

	/**
	 * Cleanup old update files. Called when no update is available.
	 * 
	 */
	private void cleanupTempFolder() {
		String tmp = ObriVik.getAppTempDirectory();
		final File tmpDir = new File(tmp);
		final File[] tmpFiles = tmpDir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read.
		if (tmpFiles == null) { // nothing to clear
			return;
		}

		// Everything in the app temp directory is removed, not only update files.
		for (final File f : tmpFiles) {
			final String fileName = f.getAbsolutePath();
			sLogger.debug("Deleting: " + tmp + File.separator + fileName);
			if (f.isDirectory()) {
				deleteDirectory(f);
			} else {
				f.delete();
			}
		}
	}

	/**
	 * Recursively deletes a directory. Stops as soon as a subdirectory could
	 * not be deleted.
	 * 
	 * @param dir
	 * 
	 * @return true if the directory was deleted
	 */
	private boolean deleteDirectory(File dir) {
		// Failures to delete plain files are ignored. Only a subdirectory that cannot be deleted
		// stops the walk and makes the caller return false.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				boolean ok = deleteDirectory(f);
				if (!ok) {
					return false;
				}
			} else {
				f.delete();
			}
		}
		return dir.delete();
	}

	/**
	 * Retrieves new updates.
	 * 
	 * @return The newer updates.
	 * @throws IOException If no connection could be established.
	 */
	private List<UpdateDescription> retrieveNewerUpdates()
			throws JAXBException, IOException, NoSuchAlgorithmException,
			KeyStoreException {

		// The system property, when set, overrides the built-in URL.
		String urlString = System.getProperty(kUpdateCheckUrlProperty,
				kUpdateCheckUrl);

		// Fetch license info
		String licensedVersion = null;
		LicenseInfo licenseInfo = ObriVik.getLicenseInfo();
		// Without license info licensedVersion stays null, and the paid-update filtering below
		// then does nothing.
		if (licenseInfo != null) {
			licensedVersion = licenseInfo.productVersion;
			if (licensedVersion == null || licensedVersion.length() == 0) {
				// by default let's assume 1.0
				licensedVersion = "1.0";
			}
		}

		return retrieveNewerUpdates(urlString, fRequest, licensedVersion);
	}

	public static List<UpdateDescription> retrieveNewerUpdates(
			String urlString, UpdateCheckRequest updateCheckRequest, String licensedVersion)
			throws JAXBException, IOException, NoSuchAlgorithmException,
			KeyStoreException {

		UpdateCheckReply reply = sendUpdateCheckRequest(urlString,
				updateCheckRequest);
		List<UpdateDescription> finalUpdates = reply.getFinalUpdates();
		List<UpdateDescription> betaUpdates = reply.getBetaUpdates();

		// Filter out paid udpates
		List<UpdateDescription> paidUpdates = new ArrayList<UpdateDescription>();
		// Both lists come from the reply and are filtered in place. Paid final updates are
		// collected only to report the newest paid version, while paid betas are simply dropped.
		filterNonFreeUpgradeVersions(finalUpdates, paidUpdates, licensedVersion);
		filterNonFreeUpgradeVersions(betaUpdates, null, licensedVersion);

		List<UpdateDescription> selectedUpdates;
		boolean isBetaUpdateAvailable = !betaUpdates.isEmpty();

		// BETA and ALPHA builds prefer beta updates and fall back to final ones. Release builds
		// only get final updates; there a beta is merely logged and recorded.
		if (ObriVik.sAppVersionString.contains("BETA")
				|| ObriVik.sAppVersionString.contains("ALPHA")) {
			if (OneTimeInfos.isValid()) {
				// this is a beta app -> don't offer upgrade to future beta
				// versions
				OneTimeInfos.setBetaUpdateAvailable(false);
			}

			// Offer beta updates if available, otherwise offer final.
			if (isBetaUpdateAvailable) {
				selectedUpdates = betaUpdates;
			} else {
				selectedUpdates = finalUpdates;
			}
		} else {
			if (isBetaUpdateAvailable) {
				sLogger.info("A BETA version for the next release is available.");
			}

			if (OneTimeInfos.isValid()) {
				OneTimeInfos.setBetaUpdateAvailable(isBetaUpdateAvailable);
			}
			selectedUpdates = finalUpdates;
		}

		String newestPaidVersion = "";
		if (paidUpdates.size() > 0) {
			UpdateDescription newestPaid = findNewestUpdate(paidUpdates);
			if (newestPaid != null) {
				newestPaidVersion = newestPaid.getPrettyVersion();
			}
		}

		if (OneTimeInfos.isValid()) {
			OneTimeInfos.setNewestPaidUpdate(newestPaidVersion);
		}

		return selectedUpdates;
	}

	/**
	 * Returns null for an empty list. For equal versions the earlier entry wins, because only a
	 * strictly greater version replaces it.
	 */
	static UpdateDescription findNewestUpdate(List<UpdateDescription> updates) {
		UpdateDescription newestUpdate = null;
		for (UpdateDescription update : updates) {
			if (newestUpdate == null) {
				newestUpdate = update;
				continue;
			}
			if (update.getVersion().compareTo(newestUpdate.getVersion()) > 0) {
				newestUpdate = update;
			}
		}
		return newestUpdate;
	}

	/**
	 * Filters out all paid upgrade version from the list of available updates.
	 * 
	 * @param updates
	 *            All updates from the update check request that are or might be eligable for this license.
	 * @param removedUpdates
	 *            Receives the removed updates, may be null.
	 * @param licensedVersion The version of the user's license
	 */
	static void filterNonFreeUpgradeVersions(List<UpdateDescription> updates, List<UpdateDescription> removedUpdates, String licensedVersion) {
		// A null licensed version disables filtering. Any exception, such as a non-numeric major
		// part, is logged and leaves the list filtered only as far as the loop got.
		if (licensedVersion == null)
			return;

		try {

			Version licensedProductVersion = Version.parse(licensedVersion);

			// Build range of paid versions that the user is not eligable for
			// with this license.
			int majorVer = Integer.parseInt(licensedProductVersion.getMajor());
			Version startFrom = null;

			// For example, a 1.x license keeps 2.0.x but removes 2.1.0 and later. A 3.2 license
			// removes everything from 4.0.0 on.
			if (majorVer == 1) {
				// licenses of major version 1 cover updates below 2.1.0
				startFrom = Version.parse("2.1.0");
			} else {
				// All other versions compare greater than the next major
				// version
				// after the user's previous major version
				startFrom = Version.parse((majorVer + 1) + ".0.0");
			}

			// Iterating backwards keeps remove(i) from shifting entries that have not been visited
			// yet.
			for (int i = updates.size() - 1; i >= 0; i--) {
				UpdateDescription update = updates.get(i);
				// Use only major-minor-micro for version comparison
				Version updateVersion = update.getVersion();
				updateVersion = new Version(updateVersion.getMajor(),
						updateVersion.getMinor(), updateVersion.getMicro());
				if (updateVersion.compareTo(startFrom) >= 0) {
					updates.remove(i);
					if (removedUpdates != null) {
						removedUpdates.add(update);
					}
				}
			}
		} catch (Exception e) {
			Logger.getLogger(CheckUpdatesJob.class).error(
					"Failed to filter permissable version from update list. Licensed version: '"
							+ licensedVersion + "'", e);
		}
	}

	public static UpdateCheckReply sendUpdateCheckRequest(String urlString,
			UpdateCheckRequest updateCheckRequest) throws JAXBException,
			IOException, NoSuchAlgorithmException, KeyStoreException {

		String marshalledRequest = UpdateUtils
				.marshalObject(updateCheckRequest);
		// Content-Length has to be the size of the UTF-8 bytes, not the length of the string.
		byte[] contentToSend = marshalledRequest.getBytes("UTF-8");

		URL updateUrl = new URL(urlString);
		URLConnection urlConnection = updateUrl.openConnection();

		// This cast fails for a non-https URL, including one set through the system property.
		HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
		// Use own custom truststore for SSL communication
		httpsUrlConnection.setSSLSocketFactory(UpdateUtils.createSSLContext(
				"com/obrivik/keystores/dq-obrivik-keystore.jks",
				"com/obrivik/keystores/dq-ca-truststore.jks").getSocketFactory());
		httpsUrlConnection.setDoInput(true);
		httpsUrlConnection.setDoOutput(true);
		httpsUrlConnection.setRequestMethod("POST");

		httpsUrlConnection.setRequestProperty("Content-Length",
				Integer.toString(contentToSend.length));

		String host = updateUrl.getHost();
		if (host.equals("localhost")) {
			// for debugging
			httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}

		httpsUrlConnection.connect();

		httpsUrlConnection.getOutputStream().write(contentToSend);

		// The reply is read only up to kMaxReplySize (1 MB).
		final String responseText = FileUtils.readAsUtf8String(
				httpsUrlConnection.getInputStream(), kMaxReplySize);
		
		return UpdateUtils.unmarshalObject(
				responseText, UpdateCheckReply.class);
	}

	public static UpdateCheckRequest prepareUpdateCheckRequest(
			Settings settings) {
		Platform platform = ObriVik.getPlatform();
		OsType osType = platform.getType();
		String osName = platform.getOsName();
		Version osVersion = Version.parse(platform.getOsVersion());

		boolean isProduct64Bit = platform.is64Bit();
		boolean isOsx64Bit = isProduct64Bit;
		switch (osType) {
		case MAC_OS_X:
			// On Mac OS X, 10.7 and later is reported as a 64-bit OS even when the product runs
			// 32-bit. On other systems the product's bitness stands in for the OS bitness.
			isOsx64Bit |= (Version.parse("10.7")).compareTo(osVersion) <= 0;
			break;
		default:
		}

		ProductFlavor flavor = ProductFlavor.TEST;

		FeatureSet featureSet = ObriVik.getFeatureSet();
		// Unknown, beta and test modes all report TEST. PAID maps the feature version, and an
		// unmatched version keeps TEST.
		switch (featureSet.getMode()) {
		case BETA:
		case TEST:
		case UNKOWN:
			flavor = ProductFlavor.TEST;
			break;
		case PAID:
			switch (featureSet.getVersion()) {
			case FREE:
				flavor = ProductFlavor.FREE;
				break;
			case PLUS:
				flavor = ProductFlavor.PLUS;
				break;
			case PRO:
				flavor = ProductFlavor.PRO;
				break;
			}
			break;
		case FREE:
			flavor = ProductFlavor.FREE;
			break;
		}

		UpdateCheckRequest request = new UpdateCheckRequest();
		request.setOsType(osType);
		request.setOsName(osName);
		request.setOs64Bit(isOsx64Bit);
		request.setOsVersion(osVersion);
		// With sForceUpdate the fixed version 2.5.0 is sent instead of the running one; it also
		// bypasses the prompt throttling.
		if (ObriVik.sForceUpdate) {
			request.setProductVersion(Version.parse("2.5.0"));
		} else {
			request.setProductVersion(Version.parse(ObriVik.sAppVersion));
		}
		request.setProduct64Bit(isProduct64Bit);
		request.setProductFlavor(flavor);
		request.setLicenseKey(getLicenseKey(settings));
		request.setHardwareId(getHardwareId(settings));
		
		request.setAcceptsBetaReleases(OneTimeInfos.getShowOfferBetaUpdatePage());

		// report the latest offered update and whether its release notes
		// have been displayed
		if (ObriVik.getGlobalSettings() != null) {
			String latestDisplayedChangelog = ObriVik.getGlobalSettings()
					.get("changelog displayed", "");
			String latestOfferedUpdate = ObriVik.getGlobalSettings().get(
					"update offered", "");

			// The offered version is reported only when it parses. Release notes count as
			// displayed only if the stored changelog string equals it exactly.
			if ((latestOfferedUpdate != null)
					&& (latestOfferedUpdate.length() > 0)) {
				if (Version.parse(latestOfferedUpdate).isValid()) {
					request.setProductVersionOffered(Version
							.parse(latestOfferedUpdate));
					request.setReleaseNotesDisplayed(latestOfferedUpdate
							.equals(latestDisplayedChangelog));
				} else {
					sLogger.warn("Could not parse latest offered product version: "
							+ latestOfferedUpdate);
				}
			}
		}

		return request;
	}

	private void promptAboutNoUpdateIfNecessary() {
		JobThread t = getJobThread();
		if (!(t instanceof UpdateJobThread)) {
			return;
		}

		if (!((UpdateJobThread) t).getInformAboutNoUpdate()) {
			return;
		}

		promptUser(new NoUpdateAvailableUserPrompt(
				getJobThread(), new WaitOnceJob(getJobThread(),
						sDefaultRetryInterval, this)));
	}

	private static String getLicenseKey(Settings settings) {
		String key = settings.get("license", null);
		if (key == null) {
			return null;
		}

		key = key.trim();
		// A blank or whitespace-only key is sent as null.
		return (key.length() > 0) ? key : null;
	}

	private static String getHardwareId(Settings settings) {
		String udh = settings.get("dq.v.udh", null);

		// A stored value takes precedence and is hashed; otherwise the id is computed from this
		// machine.
		if ((udh != null) && (udh.length() > 0)) {
			return HardwareId.hashMacAddressString(udh);
		}

		return HardwareId.getHardwareId();
	}

	private boolean suppressUpdatePrompt(UpdateDescription newUpdate,
			Settings settings) {
		if (ObriVik.sForceUpdate) {
			return false;
		}

		Date lastCheck = settings.getDate(sUpdatePromptDateKey);
		String lastCheckedVerison = settings.get(
				"dq.v.lupv", "");
		// A different app version from the one recorded at the last prompt resets the 3 day wait.
		if ((lastCheck == null)
				|| (!ObriVik.sAppVersion.equals(lastCheckedVerison))) {
			return false; // we never did the check - or version has changed
		}

		Date now = Calendar.getInstance().getTime();

		// at least 3 days between prompts
		return ((now.getTime() - lastCheck.getTime()) < 3 * 24 * 60 * 60 * 1000L);
	}

	private void recordUpdatePromptDate(UpdateDescription newUpdate,
			Settings settings) {
		Date now = Calendar.getInstance().getTime();
		settings.putDate(sUpdatePromptDateKey, now);
		settings.put("dq.v.lupv", ObriVik.sAppVersion);
	}

}
