/*
 * Decides whether an incoming message gets an external Groovy script and, if so, launches it
 * asynchronously. It looks up a script configuration by sedexId, domain, message type, sub-type
 * and process name. It then unpacks the message zip into a temporary directory, finds the xml and
 * a pdf (rendering one unless disabled), compiles the file named by @path and starts a
 * GroovyScriptLauncher thread. Once that thread starts it owns and deletes the temporary
 * directory. Before that point, failures delete it here. updateAudit serves both the SCRIPT_START
 * entry written here and the SCRIPT_END entry written by the launcher.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;

@Name("scriptHandler")
@Scope(ScopeType.STATELESS)
@AutoCreate
public class ScriptHandler {
	private static final String ARGS_KEY = "args";
	private static final String PATH_KEY = "@path";
	/**
	 * When true in the script configuration, no pdf is rendered if the zip has none.
	 */
	private static final String NO_PDF_GEN_KEY = "@noPdfGeneration";
	
	/**
	 * Static, so every script thread started by any instance joins the same group.
	 */
	private static ThreadGroup tg = new ThreadGroup("externalScript");

	/**
	 * Not injected; updateAudit fills it on first use.
	 */
	private MessageRepository messageRepository;
	@Logger
	Log log;
	@In
	FileRepository fileRepository;
	@In
	PdfRenderer pdfRenderer;
	
	@In
	MessageProcessConfiguration messageProcessConfiguration;

	public void handle(Message msg, String sedexId, String processName, Domain domain) {
		MDC.put("sedexId", sedexId);
		File messageLocation = msg.getMessageLocation();
		File tempDir = null;
		String msgId = new String(msg.getMessageId());
		try {
			Configuration configuration = messageProcessConfiguration.getConfiguration(sedexId, domain);
			// Returning here is harmless because no working directory exists yet.
			if (configuration == null )
				return;
			
			Configuration scriptConfiguration = messageProcessConfiguration.getScriptConfiguration(
					configuration, msg.getMessageType(), msg.getSubMessageType(), processName);
			if (scriptConfiguration == null || scriptConfiguration.isEmpty()) {
				return;
			}

			// The clone receives the extracted xml location below, while msg keeps its zip
			// location, which createPdf and the audit still use.
			Message clone = cloneMessage(msg);
			
			try {
				tempDir = ZipTool.createTempDir("s");
				ZipTool.extractZip(messageLocation, tempDir);
			} catch (IOException e) {
				log.warn("unable to create working dir for script. stacktrace:", e);
				// If createTempDir itself failed, tempDir is still null, and deleteQuietly just
				// returns false.
				FileUtils.deleteQuietly(tempDir);
				return;
			}
			
			File pdf = new File(tempDir, "pdfmessage.pdf");
			File xml = new File(tempDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
			// Falls back to the message's own file name when the zip has no file under the
			// standard xml name.
			if (!xml.exists())
				xml = new File(tempDir, msg.getFileName());
			
			clone.setMessageLocation(xml);

			if (!pdf.exists() && !scriptConfiguration.getBoolean(ScriptHandler.NO_PDF_GEN_KEY, false)) {
				// Can return null when rendering fails, in which case the script receives a null
				// pdf.
				pdf = createPdf(msg, sedexId, tempDir);
			}

			GroovyScriptController scriptController = getScript(sedexId, clone, scriptConfiguration);
			if (scriptController != null) {
				String gvyFilename = scriptConfiguration.getString(ScriptHandler.PATH_KEY);
				GroovyScriptLauncher launcher = new GroovyScriptLauncher(scriptController, clone, pdf, xml, scriptConfiguration
						.getStringArray(ScriptHandler.ARGS_KEY), gvyFilename);

				// Written before the thread starts, so SCRIPT_START always comes before the
				// launcher's SCRIPT_END.
				updateAudit(msg, Message.MessageState.SCRIPT_START, gvyFilename);
				log.info("Starting script {0} for message with id {1}", gvyFilename, msg.getMessageId());
				log.debug("will start this bloody script: {0}", gvyFilename);
				// The thread is named after the message id so its log lines can be matched to the
				// message.
				Thread t = new Thread(tg, launcher, clone.getMessageId());
				t.start();
				log.debug("script has been launched");

			}
		} catch (Exception e) {
			// No script was started, so nothing else deletes the working dir.
			FileUtils.deleteQuietly(tempDir);
			handleException(e, msgId);
		} finally {
			MDC.remove("sedexId");
		}
	}

	/**
	 * Protected so subclasses can change how a failed launch is reported.
	 */
	protected void handleException(Exception e, String msgId) {
		log.info("problem executing script for message {0}. stacktrace:",
				e, msgId);
	}

	public void updateAudit(Message msg, Message.MessageState state, String oldFilename) {
		updateAudit(msg, state, oldFilename, null);
	}
	
	/**
	 * Copies bean properties into a new Message; if copying fails, the original is returned, and
	 * the later setMessageLocation then changes the original message.
	 */
	private Message cloneMessage(Message msg) {

		Message clone = new Message();
		try {
			PropertyUtils.copyProperties(clone, msg);
		} catch (Exception e) {
			log.debug("It is a clone. ignore exeption", e);
			clone = msg;
		}
		return clone;
	}

	
	@Transactional(TransactionPropagationType.REQUIRED)
	public void updateAudit(Message msg, Message.MessageState state, String oldFilename, String errorText) {
		if (messageRepository == null)
			messageRepository = (MessageRepository) Component.getInstance("messageRepository", true);
		messageRepository.updateAudit(msg, state, oldFilename, errorText);
	}

	/**
	 * Renders the message zip to a pdf, moves it into the working directory and returns its new
	 * path. Either exception leaves pdf as it was: null if rendering failed, or the renderer's own
	 * path if the move failed.
	 */
	private File createPdf(Message message, String sedexId, File destinationDir) {
		String locale = fileRepository.getDefaultLocale(sedexId);
		File pdf = null;
		try {
			pdf = pdfRenderer.exportZip2Pdf(sedexId, message.getMessageLocation(), locale, message.getReceivedDate(),
					message.getMessageType(), message.getSubMessageType(), false);
			File parent = pdf.getParentFile();
			FileUtils.moveFileToDirectory(pdf, destinationDir, false);
			pdf = new File(destinationDir, pdf.getName());
			// The renderer's folder is removed only when its path contains "tempZip".
			if (parent.getAbsolutePath().contains("tempZip"))
				FileUtils.deleteQuietly(parent);
		} catch (IOException e) {
			log.warn("w-0207 | can't print message {0}. cause: {1}", message.getMessageId(), e.getMessage());
		} catch (SmClientApplicationException e) {
			log.warn("w-0207 | can't print message {0}. cause: {1}", message.getMessageId(), e.getMessage());
		}
		return pdf;
	}

	/**
	 * Reads the script source and compiles it under a code-source name built from type and
	 * sub-type; for type "2011" and sub-type "01" the name is "external201101". The new instance
	 * is cast to the controller interface, so a class that does not implement it fails with a
	 * ClassCastException that reaches the catch in handle. Instantiation and access errors are
	 * logged and rethrown as IOException.
	 */
	private GroovyScriptController getScript(String sedexId, Message msg, Configuration scriptConfiguration) throws IOException {
		GroovyScriptController groovyScriptCtrl = null;

		String messageType = msg.getMessageType();
		String subMessageType = msg.getSubMessageType();

		String gvyFilename = null;

		try {
			gvyFilename = scriptConfiguration.getString(ScriptHandler.PATH_KEY);

			if (!scriptConfiguration.isEmpty()) {
				File groovyScriptFile = new File(gvyFilename);
				GroovyClassLoader gcl = new GroovyClassLoader();
				String groovyText = FileUtils.readFileToString(groovyScriptFile);
				GroovyCodeSource groovySrc = new GroovyCodeSource(groovyText, "external" + messageType + subMessageType,
						"/externalScript");
				@SuppressWarnings("unchecked")
				Class<GroovyScriptController> clazz = gcl.parseClass(groovySrc);
				Object aScript = clazz.newInstance();
				groovyScriptCtrl = (GroovyScriptController) aScript;
			}
			
			return groovyScriptCtrl;
		} catch (IOException e) {
			throw e;
		} catch (InstantiationException e) {
			log.warn("script {0} must implement {1}", gvyFilename, GroovyScriptController.class);
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			log.warn("script {0} must implement {1}", gvyFilename, GroovyScriptController.class);
			throw new IOException(e);
		}
	}

}
