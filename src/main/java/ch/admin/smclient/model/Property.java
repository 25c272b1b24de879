/*
 * Persistent setting of one mandant in one domain, keyed by the key text, the sedex id and the
 * domain id, as PropertyPK describes. The raw id fields and the mandant and domain associations
 * map the same columns, and only the id fields write them, so setMandant and setDomain copy the
 * ids along with the references to keep both views in step.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A setting of a mandant in a domain; most values are paths of configuration files.
 */
@Entity
@IdClass(PropertyPK.class)
@NamedQueries({
	// The domain parameter is a Domain entity, not its id.
	@NamedQuery(name = "properties.findByMandantAndDomain", query = "from Property p where p.mandant.sedexId = :sedexId and p.domain = :domain"),
	@NamedQuery(name = "properties.findForAllMandantsAndDomainsByKey", query = "from Property p where p.key = :keycol")
})
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "KEYCOL")
	private String key;

	@Id
	@Column(name = "MANDANT_SEDEXID")
	private String mandantId;

	@Id
	@Column(name = "DOMAIN_ID")
	private Long domainId;

	@ManyToOne
	@JoinColumn(name = "MANDANT_SEDEXID", insertable = false, updatable = false)
	private Mandant mandant;

	@ManyToOne
	@JoinColumn(name = "DOMAIN_ID", insertable = false, updatable = false)
	private Domain domain;

	@Column(name = "PROPVALUE")
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
		// Passing null clears both the reference and the key part; the key part is what gets
		// written.
		mandantId = mandant == null ? null : mandant.getSedexId();
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
		domainId = domain == null ? null : domain.getId();
	}
}
