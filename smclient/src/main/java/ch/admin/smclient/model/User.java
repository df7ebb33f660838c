/*
 * An entity for a login: username, password hash, language, mandant and roles, with the roles
 * loaded eagerly through USER_ROLE. setNewPassword and equalsPassword share the salt:hash format
 * and the private hash method, which uses PBKDF2 with HMAC-SHA256. The two helpers at the end
 * derive facts from the mandant's sedex ID: one from its first letter, the other by asking
 * FileRepository for the mandant's message definitions.
 */
package ch.admin.smclient.model;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.util.ServicesUtil;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

/**
 * A user of a mandant. The password is kept as "salt:hash" (PBKDF2, both Base64).
 */
@Entity
@Table(name = "SMC_USER")
public class User {

	/**
	 * The iteration count is not stored with the hash, so changing it makes every stored password
	 * fail equalsPassword.
	 */
	private static final int ITERATIONS = 10000;

	@Id
	@GeneratedValue
	private Long id;

	private String username;

	private String password;

	private String defaultLanguage;

	@ManyToOne
	private Mandant mandant;

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "USER_ROLE", joinColumns = @JoinColumn(name = "USER_ID"), inverseJoinColumns = @JoinColumn(name = "ROLE_NAME"))
	private List<Role> role = new ArrayList<Role>();

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}

	/**
	 * Null when the user has no mandant.
	 */
	public String getMandantSedexId() {
		return mandant == null ? null : mandant.getSedexId();
	}

	public List<Role> getRole() {
		return role;
	}

	public void setRole(List<Role> role) {
		this.role = role;
	}

	/**
	 * Stores the hash of the given password under a new salt.
	 */
	public void setNewPassword(String newPassword) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// 16 salt bytes give 24 Base64 characters and the 32-byte hash gives 44. Base64 uses no
		// colon, so the split in equalsPassword finds exactly two parts.
		password = Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(newPassword, salt));
	}

	/**
	 * True when the given password hashes to the stored hash.
	 */
	public boolean equalsPassword(String candidate) {
		// A null on either side, or a stored value without the separator, counts as a mismatch
		// rather than raising an exception.
		if (password == null || candidate == null || !password.contains(":")) {
			return false;
		}
		String[] parts = password.split(":");
		byte[] expected = Base64.getDecoder().decode(parts[1]);
		// MessageDigest.isEqual compares the full arrays instead of stopping at the first
		// differing byte.
		return MessageDigest.isEqual(expected, hash(candidate, Base64.getDecoder().decode(parts[0])));
	}

	private static byte[] hash(String password, byte[] salt) {
		try {
			// 256 is the key length in bits, so the derived hash is 32 bytes.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A user of a mandant on the sedex test platform, whose sedex IDs begin with "T".
	 */
	public boolean isTestPlatformUser() {
		// A user without a mandant has a null sedex ID, which startsWith treats as not matching.
		return StringUtils.startsWith(getMandantSedexId(), "T");
	}

	/**
	 * A user of an AHV-IV mandant: one whose message list holds AHV-IV (eahv_iv) message types.
	 */
	public boolean isAhviv() {
		// Queries FileRepository on every call; without a mandant it returns false before that
		// lookup.
		return getMandantSedexId() != null && ServicesUtil.getComponent(FileRepository.class).getMessageDefinitions(getMandantSedexId())
				.stream().anyMatch(d -> StringUtils.contains(d.getCurrentVersion().getNamespace(), "eahv_iv"));
	}
}
