/*
 * Runs one query from the command line: run checks that both required arguments are there, start
 * prepares the process-wide settings and loads the configuration, and parseQuery turns the
 * remaining option pairs into a QueryVO. A new SessionManager is then set up with that query and
 * the dataset id. The session is read in a fixed order: the dataset metadata first, then one
 * feature per call until a response reports COMPLETED, then the subsetted metadata. The print
 * helpers write all of this as plain text to the given stream. Usage and error messages go to
 * standard error and become the exit code.
 */
package fr.lorlerex.oceanotron;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bushe.swing.event.EventServiceLocator;
import org.bushe.swing.event.ThreadSafeEventService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opengis.geometry.DirectPosition;

import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * The program's start: loads a configuration folder, reloads its units, runs one query on one dataset and prints
 * the answer as plain text.
 * <pre>java -jar target/oceanotron.jar &lt;config folder&gt; &lt;dataset id&gt; [-id ID]... [-p CRITERIA_NAME]...
 *     [-st "NAME OP VALUE"]... [-v "NAME OP VALUE"]...</pre>
 */
public final class Main {

    /**
     * Printed when the dataset id is missing, and thrown as the message of a bad option list, so
     * both mistakes show the same text.
     */
    private static final String USAGE = "Usage: <config folder> <dataset id> [-id ID]... [-p CRITERIA_NAME]..."
            + " [-st \"NAME OP VALUE\"]... [-v \"NAME OP VALUE\"]...";

    private Main() {
    }

    /**
     * Passes run's code to System.exit: 0 when the query completes, 1 on any exception, 2 when
     * fewer than two arguments are given.
     */
    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs the command line and returns its exit code. */
    public static int run(String[] args, PrintStream out) {
        // This check comes before start, so a short command line sets no system property and loads
        // nothing.
        if (args.length < 2) {
            System.err.println(USAGE);
            return 2;
        }
        try {
            // start must run first, because it sets the default time zones that parseCriteria
            // relies on when it turns a date into milliseconds, and it loads the configuration
            // before any session exists.
            start(args[0]);
            // Everything after the folder and the dataset id is read as option pairs. With exactly
            // two arguments the sublist is empty and the query keeps four empty lists.
            QueryVO query = parseQuery(Arrays.asList(args).subList(2, args.length));
            // Each call makes a new manager, so this query's session state starts fresh.
            SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
            sessionManager.init(query, args[1]);
            printMetadata(out, "Dataset metadata", sessionManager.getDataSetMetadata());
            FeatureResponseVO response;
            // Each call pulls the next response. The loop ends on the first COMPLETED status, and
            // the feature of that final response is not printed; every other status is printed as
            // a feature.
            while ((response = sessionManager.getNextFeatureFromChainProcess()).getStatus() != Status.COMPLETED) {
                printFeature(out, response.getFeature());
            }
            // Read only after the loop, once every feature has been pulled from the chain.
            printMetadata(out, "Subsetted metadata", sessionManager.getSubsettedMetadata());
            return 0;
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Loads the configuration folder and reloads every unit. The container's services are set up first: the
     * synchronous event bus, the JNDI data sources of the folder's jdbc.properties, and UTC as the default time zone
     * (the units read and store dates as UTC wall clock).
     */
    public static void start(String configFolder) throws Exception {
        File folder = new File(configFolder).getAbsoluteFile();
        // Both the JDK default and the Joda-Time default are set, because Joda keeps its own
        // default zone. With both set, parseCriteria reads "2010-01-01" as midnight UTC,
        // 1262304000000 ms, whatever the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Set before anything below runs, so the bus class named here is in place when the locator
        // first builds the bus.
        System.setProperty(EventServiceLocator.EVENT_BUS_CLASS, ThreadSafeEventService.class.getName());
        // Makes simple-jndi the default JNDI provider, so a new InitialContext built without its
        // own environment reads the data sources from jdbc.properties.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
        // Rooted at the file, not the folder, so that simple-jndi reads no other file of the folder.
        System.setProperty("org.osjava.sj.root", new File(folder, "jdbc.properties").getPath());
        // shared makes every InitialContext see one in-memory tree. space puts the file's entries
        // under java:comp/env/jdbc, and "/" becomes the separator between name parts.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.space", "java:comp/env/jdbc");
        System.setProperty("org.osjava.sj.delimiter", "/");
        // HSQLDB lets SQL routines call only the Java static methods this property allows; the
        // trailing .* allows every public static method of HSQLDatabaseManager.
        System.setProperty("hsqldb.method_class_names", "fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager.*");
        // The datasets are loaded before the reload, and true tells the units that this is the
        // first launch.
        DataSetManager.load(folder);
        SessionManager.reload(true);
    }

    /** Fills a query from the arguments -id, -p, -st and -v. */
    static QueryVO parseQuery(List<String> args) {
        // Four empty, growable lists, so each option below can add to its list. Options that are
        // not given leave their list empty.
        QueryVO query = new QueryVO(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<CriteriaSetVO>(),
                new ArrayList<CriteriaSetVO>());
        // Options come in pairs, so the index steps by two. A repeated option adds another entry,
        // so "-id A -id B" gives the ids [A, B].
        for (int i = 0; i < args.size(); i += 2) {
            String option = args.get(i);
            // An option with no value fails here with the usage text. For example, [-id, 42, -p]
            // reaches i = 2 with size 3.
            if (i + 1 == args.size()) {
                throw new IllegalArgumentException(USAGE);
            }
            String value = args.get(i + 1);
            if (option.equals("-id")) {
                query.getIdCriteria().add(value);
            } else if (option.equals("-p")) {
                query.getSelectedParametersCriteria().add(value);
            } else if (option.equals("-st")) {
                query.getSpatiotemporalCriteria().add(parseCriteria(value));
            } else if (option.equals("-v")) {
                query.getValuesMeasuresCriteria().add(parseCriteria(value));
            } else {
                // Any other token in an option slot is rejected, including a value that has
                // slipped out of place.
                throw new IllegalArgumentException(USAGE);
            }
        }
        return query;
    }

    /** "NAME OP VALUE": a number becomes a Double, an ISO 8601 date its epoch milliseconds, else a String. */
    private static CriteriaSetVO parseCriteria(String text) {
        // trim ensures the first part is never empty, and the limit of 3 keeps spaces inside the
        // value. For example, "NAME = North Sea" gives NAME, = and "North Sea".
        String[] parts = text.trim().split("\\s+", 3);
        if (parts.length < 3) {
            throw new IllegalArgumentException("Criteria must be written NAME OP VALUE: " + text);
        }
        Operator operator = null;
        // Every operator is compared with the symbol; if two shared a symbol, the one declared
        // last would be chosen.
        for (Operator candidate : Operator.values()) {
            if (candidate.getSYMBOL().equals(parts[1])) {
                operator = candidate;
            }
        }
        if (operator == null) {
            throw new IllegalArgumentException("Unknown operator: " + parts[1]);
        }
        Object value;
        try {
            // Numbers are tried before dates, so a bare year such as 2010 becomes the Double
            // 2010.0, not a time. Write 2010-01-01 to get a date.
            value = Double.valueOf(parts[2]);
        } catch (NumberFormatException notNumber) {
            try {
                // Joda parses ISO 8601 in the default zone, which start has set to UTC. A string
                // with its own offset keeps that offset: 2010-01-01T00:00+01:00 gives
                // 1262300400000.
                value = new DateTime(parts[2]).getMillis();
            } catch (IllegalArgumentException notDate) {
                value = parts[2];
            }
        }
        // The first constructor argument is left null; the name, operator and parsed value come
        // from the three parts.
        return new CriteriaSetVO(null, parts[0], operator, value);
    }

    private static void printMetadata(PrintStream out, String title, FeatureCollectionMetadataVO metadata) {
        out.println("== " + title);
        // A null metadata still prints its title line, so both section headers always appear.
        if (metadata == null) {
            return;
        }
        out.println("dataset: " + metadata.getDataSetName() + ", feature type: " + metadata.getFeatureType()
                + ", features: " + metadata.getNumberOfFeatures());
        // Subsetted metadata adds the page's first feature id and its size before the shared
        // fields.
        if (metadata instanceof SubsettedFeatureCollectionMetadataVO) {
            SubsettedFeatureCollectionMetadataVO subsetted = (SubsettedFeatureCollectionMetadataVO) metadata;
            out.println("page: first id " + subsetted.getFirstFeaturetIdInPage() + ", features "
                    + subsetted.getNumberOfFeaturesInPage());
        }
        out.println("quality protocol: " + metadata.getQualityProtocol() + ", thesaurus: " + metadata.getThesaurus()
                + ", documentation: " + metadata.getExternalDocumentation());
        // Each optional map is checked for null, so metadata without it prints no line for it.
        if (metadata.getPhenomenonsAsMap() != null) {
            out.println("phenomenons: " + metadata.getPhenomenonsAsMap().keySet());
        }
        printRanges(out, "spatio-temporal range", metadata.getSpatioTemporalParameterRanges());
        printRanges(out, "oceanic range", metadata.getOceanicParameterRanges());
        if (metadata.getSpatioTemporalParameterCRSs() != null) {
            // Each CRS value is cast to a GeoAPI IdentifiedObject and printed by its name; a null
            // CRS prints as null.
            for (Map.Entry<?, ?> crs : metadata.getSpatioTemporalParameterCRSs().entrySet()) {
                out.println("crs " + crs.getKey() + ": "
                        + (crs.getValue() == null ? null : ((org.opengis.referencing.IdentifiedObject) crs.getValue()).getName()));
            }
        }
        // Only dataset-level metadata carries platforms and the units and metadata names of each
        // record.
        if (metadata instanceof DataSetFeatureCollectionMetadataVO) {
            DataSetFeatureCollectionMetadataVO dataSet = (DataSetFeatureCollectionMetadataVO) metadata;
            out.println("platforms: " + dataSet.getPlatforms() + ", feature metadata: " + dataSet.getFeatureMetadatas());
            if (dataSet.getRecordMetadatas() != null) {
                for (Map.Entry<String, RecordMetadataVO> record : dataSet.getRecordMetadatas().entrySet()) {
                    out.println("record " + record.getKey() + " [" + record.getValue().getUnitsOfMeasure() + "] "
                            + record.getValue().getMetadataNames());
                }
            }
        }
        if (metadata.getOptionalMetadataMap() != null && !metadata.getOptionalMetadataMap().isEmpty()) {
            out.println("metadata: " + metadata.getOptionalMetadataMap());
        }
    }

    /**
     * Prints one line per entry, for example "oceanic range TEMP: 2.0 .. 30.0". A null map prints
     * nothing, and a null range prints null after the key.
     */
    private static void printRanges(PrintStream out, String title, Map<?, ParameterRangeVO> ranges) {
        if (ranges != null) {
            for (Map.Entry<?, ParameterRangeVO> range : ranges.entrySet()) {
                ParameterRangeVO value = range.getValue();
                out.println(title + " " + range.getKey() + ": "
                        + (value == null ? null : value.getMinValue() + " .. " + value.getMaxValue()));
            }
        }
    }

    /**
     * The header shows the runtime class. Each known subtype then prints its fixed coordinates
     * inline and its varying ones as records: a profile varies in z, a point series in time, and a
     * trajectory in location, time and z, while a point has no varying coordinate.
     */
    private static void printFeature(PrintStream out, AbstractFeature feature) {
        out.println("-- feature " + feature.getId() + ", name: " + feature.getName() + ", platform: "
                + feature.getPlatformCode() + ", type: " + feature.getClass().getSimpleName());
        if (feature instanceof OceanotronPointFeatureVO) {
            OceanotronPointFeatureVO point = (OceanotronPointFeatureVO) feature;
            out.println("location: " + position(point.getLocation()) + ", time: " + point.getTime() + ", z: " + point.getZ());
        } else if (feature instanceof OceanotronProfileFeatureVO) {
            OceanotronProfileFeatureVO profile = (OceanotronProfileFeatureVO) feature;
            out.println("location: " + position(profile.getLocation()) + ", time: " + profile.getTime());
            printRecord(out, "z", profile.getZValues());
        } else if (feature instanceof OceanotronPointSeriesFeatureVO) {
            OceanotronPointSeriesFeatureVO series = (OceanotronPointSeriesFeatureVO) feature;
            out.println("location: " + position(series.getLocation()) + ", z: " + series.getZ());
            printRecord(out, "time", series.getTimeValues());
        } else if (feature instanceof OceanotronTrajectoryFeatureVO) {
            OceanotronTrajectoryFeatureVO trajectory = (OceanotronTrajectoryFeatureVO) feature;
            printRecord(out, "location", trajectory.getLocationValues());
            printRecord(out, "time", trajectory.getTimeValues());
            printRecord(out, "z", trajectory.getZValues());
        }
        // The measured parameters follow, one line per record, in the map's iteration order.
        if (feature.getRecordVOs() != null) {
            for (Map.Entry<String, RecordVO> record : feature.getRecordVOs().entrySet()) {
                printRecord(out, record.getKey(), record.getValue());
            }
        }
        if (feature.getOptionalMetadataMap() != null && !feature.getOptionalMetadataMap().isEmpty()) {
            out.println("metadata: " + feature.getOptionalMetadataMap());
        }
    }

    /**
     * Builds one line per record: the name, then the units and metadata names if present, then
     * each measure. A null record prints nothing.
     */
    private static void printRecord(PrintStream out, String name, RecordVO record) {
        if (record == null) {
            return;
        }
        RecordMetadataVO metadata = record.getRecordMetadataVO();
        StringBuilder line = new StringBuilder(name);
        if (metadata != null) {
            line.append(" [").append(metadata.getUnitsOfMeasure()).append("] ").append(metadata.getMetadataNames());
        }
        line.append(":");
        for (MeasureVO measure : record.getMeasureVOs()) {
            // Positions print as coordinate arrays and everything else through String.valueOf, so
            // a null value prints as null.
            line.append(' ').append(measure.getValue() instanceof DirectPosition
                    ? position((DirectPosition) measure.getValue()) : String.valueOf(measure.getValue()));
            // A measure's metadata values are appended right after its value, with no space
            // between them.
            if (measure.getMetadataValues() != null && !measure.getMetadataValues().isEmpty()) {
                line.append(measure.getMetadataValues());
            }
        }
        out.println(line);
    }

    /**
     * For example, a position with the coordinates 12.5 and -3.0 prints as [12.5, -3.0].
     */
    private static String position(DirectPosition position) {
        return position == null ? "null" : Arrays.toString(position.getCoordinate());
    }
}
