/*
 * Persistent user stored in table USERS, with login and display data, a set of roles and an
 * optional mandant. Roles are a many-to-many link to Role and the mandant a many-to-one link;
 * getMandantSedexId returns the mandant's sedex id or null when the user has none. logicSedexId is
 * a separate stored string with no tie to the mandant link.
 */
package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user of a mandant; a SuperUser has no mandant.
 */
@Entity
@Table(name = "USERS")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	private String username;
	private String firstname;
	private String lastname;
	private String password;
	private String defaultLanguage;
	private String logicSedexId;

	/**
	 * Not initialised, so it is null on a new user until setRole is called.
	 */
	@ManyToMany
	private Set<Role> role;

	@ManyToOne
	private Mandant mandant;

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public String getLogicSedexId() {
		return logicSedexId;
	}

	public void setLogicSedexId(String logicSedexId) {
		this.logicSedexId = logicSedexId;
	}

	public Set<Role> getRole() {
		return role;
	}

	public void setRole(Set<Role> role) {
		this.role = role;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}

	/**
	 * Null-safe shortcut so callers need not check for a missing mandant before reading its id.
	 */
	public String getMandantSedexId() {
		return mandant == null ? null : mandant.getSedexId();
	}
}
