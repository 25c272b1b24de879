/*
 * Composite key class for Property; its field names and types match Property's three id fields,
 * which the IdClass mapping needs. Equality and hash cover all three parts and accept null parts;
 * the convenience constructor reads the ids from the given mandant and domain, which therefore
 * must not be null.
 */
package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of a Property: its key, the mandant's sedex id and the domain's id.
 */
public class PropertyPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String mandantId;
	private Long domainId;

	public PropertyPK() {
	}

	public PropertyPK(String key, Mandant mandant, Domain domain) {
		this.key = key;
		mandantId = mandant.getSedexId();
		domainId = domain.getId();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PropertyPK)) {
			return false;
		}
		PropertyPK pk = (PropertyPK) other;
		return Objects.equals(key, pk.key) && Objects.equals(mandantId, pk.mandantId)
				&& Objects.equals(domainId, pk.domainId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, mandantId, domainId);
	}
}
