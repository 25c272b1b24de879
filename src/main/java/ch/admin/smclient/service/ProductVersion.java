/*
 * Holds product metadata for the whole application, read once from the product-version.properties
 * classpath resource when Seam creates the component. Each getter reads one key and falls back to
 * a fixed default when that key is absent, so callers still get values after a failed load.
 */
package ch.admin.smclient.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("productVersion")
@AutoCreate
@Scope(ScopeType.APPLICATION)
public class ProductVersion {

    @Logger
    Log log;

    private static final String MANUFACTURER_KEY = "manufacturer";
    private static final String PRODUCT = "product";
    private static final String PRODUCT_VERSION = "productVersion";
    private String version;
    private Properties versionProperties;

    @Create
    public void loadVersionProperties() {
        versionProperties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/product-version.properties")) {
            versionProperties.load(in);
        } catch (IOException e) {
            // Only a warning is logged, and the getters then return their defaults for every key
            // the load did not supply.
            log.warn("w-0430 | could not load version properties, something wrong with this build");
        }
    }

    public String getManufacturer() {
        return versionProperties.getProperty(MANUFACTURER_KEY, "Example Vendor");
    }

    public String getProduct() {
        return versionProperties.getProperty(PRODUCT, "sM-Client");
    }

    public String getProductVersion() {
        // The version is worked out on the first call and cached in the field, so later calls skip
        // the lookup. The default "unknown" has no hyphen and is returned whole.
        if (version == null) {
            version = versionProperties.getProperty(PRODUCT_VERSION, "unknown");
            // strip any suffix such as "-SNAPSHOT"
            int index = version.indexOf("-");
            if (index != -1) {
                // With "2.3.1-rc-2", indexOf finds the first hyphen at index 5, so the cut keeps
                // "2.3.1" and drops everything after it, later hyphens included.
                version = version.substring(0, index);
            }
        }
        return version;
    }

}
