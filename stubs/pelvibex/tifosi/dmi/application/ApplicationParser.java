/*
 * Stand-in for the application model of the enterprise service bus (a library of the bus that
 * cannot be had here), with only the members the harness and the stand-in servers call.
 */
package pelvibex.tifosi.dmi.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an application from a plain application.xml, in a zip file or in a folder:
 * <pre>
 * &lt;application guid="ECHO" version="1.0"&gt;
 *   &lt;service name="C1" nodes="fps1"&gt;
 *     &lt;port name="IN" destination="dynamicQueues/ECHO" type="queue"/&gt;
 *   &lt;/service&gt;
 * &lt;/application&gt;
 * </pre>
 * A port without destination uses the default one; type "topic" is a topic, any other a queue.
 */
public class ApplicationParser {
    private static final String DESCRIPTOR = "application.xml";

    /**
     * Reads the application.xml entry of a zip file.
     */
    public static Application readApplication(File zipFile) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (new File(entry.getName()).getName().equals(DESCRIPTOR)) {
                    return read(zip);
                }
            }
        }
        throw new FileNotFoundException(DESCRIPTOR + " in " + zipFile);
    }

    /**
     * Reads the application.xml of a folder; the label and the flag of the bus's own parser are
     * not used here.
     */
    public static Application readApplication(File dir, String label, boolean flag) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, DESCRIPTOR))) {
            return read(in);
        }
    }

    private static Application read(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        Map<String, ServiceInstance> services = new LinkedHashMap<>();
        NodeList serviceElements = root.getElementsByTagName("service");
        for (int i = 0; i < serviceElements.getLength(); i++) {
            Element service = (Element) serviceElements.item(i);
            Map<String, PortInstance> ports = new LinkedHashMap<>();
            NodeList portElements = service.getElementsByTagName("port");
            for (int j = 0; j < portElements.getLength(); j++) {
                Element port = (Element) portElements.item(j);
                String destination = port.hasAttribute("destination") ? port.getAttribute("destination") : null;
                ports.put(port.getAttribute("name"),
                    new PortInstance(destination, port.getAttribute("type").equals("topic") ? 1 : 0));
            }
            services.put(service.getAttribute("name"),
                new ServiceInstance(service.getAttribute("nodes").split("\\s*,\\s*"), ports));
        }
        return new Application(root.getAttribute("guid"), Float.parseFloat(root.getAttribute("version")), services);
    }
}
