package ch.admin.smclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xml.utils.DefaultErrorHandler;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * Helper class to ease usage of transformation
 */
public class TransformerHelper {

    /**
     * logger
     */
    private static Log log = Logging.getLog(TransformerHelper.class);

    /**
     * Transforme le fichier toTransform à l'aide du fichier xsl et retourne le fichier résultat.
     *
     * @param toTransform le fichier à transformer
     * @param xslFile le fichier xsl à appliquer
     * @param resultFile le fichier de résultat
     * @param parameters is the params to add to xsl
     * @return le fichier de résultat de la transformation
     * @throws IOException
     */
    public static File transform(File toTransform, File xslFile, File resultFile, Map<String, Object> parameters) throws IOException {
        // openOutputStream creates the result file and its parent directories, or truncates an
        // existing file.
        FileInputStream xmlStream = FileUtils.openInputStream(toTransform);
        FileInputStream xsl = null;
        FileOutputStream result = null;
        try {
            xsl = FileUtils.openInputStream(xslFile);
            result = FileUtils.openOutputStream(resultFile);
            // A transformation error is thrown on; the result file may then be empty or partial.
            transform(xmlStream, xsl, result, parameters);
        } finally {
            IOUtils.closeQuietly(xmlStream);
            IOUtils.closeQuietly(xsl);
            IOUtils.closeQuietly(result);
        }
        return resultFile;
    }

    /**
     * Transform xml to the output stream using xsl
     *
     * @param toTransform - XML instance
     * @param xsl - xslt transformation
     * @param writer - the output stream
     * @param parameters use to apply parameters to xslt factory
     */
    public static void transform(InputStream toTransform, InputStream xsl, OutputStream writer, Map<String, Object> parameters) throws IOException {
        // prepare the transformation
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // This is a Xalan feature; a factory that doesn't recognise it throws
        // IllegalArgumentException here, so the transform relies on Xalan being the configured
        // factory.
        transformerFactory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
        // Xalan's default error listeners only print errors; this one prints and throws them, for
        // the stylesheet's compilation here and its transformer below.
        transformerFactory.setErrorListener(new DefaultErrorHandler(true));
        StreamSource xslSource = new StreamSource(xsl);
        Result result = new StreamResult(writer);
        StreamSource xml = new StreamSource(toTransform);

        Transformer transformer;
        try {
            // The stylesheet is compiled anew on every call, and nothing is cached.
            transformer = transformerFactory.newTransformer(xslSource);
            transformer.setErrorListener(transformerFactory.getErrorListener());
            // Parameters must be in place before transform runs, or the stylesheet sees its own
            // defaults.
            addParameters(transformer, parameters);
            // transform data
            transformer.transform(xml, result);
        } catch (TransformerConfigurationException e) {
            // Errors are logged with code w-0120 and thrown on to the caller.
            log.error("w-0120 | transformation error: {0}", e, e.getMessage());
            throw new IOException(e.getMessage(), e);
        } catch (TransformerException e) {
            log.error("w-0120 | transformation error: {0}", e, e.getMessage());
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * add the global parameters to the given transformers
     *
     * @param transformer
     * @param parameters
     */
    private static void addParameters(Transformer transformer, Map<String, Object> parameters) {

        // A null or empty map simply leaves all stylesheet parameters at their defaults.
        if (parameters == null || parameters.size() == 0) {
            // no need to add parameters
            return;
        }

        Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            // Each key names a global stylesheet parameter, and its value is passed as is.
            transformer.setParameter(entry.getKey(), entry.getValue());
        }

    }

}
