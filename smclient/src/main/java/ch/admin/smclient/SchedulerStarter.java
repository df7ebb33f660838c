/*
 * Starts the scheduled work once the Seam container has finished initializing, and shuts the
 * context helper down again when the application scope ends. The observer first initializes the
 * context helper and starts the job supervisor. It then walks every mandant and reads that
 * mandant's file-change interval and backup hour. For each domain configured for the mandant, it
 * schedules a new-message check and a deleted-message check. Start times come from one shared Date
 * that moves forward after each domain, so checks across all mandants start one after another
 * rather than together. Repositories are obtained through ServicesUtil, and the Quartz handles of
 * scheduled tasks are kept in the timer lists.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;
import org.quartz.SchedulerException;

/**
 * Observer that is started after initialization of the container.
 */
@Scope(ScopeType.APPLICATION)
@Name("schedulerStarter")
public class SchedulerStarter {

	@Logger
	Log log;

	/**
	 * Collects the handle returned for each new-message check, one per mandant and domain pair.
	 */
	protected List<QuartzTriggerHandle> messageCheckTimer = new ArrayList<QuartzTriggerHandle>();
	protected List<QuartzTriggerHandle> backupTimer = new ArrayList<QuartzTriggerHandle>();
	protected List<QuartzTriggerHandle> jobSupervisorTimer = new ArrayList<QuartzTriggerHandle>();

	@In
	protected NewMessageCheck newMessageCheck;

	@In
	protected DeletedMessageCheck deletedMessageCheck;

	@In
	protected JobSupervisor jobSupervisor;

	FileRepository fileRepository;

	DirectoryRepository directoryRepository;

	PropertyRepository propertyRepository;

	MandantRepository mandantRepository;

	DomainRepository domainRepository;

	/**
	 * Holds the current mandant's file-change interval in seconds; observe overwrites it for each
	 * mandant before scheduleMessageCheckTask reads it.
	 */
	protected int interval;

	protected int hourOfDayForBackup;

	@Observer("org.jboss.seam.postInitialization")
	public void observe() throws IOException, SchedulerException {
		// The context helper is initialized before any task is scheduled.
		ServicesUtil.getComponent(ContextInitializationHelper.class).contextInitialized();
		scheduleJobSupervisorTask();
		List<Mandant> mandanten = getMandantRepository().findAll();
		// Jobs start after the startupWaitMillis delay, which defaults to 30000 ms; a non-numeric
		// property value throws NumberFormatException.
		Date start = new Date((System.currentTimeMillis() + Long.parseLong(System.getProperty("ch.admin.smclient.startupWaitMillis", "30000"))));
		for (Mandant mandant : mandanten) {
			FileRepository fileRep = getFileRepository();
			interval = fileRep.getFileChangeInterval(mandant.getSedexId());
			hourOfDayForBackup = fileRep.getBackupTime(mandant.getSedexId());

			Collection<DomainParameters> domains = getConfiguredDomains(mandant.getSedexId());
			for (DomainParameters params : domains) {
				scheduleMessageCheckTask(mandant.getSedexId(), params, start);
				// The same Date moves forward by intervalBetweenJobs (default 11000 ms) across all
				// mandants, so with the defaults the jobs start at +30 s, +41 s, +52 s and so on.
				start.setTime(start.getTime() + Long.parseLong(System.getProperty("ch.admin.smclient.intervalBetweenJobs", "11000")));
			}
		}
	}

	@Destroy
	public void onApplicationScopeDestroy() {
		// Counterpart to the contextInitialized call in observe, run when the application scope is
		// destroyed.
		ServicesUtil.getComponent(ContextInitializationHelper.class).contextDestroyed();
	}

	private Collection<DomainParameters> getConfiguredDomains(String sedexId) {
		// Using an EnumSet collapses duplicate domains. STANDARD is added inside the loop, so a
		// mandant with no domains yields an empty set and gets no message checks scheduled.
		Collection<DomainParameters> result = EnumSet.noneOf(DomainParameters.class);
		List<Domain> domains = getDomainRepository().findAll(sedexId);
		for (Domain domain : domains) {
			try {
				DomainParameters configuredDomain = DomainParameters.valueOfName(domain.getName());
				result.add(configuredDomain);
			} catch (IllegalArgumentException e) {
				// A name that valueOfName rejects is logged and skipped; the loop carries on with
				// the remaining domains.
				log.debug("Domain \"{0}\" not available. possible values are {1}", domain, Arrays.deepToString(DomainParameters.values()));
			}
			result.add(DomainParameters.STANDARD);
		}
		return result;
	}

	public void scheduleMessageCheckTask(String sedexId, DomainParameters params, Date start) throws IOException, SchedulerException {
		// Each call gets its own Date copy because observe later mutates start. The period is
		// interval seconds turned into milliseconds, so 60 becomes 60000.
		messageCheckTimer.add(newMessageCheck.update(sedexId, params, new Date(start.getTime()), Long.valueOf(interval * 1000L)));
		// The deleted-message period is interval × 450000 ms; for example, an interval of 60 gives
		// 27,000,000 ms, which is 7.5 hours. The handle this call returns is not stored.
		deletedMessageCheck.checkDeleted(sedexId, new Date(start.getTime()), interval * 500L * 30L * 30L);
	}

	public void scheduleJobSupervisorTask() {
		// Runs at once and then repeats every 900000 ms, which is 15 minutes.
		jobSupervisorTimer.add(jobSupervisor.checkJobStates(new Date(), Long.valueOf(15 * 60 * 1000)));
	}

	FileRepository getFileRepository() {
		// Each getter passes its field and the component class to ServicesUtil.getComponent and
		// returns whatever that call supplies.
		return ServicesUtil.getComponent(this.fileRepository, FileRepository.class);
	}

	DirectoryRepository getDirectoryRepository() {
		return ServicesUtil.getComponent(this.directoryRepository, DirectoryRepository.class);
	}

	PropertyRepository getPropertyRepository() {
		return ServicesUtil.getComponent(this.propertyRepository, PropertyRepository.class);
	}

	MandantRepository getMandantRepository() {
		return ServicesUtil.getComponent(this.mandantRepository, MandantRepository.class);
	}

	DomainRepository getDomainRepository() {
		return ServicesUtil.getComponent(this.domainRepository, DomainRepository.class);
	}

}
