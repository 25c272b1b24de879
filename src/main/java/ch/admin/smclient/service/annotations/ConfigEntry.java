package ch.admin.smclient.service.annotations;

import ch.admin.smclient.service.BackupUtility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is an annotation used to get/set the config entries in ConfigService.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigEntry {

    /**
     * 
     * Defines wether the specified configuration key is required.
     * 
     * @return true, if it has to be specified otherwise false.
     */
    boolean required() default true;

    /**
     * 
     * Defines wether the specified configuration key describes a file.
     * 
     * @return true, if it describes a file, otherwise false.
     */
    boolean isFile() default false;

    /**
     * 
     * Defines one of ConfigKeys.LOCATION which is used as location for this configuration key.
     * 
     * @return a key location.
     */
    BackupUtility.ConfigKeys location();

    /**
     * 
     * Defines wether the configuration key should be read as well from the properties file.
     * 
     * @return true, if it should be read as well from properties otherwise false.
     */
    boolean readDirFromProperty() default true;

    /**
     * 
     * Defines the containing directory for the configuration key.
     * 
     * @return A containing directory.
     */
    String containingDirectory() default "";

    /**
     * 
     * Defines all valid value that can be set for the configuration key.
     * 
     * @return An array of valid values.
     */
    String[] validValues() default {};
}
