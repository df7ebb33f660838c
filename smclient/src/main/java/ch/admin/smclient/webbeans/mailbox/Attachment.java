package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.util.MimeTypeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * Utility class to handle the file attachment list. It offers methods to upload,
 * delete and order the files in a list.
 */
public class Attachment {

    private static final LogProvider log = Logging.getLogProvider(Attachment.class);

    private String fileType;

    /**
     * Uploads land in newFiles; delete, up, down and deleteAll act only on files.
     */
    public List<FileUpload> files = new LinkedList<FileUpload>();

    private List<FileUpload> newFiles = new LinkedList<FileUpload>();

    /**
     * The uploadFinished method is an helper method for archiving the uploaded files for
     * the richfaces uploadListener
     */
    @SuppressWarnings("unused") // is called by the richfaces UploadListener
    public void uploadFinished(UploadEvent event) {
        List<UploadItem> items = event.getUploadItems();
        for (UploadItem item : items) {
            // we don't want to add the complete path, only the file name
            String filename = FilenameUtils.getName(item.getFileName());
            boolean valid = isValid(item.getFile(), filename);
            log.debug("uploadFinished(): added file " + filename);
            // Files whose extension does not match their content are still added, flagged as
            // invalid.
            newFiles.add(new FileUpload(item.getFile(), filename, valid));
        }
    }

    /**
     * Deletes the given file from the list
     *
     * @param file {@link FileUpload}
     */
    @SuppressWarnings("unused")// is called by <rich:fileUpload/>
    public void delete(FileUpload file) {
        // The file is deleted from disk before the list entry is removed.
        FileUtils.deleteQuietly(file.getFile());
        files.remove(file);
    }

    /**
     * The up method moves the file up in the list.
     *
     * @param file {@link FileUpload}
     */
    @SuppressWarnings("unused")// is called by <rich:fileUpload/>
    public void up(FileUpload file) {
        int i = files.indexOf(file);
        // Does nothing for the first entry (0) or when the file is not in the list (-1).
        if (i < 1) {
            return;
        }

        files.remove(file);
        files.add(i - 1, file);
    }

    /**
     * The down method moves the file down in the list.
     *
     * @param file {@link FileUpload}
     */
    @SuppressWarnings("unused")// is called by <rich:fileUpload/>
    public void down(FileUpload file) {
        int i = files.indexOf(file);
        // Does nothing for the last entry or when the file is not in the list.
        if (i < 0 || i >= files.size() - 1) {
            return;
        }
        files.remove(file);
        // The file is removed first, so add(i + 1) places it after its former successor: [a,b,c]
        // with down(a) gives [b,a,c].
        files.add(i + 1, file);
    }

    /**
     * Deletes the files on disk but keeps the list entries; newFiles is not touched.
     */
    void deleteAll() {
        for (FileUpload fileUpload : files) {
            FileUtils.deleteQuietly(fileUpload.getFile());
        }
    }

    /**
     * Returns true if the extension of the given File matches its file content.
     */
    private boolean isValid(final File file, final String name) {
        try {
            return MimeTypeUtil.checkFileExtensionAgainstFileContent(file, name);
        } catch (FileNotFoundException t) {
            log.info("i-0301 | isValid(): uploaded file not found", t);
            // A missing upload counts as invalid instead of failing the whole upload.
            return false;
        }
    }

    /**
     * Gets the type of file content
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Sets the type of file content
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<FileUpload> getFiles() {
        return files;
    }

    public List<FileUpload> getNewFiles() {
        return newFiles;
    }
}
