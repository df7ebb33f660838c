package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.process.AuditTrail;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.util.JsfUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

/**
 * Component name as written; it is looked up by this exact string.
 */
@Name("anwserBean")
public class AnswerBean {

    @Logger
    Log log;

    @In
    FileRepository fileRepository;

    @In
    ObjectFactory objectFactory;

    @In
    @Out
    ComposeBean composeBean;

    @In
    @Out(scope = ScopeType.CONVERSATION)
    AddressBookBean addressBookBean;

    @In
    MailboxService mailboxService;

    @In
    MessageFileProducer messageFileProducer;

    @In(create = true)
    JsfUtil util;

    @In(create = true)
    FacesMessages facesMessages;

    @In
    AuditTrail auditTrail;

    // captures the prefix of a version name in front of its numeric version parts
    private static final Pattern VERSION_WO_NUMBERS_PATTERN = Pattern.compile("(.+?)-\\d+?-\\d+?\\d{1}");

    // Answer, Specialist-Feedback, Resend or Forward
    @Begin(join = true)
    public String generateAnswer(AnswerType answerType, Message currentMessage) {
        // A null return keeps the user on the current page.
        String page = "answer";
        File tmpDir = null;
        try {
            File messageFile = currentMessage.getMessageLocation();
            // The extracted directory is removed in the finally block, except for a FORWARD, whose
            // compose form takes it over; a failed FORWARD removes it in the catch below.
            tmpDir = ZipTool.createTempDir("answer");
            ZipTool.extractZip(messageFile, tmpDir);
            String version, type, subtype;
            type = currentMessage.getMessageType();
            subtype = currentMessage.getSubMessageType();
            composeBean.setMessageType(new MessageType("", type, subtype));
            composeBean.setSubject(currentMessage.getSubject());
            List<String> recipients = new ArrayList<String>();
            addressBookBean.reset();
            addressBookBean.setRecipients(recipients);

            String sedexId = currentMessage.getMandant().getSedexId();
            version = currentMessage.getVersion();
            String schema = fileRepository.getSchemaLocation(sedexId, version);
            // to load the object for the given message xml file, a version has to be given
            File catalogFile = fileRepository.getCatalogWithPublicReferences(sedexId);
            Object object = objectFactory.loadObject(schema, messageFile, catalogFile);
            Object answerObject = null;
            String answerSchema = null;

            MessageDefinition definition = fileRepository.getMessageDefinition(sedexId, type, subtype);
            String domName = definition.getDomain();
            ZipMessageInfo zipMessageInfo = new ZipMessageInfo(object, schema, tmpDir, domName);

            switch (answerType) {
                case ANSWER:

                    // If no answer is defined, the exception is caught below and the user sees the
                    // generic failure message.
                    Answer answer = fileRepository.getAnswer(sedexId, type, subtype)
                            .orElseThrow(() -> new IllegalStateException("no answer defined in message-list.xml for messageType: " + type + "-" + subtype));
                    // create the new object with the desired version
                    answerSchema = fileRepository.getSchemaFile(sedexId, answer.getType(), answer.getSubtype());
                    answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catalogFile);

                    recipients.add(currentMessage.getSenderId());
                    MessageDefinition messageListObject =
                            fileRepository.getMessageDefinition(sedexId, answer.getType(), answer.getSubtype());
                    composeBean.setMessageType(new MessageType(messageListObject));
                    String customForm = messageListObject.getCustomViewName();
                    // if a custom form (.xhtml-File) is specified in the message type configuration, it will be used in the view.
                    if (customForm != null && !customForm.trim().equals("")) {
                        page += "_custom";
                        // The view reads the custom form name from the conversation context under
                        // this key.
                        Contexts.getConversationContext().set("answer_custom", customForm);
                    }
                    // Prepare Subject to be a reply
                    String subject = currentMessage.getSubject();
                    String subjectPrefix = getSubjectPrefix(messageListObject);
                    // Keeps the text after the first " - ", or the whole subject without one: with
                    // prefix "P", "X - Hello" and "Hello" both become "P - Hello".
                    subject = subjectPrefix + " - " + (subject.contains(" - ") ? subject.substring(subject.indexOf(" - ") + 3) : subject);
                    composeBean.setSubject(subject);
                    break;

                case SPECIALIST_FEEDBACK:
                    recipients.add(currentMessage.getSenderId());

                    String namespace = version;
                    // Cuts after the second-to-last '/': "a/b/c/d" becomes "a/b/". With fewer than
                    // two slashes, index2 is -1 and namespace becomes "".
                    int index2 = namespace.lastIndexOf('/', namespace.lastIndexOf('/') - 1);
                    namespace = namespace.substring(0, index2 + 1);

                    version = currentMessage.getVersionSuffix();
                    Matcher m = VERSION_WO_NUMBERS_PATTERN.matcher(version);
                    if (m.find()) {
                        String prefix = m.group(1);
                        // Example: namespace "a/b/" and suffix "abc-1-23" give
                        // "a/b/abc-common/23".
                        version = namespace + prefix + "-common/" + version.substring(version.lastIndexOf("-") + 1);
                        // create the new object with the desired version
                        answerSchema = fileRepository.getSchemaLocation(sedexId, version);
                        if (answerSchema == null) {
                            // First fallback drops the last segment, for example "a/b/abc-common".
                            answerSchema = fileRepository.getSchemaLocation(sedexId, version.substring(0, version.lastIndexOf('/')));
                        }
                        if (answerSchema == null) {
                            answerSchema = fileRepository.getSchemaLocation(sedexId, "http://www.ech.ch/xmlns/eCH-0058/");
                        }
                        answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catalogFile);
                    } else {
                        facesMessages.addFromResourceBundle("answer.specialist.feedback.could.not.send");
                        // No match means no answer is composed. The message is not moved, and the
                        // temporary directory is still deleted.
                        return null;
                    }
                    break;
                case RESEND:
                    //generate new messageId, if we want to create a duplicate
                    String messageId = fileRepository.getPrefixNumber(sedexId) + util.getMessageId();
                    // Error-report and receipt files from the extracted message are removed before
                    // it is repackaged.
                    removeSmclientGeneratedFiles(tmpDir);
                    try {
                        PropertyUtils.setProperty(object, "header.messageId", messageId);
                    } catch (Exception e) {
                        // A message without header.messageId is retried under reportHeader. If
                        // that also fails, the outer catch handles it.
                        PropertyUtils.setProperty(object, "reportHeader.messageId", messageId);
                    }
                    Domain domain = ServicesUtil.getComponent(DomainRepository.class).findByName(domName);
                    messageFileProducer.createZipMessage(sedexId, zipMessageInfo, domain);
                    facesMessages.addFromResourceBundle("compose.message.send");
                    auditTrail.persistMessage(currentMessage, Message.MessageState.RESEND, null, null);
                    // RESEND returns before the move below, so the original message stays in its
                    // folder.
                    return null;
                case FORWARD:
                    page = "forward";
                    // composeBean takes over the extracted directory; deleteDirIfNotNeededAnymore
                    // leaves it in place for FORWARD.
                    removeSmclientGeneratedFiles(tmpDir);
                    // the extracted files are reused for the forwarded message
                    composeBean.setAnswerFolder(tmpDir);
                    // now set the same headers...
                    answerObject = object;
                    answerSchema = schema;

                    // the content is moved out of the forwarded object
                    Object content = new Object();
                    // If reading fails, a plain Object is passed on. If only clearing fails, the
                    // content stays in the forwarded object too.
                    try {
                        content = PropertyUtils.getProperty(object, "content");
                        PropertyUtils.setProperty(object, "content", null);
                    } catch (Exception e) {
                        // we ignore that, maybe there is no content
                    }
                    composeBean.setContentObject(content);
                    break;
            }
            // The original is moved to DELETED before the answer object is filled. A failure after
            // this point leaves it moved.
            mailboxService.moveMessage(currentMessage, MailboxFolder.DELETED, Message.MessageState.ANSWER);
            // we copy some based on parameters values from the current object
            copyProperties(answerType, object, answerObject);
            composeBean.setAnswerType(answerType);
            putInContext(answerSchema, answerObject);
        } catch (Exception e) {
            // Every failure, whatever the cause, shows the same bundle message.
            log.info("Can't reply to message {0}. ({1})", currentMessage.getMessageId(), e.toString());
            log.debug("Can't reply to message {0}. ({1})", e, currentMessage.getMessageId(), e.getMessage());
            facesMessages.addFromResourceBundle("viewmsgheader.messageDeleted");
            FileUtils.deleteQuietly(tmpDir);
            return null;
        }
        finally {
            deleteDirIfNotNeededAnymore(tmpDir, answerType);
        }

        return page;
    }

    private void deleteDirIfNotNeededAnymore(File tmpDir, AnswerType answerType) {
        if (answerType != AnswerType.FORWARD) {
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    private void removeSmclientGeneratedFiles(File tmpDir) {
        // Matches case-insensitively and searches all subdirectories.
        WildcardFileFilter wildcardFileFilter = new WildcardFileFilter(getUnwantedFilesWildcards(), IOCase.INSENSITIVE);
        FileUtils.listFiles(tmpDir, wildcardFileFilter, FileFilterUtils.trueFileFilter())
                .forEach(FileUtils::deleteQuietly);
    }

    private List<String> getUnwantedFilesWildcards() {
        return Arrays.asList(
            StatusCode.MessageType.ERROR_XML_NAME.getFileName("*"),
                // case: error report
            "*receipt*.xml");       // case: receipt
    }

    /**
     * True only when an answer is defined for this type and subtype.
     */
    public boolean canAnswer(Message currentMessage) throws Exception {
        return fileRepository.getAnswer(currentMessage.getMandant().getSedexId(), currentMessage.getMessageType(),
                currentMessage.getSubMessageType()).isPresent();
    }

    public boolean canForward(Message currentMessage) {
        // A null message cannot be forwarded, and ELM messages are excluded.
        return currentMessage != null &&
                !currentMessage.getMessageType().equals(DomainParameters.ELM.getName());
    }

    /**
     * This method fills the properties from a properties file with the corresponding values of the current message.
     * The properties file is given by the current AnswerType. This enables to define a proper content for different
     * answerTypes. If a message has to be answered, all required properties must be specified.
     *
     * @param type       AnswerType
     * @param source     the source e.g. the result of the View#objectFactory
     * @param dest       the destination, e.g. the result of the View#objectFactory
     * @throws Exception
     */
    @SuppressWarnings("all")
    void copyProperties(AnswerType type, Object source, Object dest)
            throws Exception {
        // Reads "/<answertype>.properties" from the classpath, for example "/answer.properties"
        // for ANSWER. Without that file, nothing is copied.
        Properties copyProperties = new Properties();
        try (InputStream resource = getClass().getResourceAsStream("/" + type.name().toLowerCase() + ".properties")) {
            if (resource != null) {
                copyProperties.load(resource);
            }
        }
        Set<String> keys = copyProperties.stringPropertyNames();
        for (String destKey : keys) {
            // Each key is a destination property path and each value a source path. "_abc" sets
            // the literal "abc", and a lone "_" sets null. A property missing on either side is
            // skipped. Other exceptions propagate. Properties does not define an iteration order.
            String sourceKey = (String) copyProperties.get(destKey);

            Object value = null;
            if (sourceKey.startsWith("_")) {
                if (sourceKey.length() != 1) {
                    value = sourceKey.substring(1);
                }
            } else {
                try {
                    value = PropertyUtils.getProperty(source, sourceKey);
                } catch (NoSuchMethodException e) {
                    // it's ok, maybe the field doesn't exist in all versions...
                }
            }

            try {
                PropertyUtils.setProperty(dest, destKey, value);
            } catch (NoSuchMethodException e) {
                // it's ok, maybe the field doesn't exist in all versions...
            }
        }
    }

    void putInContext(String answerSchema, Object answerObject) {
        composeBean.putInContext(answerSchema, answerObject);
    }


    /**
     * Get prefix name for subject
     */
    String getSubjectPrefix(MessageDefinition messageListObject) {
        // The answer type's bundle name serves as the subject prefix.
        return new MessageType(messageListObject).getBundleName();
    }
}
