import ch.admin.smclient.model.Message
import ch.admin.smclient.service.script.GroovyScriptController

/**
 * Writes what it is given for a received message into <first argument>/<messageId>.txt.
 */
class ReceiveDemo implements GroovyScriptController {

	String process(Message message, File xml, File pdf, String... arguments) {
		File dir = new File(arguments[0])
		dir.mkdirs()
		File out = new File(dir, message.messageId + '.txt')
		out.setText("messageId=${message.messageId}\nmessageType=${message.messageType}\nxml=${xml}\npdf=${pdf}\n", 'UTF-8')
		return out.path
	}
}
