/*
 * Turns a composed message object into a zipped message and places it in the outbox for the given
 * sedexId. createZipMessage has objectFactory write the object to a file using that sedexId's
 * catalogs. createZipFile gathers that file and the attachments in one working folder, zips them
 * beside that folder and removes the folder. The zip is then moved to the outbox. Attachments
 * either come from an existing answer folder or are moved in from the uploads, and getSuffix
 * decides whether the message file and the attachments folder carry the eCH0058v4 suffix.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * Produces message.xml and message.zip from the compose-form.
 */
@Name("messageFileProducer")
@Scope(value = ScopeType.APPLICATION)
@AutoCreate
public class MessageFileProducer {

	/**
	 * Appended to the message file name and the attachments folder name, but only for the
	 * eCH0058v4 domain.
	 */
	public static final String ECH0058V4_SUFFIX = "_000001";
	FileRepository fileRepository;

	@Logger
	Log log;
	@In
	ObjectFactory objectFactory;
	DirectoryRepository directoryRepository;

	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo) throws Exception {
		// A null domain is passed on to getSmclientOutbox unchanged.
		createZipMessage(sedexId, zipInfo, null);

	}

	/**
	 * Creates the message.zip and moves it to the outbox.
	 * 
	 * @param sedexId
	 * @param zipInfo
	 * @param domain
	 * @throws Exception
	 */
	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo, Domain domain) throws Exception {
		
		// The returned file's own name later becomes the zip name, e.g. "abc.xml" gives "abc.zip".
		File message = objectFactory.saveObject(zipInfo.getSchema(), zipInfo.getMessageObject(), getCatalogFile(sedexId),
				getCatalogWithPublicReferences(sedexId));

		File zipFile = createZipFile(message, zipInfo);
		File dest = getDirectoryRepository().getSmclientOutbox(sedexId, domain);
		// With createDestDir false, Commons IO fails if the outbox directory does not already
		// exist.
		FileUtils.moveFileToDirectory(zipFile, dest, false);

	}

	private File getCatalogFile(String sedexId) throws IOException {
		return getFileRepository().getCatalogXml(sedexId);
	}

	private File getCatalogWithPublicReferences(String sedexId) throws IOException {
		return getFileRepository().getCatalogWithPublicReferences(sedexId);
	}

	/**
	 * returns the file suffix for attachments and message.xml. If not
	 * eCH0058v4, no suffix will be returned
	 * 
	 * @param zipInfo
	 * @return
	 */
	String getSuffix(ZipMessageInfo zipInfo) {
		// A null domain in zipInfo fails this equals check and so gets the empty suffix.
		if (DomainParameters.ECH0058V4.getName().equals(zipInfo.getDomain())) {
			return ECH0058V4_SUFFIX;
		}
		return "";

	}

	/**
	 * Moves the message and attachments to a directory and zips them.
	 * 
	 * @param message
	 * @param zipInfo
	 * @return the created zip file
	 * @throws IOException
	 */
	private File createZipFile(File message, ZipMessageInfo zipInfo) throws IOException {
		
		File tmp;
		String newFileName;
		List<File> filesInZip;
		File answerFolder = zipInfo.getAnswerFolder();
		// The answered case is chosen only when the folder is still on disk; a stale path falls
		// back to building a new message.
		if (answerFolder != null && answerFolder.exists()) {/* answered message */
			tmp =answerFolder;
			/* we reuse the existing attachments */
			filesInZip = listAttachmentsFile(answerFolder);
			/* we overwrite the existing message.xml */
			File fileToBeReplaced = getFirstFile(tmp, StatusCode.MessageType.MESSAGE_XML_NAME);
			// Keeping the old file's name preserves whatever suffix the answered message used.
			newFileName = fileToBeReplaced.getName();
			FileUtils.forceDelete(fileToBeReplaced);
		} else {
			/* new message */
			tmp = ZipTool.createTempDir("toSent");
			// The new folder sits in a temp location, so the zip written to its parent lands there
			// too.
			filesInZip = moveAttachments(tmp, zipInfo);
			 newFileName = StatusCode.MessageType.MESSAGE_XML_NAME.getFileName(getSuffix(zipInfo));

		}

		File newLocation = new File(tmp, newFileName);
		FileUtils.moveFile(message, newLocation);
		// Uses the name of the serialized file, not newFileName, so the zip name is independent of
		// the message.xml name inside it.
		String messageZipName = FilenameUtils.removeExtension(message.getName()) + ".zip";
		filesInZip.add(newLocation);
		// Placed in the parent so the zip is outside tmp and survives deleting tmp below.
		File zipFile = new File(tmp.getParent(), messageZipName);
		ZipTool.createZipFile(zipFile, filesInZip, tmp.getAbsolutePath());
		// In the answered case tmp is the answer folder itself, so that folder and its attachments
		// are removed once zipped.
		FileUtils.deleteDirectory(tmp);
		return zipFile;
	}

	private List<File> listAttachmentsFile(File answerFolder) throws IOException {
		try (Stream<Path> pathStream = Files.walk(answerFolder.toPath())) {
			// The match is on the whole path string, so a file counts as an attachment whenever
			// "attachments" appears anywhere in its path.
			return pathStream.filter(Files::isRegularFile).filter(p -> p.toString().contains("attachments")).map(Path::toFile)
					.collect(Collectors.toCollection(ArrayList::new));
		}
	}

	private File getFirstFile(File directory, StatusCode.MessageType type) {

		IOFileFilter filter = FileFilterUtils.prefixFileFilter(type.getFileNameNoSuffix());
		// A null directory filter makes listFiles look only at the top level of the folder.
		Collection<File> files = FileUtils.listFiles(directory, filter, null);
		// Returns just the first file found
		return files.iterator().next();
	}

	/**
	 * Moves attachments into the given folder.
	 * 
	 * @param folder
	 * @param zipInfo
	 * @return the moved attachment files
	 * @throws IOException
	 */
	private List<File> moveAttachments(File folder, ZipMessageInfo zipInfo) throws IOException {
		List<File> filesInZip = new ArrayList<File>();
		// For example the folder is "attachments_000001" for eCH0058v4 and plain "attachments"
		// otherwise.
		File attachments = new File(folder, "attachments" + getSuffix(zipInfo));
		attachments.mkdir();
		for (Attachment attachment : zipInfo.getAttachments()) {
			for (FileUpload upload : attachment.getFiles()) {
				String attachmentName = upload.getName();
				// Uploads with a blank name are skipped entirely: not copied, not deleted, not
				// zipped.
				if (StringUtils.isNotBlank(attachmentName)) {
					File attachmentFile = resolveInFolder(attachments, attachmentName);
					// A second upload with the same name overwrites the earlier copy in the
					// folder.
					FileUtils.copyFile(upload.getFile(), attachmentFile);
					// The upload is deleted after copying; if both deletes fail the file is left
					// for deleteOnExit, and the copy still goes into the zip.
					if (!FileUtils.deleteQuietly(upload.getFile())) {
						try {
							FileUtils.forceDelete(upload.getFile());
						} catch (Exception e) {
							log.info("Unable to delete temp file {0}", e, upload.getFile());
							if (upload.getFile().exists()) {
								upload.getFile().deleteOnExit();
							}
						}
					}
					filesInZip.add(attachmentFile);
				}
			}
		}

		return filesInZip;
	}

	private File resolveInFolder(File folder, String name) throws IOException {
		File file = new File(folder, name);
		String folderPath = folder.getCanonicalPath() + File.separator;
		// Rejects names that escape the folder. For example "../x" resolves to a sibling of the
		// folder, and "." resolves to the folder itself, which lacks the trailing separator; both
		// throw.
		if (!file.getCanonicalPath().startsWith(folderPath)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	private FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, FileRepository.class);
	}

	private DirectoryRepository getDirectoryRepository() {
		return ServicesUtil.getComponent(directoryRepository, DirectoryRepository.class);
	}

}
