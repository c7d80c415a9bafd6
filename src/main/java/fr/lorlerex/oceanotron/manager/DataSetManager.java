/*
 * Parses the configuration file of a folder into three maps: name-value properties, transformation
 * unit definitions by id, and dataset definitions by id. The constructor builds the maps once, and
 * every getter afterwards only reads them. A static instance holds the configuration last loaded;
 * getInstance loads it on first use from the folder named by the oceanotron.config system
 * property, or from "conf" when that property is unset.
 */
package fr.lorlerex.oceanotron.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import fr.lorlerex.oceanotron.dataset.DefineDataSet;
import fr.lorlerex.oceanotron.dataset.DefineTransformationUnit;
import fr.lorlerex.oceanotron.dataset.types.DataSetType;

/**
 * Reads the configuration folder's oceanotron-config.xml: the config properties, the transformation units and the
 * datasets.
 */
public final class DataSetManager {

    public static final String CONFIG_FILE = "oceanotron-config.xml";

    /** The system property naming the configuration folder. */
    public static final String CONFIG_FOLDER_PROPERTY = "oceanotron.config";

    /**
     * Replaced by each call to load; the static methods that touch it are synchronized.
     */
    private static DataSetManager instance;

    private final Map<String, String> properties = new HashMap<String, String>();
    private final Map<String, DefineTransformationUnit> transformationUnits = new HashMap<String, DefineTransformationUnit>();
    /**
     * Kept in file order so that callers iterating the datasets follow the file; a repeated id
     * replaces the earlier definition but keeps its first position.
     */
    private final Map<String, DefineDataSet> dataSets = new LinkedHashMap<String, DefineDataSet>();

    private DataSetManager(File folder) throws ManagerException {
        File file = new File(folder, CONFIG_FILE);
        // Checked before parsing so that a missing file gets its own message instead of a parser
        // error.
        if (!file.isFile()) {
            throw new ManagerException("Configuration file not found: " + file.getPath());
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            for (Element e : children(root, "property")) {
                properties.put(e.getAttribute("name"), e.getAttribute("value"));
            }
            for (Element e : children(root, "transformationUnit")) {
                transformationUnits.put(e.getAttribute("id"),
                        new DefineTransformationUnit(e.getAttribute("id"), e.getAttribute("bean"), parameters(e)));
            }
            for (Element e : children(root, "dataset")) {
                List<DefineDataSet.UseTransformationUnit> uses = new ArrayList<DefineDataSet.UseTransformationUnit>();
                for (Element u : children(e, "useTransformationUnit")) {
                    uses.add(new DefineDataSet.UseTransformationUnit(u.getAttribute("ref")));
                }
                // DataSetType.valueOf matches the exact constant name, so a type of "stored"
                // throws; the catch below wraps that failure.
                dataSets.put(e.getAttribute("id"), new DefineDataSet(e.getAttribute("id"),
                        DataSetType.valueOf(e.getAttribute("type")), e.getAttribute("bean"), parameters(e), uses));
            }
        } catch (Exception e) {
            // Any parse, cast or enum failure ends here, keeping the original as cause.
            throw new ManagerException("Configuration file " + file.getPath() + " cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * getElementsByTagName returns descendants at every depth, so the parent check keeps only
     * direct children; a "parameter" nested one level deeper is not taken as the parent's own.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static Map<String, String> parameters(Element parent) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element p : children(parent, "parameter")) {
            // A repeated parameter name keeps the last value.
            map.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        return map;
    }

    /** Reads the configuration of the given folder; getInstance returns it from then on. */
    public static synchronized DataSetManager load(File folder) throws ManagerException {
        instance = new DataSetManager(folder);
        return instance;
    }

    /** The configuration last loaded, or else the one of the folder named by the system property oceanotron.config. */
    public static synchronized DataSetManager getInstance() {
        if (instance == null) {
            try {
                // Reached only when no load has run yet in this process.
                load(new File(System.getProperty(CONFIG_FOLDER_PROPERTY, "conf")));
            } catch (ManagerException e) {
                // Rethrown unchecked because getInstance declares no exception.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return instance;
    }

    public String getConfigProperty(String name) throws ManagerException {
        String value = properties.get(name);
        // A missing property throws rather than returning null, so callers never see null.
        if (value == null) {
            throw new ManagerException("Property " + name + " not found in " + CONFIG_FILE);
        }
        return value;
    }

    /** The property's comma-separated values. */
    public List<String> getConfigPropertyAsList(String name) throws ManagerException {
        List<String> list = new ArrayList<String>();
        // "TEMP, PSAL ,DOXY" gives [TEMP, PSAL, DOXY]; split also drops trailing empty pieces, so
        // "TEMP," gives [TEMP].
        for (String value : getConfigProperty(name).split(",")) {
            list.add(value.trim());
        }
        return list;
    }

    public Map<String, DefineDataSet> getAllDataSetsDefinition() {
        // Returns the manager's own map, not a copy.
        return dataSets;
    }

    public DefineTransformationUnit getTranformUnitsDefinition(String ref) {
        // Returns null for an unknown ref; SessionManager.createUnits checks for it.
        return transformationUnits.get(ref);
    }
}
