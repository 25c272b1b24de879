/*
 * Renders a Velocity template from a map of values. It uses the singleton Velocity engine, which
 * the static block sets up once, when the class loads, from velocity.properties on the classpath.
 */
package ch.admin.smclient.util;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Utility to merge a context and a velocity template
 */
public class TemplateMerger {

    static {
        try {
            Properties props = new Properties();
            props.load(TemplateMerger.class.getResourceAsStream("/velocity.properties"));
            Velocity.init(props);
        } catch (Exception ex) {
            // A missing resource or failed initialisation is logged at SEVERE and not rethrown, so
            // loading the class does not fail for this reason.
            Logger.getLogger(TemplateMerger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static String merge(Map<String, Object> context, String templateName) throws Exception {
        VelocityContext velocityContext = convert(context);
        // Exceptions from template lookup or merging are passed on to the caller.
        Template template = Velocity.getTemplate(templateName);
        StringWriter sw = new StringWriter();
        template.merge(velocityContext, sw);
        return sw.toString();
    }

    private static VelocityContext convert(Map<String, Object> context) {
        VelocityContext result = new VelocityContext();
        // Each map entry is copied under its key, so templates refer to values by those names; a
        // null map throws NullPointerException here.
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
