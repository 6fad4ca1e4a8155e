/*
 * Sets up a timed auto-upgrade service when a "Server Started" message arrives, after reading its
 * settings and checking that the installed update manager is recent enough and that no failover or
 * HA mode is active. validate must run before the timer, because it rewrites the shared static
 * props into the units and ranges the timer reads. Each timer run asks a provider for patches and
 * picks a route from the current product version to the newest one. It then downloads each patch
 * and checks it by SHA-512 checksum and signature, may hot-swap the patches, stores their metadata
 * and schedules installer and reminder tasks. Each outcome is published as a PatchStatus on
 * AutoUpgradeTopic, and runs are serialised through a single-permit semaphore.
 */
package com.zoho.autoupgrade;

import com.adventnet.mfw.ServerFailureException;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.tools.PatchUpdaterUtil;
import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.tanukisoftware.wrapper.WrapperManager;

public class AutoUpgrade implements MessageListener 
{
	/**
	 * Root directory under which the update manager jar is read from lib and patches are kept in
	 * the patches folder.
	 */
	private final String home_dir = AppResources.SERVER_HOME;
	
	/**
	 * Topic used both for publishing every PatchStatus and for subscribing the optional configured
	 * status listener.
	 */
	public static final String AUTO_UPGRADE_LISTENER = "AutoUpgradeTopic";
	
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");
	
	/**
	 * Static and shared by all instances: loaded on each "Server Started" message, normalised by
	 * validate, then read by every timer run.
	 */
	private static Properties props;
	
	private PatchInfoProvider patchInfoProvider;
	
	private PatchInfoValidator patchInfoValidator;
	
	private PatchInstallerTask patchInstallerTask;
	
	private RemainderTask patchRemainderTask;
	
    /**
     * One permit, so a timer run blocks until any other holder releases it; package visibility
     * lets other code in the package take the same permit.
     */
    final static Semaphore SEMAPHORE = new Semaphore(1);
    
	@Override
	public void onMessage(Object msg) 
	{
		// Messages that are not Properties are ignored.
		if(msg instanceof Properties)
		{
			Properties properties = (Properties) msg;
			
			if(properties.getProperty("message").equals("Server Started")) 
			{
				props = AutoUpgradeUtil.getProperties();
				
				// validate either returns false, which skips init and the timer entirely, or
				// throws for a bad time unit or non-numeric setting.
				if(validate())
				{
					init();
					
					Timer timer = new Timer("AutoUpgrade");
					
					// The first run is after 120000 ms. The period is SchedulePeriodicity, which
					// validate has already turned into milliseconds, e.g. "hours" with 6 becomes
					// 21600000.
					timer.schedule(new AutoUpgradeTimer(), TimeUnit.MINUTES.toMillis(2), Long.valueOf(props.getProperty("SchedulePeriodicity")));
				}
				else
				{
					LOGGER.log(Level.INFO, "disabling autoUpgrade Service");
				}
			}
		}
	}
	
	/**
	 * Returns false to disable auto upgrade quietly. It throws IllegalArgumentException when
	 * ScheduleTimeUnit is missing or is not "minutes" or "hours", and NumberFormatException for non-numeric
	 * values. Numeric settings are clamped and written back into props.
	 */
	private boolean validate()
	{
		// A missing attribute or unreadable jar yields 0, which disables the service here.
		int version = getUpdateManagerVersion();
		
		if(version < 2021)
		{
			LOGGER.log(Level.WARNING, "AutoUpgrade work only with Update Manager version 2021 and above");
			
			return false;
		}
		
		// init loads this class unconditionally, so without it the service is turned off instead
		// of failing later.
		if(props.getProperty("PatchInfoProvider") == null || props.getProperty("PatchInfoProvider").isEmpty())
		{
			return false;
		}
		
        try 
        {
        	// An exception from any of these checks also disables the service rather than stopping
        	// startup.
        	if(FOS.isEnabled() || HAHelper.isHAEnabled() || HAHelper.isDataBaseHAEnabled())
        	{
        		LOGGER.log(Level.WARNING, "AutoUpgrade wont work with HA");
        		
        		return false;
        	}
		} 
        catch (Exception exec) 
        {
			return false;
		}

		String scheduleTimeUnit = props.getProperty("ScheduleTimeUnit");
		
		if(scheduleTimeUnit == null || scheduleTimeUnit.isEmpty())
		{
			throw new IllegalArgumentException("ScheduleTimeUnit property not specified");
		}
		
		if (scheduleTimeUnit.isEmpty()) {
			throw new IllegalArgumentException("Value not specified for property ScheduleTimeUnit");
		}
		
		// Ends up in milliseconds and replaces the configured value, so later readers never see
		// the raw number and unit.
		long succesiveTaskExecutionTime = 0L;
		
		if(props.getProperty("SchedulePeriodicity") != null)
		{
			long schedulePeriodicity = Long.parseLong(props.getProperty("SchedulePeriodicity"));
			
			// Minutes are kept in 1..1440, anything else becomes 1440, e.g. 0 becomes 1440 and
			// then 86400000 ms.
			if (scheduleTimeUnit.equals("minutes")) 
			{
				if (schedulePeriodicity <= 0 || schedulePeriodicity > 1440) 
				{
					schedulePeriodicity = 1440;
					LOGGER.log(Level.INFO, "schedulePeriodicity should be defined between 1 and 1440 minutes , taking 60 minutes as default");
				}
				succesiveTaskExecutionTime = TimeUnit.MINUTES.toMillis(schedulePeriodicity);
			} 
			// Hours are kept in 1..24, anything else becomes 24, e.g. 30 becomes 24 and then
			// 86400000 ms.
			if (scheduleTimeUnit.equals("hours")) 
			{
				if (schedulePeriodicity <= 0 || schedulePeriodicity > 24) 
				{
					schedulePeriodicity = 24;
					LOGGER.log(Level.INFO, "schedulePeriodicity should be defined between 1 and 24 minutes , taking 1 hour as default");
				}
				succesiveTaskExecutionTime = TimeUnit.HOURS.toMillis(schedulePeriodicity);
			}
			// This unit check only happens when SchedulePeriodicity is set; without it any
			// non-empty unit passes and the 24-hour default applies.
			if (!scheduleTimeUnit.equals("minutes") && !scheduleTimeUnit.equals("hours")) 
			{
				throw new IllegalArgumentException("Value should be specified in either minutes/hours");
			}
		}
		else
		{
			// The default is 24 hours whatever the configured unit.
			LOGGER.log(Level.INFO, "schedulePeriodicity not defined , taking default value as 24 hours ");
			succesiveTaskExecutionTime = TimeUnit.HOURS.toMillis(24);
		}
		props.setProperty("SchedulePeriodicity", String.valueOf(succesiveTaskExecutionTime));
		
		// Kept in 1..10, otherwise 10, e.g. 15 becomes 10. The timer compares its consecutive
		// failure count against this value.
		int thresholdLimit = Integer.parseInt((String)props.getOrDefault("AutoUpgradeThreshold", "10"));
		
		if(thresholdLimit <= 0 || thresholdLimit > 10) 
		{
			thresholdLimit = 10;
			LOGGER.log(Level.INFO, "product consecutive failure threshold should not be greater than 10, taking default value as 10");
		}
		props.setProperty("AutoUpgradeThreshold", String.valueOf(thresholdLimit));
		
		// Kept in 1..5, otherwise 2. It is passed to every download call in a run.
		int patchRetryDownloadCount = Integer.parseInt((String)props.getOrDefault("PatchRetryDownloadCount", "2"));
		
		if(patchRetryDownloadCount <= 0 || patchRetryDownloadCount > 5) 
		{
			LOGGER.log(Level.INFO, "patch retry-download count should not be greater than 5, taking default value as 2");
			patchRetryDownloadCount = 2;
		}
		props.setProperty("PatchRetryDownloadCount", String.valueOf(patchRetryDownloadCount));
		
		// Kept in 1..5, otherwise 2. It sets how many re-downloads a checksum mismatch may trigger
		// per patch.
		int patchRetryValidityCount = Integer.parseInt((String)props.getOrDefault("PatchRetryValidateCount", "2"));
		
		if(patchRetryValidityCount <= 0 || patchRetryValidityCount > 5) 
		{
			LOGGER.log(Level.INFO, "patch validate count should not be greater than 5, taking default value as 2");
			patchRetryValidityCount = 2;
		}
		props.setProperty("PatchRetryValidateCount", String.valueOf(patchRetryValidityCount));
		
		// Minutes in 1..60, otherwise 60. The timer turns it into milliseconds and uses it as the
		// gap between the reminder and the installation.
		long remainderTaskPeriodicity = Long.parseLong((String)props.getOrDefault("RemainderTaskPeriodicity", "20"));
		
		if(remainderTaskPeriodicity <= 0 || remainderTaskPeriodicity > 60) 
		{
			LOGGER.log(Level.INFO, "remainderPeriodicity should be defined between 1 and 60 minute, taking default value as 60 minutes");
			remainderTaskPeriodicity = 60L;
		}
		props.setProperty("RemainderTaskPeriodicity", String.valueOf(remainderTaskPeriodicity));
		
		return true;
	}
	
	/**
	 * Reads the UpdateManager-Version attribute from the installer jar's manifest. An IOException
	 * or an absent attribute returns 0, while a non-numeric value throws NumberFormatException out
	 * of validate.
	 */
	private int getUpdateManagerVersion()
	{	
		String sourceJARFile = home_dir + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar";
		
		try(JarInputStream jarStream = new JarInputStream(new FileInputStream(sourceJARFile)))
		{
			Manifest mf = jarStream.getManifest();
			
			Attributes attributes = mf.getMainAttributes();
			
			String umVersion = attributes.getValue("UpdateManager-Version");
			
		    return umVersion != null ?  Integer.parseInt(umVersion) : 0;
		} 
		catch(IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	    
	    return 0;
	}
	
	/**
	 * Instantiates the configured classes through the context class loader using public
	 * no-argument constructors. Any failure, including a wrong type, is wrapped into
	 * ServerFailureException 10019. Validator, reminder and installer stay null when not
	 * configured, and the timer handles null for each.
	 */
	private void init() 
	{
		try 
		{
			String listenerClass = props.getProperty("PatchStatusListener");
			
			if(listenerClass != null && !listenerClass.isEmpty())
			{
				MessageListener listener = (MessageListener) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).getDeclaredConstructor().newInstance();
				
				// The listener is subscribed to the same topic publish uses, so it receives every
				// PatchStatus of each run.
				Messenger.subscribe(AutoUpgrade.AUTO_UPGRADE_LISTENER, listener, true, null);
			}
			
			String patchInfoProviderClass = props.getProperty("PatchInfoProvider");
			
			this.patchInfoProvider = (PatchInfoProvider) Thread.currentThread().getContextClassLoader().loadClass(patchInfoProviderClass).getDeclaredConstructor().newInstance();
			
			String patchInfoValidatorClass = props.getProperty("PatchInfoValidator");
			
			if(patchInfoValidatorClass != null && !patchInfoValidatorClass.isEmpty())
			{
				this.patchInfoValidator = (PatchInfoValidator) Thread.currentThread().getContextClassLoader().loadClass(patchInfoValidatorClass).getDeclaredConstructor().newInstance();
			}
			
			String patchRemainderClass = props.getProperty("PatchRemainder");
			
			if(patchRemainderClass != null && !patchRemainderClass.isEmpty())
			{
				Object instance = Thread.currentThread().getContextClassLoader().loadClass(patchRemainderClass).getDeclaredConstructor().newInstance();
				
				// Checked explicitly so a wrong class fails with a message naming the property.
				if(!(instance instanceof RemainderTask))
				{
					throw new IllegalArgumentException("the className specified in the property PatchRemainder must be an instance of com.zoho.autoUpgrade.PatchRemainder");
				}
				else
				{
					this.patchRemainderTask = (RemainderTask) instance;
				}
			}
			
			String patchInstallerTaskClass = props.getProperty("PatchInstaller");
			
			if(patchInstallerTaskClass != null && !patchInstallerTaskClass.isEmpty())
			{
				Object instance = Thread.currentThread().getContextClassLoader().loadClass(patchInstallerTaskClass).getDeclaredConstructor().newInstance();
				
				if(!(instance instanceof PatchInstallerTask))
				{
					throw new IllegalArgumentException("the className specified in the property PatchInstaller must be an instance of com.zoho.autoUpgrade.PatchInstallerTask");
				}
				else
				{
					this.patchInstallerTask = (PatchInstallerTask) instance;
				}
			}
			
		} 
		catch (Exception e) 
		{
			throw new ServerFailureException(10019, e.getMessage(), e);
		}
	}
	
	/**
	 * An exception from publishing propagates into the run's catch and is counted as a failed run.
	 */
	private void publish(PatchStatus patchStatus) throws Exception
	{
		Messenger.publish(AutoUpgrade.AUTO_UPGRADE_LISTENER, patchStatus);
	}
	
	final class AutoUpgradeTimer extends TimerTask
	{
		/**
		 * Failed runs in a row, kept between runs. Any run that does not fail sets it back to 0.
		 */
		private int failedRuns = 0;
		
		@Override
		public void run() 
		{
			// Read on every run from the normalised props, so it is always within 1..10.
			int thresholdLimit = Integer.parseInt((String)props.get("AutoUpgradeThreshold"));
			
			// Kept so the catch block can continue the count from the previous run.
			int failedRunsBefore = failedRuns;
			
			failedRuns = 0;
			
			try
			{
				try 
				{
					// An interrupt while waiting goes to the catch and counts as a failure.
					SEMAPHORE.acquire();
					
					// patches.au holds the stored patch metadata; its parent directory is where
					// the .ppm files are downloaded.
					File patchesFile = new File(home_dir + File.separator + "patches" + File.separator + "patches.au");
					
					File[] patchFiles = new File(patchesFile.getParent()).listFiles();
					
					if(patchFiles != null)
					{	
						List<String> ppmFilesList = Arrays.asList(patchFiles).stream().map(File::getName)
								                                                      .filter(str -> str.endsWith(".ppm"))
								                                                      .collect(Collectors.toList());
						
						// The pending-restart check needs both .ppm files on disk and a non-empty
						// metadata file.
						if(!ppmFilesList.isEmpty() && patchesFile.exists() && patchesFile.length() > 0)
						{
							List<PatchInfo> metaPatchInfoList = AutoUpgradeUtil.readPatchMetaInfo(patchesFile);
							
							// A patch marked hot-swapped whose .ppm is still present means a
							// restart is awaited, so the run stops here; this return is not
							// counted as a failure.
							if(metaPatchInfoList.stream().anyMatch(patch -> patch.isHotswapped() && ppmFilesList.contains(patch.getFileName())))
							{
								PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PENDING_PATCH_INSTALLATION);
								
								patchStatus.setMessage("please restart to apply hotswapped ppm before looking for new upgrades");
								
								publish(patchStatus);
								
								return;
							}
						}
					}
					
					List<PatchInfo> patchInfoList = patchInfoProvider.getPatchesToApply();
					
					// An empty list publishes UP_TO_DATE and ends the run without counting a
					// failure.
					if(patchInfoList.isEmpty())
					{
						PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.UP_TO_DATE);
						
						patchStatus.setMessage("No Upgrades available at a moment, Product is in latest version only");
						
						publish(patchStatus);
						
						return;
					}
					
					// The list is validated both before and after the optional validator, since
					// the validator may return a different list.
					AutoUpgradeUtil.validatePatches(patchInfoList);
					
					if(patchInfoValidator != null)
					{
						patchInfoList = patchInfoValidator.getValidPatches(patchInfoList);
						
						AutoUpgradeUtil.validatePatches(patchInfoList);
					}
					
					Component component = VersioningService.getInstance().getComponent(AutoUpgradeUtil.getProductName());
					
					String baseVersion = component.version();
					
					// The component serves as the version comparator. If the list is empty here,
					// get() throws NoSuchElementException and the run counts as failed.
					String latestVersion = patchInfoList.stream().map(PatchInfo::getPatchVersion).max(component).get();
					
					 ShortestPath sp = new ShortestPath(patchInfoList, baseVersion, latestVersion, component);
				     
					 // Replaces the candidate list with only the patches on the route from
					 // baseVersion to latestVersion.
					 patchInfoList = sp.getShortestPath();
					 
					 // No route publishes NO_PATCH_ROUTE_TO_LATEST and ends the run without
					 // counting a failure.
					 if(patchInfoList.isEmpty())
					 {
						 PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.NO_PATCH_ROUTE_TO_LATEST);
						
						 patchStatus.setPatchInfoList(patchInfoList);
						 
						 patchStatus.setMessage("No shortest path from baseversion ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion));
							
						 publish(patchStatus);
						 
						 return;
					 }
					 else
					 {
						 PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.SHORTEST_PATH);
						 
						 patchStatus.setPatchInfoList(patchInfoList);
						 
						 patchStatus.setMessage("shortest path from baseversion ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion).concat(" is available"));
						 
						 publish(patchStatus);
					 }
					 
					 int patchRetryDownloadCount = Integer.parseInt((String)props.get("PatchRetryDownloadCount"));
					 
					 try
					 {
						 // An IOException here is turned into AutoUpgradeException, so the catch
						 // counts the run as failed.
						 AutoUpgradeUtil.downloadPatches(patchInfoList, patchRetryDownloadCount);
						 
						 PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PATCH_DOWNLOADED);
						
						 patchStatus.setMessage("Patch(s) are downloaded and ready to install");
						 
						 publish(patchStatus);
					 }
					 catch(IOException io)
					 {
						 throw new AutoUpgradeException(AutoUpgradeException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, io.getMessage());
					 }
					 
					 int patchRetryValidityCount = Integer.parseInt((String)props.get("PatchRetryValidateCount"));

					 // Each patch must pass the checksum loop and then the signature check against
					 // its signer thumbprint; the first patch that fails ends the whole run.
					 for(PatchInfo patch : patchInfoList)
					 {
					 	// The attempt count starts afresh for each patch.
					 	int retryValidityCount = patchRetryValidityCount;
					 	
						String downloadLocation = home_dir + File.separator + "patches" + File.separator + patch.getFileName();
						
						File file = new File(downloadLocation);
						
						// Each mismatch uses up one attempt, deletes the file and downloads it
						// again. A match publishes a status and leaves the loop. For example,
						// with a count of 2 there are at most two re-downloads, and the last one
						// is checked too. A mismatch with no attempt left fails the patch with 10003.
						while(retryValidityCount >= 0) 
						{
							String fileCheckSum = AutoUpgradeUtil.getSHA512Checksum(file);
							
							if(!fileCheckSum.equals(patch.getCheckSum())) 
							{
								retryValidityCount = retryValidityCount - 1;
								
								if(retryValidityCount < 0)
								{
									break;
								}
								
								LOGGER.log(Level.INFO, "deleting a file {0}", file);
								
								FileUtils.deleteFile(file);
								
								try 
								{
									AutoUpgradeUtil.downloadPatches(Collections.singletonList(patch), patchRetryDownloadCount);
								} 
								catch (IOException io) 
								{
									throw new AutoUpgradeException(AutoUpgradeException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, io.getMessage());
								}
								
							}
							else 
							{
								PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.CHECKSUM_VALIDATED);
								
								patchStatus.setMessage("checksum verified for the patch : " + file.getCanonicalPath());
								
								publish(patchStatus);
								
								break;
							}
						}
						// Only negative when the last allowed check still mismatched, since a
						// match breaks out with the count at zero or more.
						if(retryValidityCount < 0) 
						{
							throw new AutoUpgradeException(AutoUpgradeException.CHECKSUM_VALIDATION_FAILED, "checksum validation failed for the patch" + file.getCanonicalPath());
						}
						else
						{
							if(!PatchIntegrityVerifier.verifyPatch(file.getCanonicalPath(), patch.getSignerThumbprint()))
							{
								throw new AutoUpgradeException(AutoUpgradeException.PATCH_INTEGRITY_VALIDATION_FAILED, "Integrity validation failed for the patch " + file.getCanonicalPath());
							}
							else
							{
								PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PATCH_INTEGRITY_VERIFIED);
								
								patchStatus.setMessage("patch integrity validation passed for the patch : " + file.getCanonicalPath());
								
								publish(patchStatus);
							}
						}
					}
					
					String patchesDir = patchesFile.getParent();
					
					// Hot-swapping is tried only when every patch is hot-swappable; an exception
					// while checking one counts as not hot-swappable.
					boolean hotswapCheck = patchInfoList.stream()
							.map(patch -> new File(patchesDir + File.separator + patch.getFileName()))
							.allMatch(ppm -> {
								try {
									return PatchUpdaterUtil.isHotswappable(ppm);
								} catch (Exception e) {
									return false;
								}
							});
					
					if(hotswapCheck)
					{
						// Each patch is tried independently. A failure publishes
						// PATCH_HOTSWAP_FAILED and moves on, and only successes are flagged as
						// hot-swapped.
						for(PatchInfo patchInfo : patchInfoList)
						{
							File ppmFile = new File(patchesDir + File.separator + patchInfo.getFileName());
							
							HotswapInstaller hotswapInstaller = new HotswapInstaller(home_dir, ppmFile);
							
							try
							{
								LOGGER.log(Level.INFO, "initiating Hotswap");
								
								hotswapInstaller.applyHotswap();
								
								LOGGER.log(Level.INFO, "patch Hotswap went successful");
								
								patchInfo.setHotswapped(true);
							}
							catch(Exception e)
							{
								PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PATCH_HOTSWAP_FAILED);
								
								patchStatus.setMessage("Error occured when trying to Hotswap the patch at runtime, patch will be applied in scheduled time");
									
								publish(patchStatus);
							}
							finally
							{
								// Runs whether or not the hot-swap succeeded.
								hotswapInstaller.cleanup();
							}
						}
					}
					
					// Saves the list with its hot-swapped flags, which the pending-restart check
					// at the start of later runs reads.
					AutoUpgradeUtil.storePatchMetaInfo(patchesFile, patchInfoList);
		
					Date scheduledDate = patchInfoProvider.getScheduleTime();
			
					// Earliest validity date among the patches; null means none of them set one.
					Date minPatchValidity = AutoUpgradeUtil.getMinPatchValidity(patchInfoList);
					
					if(minPatchValidity != null)
					{
						LOGGER.log(Level.INFO, "patch(es) should be applied before {0}", minPatchValidity); //No I18N
					
						// Asks the provider again until the time is in the future and not after
						// the earliest patch validity. With no validity date, the provider's first
						// time is used without these checks. The run fails when the validity has
						// passed, or when the provider gives no earlier (or no later) time than the
						// one it rejected.
						if(!minPatchValidity.after(new Date(System.currentTimeMillis())))
						{
							throw new IllegalArgumentException("patch validity " + minPatchValidity + " has already passed");
						}
						
						do
						{
							PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.SCHEDULE_DATE_AHEAD);
							
							if(scheduledDate.after(minPatchValidity)) 
							{
								patchStatus.setMessage("One of the ppms have patch validity shorter than the scheduled time");
								
								publish(patchStatus);
								
								Date rejectedDate = scheduledDate;
								
								scheduledDate = patchInfoProvider.getScheduleTime();
								
								if(!scheduledDate.before(rejectedDate))
								{
									throw new IllegalArgumentException("PatchInfoProvider gave no earlier patch installation time");
								}
							}
							
							Date dateNow = new Date(System.currentTimeMillis());
							
							if(dateNow.after(scheduledDate)) 
							{
								patchStatus.setMessage("The patch installation time should be strictly later than the current time");
								
								publish(patchStatus);
								
								Date rejectedDate = scheduledDate;
								
								scheduledDate = patchInfoProvider.getScheduleTime();
								
								if(!scheduledDate.after(rejectedDate))
								{
									throw new IllegalArgumentException("PatchInfoProvider gave no later patch installation time");
								}
							}
				
						} 
						while(scheduledDate.after(minPatchValidity) || new Date(System.currentTimeMillis()).after(scheduledDate));
					}
						
					// Minutes to milliseconds, e.g. 20 becomes 1200000.
					long remainderTaskPeriodicity = Long.parseLong((String)props.get("RemainderTaskPeriodicity"));
					
					remainderTaskPeriodicity = TimeUnit.MINUTES.toMillis(remainderTaskPeriodicity);
				
					// When no class is configured, the base class names are used.
					String installerTaskClassName =  patchInstallerTask == null ? PatchInstallerTask.class.getName() :  patchInstallerTask.getClass().getName();
				
					String remainderTaskClassName =  patchRemainderTask == null ? RemainderTask.class.getName() :  patchRemainderTask.getClass().getName();
					
					// An already scheduled installer stops the run here without counting a
					// failure, after the metadata has been saved.
					if(TaskSchedulerUtil.getInstallerScheduleTime() != null)
					{
						LOGGER.log(Level.INFO, "Installer Task Already Scheduled , hence skipping task Scheduling");	
						
						return;
					}
				
					TaskSchedulerUtil.scheduleTask(scheduledDate, remainderTaskPeriodicity, installerTaskClassName, remainderTaskClassName, minPatchValidity);
					
					Format format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");		
					
					{
						PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PATCH_INSTALLER_TASK_SCHEDULED);
						
						patchStatus.setMessage("patch installer task is scheduled @ ".concat(format.format(scheduledDate)));
						
						publish(patchStatus);
					}
				
					// The reminder time is that many milliseconds before installation, e.g.
					// installation at 10:00 with 20 minutes gives 09:40.
					Date remainderDate = new Date(scheduledDate.getTime() - remainderTaskPeriodicity);
				
					// A reminder time already past is only logged; otherwise
					// REMAINDER_TASK_SCHEDULED is published.
					if(new Date(System.currentTimeMillis()).after(remainderDate))
					{
						LOGGER.log(Level.INFO, "Remainder task scheduling time should be specified greater than current time, skipping remainder task");
					}
					else
					{
						PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.PATCH_REMAINDER_TASK_SCHEDULED);
						
						patchStatus.setMessage("patch remainder task is scheduled @ ".concat(format.format(remainderDate)));
						
						publish(patchStatus);
					}
				}
				catch(Exception e)
				{
					// Consecutive-failure counter. When it reaches AutoUpgradeThreshold, the JVM is
					// stopped through the service wrapper with exit code 1998.
					failedRuns = failedRunsBefore + 1;
					
					// Checked with equality, e.g. with a threshold of 3 the third failure in a row
					// stops the service.
					if(failedRuns == thresholdLimit)
					{
						LOGGER.log(Level.SEVERE, "AutoUpgrade failing for consecutive times, stooping the product");
						
						WrapperManager.stop(1998);
					}
					
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
					
					return;
				}
			}
			finally
			{
				// Runs on every exit, including the early returns, so the next run can take the
				// permit.
				SEMAPHORE.release();
			}
		}
	}
}
