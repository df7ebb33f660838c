/*
 * Publishes each service component under a named context variable, with one factory method per
 * name that passes that service's class to ServicesUtil.getComponent. The methods keep no state of
 * their own and do not call each other, so they can run in any order. Other code reaches these
 * services by variable name, through injection or a call such as Component.getInstance, which
 * leads to the matching method here. Changing a value string therefore breaks every lookup that
 * still uses the old name.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.process.AuditTrail;
import ch.admin.smclient.process.MessageCleaner;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.process.util.ProcessCleanerHelper;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ThreadRegistry;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Name;

/**
 * Exposes service components as context variables. Because of autoCreate, injecting one of these
 * names calls the matching method on demand. The value is then stored under that name in this
 * component's scope, so the lookup repeats only when that scope ends.
 */
@Name("serviceFactory")
@AutoCreate
public class ServiceFactory {
	/**
	 * Injection points and expressions look up the value string, not the method name. With
	 * autoCreate, a plain injection without create=true still triggers this method.
	 */
	@Factory(value = "mailboxService", autoCreate = true)
	public MailboxService mailboxService() {
		return ServicesUtil.getComponent(MailboxService.class);
	}

	@Factory(value = "directoryRepository", autoCreate = true)
	public DirectoryRepository directoryRepository() {
		return ServicesUtil.getComponent(DirectoryRepository.class);
	}

	/**
	 * SchemaParser.getCatalogFile fetches this variable with
	 * Component.getInstance("fileRepository") and casts the result to FileRepository, so both the
	 * name and the return type must stay as they are.
	 */
	@Factory(value = "fileRepository", autoCreate = true)
	public FileRepository fileRepository() {
		return ServicesUtil.getComponent(FileRepository.class);
	}

	@Factory(value = "propertyRepository", autoCreate = true)
	public PropertyRepository propertyRepository() {
		return ServicesUtil.getComponent(PropertyRepository.class);
	}

	/**
	 * Components from other packages, such as this helper from process.util, are exposed the same
	 * way as those in the service package.
	 */
	@Factory(value = "processCleanerHelper", autoCreate = true)
	public ProcessCleanerHelper processCleanerHelper() {
		return ServicesUtil.getComponent(ProcessCleanerHelper.class);
	}
	
	@Factory(value = "mandantRepository", autoCreate = true)
	public MandantRepository mandantRepository(){
		return ServicesUtil.getComponent(MandantRepository.class);
	}
	
	@Factory(value="domainRepository", autoCreate=true)
	public DomainRepository domainRepository(){
		return ServicesUtil.getComponent(DomainRepository.class);
	}
	
	/**
	 * The variable name is "getMemoryUsageInfo", including the "get" prefix. Injection points must
	 * use exactly this name.
	 */
	@Factory(value="getMemoryUsageInfo", autoCreate=true)
	public GetMemoryUsageInfo getMemoryUsageInfo(){
		return ServicesUtil.getComponent(GetMemoryUsageInfo.class);
	}
	
	@Factory(value="threadRegistry", autoCreate=true)
	public ThreadRegistry threadRegistry(){
		return ServicesUtil.getComponent(ThreadRegistry.class);
	}

	@Factory(value = "processBroker", autoCreate = true)
	public ProcessBroker processBroker() {
		return ServicesUtil.getComponent(ProcessBroker.class);
	}

	/**
	 * Like every other factory here, this returns whatever ServicesUtil.getComponent resolves for
	 * the class.
	 */
	@Factory(value = "triage", autoCreate = true)
	public Triage triage() {
		return ServicesUtil.getComponent(Triage.class);
	}
	
	@Factory(value = "productVersion", autoCreate = true)
	public ProductVersion productVersion() {
		return ServicesUtil.getComponent(ProductVersion.class);
	}

	/**
	 * messageService and messageHandler are separate variables backed by separate lookups, so
	 * injecting one never creates the other.
	 */
	@Factory(value = "messageService", autoCreate = true)
	public MessageService messageService() {
		return ServicesUtil.getComponent(MessageService.class);
	}
	
	@Factory(value = "messageHandler", autoCreate = true)
	public MessageHandler messageHandler() {
		return ServicesUtil.getComponent(MessageHandler.class);
	}
	
	@Factory(value = "adminService", autoCreate = true)
	public AdminService adminService() {
		return ServicesUtil.getComponent(AdminService.class);
	}
	
	@Factory(value = "messageCleaner", autoCreate = true)
	public MessageCleaner messageCleaner() {
		return ServicesUtil.getComponent(MessageCleaner.class);
	}
	
	@Factory(value = "mandantService", autoCreate = true)
	public MandantService mandantService() {
		return ServicesUtil.getComponent(MandantService.class);
	}
	
	@Factory(value = "pdfRenderer", autoCreate = true)
	public PdfRenderer pdfRenderer() {
		return ServicesUtil.getComponent(PdfRenderer.class);
	}
	
	@Factory(value = "auditTrail", autoCreate = true)
	public AuditTrail auditTrail() {
		return ServicesUtil.getComponent(AuditTrail.class);
	}
	
	/**
	 * These factories differ only in variable name and class. A new service needs a new method
	 * whose value string no other factory here uses.
	 */
	@Factory(value = "messageRepository", autoCreate = true)
	public  MessageRepository messageRepository() {
		return ServicesUtil.getComponent(MessageRepository.class);
	}
	
	@Factory(value = "partialMessageService", autoCreate = true)
	public  PartialMessageService partialMessageService() {
		return ServicesUtil.getComponent(PartialMessageService.class);
	}
}
