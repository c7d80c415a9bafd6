package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile;

import fr.lorlerex.oceanotron.Features;
import fr.lorlerex.oceanotron.ServiceLocator;
import fr.lorlerex.oceanotron.manager.SessionManager;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Test input of the index-file units: small NetCDF files in the OceanSITES layout (dimensions TIME
 * and DEPTH, TIME in days since 1950-01-01), written with netcdf-java, and the queries run through
 * the SessionManager as the start does.
 */
public final class IndexedNetCDFFiles {

    private final NetcdfFileWriter writer;
    private final Map<Variable, Object> values = new LinkedHashMap<Variable, Object>();

    /** A file with the global attributes data_type, platform_code, id, institution and source. */
    public IndexedNetCDFFiles(File file, String dataType, String platform, int times, int depths) throws Exception {
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addDimension(null, "TIME", times);
        writer.addDimension(null, "DEPTH", depths);
        writer.addGroupAttribute(null, new Attribute("data_type", dataType));
        writer.addGroupAttribute(null, new Attribute("platform_code", platform));
        writer.addGroupAttribute(null, new Attribute("id", platform + "_" + file.getName()));
        writer.addGroupAttribute(null, new Attribute("institution", "LAB"));
        writer.addGroupAttribute(null, new Attribute("source", "test"));
    }

    /** A variable of the dimensions (e.g. "TIME DEPTH") holding the Java array, with attributes given as name, value pairs. */
    public IndexedNetCDFFiles var(String name, String dimensions, Object javaArray, Object... attributes) {
        Array array = Array.factory(javaArray);
        Variable variable = writer.addVariable(null, name, DataType.getType(array.getElementType()), dimensions);
        for (int i = 0; i < attributes.length; i += 2) {
            writer.addVariableAttribute(variable, attributes[i + 1] instanceof Number
                    ? new Attribute((String) attributes[i], (Number) attributes[i + 1])
                    : new Attribute((String) attributes[i], (String) attributes[i + 1]));
        }
        values.put(variable, array);
        return this;
    }

    /** TIME (days since 1950), LATITUDE, LONGITUDE and their quality flags, all of dimension TIME, flags 1. */
    public IndexedNetCDFFiles position(double[] days, float[] latitudes, float[] longitudes) {
        byte[] good = new byte[days.length];
        Arrays.fill(good, (byte) 1);
        return var("TIME", "TIME", days, "units", "days since 1950-01-01T00:00:00Z", "standard_name", "time")
                .var("TIME_QC", "TIME", good).var("LATITUDE", "TIME", latitudes, "units", "degree_north")
                .var("LONGITUDE", "TIME", longitudes, "units", "degree_east").var("POSITION_QC", "TIME", good.clone());
    }

    /** A measured parameter (float, fill 99999) with its quality flags. */
    public IndexedNetCDFFiles parameter(String name, String standardName, String units, String dimensions, Object data,
            Object qc) {
        return var(name, dimensions, data, "standard_name", standardName, "units", units, "long_name", name,
                "_FillValue", 99999f).var(name + "_QC", dimensions, qc);
    }

    public void write() throws Exception {
        writer.create();
        for (Map.Entry<Variable, Object> entry : values.entrySet()) {
            writer.write(entry.getKey(), (Array) entry.getValue());
        }
        writer.close();
    }

    /** Writes the configuration folder: oceanotron-config.xml with the given body, and the HSQLDB data sources. */
    public static void writeConfig(File folder, String body, String... dataSources) throws Exception {
        StringBuilder jdbc = new StringBuilder();
        for (String name : dataSources) {
            jdbc.append(name + "/type=javax.sql.DataSource\n" + name + "/driver=org.hsqldb.jdbc.JDBCDriver\n" + name
                    + "/url=jdbc:hsqldb:mem:" + name + "\n" + name + "/user=sa\n" + name + "/password=\n");
        }
        Files.write(new File(folder, "jdbc.properties").toPath(), jdbc.toString().getBytes("UTF-8"));
        Files.write(new File(folder, "oceanotron-config.xml").toPath(),
                ("<oceanotron-config>\n" + body + "</oceanotron-config>\n").getBytes("UTF-8"));
    }

    /** A query: ids, selected parameters, then "NAME OP VALUE" criteria, spatio-temporal (st) and on values (v). */
    public static QueryVO query(List<String> ids, List<String> selected, List<CriteriaSetVO> st, List<CriteriaSetVO> v) {
        return new QueryVO(new ArrayList<String>(ids), new ArrayList<String>(selected), new ArrayList<CriteriaSetVO>(st),
                new ArrayList<CriteriaSetVO>(v));
    }

    public static CriteriaSetVO criteria(String name, Operator operator, Object value) {
        return new CriteriaSetVO(null, name, operator, value);
    }

    /** Runs the query on the dataset as the start does and returns the features answered. */
    public static List<AbstractFeature> run(String dataSetId, QueryVO query) throws Exception {
        SessionManager sessionManager = ServiceLocator.instance().getSessionManager();
        sessionManager.init(query, dataSetId);
        sessionManager.getDataSetMetadata();
        List<AbstractFeature> features = Features.collect(sessionManager);
        sessionManager.getSubsettedMetadata();
        return features;
    }
}
