/*
 * Holds the LDAP login settings: the directory server, search base and filter, bind account, role
 * lookup, the attribute that carries a user's language, and four mapper values paired with the
 * default role names below. Each value is plain state read and written through its accessor; only
 * setLdapEnabled converts its input.
 */
package ch.admin.smclient.service;

public class LDAPProperties {

	/**
	 * Names of the four application roles. The fields are public, static and not final, so any
	 * code can reassign them for every instance.
	 */
	public static String DEFAULT_ADMIN_ROLE		= "Admin";
	public static String DEFAULT_ACTIVEUSER_ROLE	= "ActiveUser";
	public static String DEFAULT_PASSIVEUSER_ROLE	= "PassiveUser";
	public static String DEFAULT_SUPERUSER_ROLE	= "SuperUser";


	/**
	 * Stays false until setLdapEnabled is called.
	 */
	private boolean ldapEnabled;
	private String providerURL;
	private String baseFilter;
	private String baseCtxDN;
	private String authenticationType;
	private String bindDN;
	/**
	 * Kept as a plain String and returned unchanged by its getter.
	 */
	private String bindCredential;
	private String rolesCtxDN;
	private String roleFilter;
	private String roleAttributeID;
	private String languageAttributeID;

	/**
	 * Although these fields are capitalised, their accessors follow bean naming, so the properties
	 * are adminRoleMapper and so on.
	 */
	private String AdminRoleMapper;
	private String ActiveUserRoleMapper;
	private String PassiveUserRoleMapper;
	private String SuperUserRoleMapper;

	public boolean isLdapEnabled() {
		return ldapEnabled;
	}

	/**
	 * Takes text rather than a boolean. parseBoolean gives true only for "true" in any letter
	 * case, so "TRUE" enables LDAP, while "yes", an empty value or null disables it.
	 */
	public void setLdapEnabled(String ldap_enabled) {
		ldapEnabled = Boolean.parseBoolean(ldap_enabled);
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getBaseFilter() {
		return baseFilter;
	}

	public void setBaseFilter(String baseFilter) {
		this.baseFilter = baseFilter;
	}

	public String getBaseCtxDN() {
		return baseCtxDN;
	}

	public void setBaseCtxDN(String baseCtxDN) {
		this.baseCtxDN = baseCtxDN;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getBindDN() {
		return bindDN;
	}

	public void setBindDN(String bindDN) {
		this.bindDN = bindDN;
	}

	public String getBindCredential() {
		return bindCredential;
	}

	public void setBindCredential(String bindCredential) {
		this.bindCredential = bindCredential;
	}

	public String getRolesCtxDN() {
		return rolesCtxDN;
	}

	public void setRolesCtxDN(String rolesCtxDN) {
		this.rolesCtxDN = rolesCtxDN;
	}

	public String getRoleFilter() {
		return roleFilter;
	}

	public void setRoleFilter(String roleFilter) {
		this.roleFilter = roleFilter;
	}

	public String getRoleAttributeID() {
		return roleAttributeID;
	}

	public void setRoleAttributeID(String roleAttributeID) {
		this.roleAttributeID = roleAttributeID;
	}

	public String getLanguageAttributeID() {
		return languageAttributeID;
	}

	public void setLanguageAttributeID(String languageAttributeID) {
		this.languageAttributeID = languageAttributeID;
	}
	
	public String getAdminRoleMapper() {
		return AdminRoleMapper;
	}

	public void setAdminRoleMapper(String adminRoleMapper) {
		this.AdminRoleMapper = adminRoleMapper;
	}

	public String getActiveUserRoleMapper() {
		return ActiveUserRoleMapper;
	}

	public void setActiveUserRoleMapper(String activeUserRoleMapper) {
		this.ActiveUserRoleMapper = activeUserRoleMapper;
	}

	public String getPassiveUserRoleMapper() {
		return PassiveUserRoleMapper;
	}

	public void setPassiveUserRoleMapper(String passiveUserRoleMapper) {
		this.PassiveUserRoleMapper = passiveUserRoleMapper;
	}

	public String getSuperUserRoleMapper() {
		return SuperUserRoleMapper;
	}

	public void setSuperUserRoleMapper(String superUserRoleMapper) {
		this.SuperUserRoleMapper = superUserRoleMapper;
	}

}
