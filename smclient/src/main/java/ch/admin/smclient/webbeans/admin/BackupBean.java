/*
 * Seam component behind a backup page that passes backup and restore actions for the current
 * user's mandant to a BackupUtility. init prepares that utility once with the mandant's sedex id.
 * The two restore actions report success or failure as faces messages, while backupDB reports
 * nothing.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.BackupUtility;
import ch.admin.smclient.util.ServicesUtil;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.faces.FacesMessages;

@Name("backupBean")
public class BackupBean {
    @In(create=true)
    FacesMessages facesMessages;
    private BackupUtility backupUtility;
    User user;

    @Create
    public void init() {
        if(user == null) {
            // user has no @In, so it is fetched from the Seam context here. The action methods
            // dereference both user and backupUtility, so init must have run first.
            user = (User)Component.getInstance("user");
        }
        if (backupUtility == null) {
            backupUtility = ServicesUtil.getComponent(backupUtility,
                    BackupUtility.class);
            // The sedex id is handed over before the utility's init() runs. The null check stops
            // both steps from repeating once the utility exists.
            backupUtility.setSedexId(user.getMandantSedexId());
            backupUtility.init();
        }
    }

    public void restoreFiles() {
        boolean result = backupUtility.restoreFiles(user.getMandantSedexId());
        if(result) {
            facesMessages.addFromResourceBundle("backup.files.restored");
        } else {
            facesMessages.addFromResourceBundle("backup.files.notrestored");            
        }
    }
    public void backupDB() {
        backupUtility.backupDB(user.getMandantSedexId());
    }
    
    public void restoreDB() {
        boolean result = backupUtility.restoreTables(user.getMandantSedexId());
        if(result) {
            facesMessages.addFromResourceBundle("backup.db.restored");
        } else {
            facesMessages.addFromResourceBundle("backup.db.notrestored");  
        }
    }
}
