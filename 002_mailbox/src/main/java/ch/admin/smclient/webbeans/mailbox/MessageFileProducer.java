package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DirectoryRepository;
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
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("messageFileProducer")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageFileProducer {

	FileRepository fileRepository;

	@Logger
	Log log;

	@In
	ObjectFactory objectFactory;

	DirectoryRepository directoryRepository;

	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo) throws Exception {
		createZipMessage(sedexId, zipInfo, null);
	}

	public void createZipMessage(String sedexId, ZipMessageInfo zipInfo, Domain domain) throws Exception {
		File message = objectFactory
				.saveObject(zipInfo.getSchema(), zipInfo.getMessageObject(), getCatalogFile(sedexId), getCatalogWithPubllicRefrences(sedexId));
		File zipFile = createZipFile(message, zipInfo);

		File dest = getDirectoryRepository().getSmclientOutbox(sedexId, domain);
		// With createDestDir false, the outbox folder must already exist.
		FileUtils.moveFileToDirectory(zipFile, dest, false);
	}

	private File getCatalogFile(String sedexId) throws IOException {
		return getFileRepository().getCatalogXml(sedexId);
	}

	private File getCatalogWithPubllicRefrences(String sedexId) throws IOException {
		return getFileRepository().getCatalogWithPublicReferences(sedexId);
	}

	private File createZipFile(File message, ZipMessageInfo zipInfo) throws IOException {
		File answerFolder = zipInfo.getAnswerFolder();
		File tmp;
		List<File> filesInZip;
		String newFileName;

        if (answerFolder != null && answerFolder.exists()) {
			tmp = answerFolder;
			filesInZip = listAttachmentsFile(answerFolder);
			// The existing message file is deleted and its name reused for the new message. If no
			// file has the message prefix, iterator().next() throws.
			File fileToBeReplaced = getFirstFile(tmp, StatusCode.MessageType.MESSAGE_XML_NAME);
			newFileName = fileToBeReplaced.getName();
			FileUtils.forceDelete(fileToBeReplaced);
		} else {
			tmp = ZipTool.createTempDir("toSent");
			filesInZip = moveAttachments(tmp, zipInfo);
			newFileName = StatusCode.MessageType.MESSAGE_XML_NAME.getFileName();
		}

		File newLocation = new File(tmp, newFileName);
		FileUtils.moveFile(message, newLocation);
		// The zip takes the original message file's name, because the File object keeps its old
		// path after the move, for example "abc.xml" gives "abc.zip".
		String messageZipName = FilenameUtils.removeExtension(message.getName()) + ".zip";

		filesInZip.add(newLocation);

		File zipFile = new File(tmp.getParent(), messageZipName);

		ZipTool.createZipFile(zipFile, filesInZip, tmp.getAbsolutePath());

		// The working folder is removed even when it is the reused answer folder, so the zip must
		// sit in its parent.
		FileUtils.deleteDirectory(tmp);
		return zipFile;
	}

	private List<File> listAttachmentsFile(File answerFolder) throws IOException {
		try (Stream<Path> pathStream = Files.walk(answerFolder.toPath())) {
			return pathStream
					.filter(p -> Files.isRegularFile(p))
					.filter(p -> p.toString().contains("attachments"))
					.map(Path::toFile)
					.collect(Collectors.toCollection(ArrayList::new));
		}
	}

	private File getFirstFile(File directory, StatusCode.MessageType type) {
		Collection<File> files = FileUtils.listFiles(directory, FileFilterUtils.prefixFileFilter(type.getFileNameNoSuffix()), null);
		return files.iterator().next();
	}

	private List<File> moveAttachments(File folder, ZipMessageInfo zipInfo) throws IOException {
		List<File> filesInZip = new ArrayList<File>();
		File attachments = new File(folder, "attachments");
		attachments.mkdir();

		for (Attachment attachment : zipInfo.getAttachments()) {
			for (FileUpload upload : attachment.getFiles()) {
				String attachmentName = upload.getName();
				if (StringUtils.isNotBlank(attachmentName)) {
					File attachmentFile = new File(attachments, attachmentName);
					Path attachmentsPath = attachments.getCanonicalFile().toPath();
					Path attachmentPath = attachmentFile.getCanonicalFile().toPath();
					// The canonical-path comparison rejects any name that resolves outside the
					// attachments folder, such as "../x", or to the folder itself, such as ".".
					if (!attachmentPath.startsWith(attachmentsPath) || attachmentPath.equals(attachmentsPath)) {
						throw new IOException("Invalid attachment name: " + attachmentName);
					}
					FileUtils.copyFile(upload.getFile(), attachmentFile);
					// A temp upload that cannot be removed does not fail the message: it is logged
					// and, if it still exists, left for deletion at JVM exit.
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

	private FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, FileRepository.class);
	}

	private DirectoryRepository getDirectoryRepository() {
		return ServicesUtil.getComponent(directoryRepository, DirectoryRepository.class);
	}
}
