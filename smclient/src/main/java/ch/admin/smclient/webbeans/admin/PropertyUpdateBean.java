/*
 * Seam component backing a form that edits two per-mandant properties named by DBProperties. Each
 * getter loads its Property from the repository by the user's sedex id on first use and caches it,
 * so the form binds to the same instances that are later saved. updateProperties checks that both
 * values are integers, persists both, and then applies the session timeout to the current HTTP
 * session.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.PropertyRepository;

import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.jboss.seam.web.ServletContexts;

@Name("propertyUpdateBean")
public class PropertyUpdateBean {
    @Logger
    private Log log;
    @In
    PropertyRepository propertyRepository;
    @In
    User user;
    @In(create=true)
    FacesMessages facesMessages;
    private Property deleteTimeOut;
    private Property sessionTimeOut;
    
    public Property getDeleteTimeOut() {
        if(deleteTimeOut == null) {
            // Loaded only while not cached. If findByName returns null, updateProperties fails on
            // getValue and reports the error message.
            deleteTimeOut = propertyRepository.findByName(user.getMandantSedexId(),DBProperties.KEEP_DELETED.getValue());
        }
        return deleteTimeOut;
    }
    public void setDeleteTimeOut(Property deleteTimeOut) {
        this.deleteTimeOut = deleteTimeOut;
    }
    public Property getSessionTimeOut() {
        if(sessionTimeOut==null) {
            sessionTimeOut = propertyRepository.findByName(user.getMandantSedexId(), DBProperties.TIMEOUT.getValue());
        }
        return sessionTimeOut;
    }
    public void setSessionTimeOut(Property sessionTimeOut) {
        this.sessionTimeOut = sessionTimeOut;
    }
    
    public void updateProperties(){
      log.debug("Updating properties");
      try {
        // A non-numeric or null value throws here, before anything is persisted. Neither property
        // is then saved.
        int timeOut = Integer.parseInt(getSessionTimeOut().getValue());
        log.debug("Update session timeout to {0} min",timeOut);
        // only validates that the delete timeout is numeric
        Integer.parseInt(getDeleteTimeOut().getValue());
        
        // These fields are non-null here, because the getter calls above would already have thrown
        // otherwise.
        propertyRepository.persist(sessionTimeOut);
        propertyRepository.persist(deleteTimeOut);
        // Applied to the session only once both values are stored.
        HttpServletRequest servletRequest = ServletContexts.instance().getRequest();
        // The stored value is in minutes and is converted to seconds, so 30 becomes 1800. Only the
        // current session is changed.
        servletRequest.getSession().setMaxInactiveInterval(timeOut*60);
        facesMessages.addFromResourceBundle("property.update.values");
      }
      catch(Exception ex) {
        log.debug("Validation failed, properties not updated",ex);
        facesMessages.addFromResourceBundle("property.update.error");
      }
    }
    
    public void checkValues() {
        log.debug("Value {0}, delete cv {1}",sessionTimeOut,deleteTimeOut);
    }
    
    /**
     * Maps each editable property to the name it is stored under in the repository.
     */
    public enum DBProperties {
        TIMEOUT("timeout.time"),
        KEEP_DELETED("keep.deleted.time");

        private final String value;

        private DBProperties(String value) {
          this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
}
