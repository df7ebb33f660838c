package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.metawidget.inspectors.SetValueStrategy;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.ClearPropertiesStrategy;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.web.util.JsfUtil;

import com.sun.xml.xsom.XSSchemaSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.xml.bind.MarshalException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

/**
 * WebBean for composing a message or an answer message.
 *
 */
@Name("composeBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class ComposeBean {

    /**
     * Event raised when compose message successfully created and stored.
     */
    public static final String MESSAGE_SAVED = "ch.admin.smclient.webbeans.mailbox.ComposeBean.MessageSavedEvent";

    @Logger
    static Log log;

    @In(create = true)
    FacesMessages facesMessages;

    @In
    FileRepository fileRepository;

    @In
    DirectoryRepository directoryRepository;

    @In
    DomainRepository domainRepository;

    @In
    ObjectFactory objectFactory;

    @Out(required = false, scope = ScopeType.APPLICATION)
    List<MessageDefinition> messageDefinitions;

    @Out(required = false)
    MessageType messageType;

    @Out(required = false)
    Object messageTransfer;

    @In
    MessageFileProducer messageFileProducer;

    @In
    SchemaParser schemaParser;

    /* mail properties */
    private String subject;

    /* answer param */
    private File answerFolder;

    private Object contentObject;

    /* recipients in case user directly send message from directory */
    @In(required = false)
    private List<String> recipients;

    @In
    User user;

    private final PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());

    /**
     * Is the initial message is PARTIAL.
     */
    private boolean partial;

    /**
     * Type of answer.
     */
    private AnswerType answerType;

    /**
     * Returns the {@link MessageType}s available to the current user.
     *
     * @return the {@link MessageType}s available to the current user
     * @throws Exception if an error occurred
     */
    @Begin(join = true)
    @Factory("messageTypes")
    public List<SelectItem> getMessageTypes() throws Exception {
        List<SelectItem> result = new ArrayList<>();
        for (MessageDefinition message : getMessageDefinitions(user.getMandantSedexId())) {
            String name;
            try {
                name = SeamResourceBundle.getBundle().getString(message.getName());
            } catch (MissingResourceException e) {
                name = message.getName();
            }
            if (customFormExists(message)) {
                result.add(new SelectItem(new MessageType(message), name));
            }
        }
        if (user.isTestPlatformUser() && !user.isAhviv()) {
            result.add(getSpecialistFeedBackItem());
        }
        return result;
    }

    /**
     * Creates and returns the XSD object for the selected message type.
     *
     * @return the message object
     * @throws Exception if an error occurred
     */
    @Factory("messageObject")
    public Object createXsdObject() throws Exception {
        if (messageType != null) {
            String schema = getSchemaFile(messageType);
            getSessionMap().put(SchemaParser.SCHEMA_FILENAME_KEY, schema);
            return objectFactory.createObjectFromSchema(user.getMandantSedexId(), schema, getCatalogFile());
        }
        return null;
    }

    /**
     * Temporarily stores a message object to be used in message creation by user.
     *
     * @param object the message object
     * @return the id of the next view
     */
    public String toAttachment(final Object object) {
        this.messageTransfer = object;
        return "attachment";
    }

    /**
     * Temporarily stores a message object to be used in message creation by user.
     *
     * @param object    the message object
     * @param messageId the id of the message
     * @return the id of the next view
     */
    public String toAttachment(final Object object, String messageId) {
        if (messageId != null) {
            Contexts.getConversationContext().set("messageId", messageId);
        }
        return toAttachment(object);
    }

    /**
     * Temporarily stores a message object to be used in message creation by user. Displays an error message
     * if the give condition is not met.
     *
     * @param object       the message object
     * @param messageId    the id of the message
     * @param condition    the condition to be met
     * @param errorMessage the error message to display
     * @return the id of the next view
     */
    public String checkAndToAttachment(final Object object, String messageId, boolean condition, String errorMessage) {
        if (condition) {
            return toAttachment(object, messageId);
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
            return null;
        }
    }

    /**
     * Temporarily stores a message object to be used in message creation by user. Displays an error message
     * if the give condition is not met.
     *
     * @param object       the message object
     * @param condition    the condition to be met
     * @param errorMessage the error message to display
     * @return the id of the next view
     */
    public String checkAndToAttachment(final Object object, boolean condition, String errorMessage) {
        if (condition) {
            return toAttachment(object);
        } else {
            facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
            return null;
        }
    }

    /**
     * Checks if the given condition is met and if so calls {@link #save}.
     *
     * @param object       the message object
     * @param condition    the condition that must be met
     * @param errorMessage the error message to display if the condition is not met
     * @return the id of the next view
     * @throws Exception if an error occurred
     */
    @End
    public String checkAndSave(final Object object, boolean condition, String errorMessage)
            throws Exception {
        if (condition) {
            return save(object);
        }
        facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
        return null;
    }

    /**
     * Creates a message and calls message producer to save it.
     *
     * @param object the message object
     * @return the id of the next view
     * @throws Exception if an error occurred
     */
    @End
    public String save(final Object object) throws Exception {

        String schemaUrl = (String) getSessionMap().get(SchemaParser.SCHEMA_FILENAME_KEY);

        XSSchemaSet schema = schemaParser.parseCurrentSchema();
        final Object objectProcessed = processFields(object, schema, messageType);
        Domain domain = domainRepository.findByName(messageType.getDomain());
        try {
            messageFileProducer.createZipMessage(
                    this.user.getMandantSedexId(),
                    new ZipMessageInfo(objectProcessed, schemaUrl, answerFolder, domain.getName()),
                    domain);
        } catch (MarshalException e) {
            facesMessages.add(StatusMessage.Severity.ERROR, e.getMessage());
            log.warn("unable to save message of type {0} with subject {1}", e, getMessageType(), getSubject());
            // the user corrects the form and saves again, with the answer folder's attachments
            return null;
        } catch (Exception e) {
            FileUtils.deleteQuietly(this.answerFolder);
            throw e;
        }

        Events.instance().raiseEvent(MESSAGE_SAVED);
        facesMessages.addFromResourceBundle("compose.message.send");
        return "thanks";
    }

    /**
     * Adds the given content object to the given message object and calls {@link #save}.
     *
     * @param object the message object
     * @return the id of the next view
     * @throws Exception if an error occurred
     */
    @End
    public String saveAnswer(final Object object) throws Exception {
        try {
            // only a forward detaches the content; an answer keeps the content of its form
            if (getContentObject() != null) {
                PropertyUtils.setProperty(object, "content", getContentObject());
            }
        } catch (Exception e) {
            // no content. will be sent anyway
        }
        return save(object);
    }

    /**
     * Resets subject and recipients.
     */
    @End
    @Begin(join = true)
    public void reset() {
        setSubject(null);
        if (recipients != null) {
            recipients.clear();
        }
        // keep selected message type as it may be used in conjunction with directories
    }

    /**
     * Resets all input values.
     */
    public void resetAll() {
        setMessageType(null);
        reset();
    }

    /**
     * Adds a bean of a given type to the given list. This method is used when dynamically
     * adding a content to an existing Content entry in service forms.
     *
     * @param toAddTo the list to add to
     * @param type the type of the new bean
     * @throws Exception if an error occured
     */
    public void addBean(List<Object> toAddTo, String type) throws Exception {
        Object bean = instanceOf(type);
        toAddTo.add(bean);
    }

    /**
     * Created dynamically 'add' link have no #{} reference to required objects. This method handles this limitation
     *
     * @param object the object to update
     * @param name   the name of the property to set the new bean
     * @param type   the type of new bean to add
     * @throws Exception if add failed
     */
    public void add(Object object, String name, String type) throws Exception {
        Object bean = instanceOf(type);
        PropertyUtils.setProperty(object, name, bean);
    }

    /**
     * Created dynamically 'remove' link have no #{} reference to required objects. This method handles this limitation
     *
     * @param object the object to update
     * @param name   the name of the property to nullify
     * @param type   the type of new bean to add
     * @throws Exception if removal failed
     */
    public void remove(Object object, String name, String type) throws Exception {
        PropertyUtils.setProperty(object, name, null);
    }

    /**
     * Removes the last added bean from the given list. This method is used when dynamically
     * adding a content to an existing Content entry in service forms.
     *
     * @param list the list to remove from
     */
    public void removeBean(List list, String type) {
        // List is required rather than List<XSProperty>
        if (list.size() > 0) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Removes the element at the given index from the given list. This method is used when dynamically
     * adding a content to an existing Content entry in service forms.
     *
     * @param list the list to remove from
     */
    public void removeIndex(List list, int index) {
        list.remove(index);
    }

    /**
     * Adds data and removes alias at once
     *
     * @param object  data holder
     * @param fieldName name of the field to set (managed property)
     * @param name    removed alias
     * @throws Exception if something went wrong
     */
    public void addAndRemove(Object object, String fieldName, String name) throws Exception {

        // 1 - add object state
        JsfUtil jsUtil = new JsfUtil();
        jsUtil.add(object, fieldName);

        // 2 - remove name from aliases
        JsfUtil.removeAlias(name);
    }

    /**
     * Removes data and adds alias at once
     *
     * @param list holding the removed value
     * @param index removed index
     * @param name alias name
     */
    public void removeAndAdd(List list, int index, String name) {

        // 1 - remove index from list
        removeIndex(list, index);

        // 2 - register the previous index as alias
        index--;
        JsfUtil.createAlias(index, name);
    }

    /**
     * Returns the available {@link MessageDefinition}s for the given user.
     *
     * @param sedexId the Id of the user
     * @return the available {@link MessageDefinition}s for the given user
     * @throws Exception if an error occurred
     */
    @SuppressWarnings("unchecked")
    public List<MessageDefinition> getMessageDefinitions(final String sedexId) throws Exception {
        if (messageDefinitions == null) {
            messageDefinitions = fileRepository.getFormServiceMessageDefinitions(sedexId);
        }
        return messageDefinitions;
    }

    /**
     * Returns a {@link SelectItem} object for the {@link SpecialistFeedBackMessageType} type.
     *
     * @return a {@link SelectItem} object for the {@link SpecialistFeedBackMessageType} type
     */
    public SelectItem getSpecialistFeedBackItem() {
        SpecialistFeedBackMessageType type = new SpecialistFeedBackMessageType();
        return new SelectItem(type, type.getBundleName());
    }

    /**
     * Stores the given form in the session as temporary form data.
     *
     * @param form the form name to display
     */
    public void storeFormInSession(String form) {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        externalContext.getSessionMap().put("temporaryFormData", form);
    }

    /**
     * Indicates whether or not the given message object has no 'reportHeader' property.
     *
     * @param object the message object
     * @return true if the property 'reportHeader' does not exist, false otherwise
     */
    public boolean isNotReport(final Object object) {
        return !PropertyUtils.isReadable(object, "reportHeader");
    }

    /**
     * Indicates whether or not the given message object has a 'attachment' property.
     *
     * @param object the message object
     * @return true if the object has a 'attachment' property, false otherwise
     */
    public boolean hasAttachmentAttribute(final Object object) {
        try {
            // either directly in the header or in a non-null header extension
            return PropertyUtils.isReadable(object, "header.attachment")
                    || PropertyUtils.isReadable(object, "header.extension")
                    && PropertyUtils.getProperty(object, "header.extension") != null
                    && PropertyUtils.isReadable(object, "header.extension.attachment");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the schema file location for the given message type.
     *
     * @param messageType the {@link MessageType}
     * @return the schema file location
     * @throws Exception if an error occurred
     */
    public String getSchemaFile(MessageType messageType) throws Exception {
        if (messageType instanceof SpecialistFeedBackMessageType) {
            return fileRepository.getSchemaLocation(
                    user.getMandantSedexId(),
                    "http://www.steuerkonferenz.ch/xmlns/ssk-common");
        }
        return fileRepository.getSchemaFile(
                user.getMandantSedexId(), messageType.getType(),
                messageType.getSubType());
    }

    /**
     * Sets default values to populate the message object.
     *
     * @param object      the message object
     * @param schema      the XML schema
     * @param messageType the {@link MessageType}
     * @return the processed object
     * @throws Exception if an error occurred
     */
    public static Object processFields(Object object, XSSchemaSet schema, MessageType messageType) throws Exception {
        object = new PropertyIterator(schema, new ClearPropertiesStrategy()).iterate(object);
        Object headerObject;

        // set the header
        try {
            headerObject = PropertyUtils.getProperty(object, "header");
            // when there is a header, we set the values immediately
            // and we set false for 'sender'
            // as the header content may be distributed into more than one xsd
            object = new PropertyIterator(schema, new SetValueStrategy()).iterate(object, false);
        } catch (NoSuchMethodException e) {
            //its not, we use the object for headers. this is for example the case in messsage type 'téléprestations'
            log.debug("no header. use object");
            headerObject = object;

        }

        if (JsfUtil.hasProperty(object, "content.organisationIdentification")) {
            if (messageType.getType().contentEquals("3002")
                    && messageType.getSubType().contentEquals("000302")) {
                PropertyUtils.setProperty(object, "header.object",
                        PropertyUtils.getProperty(object, "content.organisationIdentification"));
            }
        }
        // on considère que le header peut être sur un non déclarant (organisationreceiver par exemple)
        // du coup on remet les valeurs " sender"
        headerObject = new PropertyIterator(schema, new SetValueStrategy()).iterate(headerObject);

        return object;
    }

    /**
     * @param answerSchema the answer schema
     * @param answerObject the answer object
     */
    public void putInContext(String answerSchema, final Object answerObject) {
        Contexts.getSessionContext().set(SchemaParser.SCHEMA_FILENAME_KEY, answerSchema);
        Contexts.getConversationContext().set("messageObject", answerObject);
    }

    /**
     * Returns the XMl catalog with public references.
     *
     * @return the XML catalog
     * @throws java.io.IOException if an I/O error occurred
     */
    private File getCatalogFile() throws IOException {
        return fileRepository.getCatalogWithPublicReferences(user.getMandantSedexId());
    }

    /**
     * Returns the session map.
     *
     * @return the session map from the current faces context
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getSessionMap() {
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
    }

    /**
     * Indicates whether or not a message definition's custom view actually exists in the war level. Guards against
     * displaying a non-functional menu in the accordion.
     *
     * @param message the message definition
     * @return true if the custom view exists or no custom view is defined, false otherwise
     */
    private boolean customFormExists(final MessageDefinition message) {
        JsfUtil util = (JsfUtil) Component.getInstance("util");
        return StringUtils.isNotEmpty(message.getCustomViewName())
                && new File(util.getDeploymentPath(), "compose/"  + message.getCustomViewName()).exists()
                || StringUtils.isEmpty(message.getCustomViewName());
    }

    /**
     * Returns an empty instance of the Java class corresponding to the given type literal.
     *
     * @param type a type litteral (as coded in the XML schema file)
     * @return a Java class
     * @throws Exception if an error occurred
     */
    @SuppressWarnings("unchecked")
    private Object instanceOf(String type) throws Exception {

        @SuppressWarnings({"rawtypes", "unchecked"})
        Class rootClass = objectFactory.getClass(
                (String) getSessionMap().get(SchemaParser.SCHEMA_FILENAME_KEY), type);

        // fall back to the type as a fully qualified class name
        if (rootClass == null) {
            try {
                rootClass = Class.forName(type);
            } catch (ClassNotFoundException e) {
            }
        }
        XSSchemaSet schema = schemaParser.parseCurrentSchema();
        propertyIterator.setSchemaSet(schema);
        return propertyIterator.iterate(rootClass);
    }

    // ---- getters and setters below ---------------------------------


    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public File getAnswerFolder() {
        return answerFolder;
    }

    public void setAnswerFolder(File answerFolder) {
        this.answerFolder = answerFolder;
    }

    public Object getContentObject() {
        return contentObject;
    }

    public void setContentObject(Object contentObject) {
        this.contentObject = contentObject;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public void setAnswerType(AnswerType answerType) {
        this.answerType = answerType;
    }

    /**
     * A {@link MessageType} customized to generate the label for specialist feedback messages.
     */
    public class SpecialistFeedBackMessageType extends MessageType {

        public SpecialistFeedBackMessageType() {
            super("ssk-common", "3001", "000101");
        }

        @Override
        public String getBundleName() {
            return getBundleName("viewmsgheader.specialistanswer") + " " + super.getBundleName();
        }

        @Override
        public String getId() {
            return getBundleName(); // use the label string as id
        }

    }

}
