package ch.admin.smclient.service.testplatform;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * handling packages
 */
@Name("messagePackService")
@AutoCreate
public class MessagePackService {

    /**
     * directory repository
     */
    @In
    DirectoryRepository directoryRepository;

    /**
     * file repository
     */
    @In
    FileRepository fileRepository;

    /**
     * logger
     */
    @Logger
    Log log;

    /**
     * return the list of packages for the given sedex id
     */
    public String[] getMessagePacks(String sedexId) {
        // Only subdirectory names are returned, one per package, relative to the message packs
        // location; plain files there are ignored.
        return getMessagePacksLocation(sedexId).list(DirectoryFileFilter.INSTANCE);
    }

    /**
     * send the package to the given user
     */
    public void send(List<String> selectedPackages, User user) throws IOException {
        // A null or empty selection is rejected before anything is sent, so nothing reaches the
        // outbox.
        if (selectedPackages != null && !selectedPackages.isEmpty()) {
            for (String pack : selectedPackages) {
                // get the messages
                File packDirectory = new File(getMessagePacksLocation(user.getMandant().getSedexId()), pack);
                // Every entry in the package directory is treated as a message zip, in the order
                // File.list returns them.
                String[] packMessages = packDirectory.list();
                // send them
                for (String packMessage : packMessages) {
                    // Messages go out one by one; an IOException stops the loop, and messages
                    // already moved stay in the outbox.
                    sendPackMessage(new File(packDirectory, packMessage), user);
                }
            }
        } else {
            throw new IllegalArgumentException("selected packages cannot be empty");
        }
    }

    /**
     * send the given package to the selected user
     */
    private void sendPackMessage(File message, User user) throws IOException {

        // parse the document
        Document parsedDocument = MessageParser.parseMessageFromZipFile(message,
                StatusCode.MessageType.MESSAGE_XML_NAME);
        // update the entry paramters
        Element header = MessageParser.findHeaderNode(parsedDocument);
        // getting messageId
        Element element = header.element("messageId");
        // A fresh id for every send, so sending the same package twice gives distinct messages;
        // the id is also put into the file name below.
        String messageId = IdGenerator.generateId();
        element.setText(messageId);
        // getting recipient address				
        element = header.element("recipientId");
        // The recipient is the user's logic sedex id, while the sender is the mandant's sedex id.
        element.setText(user.getLogicSedexId());
        // getting sender address				
        element = header.element("senderId");
        element.setText(user.getMandantSedexId());

        // create a tmp folder to store parsed document and message
        File baseDir = ZipTool.createTempDir("pack");
        try {
            // save document
            File file = writeFile(parsedDocument);
            // Named after the message xml entry the parser read, so the copy gets it under that same
            // name.
            File messageXml = new File(baseDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
            FileUtils.moveFile(file, messageXml);
            // create a copy of the package with the message id in its name
            String name = message.getName();
            // No separator is added, e.g. "data.zip" with id "abc" becomes "dataabc.zip".
            name = FilenameUtils.getBaseName(name) + messageId + "." + FilenameUtils.getExtension(name);
            File packFile = new File(baseDir, name);
            // copy the original file
            FileUtils.copyFile(message, packFile);
            // put the updated message xml into the copy
            ZipTool.addFilesToZip(packFile, true, messageXml);
            // move the package to the outbox
            File outbox = directoryRepository.getSmclientOutbox(user.getMandant().getSedexId());
            // With false the outbox is not created, so it must already exist or the move fails with an
            // IOException.
            FileUtils.moveFileToDirectory(packFile, outbox, false);
        } finally {
            // delete the temp directory, also after a failure
            FileUtils.deleteQuietly(baseDir);
        }
    }

    /**
     * Writes the document as UTF-8 to a new temp file; the caller moves or deletes that file.
     */
    private File writeFile(Document parsedDocument) throws IOException {
        File tempFile = File.createTempFile("pack", ".xml");
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(tempFile));
        XMLWriter writer = null;
        try {
            OutputFormat of = new OutputFormat();
            of.setEncoding("UTF-8");
            writer = new XMLWriter(stream, of);
            writer.write(parsedDocument);
        } finally {
            IOUtils.closeQuietly(stream);
            writer.close();
        }
        return tempFile;
    }

    public File getMessagePacksLocation(String sedexId) {
        return directoryRepository.getMessagePacksLocation(sedexId);
    }

}
