/*
 * Persistent message domain with an assigned id and a name, offering no setters.
 * domain.findAllByMandant reaches domains only through Property rows, so a mandant with no
 * property rows gets no domains, and distinct keeps each domain once even when the mandant has
 * several properties in it.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A message domain (see DomainParameters); a mandant uses the domains it has settings for.
 */
@Entity
@NamedQueries({
	@NamedQuery(name = "domain.findByName", query = "from Domain d where d.name = :name"),
	@NamedQuery(name = "domain.findAll", query = "from Domain d order by d.id"),
	@NamedQuery(name = "domain.findAllByMandant", query = "select distinct p.domain from Property p where p.mandant.sedexId = :sedexId")
})
public class Domain implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
