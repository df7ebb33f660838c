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
import org.apache.commons.lang.StringUtils;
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
 * The component name is spelled as it stands here; views and other components refer to it by this
 * exact string.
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
    @Out(scope = ScopeType.CONVERSATION)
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

    /**
     * Group 1 is the shortest prefix in front of "-<digits>-<at least two digits>". find() is
     * used, so the match may start anywhere. For example, "abc-1-23" gives prefix "abc".
     */
    private static final Pattern VERSION_WO_NUMBERS_PATTERN = Pattern.compile("(.+?)-\\d+?-\\d+?\\d{1}");

    /**
     * Creates a response to a given message by the given {@link AnswerType}.
     *
     * @param answerType    The answer type
     * @param currentMessage The message to answer to
     * @return The page to display
     * @throws Exception If something goes wrong on answer generation
     */
    @Begin(join = true)
    public String generateAnswer(AnswerType answerType, Message currentMessage)
            throws Exception {

        String page = "answer";
        File tmpDir = null;

        try {
            File messageFile = currentMessage.getMessageLocation();
            // The extracted folder is deleted in the finally block for every type except FORWARD,
            // whose compose step takes it over as answer folder.
            tmpDir = ZipTool.createTempDir("answer");
            ZipTool.extractZip(messageFile, tmpDir);

            String type = currentMessage.getMessageType();
            String subtype = currentMessage.getSubMessageType();
            // The subject and type copied from the original stay in place for FORWARD. ANSWER
            // overwrites both below.
            composeBean.setMessageType(new MessageType("", type, subtype));
            composeBean.setSubject(currentMessage.getSubject());
            List<String> recipients = new ArrayList<>();
            addressBookBean.reset();
            // This is the same list instance that receives the sender id in the ANSWER and
            // SPECIALIST_FEEDBACK branches.
            addressBookBean.setRecipients(recipients);
            String sedexId = currentMessage.getMandant().getSedexId();
            String versionName = currentMessage.getVersion();
            String schema = fileRepository.getSchemaLocation(sedexId, versionName);
            File catelogFile = fileRepository.getCatalogWithPublicReferences(sedexId);

            Object object = objectFactory.loadObject(schema, messageFile, catelogFile);
            Object answerObject = null;
            String answerSchema = null;
            ZipMessageInfo zipMessageInfo = new ZipMessageInfo(object, schema, tmpDir);
            switch (answerType) {
                case ANSWER:
                    // find answer defined in message-list.xml
                    Answer answer = fileRepository.getAnswer(sedexId, type, subtype).orElseThrow(
                            () -> new IllegalStateException(
                                    "no answer defined in message-list.xml for messageType: " + type + "-" + subtype));
                    answerSchema = fileRepository.getSchemaFile(sedexId, answer.getType(), answer.getSubtype());
                    answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catelogFile);

                    recipients.add(currentMessage.getSenderId());

                    // get Subject Prefix
                    MessageDefinition messageListObject =
                            fileRepository.getMessageListObject(sedexId, answer.getType(), answer.getSubtype());
                    composeBean.setMessageType(new MessageType("", answer.getType(), answer.getSubtype()));

                    // load custom view in conversation scope
                    String customForm = messageListObject.getCustomViewName();
                    // Only a non-blank custom view name switches to the custom answer page.
                    if ((customForm != null) && !customForm.trim().equals("")) {
                        // if custom view exist, show custom_answer
                        page = page + "_custom";
                        Contexts.getConversationContext().set("answer_custom", customForm);
                    }
                    // set subject of new message
                    String subject = currentMessage.getSubject();
                    String subjectPrefix = getSubjectPrefix(messageListObject);
                    // Everything up to and including the first "-" of the old subject is replaced
                    // by the prefix. If there is no "-", indexOf gives -1 and the whole subject is
                    // kept, so "X-Foo" becomes "<prefix> -Foo".
                    subject = subjectPrefix + " -" + subject.substring(subject.indexOf("-") + 1);
                    composeBean.setSubject(subject);
                    break;
                case SPECIALIST_FEEDBACK:
                    recipients.add(currentMessage.getSenderId());

                    String namespace = versionName;
                    // Example: "a/b/c/d" has its last slash at 5 and the one before at 3, so the
                    // namespace becomes "a/b/". With fewer than two slashes the index is -1 and
                    // the namespace becomes "".
                    int secondLastSlash = namespace.lastIndexOf('/', namespace.lastIndexOf('/') - 1);
                    // cut the last two path segments from the namespace
                    namespace = namespace.substring(0, secondLastSlash + 1);

                    // use the part of the version suffix in front of the version numbers
                    // to build the common message type and access its schema
                    String version = currentMessage.getVersionSuffix();

                    Matcher m = VERSION_WO_NUMBERS_PATTERN.matcher(version);

                    if (m.find()) {
                        String prefix = m.group(1);
                        // With prefix "abc" and suffix "abc-1-23", this becomes namespace +
                        // "abc-common/23".
                        String messageType = namespace + prefix + "-common/" +
                                version.substring(version.lastIndexOf("-") + 1);

                        answerSchema = fileRepository.getSchemaLocation(sedexId, messageType);
                        // Fallback order: the full type, then the type without its last path
                        // segment, then the fixed eCH-0058 namespace.
                        if (answerSchema == null) {
                            answerSchema = fileRepository.getSchemaLocation(sedexId,
                                    messageType.substring(0, messageType.lastIndexOf('/')));
                        }
                        if (answerSchema == null) {
                            answerSchema = fileRepository.getSchemaLocation(sedexId,
                                    "http://www.ech.ch/xmlns/eCH-0058/");
                        }
                        answerObject = objectFactory.createObjectFromSchema(sedexId, answerSchema, catelogFile);
                    } else {
                        // No common type can be derived from the version suffix, so no answer
                        // object is built. The finally block still removes the temporary folder.
                        facesMessages.addFromResourceBundle("answer.specialist.feedback.could.not.send");
                        return null;
                    }
                    break;
                case RESEND:
                    // resend means changing the message id in the existing xml file
                    // other properties like senderId will stay the same.
                    String messageId = fileRepository.getPrefixNumber(sedexId) + util.getMessageId();
                    // first remove error message or receipt file from folder:
                    removeSmclientGeneratedFiles(tmpDir);

                    try {
                        // Regular messages carry the id in header, reports in reportHeader. If the
                        // first path fails, the second is tried, and a failure there propagates.
                        PropertyUtils.setProperty(object, "header.messageId", messageId);
                    } catch (Exception e) {
                        PropertyUtils.setProperty(object, "reportHeader.messageId", messageId);
                    }

                    // look up the domain of the message definition
                    MessageDefinition definition = fileRepository.getMessageDefinition(sedexId, type, subtype);
                    String domName = definition.getDomain();
                    Domain domain = null;
                    // An empty domain name in the definition leaves domain null.
                    if (StringUtils.isNotEmpty(domName)) {
                        domain = ServicesUtil.getComponent(DomainRepository.class).findByName(domName);
                    }

                    messageFileProducer.createZipMessage(sedexId, zipMessageInfo, domain);
                    facesMessages.addFromResourceBundle("compose.message.send");
                    auditTrail.persistMessage(currentMessage, Message.MessageState.RESEND, null, null);
                    // RESEND returns before the move to DELETED and the property copy at the end.
                    return null;
                case FORWARD:
                    page = "forward";
                    removeSmclientGeneratedFiles(tmpDir);
                    // The folder is kept by the finally block and deleted by ComposeBean.save once
                    // the forward is sent.
                    composeBean.setAnswerFolder(tmpDir);

                    // clear contentObject
                    Object content = new Object();
                    // The content is detached so the forwarded form starts without it.
                    // ComposeBean.saveAnswer writes it back before saving. When the object has no
                    // content property, an empty Object is stored.
                    try {
                        content = PropertyUtils.getProperty(object, "content");
                        PropertyUtils.setProperty(object, "content", null);
                    } catch (Exception e) {
                        // object has no content
                    }
                    composeBean.setContentObject(content);

                    // forward the original message
                    answerObject = object;
                    answerSchema = schema;
                    break;
                default:
                    break;
            }

            // Reached only by ANSWER, SPECIALIST_FEEDBACK, FORWARD and the default case. The
            // original is moved to DELETED before the answer has been sent.
            mailboxService.moveMessage(currentMessage, MailboxFolder.DELETED, Message.MessageState.ANSWER);
            copyProperties(answerType, object, answerObject);
            putInContext(answerSchema, answerObject);

        } catch (Exception e) {
            log.info("Can't reply to message {0}. ({1})", currentMessage.getMessageId(), e.getMessage());
            log.debug("Can't reply to message {0}. ({1})", e, currentMessage.getMessageId(), e.getMessage());
            facesMessages.addFromResourceBundle("viewmsgheader.messageDeleted");
            return null;
        } finally {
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
        WildcardFileFilter wildcardFileFilter = new WildcardFileFilter(getUnwantedFilesWildcards(), IOCase.INSENSITIVE);
        FileUtils.listFiles(tmpDir, wildcardFileFilter, FileFilterUtils.trueFileFilter()).forEach(
                FileUtils::deleteQuietly);
    }

    private List<String> getUnwantedFilesWildcards() {
        // Matching is case-insensitive (see removeSmclientGeneratedFiles) and also covers
        // subdirectories, since the directory filter accepts all.
        return Arrays.asList(StatusCode.MessageType.ERROR_XML_NAME.getFileName("*"), "*receipt*.xml");
    }

    /**
     * True only when message-list.xml defines an answer for this type and subtype.
     */
    public boolean canAnswer(Message currentMessage) throws Exception {
        return fileRepository.getAnswer(currentMessage.getMandant().getSedexId(), currentMessage.getMessageType(),
                currentMessage.getSubMessageType()).isPresent();
    }

    public boolean canForward(Message currentMessage) {
        boolean result = true;
        // ELM message should not be forwarded
        if (currentMessage == null || currentMessage.getMessageType().equals(DomainParameters.ELM.getName())) {
            result = false;
        }
        return result;
    }

    /**
     * Mapping file per answer type, for example "/answer.properties" or "/forward.properties". A
     * missing file copies nothing. Each key is a destination path and each value a source path.
     * "_" alone sets null, and "_abc" sets the literal "abc".
     */
    void copyProperties(AnswerType type, Object source, Object dest) throws Exception {
        Properties copyProperties = new Properties();
        try (InputStream resource = getClass().getResourceAsStream("/" + type.name().toLowerCase() + ".properties")) {
            if (resource != null) {
                copyProperties.load(resource);
            }
        }
        Set<String> keys = copyProperties.stringPropertyNames();
        for (String destKey : keys) {
            String sourceKey = (String) copyProperties.get(destKey);
            Object value = null;
            if (sourceKey.startsWith("_")) {
                if (sourceKey.length() == 1) {
                    value = null;
                } else {
                    // literal value following the underscore
                    value = sourceKey.substring(1);
                }
            } else {
                try {
                    // Missing getters or setters are skipped. Any other reflection error
                    // propagates to the caller.
                    value = PropertyUtils.getProperty(source, sourceKey);
                } catch (NoSuchMethodException e) {
                    // ignore value not set
                }
            }
            try {
                PropertyUtils.setProperty(dest, destKey, value);
            } catch (NoSuchMethodException e) {
                // ignore value not set
            }
        }
    }

    void putInContext(String answerSchema, Object answerObject) {
        composeBean.putInContext(answerSchema, answerObject);
    }

    String getSubjectPrefix(MessageDefinition messageListObject) {
        return new MessageType(messageListObject).getBundleName();
    }

}
