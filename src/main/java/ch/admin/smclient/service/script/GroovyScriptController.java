/*
 * Contract that a Groovy script class implements to process one message.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;

import java.io.File;

public interface GroovyScriptController {

	public String process(Message message, File xml, File pdf,
			String... arguments);

}
