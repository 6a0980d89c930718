/*
 * Checks a remote XML upgrade list, keeps at most one pending upgrade in the upgrade_prefs
 * SharedPreferences file, and drives the download and install of that upgrade. checkForUpgrades
 * runs UpgradeRequest on its own thread, and its ResponseHandler takes the first upgradeItem that
 * matches platform, distribution, language, tablet layout, version range and account. It saves
 * that item and starts the apk download. isUpgradeCheckTime and isUpgradeNagTime use stored
 * timestamps to decide whether to check again or prompt. performUpgrade opens the downloaded apk
 * in the package installer, or the upgrade link in a browser. An upgrade counts as existing only
 * while the stored type key is non-empty, and the item field is reloaded lazily from those
 * preferences.
 */
package com.calvetro.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.HttpRequest;
import com.calvetro.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpgradeManager {

	/**
	 * Preference keys and file name shared by the manager and UpgradeItem. Every read and write
	 * goes to the same PREFS_NAME file in mode 0.
	 */
	private static final String last_upgrade_check = "last_upgrade_check";
	private static final String last_upgrade_nag = "last_upgrade_nag";
	private static final String apk_download_attempts = "apk_download_attempts";
	private static final String type = "type";
	private static final String PREFS_NAME = "upgrade_prefs";
	private static final String TAG = "mpp:UpgradeManager";
	/**
	 * Held weakly, so the manager can be collected when nothing else references it. The pending
	 * upgrade survives that because it lives in preferences and getUpgradeItem reloads it.
	 */
	private static WeakReference<UpgradeManager> instance;
	private UpgradeItem item;

	private UpgradeManager() {
	}

	public static UpgradeManager getInstance() {
		// Rebuilds the singleton both on first use and after the weak reference was cleared. The
		// inner check only decides whether to log the loss.
		if (instance == null || instance.get() == null) {
			if (instance != null && instance.get() == null) {
				Diagnostics
						.w(TAG,
								"weak reference to UpgradeManager was lost, regenerating");
			}
			instance = new WeakReference<UpgradeManager>(new UpgradeManager());
		}
		return instance.get();
	}

	/**
	 * Compare current version with passed version string.
	 * 
	 * @param ver
	 *            - version string to check against current
	 * @return 0 if same, 1 if current > compare, or -1 if current < compare
	 *         or the compare failed
	 */
	private static int currentVersionComparator(String ver) {
		// Parts are compared numerically left to right. For example, current 2.3 against 2.10
		// gives 3 < 10, so -1. Current 2.3 against 2.3.1 ties on the shared parts, and the longer
		// string wins, so -1.
		boolean unknown = false;

		try {
			// A null ver throws here, and a non-numeric or empty part throws in parseInt. Both
			// land in the catch and yield -1, which callers read as "current version is lower".
			if (ver.equals(Configuration.getVersionName()))
				return 0;

			String p[] = Configuration.getVersionName().split("\\.");
			String p2[] = ver.split("\\.");
			for (int i = 0; i < p.length && i < p2.length; i++) {
				int test1 = Integer.parseInt(p[i]);
				int test2 = Integer.parseInt(p2[i]);
				if (test1 > test2)
					return 1;
				if (test1 < test2)
					return -1;
			}

			// shared parts are the same, the version with more parts counts
			// as greater
			return p.length == p2.length ? 0 : (p.length > p2.length ? 1 : -1);
		} catch (Exception exc) {
			Diagnostics.e(TAG, exc);
			unknown = true;
		}

		// return -1 for compares that fail in case the compare is supposed to
		// pass
		return unknown ? -1 : 0;
	}

	public void checkForUpgrades() {
		// Runs with no progress listener, on a new thread named after TAG, so the network call and
		// XML parse never block the caller.
		Thread t = new Thread(new UpgradeRequest(null), TAG);
		t.start();
	}

	public class UpgradeRequest implements Runnable {
		private static final String TAG_REQUEST = "mpp:UpgradeRequest";
		/**
		 * Optional listener passed to HttpRequest. It may be null, as it is from checkForUpgrades.
		 */
		private ISupportProgress progress;

		public UpgradeRequest(ISupportProgress progress) {
			this.progress = progress;
		}

		public void run() {
			String url = Configuration.getUpgradesFileUrl();

			// Anything not starting with http, including a null URL, ends the check without
			// recording a check time.
			if (url == null || !url.startsWith("http")) {
				Diagnostics.w(TAG_REQUEST, "upgrade url not configured");
				return;
			}

			// When this diagnostics level is enabled, the current millis is appended as a query
			// parameter (for example ?<millis> or &<millis>), so each request URL differs from the
			// last.
			if (Diagnostics.getInstance().isEnabled(4)) {
				if (url.indexOf('?') == -1)
					url += "?" + System.currentTimeMillis();
				else
					url += "&" + System.currentTimeMillis();
			}

			Diagnostics.i(TAG_REQUEST, "checking for upgrades @ " + url);
			// The check time is recorded before the request, so a failed or empty response still
			// counts as today's check for isUpgradeCheckTime.
			setUpgradeCheckedTime();
			HttpRequest request = new HttpRequest();
			request.setProgress(progress);

			try {
				// The body is parsed only when doRequest returns a positive value. Exceptions from
				// the request, the UTF8 decoding or the parse are logged and end the check
				// silently.
				if (request.doRequest(url, false, null) > 0) {
					Diagnostics.v(TAG,
							"Upgrade response @ version '"
									+ Configuration.getVersionName() + "' :");
					Diagnostics.v(TAG, new String(request.data, "UTF8"));
					InputStream ms = new ByteArrayInputStream(request.data);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// never resolve external entities from the server response
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					ResponseHandler handler = new ResponseHandler();
					xr.setContentHandler(handler);
					xr.parse(new InputSource(ms));
					ms.close();
				}
			} catch (Exception cexc) {
				Diagnostics.e(TAG_REQUEST, cexc);
			}
		}

		/**
		 * Walks the upgrade XML keeping two filter flags for the current platform and dist scope.
		 * It builds at most one UpgradeItem, and after that item's end tag sets done, every later
		 * element is ignored.
		 */
		public class ResponseHandler extends DefaultHandler {
			// platform att
			private static final String ANDROID = "android";
			// dist tag
			private static final String tagDist = "dist";
			// tag names
			private static final String tagPlatform = "platform";
			private static final String tagUpgradeItem = "upgradeItem";
			private static final String tagUpgradeList = "upgradeList";
			// upgradeItem atts
			private static final String attName = "name";
			private static final String attLang = "lang";
			private static final String attTablet = "tabletOnly";
			private static final String attMinVer = "minVersion";
			private static final String attToVer = "toVersion";
			private static final String attAccount = "accounts";
			private static final String attLinkAtt = "upgradeLink";
			private static final String attApkAtt = "upgradeApk";
			private static final String attLevel = "level";

			/**
			 * Both flags start true, so an upgradeItem outside any platform or dist element is
			 * still considered.
			 */
			private boolean isAndroidPlatform = true;
			private boolean isCorrectDist = true;
			private boolean done = false;
			private StringBuilder upgradeMessage = new StringBuilder();
			UpgradeItem upgrade;

			@Override
			public void startElement(String uri, String name, String qName,
					Attributes atts) {
				if (done)
					return;

				// check that all elements adhere to requirements for upgrade
				if (name.equals(tagPlatform)) {
					String platform = getSafeAtt(atts, attName);
					// A platform element without a name attribute, or named android, keeps items
					// inside it eligible. endElement resets the flag to true when the element
					// closes.
					if (platform.length() > 0 && !platform.equals(ANDROID))
						isAndroidPlatform = false;
					else
						isAndroidPlatform = true;
				} else if (isAndroidPlatform) {
					if (name.equals(tagDist)) {
						String dist = getSafeAtt(atts, attName);
						// A dist with no name leaves the flag as it is, while a name different
						// from the configured distribution excludes the items inside until the
						// dist element closes.
						if (dist.length() > 0
								&& !dist.equals(Configuration.getDistribution()))
							isCorrectDist = false;
					} else if (isCorrectDist && name.equals(tagUpgradeItem)) {
						String lang = getSafeAtt(atts, attLang);
						String tablet = getSafeAtt(atts, attTablet);
						String minverstr = getSafeAtt(atts, attMinVer);
						String tover = getSafeAtt(atts, attToVer);
						String acct = getSafeAtt(atts, attAccount);

						// no language given or language matches
						if (lang.length() <= 0
								|| lang.equals(Configuration.getLanguage())) {
							// don't process this item if user is not a tablet
							// and it's tablet only
							if (tablet.length() <= 0
									|| !tablet.equals("true")
									|| Configuration.isTabletLayout()) {
								// don't process if version is less than min
								// version
								if (minverstr.length() <= 0
										|| currentVersionComparator(minverstr) >= 0) {
									// don't process if version has already
									// reached target version
									if (tover.length() <= 0
											|| currentVersionComparator(tover) < 0) {
										// process if account is not specified,
										// or matches current account
										if (acct.length() > 0) {
											// Each comma-separated entry is compared whole against
											// the current user, ignoring case. If none matches,
											// the item is skipped and upgrade stays as it was.
											boolean process = false;
											String accts[] = acct.split(",");
											for (String e : accts) {
												if (e.toLowerCase()
														.equals(AppSettings
																.getInstance()
																.getUser()
																.toLowerCase())) {
													process = true;
													break;
												}
											}

											if (!process)
												return;
										}

										Diagnostics
												.i(TAG,
														"valid upgrade found!");
										// Message text is restarted here, so characters() only
										// collects text from within this item onward.
										upgradeMessage = new StringBuilder();
										// A newly matched item gets a fresh count of three apk
										// download tries before isUpgradeNagTime falls back to the
										// link.
										resetApkDownloadAttempts();

										// upgrade item is valid, handle level
										upgrade = new UpgradeItem();
										String level = getSafeAtt(atts,
												attLevel);
										String link = getSafeAtt(atts,
												attLinkAtt);
										String apk = getSafeAtt(atts,attApkAtt);

										// Level is matched case-insensitively. For example,
										// "required" or "Required" gives REQUIRED, and a missing
										// or any other value gives OPTIONAL.
										if (level.length() > 0
												&& level.toUpperCase()
														.equals("REQUIRED")) {
											upgrade.upgradeType = "REQUIRED";
										} else {
											upgrade.upgradeType = "OPTIONAL";
										}
										// A non-empty upgradeApk makes this an apk download (see
										// isApkDownload). An empty one leaves only the browser
										// link.
										upgrade.upgradeDownloadLink = apk;
										upgrade.upgradeLink = link;
										// The target version comes from toVersion and is empty
										// when that attribute is absent. It is later used by
										// isCurrentUpgradeComplete and for the apk file name.
										upgrade.upgradeVersion = tover;
									}
								}
							}
						}
					}
				}
			}

			/**
			 * Turns a missing attribute into an empty string, so callers can test length() instead
			 * of null.
			 */
			private String getSafeAtt(Attributes atts, String att) {
				String ret = atts.getValue(att);
				if (ret == null)
					ret = "";
				return ret;
			}

			@Override
			public void endElement(String uri, String name, String qName)
					throws SAXException {
				if (done)
					return;

				// Only the first valid item reaches here with upgrade set. done then stops all
				// further start and end handling for the rest of the document.
				if (name.equals(tagUpgradeItem) && upgrade != null) {
					// made it all the way here, add upgrade to manager
					if (upgradeMessage != null)
						upgrade.upgradeMessage = upgradeMessage.toString();
					
					// Writes to the outer manager's item field. When the in-memory item already
					// equals the parsed one, the stored copy, including its downloaded flag, is
					// kept and no new download starts.
					if(item == null || !item.equals(upgrade)) {
						item = upgrade;
						item.save();	
						// Runs synchronously on the request thread, so the check thread stays busy
						// until the apk download finishes or fails.
						downloadApk();
					}					
					
					done = true;
				} else if (name.equals(tagPlatform)) {
					isAndroidPlatform = true;
				} else if (name.equals(tagDist)) {
					isCorrectDist = true;
				} else if (name.equals(tagUpgradeList) && upgrade == null) {
					Diagnostics.i(TAG_REQUEST,
							"Upgrade check completed, no upgrades for me");
					if (upgradeExists()) {
						// no upgrades so we can clear the current one
						getUpgradeItem().clear();
					}
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Appends text while an item is being built, so text from nested elements is
				// included in the message.
				if (upgrade != null)
					upgradeMessage.append(ch, start, length);
			}
		}
	}

	public static boolean upgradeExists() {
		SharedPreferences settings = Configuration.getApplicationContext()
				.getSharedPreferences(PREFS_NAME, 0);
		// Uses the same key as the type constant. clear() writes an empty string there, which
		// makes this return false.
		String type = settings.getString("type", "");
		return type.length() > 0;
	}

	public UpgradeItem getUpgradeItem() {

		// Loads lazily from preferences. It returns null when nothing is stored or after clear()
		// has nulled the field.
		if (item == null && upgradeExists()) {
			item = new UpgradeItem();
		}

		return item;
	}

	public boolean isUpgradeNagTime() {

		// check if upgrade level is required or has not been nagged today
		if (isCurrentUpgradeComplete())
			return false;

		if (upgradeExists()) {
			// if this is a native app, check if the apk is downloaded first and kick off the
			// download if not
			if (item.isApkDownload() && !item.apkDownloaded) {
				// After three or more counted attempts, and only if a browser link exists, the apk
				// link is blanked and saved. From then on the upgrade is treated as link-only and
				// nagging proceeds.
				if(getApkDownloadAttempts() >= 3 && item.getUpgradeLink().length() != 0) {
					Diagnostics.w(TAG, "max attempts to download apk reached, switching to link upgrade");
					item.upgradeDownloadLink = "";
					item.save();
				}
				else {
					//attempt to download apk in background
					Runnable r = new Runnable() {
		
						@Override
						public void run() {
							downloadApk();
						}		
					};
					// Each nag check while the apk is missing can start another download thread.
					// downloadApk is synchronized, so these runs happen one at a time.
					Thread t = new Thread(r, "Download apk");
					t.start();
					
					//no nag till apk is downloaded
					return false;
				}
			}
			
			// upgrade exists
			if (getUpgradeItem().isRequiredUpgrade())
				return true;

			// nag once per day
			boolean upgradenag = false;
			SharedPreferences settings = Configuration.getApplicationContext()
					.getSharedPreferences(PREFS_NAME, 0);
			long time = settings.getLong(last_upgrade_nag, 0);
			Date checked = new Date(time);

			// An optional upgrade nags at most once per day. The time is stored only when a nag is
			// returned, so the next true comes on a later day by Utils.isToday.
			if (time == 0 || !Utils.isToday(checked)) {
				upgradenag = true;
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(last_upgrade_nag, new Date().getTime());
				editor.commit();
			}

			if (upgradenag)
				return true;
		}

		// default to no
		return false;
	}

	public boolean isUpgradeCheckTime() {

		// no check while a pending upgrade exists or its apk is still missing
		if (upgradeExists()) {
			// Also clears a completed upgrade, after which a new check is allowed.
			if(isCurrentUpgradeComplete())
				return false;
			
			// While a pending upgrade's apk is not yet downloaded, no new check is made. The
			// download is driven from isUpgradeNagTime instead.
			if(getUpgradeItem().isApkDownload() && !item.apkDownloaded) 
				return false;
		}
			
		
		// no upgrade so we should check
		SharedPreferences settings = Configuration.getApplicationContext()
				.getSharedPreferences(PREFS_NAME, 0);
		long time = settings.getLong(last_upgrade_check, 0);
		Date checked = new Date(time);

		// check at most once per day
		return time == 0 || !Utils.isToday(checked);
	}

	private void setUpgradeCheckedTime() {
		SharedPreferences settings = Configuration.getApplicationContext()
				.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(last_upgrade_check, new Date().getTime());
		editor.commit();
	}
	
	private void resetApkDownloadAttempts() {
		SharedPreferences settings = Configuration
				.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(apk_download_attempts, 0);
		editor.commit();
	}
	

	/**
	 * Read-then-write without locking. It is called from the synchronized downloadApk, so those
	 * callers do not interleave.
	 */
	private void bumpApkDownloadAttempts() {
		SharedPreferences settings = Configuration
				.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		int attempts = settings.getInt(apk_download_attempts, 0);
		editor.putInt(apk_download_attempts, attempts + 1);
		editor.commit();
	}
	
	private int getApkDownloadAttempts() {
		SharedPreferences settings = Configuration
				.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt(apk_download_attempts, 0);
	}

	private boolean isCurrentUpgradeComplete() {
		UpgradeItem upgrade = getUpgradeItem();
		// No stored upgrade counts as complete, so callers treat it as nothing to do.
		if (upgrade == null)
			return true;
		
		// if current version has reached the upgrade version, clear upgrade item
		if (currentVersionComparator(upgrade.upgradeVersion) >= 0) {
			upgrade.clear();
			return true;
		}
		
		return false;
	}
	
	public void clearUpgrade() {
		if(upgradeExists()) getUpgradeItem().clear();
	}

	public void performUpgrade(Activity host) {
		
		// If this returns false, getUpgradeItem returned a stored item, so item below is non-null.
		if(isCurrentUpgradeComplete()) return;
		
		UpgradeItem item = getUpgradeItem();
		
		//if we have the apk downloaded, install it and finish app
		if (item != null && item.isApkDownloaded()) {

			try {			
				Intent promptInstall = new Intent(Intent.ACTION_VIEW);
				// The path plus the version-based file name must match what downloadApk wrote. If
				// the file is missing, control falls through to the browser link.
				File apkfile = new File(item.getApkDownloadPath()
						+ item.getApkDownloadFileName());
				if (apkfile.exists()) {
					promptInstall.setDataAndType(Uri.fromFile(apkfile),
							"application/vnd.android.package-archive");
					Context c = Configuration.getActivityContext();
					// Without an activity context, the application context needs
					// FLAG_ACTIVITY_NEW_TASK to start an activity.
					if(c == null ) {
						c = Configuration.getApplicationContext();
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					c.startActivity(promptInstall);

					// finish this activity
					try {
						// Finishes both the host and the configured activity. A null or
						// non-Activity context throws in the cast, which is only logged.
						host.finish();
						((Activity) Configuration.getActivityContext())
								.finish();
					} catch (Exception exc) {
						Diagnostics.w(TAG, exc);
					}

					return;
				}
			} catch (Exception exc) {
				Diagnostics.e(TAG, exc);
			}
		}

		// apk was not downloaded so do it via browser
		String url = item.getUpgradeLink();
		if (url.length() > 0) {
			// Opens the link through the configured activity context. It uses the item field,
			// which here holds the same loaded item.
			upgradeViaBrowser();
			try {
				host.finish();
				((Activity) Configuration.getActivityContext()).finish();
			} catch (Exception exc) {
				Diagnostics.w(TAG, exc);
			}
		} else {
			// Reached when the apk path failed and no link is stored, so nothing is launched.
			Diagnostics.e(TAG, "No upgrade to perform!");
		}
	}

	private void upgradeViaBrowser() {
		try {
			if (item != null) {
				String url = item.getUpgradeLink();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				Configuration.getActivityContext().startActivity(i);
			}
		} catch (Exception exc) {
			Diagnostics.e(TAG, exc);
		}
	}

	/**
	 * Synchronized on the manager, so the request thread and the nag-triggered threads never write
	 * the same apk file at once.
	 */
	private synchronized void downloadApk() {
		if (!upgradeExists())
			return;
		
		if (getUpgradeItem().isApkDownloaded())
			return;
		
		// The attempt is counted before the link is checked and before connecting, so every call
		// that gets this far counts toward the limit of three, even if it fails.
		bumpApkDownloadAttempts();
		
		UpgradeItem upgrade = getUpgradeItem();
		String downloadFile = upgrade.getUpgradeDownloadLink();
		Diagnostics.d(TAG, downloadFile);
		
		if(downloadFile.length() == 0) return;
		
		URL url;
		HttpURLConnection c = null;
		InputStream in = null;
		FileOutputStream fs = null;
		File apkfile = null;

		try {
			url = new URL(downloadFile);
			Diagnostics.v(TAG, "upgrade will be saved to "
					+ upgrade.getApkDownloadPath()
					+ upgrade.getApkDownloadFileName());

			apkfile = new File(upgrade.getApkDownloadPath()
					+ upgrade.getApkDownloadFileName());
			// Any partial file from an earlier attempt is removed first, so a file is written only
			// after an OK response.
			if (apkfile.exists())
				apkfile.delete();
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.setRequestProperty("Content-Type",
					"application/vnd.android.package-archive");
			c.connect();

			// A non-200 response leaves apkDownloaded false and the attempt counted.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;

			fs = new FileOutputStream(apkfile);

			in = null;
			int len = 8192;
			byte[] buffer = null;
			in = c.getInputStream();

			// save the download apk
			while (len != -1) {
				// read returns -1 at end of stream, which ends the loop. A read of 0 bytes writes
				// nothing and continues.
				len = 8192;
				buffer = new byte[len];
				len = in.read(buffer, 0, len);
				if (len > 0)
					fs.write(buffer, 0, len);
			}

			// Reached only after the whole stream was copied without an exception. It persists
			// downloaded=true and resets the attempt count.
			upgrade.setDownloadedApk(true);
			resetApkDownloadAttempts();
		} catch (Exception exc) {
			Diagnostics.e(TAG, exc);
		} finally {
			try {
				if (fs != null) {
					fs.close();
					Diagnostics.v(TAG, "saved apk size " + apkfile.length());
				}
				if (in != null)
					in.close();
				if (c != null)
					c.disconnect();
			} catch (Exception exc) {
				Diagnostics.e(TAG, exc);
			}
		}
	}

	/**
	 * Holds one upgrade's fields, and they map one-to-one to keys in PREFS_NAME. save and load
	 * move all six fields, and clear empties them and deletes the apk.
	 */
	public class UpgradeItem {
		private static final String download_link = "dlink";
		private static final String link = "link";
		private static final String message = "message";
		private static final String version = "version";
		private static final String downloaded = "downloaded";

		private String upgradeType = "";
		private String upgradeDownloadLink = "";
		private String upgradeLink = "";
		private String upgradeMessage = "";
		private String upgradeVersion = "";
		private boolean apkDownloaded = false;

		public UpgradeItem() {
			// Starts from the stored upgrade when one exists, so any field a caller does not
			// reassign keeps its stored value. Otherwise all fields start empty and apkDownloaded
			// starts false.
			if (UpgradeManager.upgradeExists()) {
				load();
			}
		}

		public boolean isApkDownloaded() {
			return apkDownloaded;
		}

		/**
		 * Persists all fields immediately, not just the flag.
		 */
		public void setDownloadedApk(boolean apkFileIsDownloaded) {
			apkDownloaded = apkFileIsDownloaded;
			save();
		}

		public void load() {
			SharedPreferences settings = Configuration
					.getApplicationContext().getSharedPreferences(PREFS_NAME,
							0);
			upgradeType = settings.getString(type,
					UpgradeManager.UpgradeItem.this.
					OPTIONAL);
			upgradeDownloadLink = settings.getString(download_link, "");
			upgradeLink = settings.getString(link, "");
			upgradeMessage = settings.getString(message, "");
			upgradeVersion = settings.getString(version, "");
			apkDownloaded = settings.getBoolean(downloaded, false);
		}

		private void clear() {
			SharedPreferences settings = Configuration
					.getApplicationContext().getSharedPreferences(PREFS_NAME,
							0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(type, "");
			editor.putString(download_link, "");
			editor.putString(link, "");
			editor.putString(message, "");
			editor.putString(version, "");
			editor.putBoolean(downloaded, false);
			editor.commit();

			// Deletes the file named from this item's version before the fields could change, so
			// the name matches the one that was downloaded.
			File apkFile = new File(getApkDownloadPath() + getApkDownloadFileName());
			if(apkFile.exists()) {
				apkFile.delete();
			}
			
			// Nulls the outer manager's field, so getUpgradeItem returns null until a new upgrade
			// is saved.
			item = null;
		}

		public void save() {
			Diagnostics.w(TAG, "saving " + upgradeType
					+ " upgrade with message:" + upgradeMessage);
			SharedPreferences settings = Configuration
					.getApplicationContext().getSharedPreferences(PREFS_NAME,
							0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(type, upgradeType);
			editor.putString(download_link, upgradeDownloadLink);
			editor.putString(link, upgradeLink);
			editor.putString(message, upgradeMessage);
			editor.putString(version, upgradeVersion);
			editor.putBoolean(downloaded, apkDownloaded);
			editor.commit();
		}

		public String getApkDownloadPath() {
			return Configuration.getSDCardRoot()
							+ Configuration.sdlocation();
		}

		/**
		 * Dots in the version become underscores, so version 2.3.1 gives upgrade_2_3_1.apk.
		 */
		public String getApkDownloadFileName() {
			return "upgrade_"
					+ upgradeVersion.replaceAll("\\.", "_")
					+ ".apk";
		}

		private static final String OPTIONAL = "OPTIONAL";
		private static final String REQUIRED = "REQUIRED";

		public boolean isOptionalUpgrade() {
			return upgradeType.equals(OPTIONAL);
		}

		public boolean isRequiredUpgrade() {
			return upgradeType.equals(REQUIRED);
		}

		/**
		 * An upgrade counts as an apk download only while its download link is non-empty.
		 * isUpgradeNagTime blanks it after too many failures.
		 */
		public boolean isApkDownload() {
			return getUpgradeDownloadLink().length() > 0;
		}

		public String getUpgradeType() {
			return upgradeType == null ? "" : upgradeType;
		}

		public String getUpgradeDownloadLink() {
			return upgradeDownloadLink == null ? "" : upgradeDownloadLink;
		}

		public String getUpgradeLink() {
			return upgradeLink == null ? "" : upgradeLink;
		}

		public String getUpgradeMessage() {
			return upgradeMessage == null ? "" : upgradeMessage;
		}

		public String getUpgradeVersion() {
			return upgradeVersion == null ? "" : upgradeVersion;
		}

		public boolean equals(Object item) {
			if (item instanceof UpgradeItem) {
				UpgradeItem u = (UpgradeItem) item;
				// Compares the five string fields but not apkDownloaded. Two items that differ
				// only in download state are equal, which is what keeps an already downloaded item
				// in place when the same upgrade is parsed again.
				return (u.upgradeDownloadLink.equals(upgradeDownloadLink)
						&& u.upgradeLink.equals(upgradeLink)
						&& u.upgradeMessage.equals(upgradeMessage)
						&& u.upgradeType.equals(upgradeType) && u.upgradeVersion
						.equals(upgradeVersion));
			}

			return false;
		}
	}
}
