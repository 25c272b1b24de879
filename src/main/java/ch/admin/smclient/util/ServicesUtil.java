package ch.admin.smclient.util;

import ch.admin.smclient.service.MessageProcessConfiguration;

import org.jboss.seam.Component;

/**
 * this class contains array of static methode
 * which allow to get components in a static way
 */
public class ServicesUtil {

	/**
	 * get the given component or if null, return the injected one. this method avoid the ugly double call
	 */
	public static <T> T getComponent(T actual, String name) {
		T result ;
		// The component is looked up only when no instance is given; a non-null argument is
		// returned unchanged.
		if ( actual == null ){
			// Unchecked cast, so a wrong type shows up as a ClassCastException at the caller.
			result = (T) Component.getInstance(name);
		}else{
			result = actual;
		}
		return result;
	}
	
	/**
	 * get the component of the given class
	 */
	public static <T> T getComponent(Class<T> type) {
		return type.cast(Component.getInstance(type));
	}

	/**
	 * get configuration object depending on the environment, return a new default configuration in test context
	 */
	public static MessageProcessConfiguration getMessageProcessConfiguration(){
		try{
			// Outside a Seam context this throws IllegalStateException, and each such call then
			// returns a new default configuration.
			return (MessageProcessConfiguration) Component.getInstance("messageProcessConfiguration");
		}catch (IllegalStateException e) {
			System.out.println("OK in test");
			return new MessageProcessConfiguration();
		}
	}
	
}
