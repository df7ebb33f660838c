/*
 * Page-scoped Seam backing bean for the mailbox toolbar: each action reads the ids of the request
 * checkboxes named msgCheckBox, loads those messages through MailboxService, and passes them to a
 * move, print, export or mark-read call. The number handled is compared with the number selected,
 * and a shortfall becomes a warning log plus a resource-bundle faces message. Printer choices come
 * from a name-keyed map of PostScript-capable print services, built once per bean instance, which
 * also presets the selected printer to the system default.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.session.SmClientIdentity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

@Name("inboxToolbarBean")
@Scope(ScopeType.PAGE)
public class InboxToolbarBean {

    @Logger
    private Log log;

    @In(create = true)
    private MailboxService mailboxService;

    @In(create = true)
    FacesMessages facesMessages;

    @In
    SmClientIdentity identity;

    /**
     * Printer name bound to the UI; it may also be filled in from the default print service when
     * the map or the list is first read.
     */
    private String selectedPrinter = null;
    private List<SelectItem> printersList;
    /**
     * Null until the first lookup, then cached for the life of the page-scoped bean.
     */
    private Map<String, PrintService> availablePrinters = null;

    /**
     * Delete selected messages.
     *
     * @return number of moved messages
     */
    public int deleteSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        // Messages whose move threw are skipped, so the returned count can be lower than the
        // selection size.
        int deleted = moveMessagesFolder(messages, MailboxFolder.DELETED, Message.MessageState.DELETE);
        log.debug("{0} messages deleted", deleted);
        return deleted;
    }

    /**
     * Restore selected messages.
     *
     * @return number of restored messages
     */
    public int restoreSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        int restored = moveMessagesFolder(messages, MailboxFolder.INBOX, Message.MessageState.RESTORE);
        log.debug("{0} messages restored", restored);
        return restored;
    }

    /**
     * Print selected messages
     */
    public void printSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        int printMessages = 0;
        try {
            // A null or unknown name falls back to the first map entry; with no printers, next()
            // throws NoSuchElementException, the generic catch absorbs it, and printMessages stays
            // 0.
            PrintService ps = getAvailablePrinters().get(selectedPrinter);
            if (ps == null) {
                ps = getAvailablePrinters().values().iterator().next();
            }
            log.debug("Printing messages using: {0}", ps.getName());
            printMessages = mailboxService.printMessages(messages, identity.getUser().getDefaultLanguage(), ps);
        } catch (SmClientApplicationException e) {
            logException(e);
            // Only application exceptions that carry a bundle key produce a user message; the rest
            // are only logged.
            if (e.getBundleKey() != null) {
                facesMessages.addFromResourceBundle(e.getBundleKey(), e.getParams());
            }
        } catch (Exception ex) {
            logException(ex);
        }
        // Also runs after a failure: for example, 3 selected and an exception thrown leaves 0
        // printed, so the message reports 3 and 0.
        if (printMessages < messages.size()) {
            log.warn("w-0208 | {0} messages was selected to print, but {1} were printed", messages.size(), printMessages);
            facesMessages.addFromResourceBundle("error.viewmsgheader.printer", messages.size(), printMessages);
        }
    }

    private void logException(Exception ex) {
        log.warn("w-0207 | can't print messages", ex);
    }

    /**
     * Export selected messages
     */
    public void exportSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        try {
            int nbOfExportedMessages = mailboxService.exportMessages(messages, identity.getUser().getDefaultLanguage());
            if (nbOfExportedMessages < messages.size()) {
                log.warn("w-0208 | {0} messages was selected to export, but {1} were exported", messages.size(), nbOfExportedMessages);
                facesMessages.addFromResourceBundle("error.viewmsgheader.export", messages.size(), nbOfExportedMessages);
            }
        } catch (MessageLockedException e) {
            log.warn("w-0207 | can't export messages", e);
            facesMessages.addFromResourceBundle(e.getBundleKey());
        }
    }

    /**
     * Export selected messages as CSV
     */
    public void exportCsvSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        int i = mailboxService.exportCsvMessages(messages, identity.getUser().getDefaultLanguage());
        if (i < messages.size()) {
            log.warn("w-0208 | {0} messages was selected to export as csv, but {1} were exported", messages.size(), i);
            facesMessages.addFromResourceBundle("error.viewmsgheader.export", messages.size(), i);
        }
    }

    /**
     * Mark as unread selected messages
     */
    public void markUnreadSelectedMessages() {
        List<Message> messages = getCheckedMessages();
        // Passing false marks the messages unread; any shortfall yields a message without counts.
        int i = mailboxService.markRead(messages, false);
        if (i < messages.size()) {
            facesMessages.addFromResourceBundle("error.viewmsgheader.markread");
        }
    }

    /**
     * Get a list of all messages checked in the mailbox.
     *
     * @return list of checked messages
     */
    public List<Message> getCheckedMessages() {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // A missing parameter becomes an empty stream rather than null; values ["12","40"] become
        // [12L, 40L], and a non-numeric value throws NumberFormatException.
        Optional<String[]> boxes = Optional.ofNullable(request.getParameterValues("msgCheckBox"));
        List<Long> ids = boxes.map(Arrays::stream).orElseGet(Stream::empty)
                .map(Long::valueOf)
                .collect(Collectors.toList());
        return mailboxService.getMessageById(ids);
    }

    /**
     * Returns the number of messages in a given folder.
     *
     * @param folder the mailbox folder (INBOX, SENT, ...)
     * @return the number of messages
     */
    public int getNumberOfMessages(MailboxFolder folder) {
        // Failed-to-receive messages are counted by listing them and taking the size; other
        // folders use a count query, both scoped to the user's mandant sedex id.
        if (folder == MailboxFolder.FAILED_TO_RECEIVE) {
            return mailboxService.getFileMessageList(folder, identity.getUser().getMandantSedexId()).size();
        }
        return mailboxService.getNumberOfMessages(identity.getUser().getMandantSedexId(), folder);
    }

    private int moveMessagesFolder(List<Message> messages, MailboxFolder destination, Message.MessageState state) {

        // Messages are moved one by one, and a failure is logged so the remaining messages are
        // still processed.
        int proceed = 0;
        for (Message message : messages) {
            try {
                mailboxService.moveMessage(message, destination, state);
                proceed++;
            } catch (Exception ex) {
                log.warn("w-0209 | Unable to move message {0}, cause {1}", ex, message.getMessageId(), ex.getMessage());
            }
        }
        return proceed;
    }

    private Map<String, PrintService> getAvailablePrinters() {
        if (availablePrinters == null) {
            // A null attribute set means services are filtered only by the PostScript input-stream
            // flavor; the assert is checked only when assertions are enabled.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.POSTSCRIPT, null);
            assert printServices != null;
            // This overwrites any printer set before the first lookup; the default printer may be
            // missing from the PostScript map, in which case printing falls back to the first
            // entry.
            if (printServices.length > 0 && PrintServiceLookup.lookupDefaultPrintService() != null) {
                selectedPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
            }
            availablePrinters = Arrays.stream(printServices)
                    .collect(Collectors.toMap(PrintService::getName, Function.identity()));
        }
        return availablePrinters;
    }

    public List<SelectItem> getPrintersList() {
        if (printersList == null) {
            // Built once from the map keys, so the option order follows the key set and has no
            // defined order.
            printersList = getAvailablePrinters().keySet().stream().map(SelectItem::new).collect(Collectors.toList());
        }
        return printersList;
    }

    public String getSelectedPrinter() {
        // getPrintersList can itself trigger the map lookup, which may already set selectedPrinter
        // before this check completes.
        if (selectedPrinter == null && !getPrintersList().isEmpty() && PrintServiceLookup.lookupDefaultPrintService() != null) {
            selectedPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
        }
        log.debug("Get selected printer {0}", selectedPrinter);
        return selectedPrinter;
    }

    public void setSelectedPrinter(String selectedPrinter) {
        // The name is not checked against the available printers; printSelectedMessages handles an
        // unknown name.
        this.selectedPrinter = selectedPrinter;
        log.debug("Set selected printer {0}", selectedPrinter);
    }
}
