/*
 * Reads and stores Property entities, each keyed by a key, a Mandant sedexId and a Domain, through
 * JPA. Lookups that are given no domain fall back to the default domain from the injected
 * DomainRepository. findByMandant turns one mandant's rows into a Properties map and caches it per
 * sedexId. Because the component is event scoped, that cache lasts only for one Seam event, and
 * @Synchronized admits one call at a time into the instance.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.PropertyPK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name("propertyRepository")
@Scope(ScopeType.EVENT)
@Synchronized
@AutoCreate
public class PropertyRepository {

	@Logger
	Log log;
	@In
	EntityManager entityManager;
	@In
	DomainRepository domainRepository;

	/**
	 * Cache from sedexId to the default-domain Properties built by findByMandant; entries are
	 * never removed, and an empty result is cached too, so a mandant with no rows is not queried
	 * again in this event.
	 */
	private Map<String, Properties> properties = new HashMap<String, Properties>();

	public Properties findByMandant(String sedexId) {
		Properties props = properties.get(sedexId);
		if (props == null) {
			Domain defaultDomain = domainRepository.getDefaultDomain();
			props = findByMandantAndDomain(sedexId, defaultDomain);
			properties.put(sedexId, props);
		}
		return props;
	}

	public Properties findByMandantAndDomain(String sedexId, Domain domain) {
		// A domain passes if it is found by its id or is already managed by the entity manager;
		// otherwise the method logs and returns an empty Properties without running the query.
		if ((domainRepository.findById(domain.getId()) == null) && (!entityManager.contains(domain))) {
			log.error("## no domain with id {0}##", domain.getId());
			return new Properties();
		}

		Query query = entityManager.createNamedQuery("properties.findByMandantAndDomain");
		query.setParameter("sedexId", sedexId);
		query.setParameter("domain", domain);
		@SuppressWarnings("unchecked")
		Properties props = convert(query.getResultList());
		return props;
	}

	public Property findByName(String sedexId, String key) {
		Domain defaultDomain = domainRepository.getDefaultDomain();
		return findByNameAndDomain(sedexId, key, defaultDomain);
	}

	public Property findByNameAndDomain(String sedexId, String key, Domain domain) {
		// The composite key uses a new Mandant holding only the sedexId; find returns null when no
		// row has that key.
		return entityManager.find(Property.class, new PropertyPK(key, new Mandant(sedexId), domain));
	}

	public List<Property> findForAllMandantsAndDomainsByKey(String key) {
		Query query = entityManager.createNamedQuery("properties.findForAllMandantsAndDomainsByKey");
		query.setParameter("keycol", key);
		@SuppressWarnings("unchecked")
		List<Property> props = query.getResultList();
		return props;
	}

	/**
	 * If the list holds two rows with the same key, the later row's value overwrites the earlier
	 * one.
	 */
	private Properties convert(List<Property> propertyList) {
		Properties props = new Properties();
		for (Property property : propertyList) {
			props.put(property.getKey(), property.getValue());
		}
		return props;
	}


	public void persist(Property property) {
		// A property saved without a domain goes under the default domain, the same fallback the
		// finder methods use.
		if (property.getDomain() == null) {
			property.setDomain(domainRepository.getDefaultDomain());
		}
		entityManager.persist(property);
	}

	public void persist(String sedexId, Property property) { 
		// The Mandant is loaded by its sedexId as a managed entity before it is attached, unlike
		// the transient Mandant built in findByNameAndDomain.
		Mandant m = entityManager.find(Mandant.class, sedexId);
		property.setMandant(m);
		persist(property);
	}

}
