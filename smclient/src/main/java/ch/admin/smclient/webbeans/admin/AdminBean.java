/*
 * Backs the administration screens for users, roles and mandants as a session-scoped Seam
 * component. A view fills selectedUser or selectedMandant through the setters, and saveUser or
 * persist writes them. Each clears its selection only after a successful write. setNewUser,
 * setSelectedUser and createNewMandant set the existingUser and isNewlyCreatedMandant flags, which
 * decide whether a duplicate check runs before saving. Checkbox ids arrive as the request
 * parameter "boxes" and drive bulk user deletion and mandant active-state toggling. Roles are
 * loaded once per session, while users and mandants are re-queried on every getter call.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.util.InvalidMandantStateException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

@Name("adminBean")
@Scope(ScopeType.SESSION)
public class AdminBean {

	@In
	private AdminService adminService;

	@In
	private MandantService mandantService;

    @Logger
    private Log log;

	@DataModel
	private List<Role> roles;

	@DataModel
	private List<User> users;

	@DataModel
	private List<Mandant> mandanten;

	@In
	FacesMessages facesMessages;

	private User selectedUser = null;

	private String password1;

	private String password2;

	private boolean existingUser = false;

	@RequestParameter("boxes")
	private String[] boxes;

	@In()
	User user;

	private Mandant selectedMandant;

	private boolean isNewlyCreatedMandant = false;

	/**
	 * Calls initRoles first because roles may still be null here. Roles whose name equals the
	 * superuser role, compared ignoring case, are dropped, and the rest are keyed by description.
	 * With Collectors.toMap, two roles sharing a description raise IllegalStateException.
	 */
	@Factory("roleMapper")
	public Map<String, Role> mapRoleName() {
		initRoles();
		return roles.stream()
				.filter(role -> !LDAPProperties.DEFAULT_SUPERUSER_ROLE.equalsIgnoreCase(role.getName()))
				.collect(Collectors.toMap(Role::getDescription, Function.identity()));
	}

	@Factory("roles")
	public void initRoles() {
		// Loads only while roles is null, so the list is cached for the whole session unless
		// setRoles replaces it.
		if (roles == null) {
			roles = adminService.selectAllRoles();
		}
	}

	public void saveUser() {
		// The duplicate check runs only for a user started with setNewUser or createNewMandant. It
		// matches on username together with the mandant's sedex id, so the same name under another
		// mandant is accepted.
		if (!existingUser
				&& adminService.getUserByName(selectedUser.getUsername(), selectedUser.getMandantSedexId()) != null) {
			facesMessages.addToControlFromResourceBundle("adminRole_username", "error.user.double.entry");
			// Returning here skips the password reset below, so both password fields keep their
			// typed values.
			return;  // Does not allow to create user with an existed username
		}
		// An empty password1 means "keep the current password". An existing user with a stored
		// password is then updated as is. A new user without one gets an error instead.
		if (!password1.isEmpty()) { // Password change is desired
			if (!password1.equals(password2)) {
				facesMessages.addToControlFromResourceBundle("if_password1", "error.password.mismatch");
			} else {
				// User decides to change password -> update password
				selectedUser.setNewPassword(password1);
				adminService.updateUser(selectedUser);
				// selectedUser is cleared only after a successful update; on a validation error it
				// stays set, so the entered data remains available to the form.
				selectedUser = null;
			}
		} else if (selectedUser.getPassword() != null) {
			// Password already exists -> update user
			adminService.updateUser(selectedUser);
			selectedUser = null;
		} else {
			// New created user yet doesn't have password
			facesMessages.addToControlFromResourceBundle("if_password1", "error.password.empty");
		}
		// Both passwords are cleared on every path past the duplicate check, including the error
		// paths.
		password1 = null;
		password2 = null;
	}

	public void persist() {
		// The sedex id check runs only for a mandant begun with createNewMandant. It compares
		// against a fresh list from getMandanten, and editing an existing mandant skips it.
		boolean isExisted = false;
		if (isNewlyCreatedMandant) {
			// The loop does not break, so a sedex id matching several mandants logs and adds the
			// error once per match.
			for (Mandant m: getMandanten()) {
				if (m.getSedexId().equals(selectedMandant.getSedexId())) {
					log.error("Newly created mandant has sedexId which exists already");
					isExisted = true;
					facesMessages.addFromResourceBundle(StatusMessage.Severity.ERROR, "admin.mandant.creation.existing.error");
				}
			}
		}
		// On a duplicate, selectedMandant is kept so the form still holds it. The new-mandant flag
		// is reset either way, so the check does not run again for this mandant if persist is
		// called once more.
		if (!isExisted) {
			mandantService.persist(selectedMandant);
			selectedMandant = null;
		}
		isNewlyCreatedMandant = false;
	}

	public void deleteSelectedUser() {
		if (boxes != null) {
			// Each checkbox value is parsed with Long.valueOf, so a non-numeric value throws
			// NumberFormatException before any user is deleted.
			adminService.deleteUsers(Arrays.stream(boxes).
					map(Long::valueOf).
					collect(Collectors.toList()));
		}
	}


	public void setNewUser() {
		// A new user takes the JVM default locale's language and the logged-in user's mandant.
		selectedUser = new User();
		selectedUser.setDefaultLanguage(Locale.getDefault().getLanguage());
		selectedUser.setMandant(user.getMandant());
		existingUser = false;
	}

	public void createNewMandant() {
		// Also replaces selectedUser with a fresh User and marks it as new, so a following
		// saveUser runs the duplicate-name check.
		isNewlyCreatedMandant = true;
		selectedUser = new User();
		existingUser = false;
		selectedMandant = new Mandant();
	}

	public void cancelToCreateNewMandant() {
		selectedMandant = null;
		isNewlyCreatedMandant = false;
	}

	public void toggleActiveStateMandant() {
		if (boxes != null) {
			try {
				// Passes the raw checkbox strings as ids. When the service rejects a mandant, the
				// error message names it via ex.getName().
				mandantService.toggleActiveStateMandanten(Arrays.asList(boxes));
			} catch (InvalidMandantStateException ex) {
				facesMessages.addFromResourceBundle(StatusMessage.Severity.ERROR, "admin.error.noconfig", ex.getName());
			}
			// Cleared in both outcomes; getMandanten re-queries anyway.
			mandanten = null;
		}
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(final List<Role> roles) {
		this.roles = roles;
	}

	public List<User> getUsers() {
		// Queries on every call, limited to the logged-in user's mandant sedex id.
		users = adminService.selectAllUsers(user.getMandantSedexId());
		return users;
	}

	public void setUsers(final List<User> users) {
		this.users = users;
	}

	public User getSelectedUser() {
		return selectedUser;
	}

	public void setSelectedUser(User selectedUser) {
		// Any non-null user set here counts as existing, so saveUser will not run its
		// duplicate-name check for it.
		existingUser = selectedUser != null;
		this.selectedUser = selectedUser;
	}

	public List<Mandant> getMandanten() {
		// Re-queries the full mandant list on every call, which persist also relies on for its
		// sedex id check.
		mandanten = mandantService.findAllAdmin();
		return mandanten;
	}

	public void setMandanten(final List<Mandant> mandanten) {
        this.mandanten = mandanten;
    }

	public Mandant getSelectedMandant() {
		return selectedMandant;
	}

	public void setSelectedMandant(Mandant selectedMandant) {
		this.selectedMandant = selectedMandant;
	}

	public String getPassword1() {
		return password1;
	}

	public void setPassword1(String password1) {
		this.password1 = password1;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}
}
