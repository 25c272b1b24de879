/*
 * Passes lookups and saves through to MandantRepository. It also toggles the active state of
 * several mandants, refusing to activate one that has no stored configuration.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.util.InvalidMandantStateException;

import java.util.List;
import java.util.Properties;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("mandantService")
@AutoCreate
public class MandantService {
	
	@In
	MandantRepository mandantRepository;
	
	@In
	PropertyRepository propertyRepository;

	public List<Mandant> findAll(){
		return mandantRepository.findAll();
	}

	public List<Mandant> findAllAdmin() {
		return mandantRepository.findAllAdmin();
	}

	public void persist(Mandant mandant) {
		mandantRepository.persist(mandant);
	}

	/**
	 * A null or empty id list does nothing.
	 */
	public void toggleActiveStateMandanten(List<String> ids) throws InvalidMandantStateException {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		List<Mandant> mandants = mandantRepository.findById(ids);

		for (Mandant mandant : mandants) {
			// Only a switch from inactive to active needs configuration; deactivation is always
			// carried out.
			if (!mandant.isActive()) {
				// switch to active
				Properties configuration = propertyRepository.findByMandant(mandant.getSedexId());

				if (configuration == null || configuration.isEmpty()) {
					// Throwing stops the loop, and mandants earlier in the list have already been
					// switched by this call.
					throw new InvalidMandantStateException("no configuration found for mandant", mandant.getName());
				}
			}
			mandantRepository.changeActiveState(mandant);
		}
	}

}
