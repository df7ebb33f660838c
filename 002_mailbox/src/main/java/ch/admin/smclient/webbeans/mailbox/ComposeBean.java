package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.metawidget.inspectors.SetValueStrategy;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.ClearPropertiesStrategy;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.DirectoryRepository;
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

@Name("composeBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class ComposeBean {

    /**
     * Message was saved.
     */
    public static final String MESSAGE_SAVED = "ch.admin.smclient.webbeans.mailbox.ComposeBean.MessageSavedEvent";

    /**
     * Static because the static processFields logs through it.
     */
    @Logger
    static Log log;
    @In
    (create = true)
    FacesMessages facesMessages;
    @In
    FileRepository fileRepository;
    @In
    DirectoryRepository directoryRepository;
    @In
    ObjectFactory objectFactory;
    /**
     * The list is outjected to application scope, so all users share the first loaded list.
     */
    @Out
    (required = false, scope = ScopeType.APPLICATION)
    List<MessageDefinition> messageDefinitions;
    @Out
    (required = false)
    MessageType messageType;
    @Out
    (required = false)
    Object messageTransfer;
    @In
    MessageFileProducer messageFileProducer;
    @In
    SchemaParser schemaParser;
    private String subject;
    private File answerFolder;
    private Object contentObject;

    @In
    (required = false)
    private List<String> recipients;

    @In
    User user;
    /**
     * One iterator is shared by every instanceOf call. instanceOf resets its schema set before
     * each use.
     */
    private final PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());
    private boolean partial;

    /**
     * Message types.
     *
     * @return All message types for selection dialog.
     * @throws Exception If an error occurs loading messages definition.
     */
    @Begin(join = true)
    @Factory
    ("messageTypes")
    public List<SelectItem> getMessageTypes() throws Exception {
        List<SelectItem> result = new ArrayList<>();
        // Without a bundle entry, the raw definition name is shown.
        for (MessageDefinition message : getMessageDefinitions(user.getMandantSedexId())) {
            String name;
            try {
                name = SeamResourceBundle.getBundle().getString(message.getName());
            } catch (MissingResourceException e) {
                name = message.getName();
            }

            // Types whose configured custom view file is missing from the deployment are left out
            // of the selection.
            if (customFormExists(message)) {
                result.add(new SelectItem(new MessageType(message), name));
            }
        }

        // The specialist feedback entry is offered only to test platform users for whom isAhviv is
        // false.
        if (user.isTestPlatformUser() && !user.isAhviv()) {
            result.add(getSpecialistFeedBackItem());
        }
        return result;
    }

    /**
     * Creates the message object for the selected message type and stores its schema file name in the session.
     *
     * @return The new message object, or null if no message type is selected.
     * @throws Exception If the object cannot be created from the schema.
     */
    @Factory
    ("messageObject")
    public Object createXsdObject() throws Exception {
        Object object = null;
        // With no type selected, the factory yields null.
        if (messageType != null) {
            String schema = getSchemaFile(messageType);
            // save and instanceOf read the schema from the session under this key.
            getSessionMap().put("schemaFileName", schema);
            File catalog = getCatalogFile();
            object = objectFactory.createObjectFromSchema(user.getMandantSedexId(), schema, catalog);
        }
        return object;
    }

    /**
     * Sets right envelop to transport to the create attachment page.
     *
     * @param object The XSD form.
     * @return The nav-rule instance.
     */
    public String toAttachment(Object object) {
        // Outjected so the attachment page receives the form object.
        messageTransfer = object;
        return "attachment";
    }

    public String toAttachment(Object object, String messageId) {
        if (messageId != null) {
            Contexts.getConversationContext().set("messageId", messageId);
        }

        return toAttachment(object);
    }

    public String checkAndToAttachment(Object object, String messageId, boolean condition, String errorMessage)
            throws Exception {
        if (condition) {
            return toAttachment(object, messageId);
        }
        facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
        return null;
    }

    public String checkAndToAttachment(Object object, boolean condition, String errorMessage) {
        if (condition) {
            return toAttachment(object);
        }
        facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
        return null;
    }

    @End
    public String checkAndSave(Object object, boolean condition, String errorMessage)
            throws Exception {
        if (condition) {
            return save(object);
        }
        facesMessages.add(StatusMessage.Severity.ERROR, errorMessage);
        return null;
    }

    /**
     * Create zip message using all dynamic forms.
     *
     * @param object All form to store in zip.
     * @return Next navigation page.
     * @throws Exception If {@link MessageFileProducer} has error.
     */
    @End
    public String save(Object object)
            throws Exception {
        // The value was set either by createXsdObject or by putInContext for answers.
        String schemaUrl = (String) getSessionMap().get("schemaFileName");
        XSSchemaSet schema = schemaParser.parseCurrentSchema();
        object = processFields(object, schema, messageType);

        try {
            messageFileProducer.createZipMessage(user.getMandantSedexId(), new ZipMessageInfo(object, schemaUrl,
                    answerFolder));
        } catch (MarshalException e) {
            facesMessages.add(StatusMessage.Severity.ERROR, e.getMessage());
            log.warn("unable to save message of type {0} with subject {1}", e, getMessageType(), getSubject());
            return null;
        } finally {
            // Runs on success and on failure. For a new compose the folder is null, which
            // deleteQuietly ignores.
            FileUtils.deleteQuietly(answerFolder);
        }

        // The event is raised only after the zip was written.
        Events.instance().raiseEvent(MESSAGE_SAVED);
        facesMessages.addFromResourceBundle("compose.message.send");
        return "thanks";
    }

    @End
    public String saveAnswer(Object object) throws Exception {
        try {
            // This restores the content that AnswerBean detached when forwarding.
            PropertyUtils.setProperty(object, "content", contentObject);
        } catch (Exception e) {
            // not all object has content
        }
        return save(object);
    }

    /**
     * Reset the header of compose.
     */
    @End
    @Begin(join = true)
    public void reset() {
        setSubject(null);
        // The list is cleared in place rather than replaced, so holders of the same instance see
        // it empty.
        if (recipients != null) {
            recipients.clear();
        }
    }

    /**
     * reset the whole compose
     */
    public void resetAll() {
        setMessageType(null);
        reset();
    }

    /**
     * Adds a instance of bean of the given type by using PropertyIterator on toAddTo list.
     *
     * @param toAddTo the target list.
     * @param type    the type of the bean to add.
     * @throws Exception If creating bean instance fails.
     */
    public void addBean(List toAddTo, String type) throws Exception {
        Object bean = instanceOf(type);
        toAddTo.add(bean);
    }

    /**
     * Adds a instance of bean of the given type by using PropertyIterator into given object using property name.
     *
     * @param object the target bean.
     * @param name   the property name.
     * @param type   the type of the bean to add.
     * @throws Exception If creating bean instance fails.
     */
    public void add(Object object, String name, String type) throws Exception {
        Object bean = instanceOf(type);
        PropertyUtils.setProperty(object, name, bean);
    }

    /**
     * Removes property from object.
     *
     * @param object the bean to set property to null.
     * @param name   Property name to set null.
     * @param type   the type of the property.
     * @throws Exception If setting property fails.
     */
    public void remove(Object object, String name, String type) throws Exception {
        PropertyUtils.setProperty(object, name, null);
    }

    /**
     * Removes the last object of the given list.
     */
    public void removeBean(List list, String type) {
        // On an empty list this does nothing.
        if (list.size() > 0) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Removes the object at the given index position.
     *
     * @param list  The target {@link List}.
     * @param index The position in the list to remove.
     */
    public void removeIndex(List list, int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        list.remove(index);
    }

    public void addAndRemove(Object object, String fieldName, String name) throws Exception {
        new JsfUtil().add(object, fieldName);
        JsfUtil.removeAlias(name);
    }

    public void removeAndAdd(List list, int index, String name) {
        removeIndex(list, index);
        // The alias receives the value of the removed index. For index 3, the alias is 3.
        Integer i = new Integer(index--);
        JsfUtil.createAlias(i, name);
    }

    /**
     * Message definitions.
     *
     * @return List of the messages contained in message-list.xml
     */
    public List<MessageDefinition> getMessageDefinitions(String sedexId) throws Exception {
        // The first loaded list is cached. On later calls the sedexId argument has no effect.
        if (messageDefinitions == null) {
            messageDefinitions = fileRepository.getFormServiceMessageDefinitions(sedexId);
        }
        return messageDefinitions;
    }

    public SelectItem getSpecialistFeedBackItem() {
        SpecialistFeedBackMessageType type = new SpecialistFeedBackMessageType();
        return new SelectItem(type, type.getBundleName());
    }

    /**
     * @param form The form to store in the session as temporary form data
     */
    public void storeFormInSession(String form) {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        // The form is stored in the session under "temporaryFormData".
        externalContext.getSessionMap().put("temporaryFormData", form);
    }

    /**
     * Tests if the given object is not a report.
     *
     * @param object The object.
     * @return true if the object has no readable reportHeader property.
     */

    public boolean isNotReport(Object object) {
        return !PropertyUtils.isReadable(object, "reportHeader");
    }


    public boolean hasAttachmentAttribute(Object messageObject) {
        boolean hasAttachmentAttribute;
        try {
            // True when the header has an attachment, or has a non-null extension whose type has
            // an attachment. Any reflection error counts as no attachment.
            hasAttachmentAttribute = PropertyUtils.isReadable(messageObject, "header.attachment")
                    || (PropertyUtils.isReadable(messageObject, "header.extension")
                    && PropertyUtils.getProperty(messageObject, "header.extension") != null
                    && PropertyUtils.isReadable(messageObject, "header.extension.attachment"));
        } catch (Exception e) {
            hasAttachmentAttribute = false;
        }
        return hasAttachmentAttribute;
    }

    public String getSchemaFile(MessageType messageType) throws Exception {
        if (messageType instanceof SpecialistFeedBackMessageType) {
            // Specialist feedback always uses the fixed ssk-common namespace instead of
            // message-list.xml.
            return fileRepository.getSchemaLocation(user.getMandantSedexId(),
                    "http://www.steuerkonferenz.ch/xmlns/ssk-common");
        } else {
            return fileRepository.getSchemaFile(user.getMandantSedexId(), messageType.getType(),
                    messageType.getSubType());
        }
    }

    /**
     * Clears empty form elements and sets the values of the header. For 3002/000302 messages the header object is
     * set from content.organisationIdentification. If the object has no header, the object itself is used as header.
     *
     * @param object      The form object.
     * @param schema      The schema set.
     * @param messageType The message type.
     * @return All filled form fields.
     * @throws Exception If there is an exception with {@link PropertyUtils};
     */
    public static Object processFields(Object object, XSSchemaSet schema, MessageType messageType) throws Exception {

        // Empty elements are cleared first, so the value passes below act only on what remains.
        object = new PropertyIterator(schema, new ClearPropertiesStrategy()).iterate(object);
        Object headerObject;
        try {
            headerObject = PropertyUtils.getProperty(object, "header");
            // we only set values when there is a header
            object = new PropertyIterator(schema, new SetValueStrategy()).iterate(object, false);

        } catch (NoSuchMethodException e) {
            log.debug("no header. use object");
            // there is no header so we use the object itself
            headerObject = object;
        }

        // there is a special case with 3002 messages. we need to set
        // the value of content.organisationIdentification as object
        if (JsfUtil.hasProperty(object, "content.organisationIdentification")
                && //
                messageType.getType().contentEquals("3002") && //
                messageType.getSubType().contentEquals("000302")) {
            // Must run before the final header pass, so that the copied organisation
            // identification goes through it too.
            PropertyUtils.setProperty(object, "header.object",
                    PropertyUtils.getProperty(object, "content.organisationIdentification"));
        }

        headerObject = new PropertyIterator(schema, new SetValueStrategy()).iterate(headerObject);
        return object;
    }

    /**
     * to answer a message: store xml schema into session and answer object into conversation
     *
     * @param answerSchema
     * @param answerObject
     */
    public void putInContext(String answerSchema, Object answerObject) {
        // The schema is put in the session under the key save reads. The object is put in the
        // conversation under the same name the messageObject factory produces.
        Contexts.getSessionContext().set("schemaFileName", answerSchema);
        Contexts.getConversationContext().set("messageObject", answerObject);
    }

    ////////////////////////////////////////////////////////////////////////
    // Inner class
    ////////////////////////////////////////////////////////////////////////

    public class SpecialistFeedBackMessageType extends MessageType {

        public SpecialistFeedBackMessageType() {
            // The fixed type is 3001 and subtype 000101, under the ssk-common name.
            super("ssk-common", "3001", "000101");
        }

        @Override
        public String getBundleName() {
            StringBuilder sb = new StringBuilder(getBundleName("viewmsgheader.specialistanswer"));
            sb.append(" ").append(super.getBundleName());
            return sb.toString();
        }

        @Override
        public String getId() {
            // The id is the localized label, so it changes with the locale.
            return getBundleName();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////

    private File getCatalogFile() throws IOException {
        String sedexId = user.getMandantSedexId();
        return fileRepository.getCatalogWithPublicReferences(sedexId);
    }

    /**
     * @return The {@link FacesContext} session map.
     */
    private Map<String, Object> getSessionMap() {
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
    }

    /**
     * Custom form exists.
     *
     * @param message Message definitions.
     * @return true if custom form exist or no custom form is defined.
     */
    private boolean customFormExists(MessageDefinition message) {
        JsfUtil util = (JsfUtil) Component.getInstance("util");
        // True when no custom view is configured, or when the file compose/<name> exists under the
        // deployment path.
        return (StringUtils.isNotEmpty(message.getCustomViewName()) &&
                new File(util.getDeploymentPath(), "compose/" + message.getCustomViewName()).exists())
                ||
                StringUtils.isEmpty(message.getCustomViewName());
    }

    /**
     * Returns an instance of the given type.
     *
     * @param type Type of the bean.
     * @return Instance of the bean.
     * @throws Exception If the bean cannot be instantiated.
     */
    private Object instanceOf(String type) throws Exception {
        Object bean;
        // The class is looked up in the schema stored in the session. If it is not found, the type
        // is treated as a fully qualified class name.
        Class<?> rootClass = objectFactory.getClass((String) getSessionMap().get("schemaFileName"), type);
        if (rootClass == null) {
            try {
                // When that also fails, rootClass stays null and is passed on to the iterator as
                // it is.
                rootClass = Class.forName(type);
            } catch (ClassNotFoundException e) {
                // ignore
            }
        }
        XSSchemaSet schema = schemaParser.parseCurrentSchema();
        propertyIterator.setSchemaSet(schema);

        bean = propertyIterator.iterate(rootClass);
        return bean;
    }

    ////////////////////////////////////////////////////////////////////////
    // Property accessors
    ////////////////////////////////////////////////////////////////////////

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

}
