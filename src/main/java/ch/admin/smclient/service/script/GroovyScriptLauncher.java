/*
 * Runs one compiled script for one message on its own thread, then deletes the message's working
 * directory and records a SCRIPT_END audit entry through the scriptHandler component. run reads
 * message and xml first, so they must be set before the thread starts; the single-argument
 * constructor leaves them null. The message's sedexId is placed in the log4j MDC while the run
 * lasts, so log lines from this thread carry it.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("groovyScriptLauncher")
public class GroovyScriptLauncher implements Runnable {

	private GroovyScriptController groovyScriptCtrl;
	private Message message;
	private File pdf;
	private File xml;
	private String[] args;
	private String script;

	private Log log = Logging.getLog(getClass());
	
	private ScriptHandler handler;

	public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl) {
		this.groovyScriptCtrl = groovyScriptCtrl;
	}

	public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl,
			Message message, File pdf, File xml, String[] args, String script) {
		this.groovyScriptCtrl = groovyScriptCtrl;
		this.message = message;
		this.pdf = pdf;
		this.xml = xml;
		this.args = args;
		this.script = script;
	}

	public void run() {
		// MDC values are per thread, so the key has to be set here on the script thread rather
		// than by the code that started it.
		MDC.put("sedexId", message.getMandant().getSedexId());
		// The working directory is the parent of the xml, so deleting it also removes the pdf and
		// anything else extracted next to it.
		File tempDir = xml.getParentFile();
		log.info("Starting script for message with id {0}", message.getMessageId());
		String result = null;
		String error = null;
		try {
			result = groovyScriptCtrl.process(message, xml, pdf, args);
			log.info("Script {0} successfully executed for message with id {1}, result: {2}", script, message.getMessageId(), result);
		} catch (Exception e) {
			// Stays null on success, so the SCRIPT_END audit entry carries no error text in that
			// case.
			error = "error in script. See logs for details";
			log.info("error in script {0} for message {1}. stacktrace from script:", e, script, message.getMessageId());
		}

		// Runs whether the script succeeded or failed; delete failures are swallowed.
		FileUtils.deleteQuietly(tempDir);

		// record the end of the script in the audit, if a script handler is available
		try {
			// This thread has no Seam contexts of its own; beginCall sets them up so the component
			// lookup works, and endCall in the finally block tears them down even if the audit
			// fails.
			Lifecycle.beginCall();
			try {
				handler = (ScriptHandler) Component.getInstance("scriptHandler");
				if (handler != null)
					handler.updateAudit(message, Message.MessageState.SCRIPT_END, script, error);
				else
					log.debug("Normally I'm not an sM-Client");
			} finally {
				Lifecycle.endCall();
			}
		} catch (Exception e) {
			log.debug("Normally I'm not an sM-Client");
		}
		MDC.remove("sedexId");
	}

	public GroovyScriptController getGroovyScriptController() {
		return groovyScriptCtrl;
	}

	public void setGroGroovyScriptController(
			GroovyScriptController groovyScriptCtrl) {
		this.groovyScriptCtrl = groovyScriptCtrl;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public File getPdf() {
		return pdf;
	}

	public void setPdf(File pdf) {
		this.pdf = pdf;
	}

	public File getXml() {
		return xml;
	}

	public void setXml(File xml) {
		this.xml = xml;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	public String getScript() {
		return script;
	}
}
