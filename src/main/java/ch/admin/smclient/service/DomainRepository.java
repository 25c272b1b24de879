/*
 * Looks up Domain entities through JPA named queries and decides whether a named domain belongs to
 * a given sedex id. Found domains are cached per event-scoped instance in a map. The default
 * domain is kept in a static field shared by every instance; if its lookup fails, a new, unsaved
 * Domain takes its place.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("domainRepository")
@Scope(ScopeType.EVENT)
@AutoCreate
public class DomainRepository {

	@In
	EntityManager entityManager;

	@Logger
	Log log;
	
	//default created domain, used if no domain is setup in the database. 
	private static Domain defaultDomain;
	
	/**
	 * Only successful lookups are stored, so a name with no match is queried again on every call.
	 */
	private Map<String, Domain> configuredDomains = new HashMap<String, Domain>();

	public Domain findById(Long id) {
		try {
			// Any exception here, such as the one a null id causes, is logged and turned into
			// null, the same result as an unknown id.
			return entityManager.find(Domain.class, id);
		} catch(Exception e) {
			log.debug("No domain with id {0} found", id);
			return null;
		}
	}
	
	public Domain findByName(String name) {
		Query query = entityManager.createNamedQuery("domain.findByName");
		query.setParameter("name", name);
		// getSingleResult throws NoResultException when no row matches; domainIsConfigured catches
		// it.
		return (Domain) query.getSingleResult();
	}
	
	public boolean domainIsConfigured(String domainName, String sedexId) {
    	Domain domain = configuredDomains.get(domainName);
		if (domain == null) {
			try {
			domain = findByName(domainName);
			configuredDomains.put(domainName, domain);
			} catch(NoResultException e) {
				log.debug("{0} while looking for {1}", e.getMessage(), domainName);
			}
		}
		List<Domain> domainsForMandant = null;
		try {
			domainsForMandant = findAll(sedexId);
		}catch(NoResultException e) {
			log.debug("{0} while looking for {1} and {2}", e.getMessage(), domainName, sedexId);
		}

		// True only when both lookups succeed and the list contains the domain, which is judged by
		// Domain's equals. A found domain with an empty list for the sedex id gives false.
		return domain != null && domainsForMandant != null && domainsForMandant.contains(domain);
	}
	
	//get the "default" domain. If no domain is found then one is created
	public Domain getDefaultDomain() {
		// Once set, the value is reused for the life of the class, including the fallback Domain,
		// so the database is not asked again.
		if(defaultDomain == null) {
			try {
				defaultDomain = findByName(DomainParameters.STANDARD.getName());
			} catch(Exception e) {
				log.error("## default domain {0} not found ##", DomainParameters.STANDARD.getName());
				defaultDomain = createDefaultDomain();
			}
		}
		return defaultDomain;
	}
	
	public List<Domain> findAll() {
		Query query = entityManager.createNamedQuery("domain.findAll");
		return query.getResultList();
	}
	
	private static Domain createDefaultDomain() {
		return new Domain();
	}
	
	public List<Domain> findAll(String sedexId) {
		Query query = entityManager.createNamedQuery("domain.findAllByMandant");
		query.setParameter("sedexId", sedexId);
		return query.getResultList();
	}
	
	public static DomainRepository instance() {
        // Returns the event-scoped component, which @AutoCreate creates when none exists yet.
        return (DomainRepository) Component.getInstance(DomainRepository.class, ScopeType.EVENT);
    }
}
