package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Per-process strategy for turning message files into Message objects. MessageParserFactory
 * chooses one through canHandle.
 */
public interface MessageProducer {

    /**
     * @param messageFile the file that will be transformed to messages
     * @return a map of messages that should be sent where the key is the
     * name of the message (a logical name as defined in the scripts) and the
     * value the message to be sent. In the simplest case there is only one
     * element in the map with the key being label "message" or a subset of
     * message like "header" or "content".
     * @throws java.io.IOException
     */
    Map<String, Message> parseMessageToSend(File messageFile) throws IOException;

    /**
     * Builds the model for a message file that has been received.
     */
    Message parseReceivedMessage(File messageFile) throws IOException;

    /**
     * Used to determine if this instance can handle the messages for the current
     * process.
     * @param processName The name of the Process
     * @return true if this instance can handle messages for this process and false otherwise
     */
    boolean canHandle(String processName);

	/**
	 * Tells whether the given message is a protocol receipt for this producer.
	 */
	boolean isProtocolReceipt(Message message);
}
