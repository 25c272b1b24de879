/*
 * Reads and changes Mandant entities through the injected EntityManager using named queries, with
 * one instance per event scope. findAll uses the named query "findAllActive", while findAllAdmin
 * uses "findAll".
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("mandantRepository")
@Scope(ScopeType.EVENT)
@AutoCreate
public class MandantRepository {

	@In
	EntityManager entityManager;

	public List<Mandant> findAll() {
		return entityManager.createNamedQuery("findAllActive").getResultList();
	}

	public List<Mandant> findAllAdmin() {
		return entityManager.createNamedQuery("findAll").getResultList();
	}

	/**
	 * Loads every Mandant whose id is in the given list, bound to the "ids" parameter of the named
	 * query.
	 */
	public List<Mandant> findById(List<String> ids) {
		Query query = entityManager.createNamedQuery("findById");
		query.setParameter("ids", ids);
		return query.getResultList();
	}

	public Mandant findById(String id){
		return entityManager.find(Mandant.class, id);
	}
	
	/**
	 * Flips the active flag with a bulk update query, which goes around the persistence context.
	 * The refresh then loads the new state into the passed instance; without it,
	 * mandant.isActive() would still return the old value.
	 */
	public void changeActiveState(Mandant mandant) {
		Query query = entityManager.createNamedQuery("changeState");
		query.setParameter("state", !mandant.isActive());
		query.setParameter("id", mandant.getSedexId());
		query.executeUpdate();
		entityManager.refresh(mandant);
	}

	/**
	 * Uses merge, so a new or detached Mandant has its state copied into the persistence context;
	 * the passed object itself does not become managed.
	 */
	public void persist(Mandant mandant) {
		entityManager.merge(mandant);
	}

}
