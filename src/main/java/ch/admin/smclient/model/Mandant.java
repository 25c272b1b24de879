/*
 * Persistent client organisation keyed by its sedex id, with a name and an active flag. Equality
 * and hashing use only the sedex id, so two instances with the same id are equal whatever their
 * other fields hold. changeState sets the active flag of one mandant through a bulk update by id,
 * and findAllActive lists only mandants whose flag is true, ordered by sedex id.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A client organisation, known by its sedex id.
 */
@Entity
@NamedQueries({
	// findById takes a collection of sedex ids for its in clause and returns every matching
	// mandant.
	@NamedQuery(name = "findAllActive", query = "from Mandant m where m.active = true order by m.sedexId"),
	@NamedQuery(name = "findAll", query = "from Mandant m order by m.sedexId"),
	@NamedQuery(name = "findById", query = "from Mandant m where m.sedexId in (:ids)"),
	@NamedQuery(name = "changeState", query = "update Mandant m set m.active = :state where m.sedexId = :id")
})
public class Mandant implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String sedexId;

	private String name;

	private boolean active;

	public Mandant() {
	}

	public Mandant(String sedexId) {
		this.sedexId = sedexId;
	}

	public String getSedexId() {
		return sedexId;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Mandant && sedexId != null && sedexId.equals(((Mandant) other).sedexId);
	}

	@Override
	public int hashCode() {
		return sedexId == null ? 0 : sedexId.hashCode();
	}

	@Override
	public String toString() {
		return "Mandant " + sedexId;
	}
}
