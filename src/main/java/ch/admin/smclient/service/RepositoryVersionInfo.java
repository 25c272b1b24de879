/*
 * Reads a repository version string from a version properties file for each sedexId and keeps the
 * loaded Properties for the life of the application. getVersionName first calls load. On first use
 * for a sedexId, load locates the file through the directoryRepository component and caches
 * whatever it read, even an empty set after a failed read. The cache is never refreshed, and
 * @Synchronized serializes access to the shared map.
 */
package ch.admin.smclient.service;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name("repositoryVersionInfo")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
public class RepositoryVersionInfo {
	
    private static final String VERSION = "version";
    private static final String REPO_VERSION_KEY = "smclient.repository.version";
	private HashMap<String, Properties> versionInfoProperties;
	
	@Logger
	Log log;
	
	public String getVersionName(String sedexId) {
		
		load(sedexId);
		
		String version = null;
		Properties props = versionInfoProperties.get(sedexId);
		if (props != null) {
			// Because load always stores an entry, a missing file or missing key yields this
			// fallback text instead of null.
			version = props.getProperty(REPO_VERSION_KEY, "NO VERSION FOUND");
		}
		return version;
	}
	
	private void load(String sedexId) {
		
		if (versionInfoProperties == null) {
			versionInfoProperties = new HashMap<String, Properties>();
		}
		
		if (versionInfoProperties.get(sedexId) == null) {
			Properties props = new Properties();
			
			DirectoryRepository dirRep = (DirectoryRepository) Component.getInstance("directoryRepository");
			
			File version = null;
			// A "version" entry in the sedexId's locations selects directory mode, where the file
			// comes from that location; otherwise the file is looked up under the participants
			// location.
			if (dirRep.getLocations(sedexId).getProperty(VERSION) != null) {
				//directory repository mode
				version = dirRep.getFileRepositoryLocation(sedexId, VERSION);
				
			} else { 
				//file repository mode
				//check if file exists file system: repository/{sedexId}/participants/version.properties
				File rep = dirRep.getFileRepositoryLocation(sedexId, "participants");
				if (	rep != null) {
					version = new File(rep, VERSION + ".properties");
				}
			}
			
			// A read failure is only logged, which leaves props empty so the fallback version text
			// is used.
			if (version != null && version.exists()) {
				FileInputStream inStream = null;
				try {
					inStream = new FileInputStream(version);
					props.load(inStream);
				} catch (Exception e) {
					log.warn("w-0110 | unable to read repository version info: {0}", e.getMessage());
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
			
			versionInfoProperties.put(sedexId, props);
		}
	}
}
