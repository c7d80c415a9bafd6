/*
 * Builds the CORA tree and configuration that the CORA tests start Oceanotron with. writeTree
 * calls dataFile for each data file and indexFile for each index. Both fill a CoraTestFiles
 * instance whose var method queues a variable with its values; close then creates the netCDF file
 * and writes the queued arrays. writeConfiguration writes the XML and JDBC properties that point
 * two datasets at the tree. Every var call must come before close, since the file is only created
 * there and its variables are fixed from then on.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes a small CORA tree with netcdf-java, for the tests and for conf/ (main: root folder):
 * Index/ holds one profile index (*_PR.nc) and one point series index (*_TS.nc); PR/ and TS/ hold
 * the data files they list.
 * <ul>
 * <li>PR_CT (DEPH): platform 6901001 at (-5, 45), levels 0 10 20 30 (DEPH QC 2 at 10 m), TEMP 15 14
 * 13 12; platform 6901002 at (10, 40), levels 0 5 10 15, TEMP 20 19 18 17 with QC 4 at 10 m.</li>
 * <li>PR_PF (PRES): platform 6901003 at (30, -10), levels 5 50 100, TEMP 25 22 20. Its index has a
 * second row with time QC 4.</li>
 * <li>TS_MO (DEPH and PRES): platform MOOR01 at (3, 42), 3 time steps at 1 and 10 m, TEMP 14 12 /
 * 15 13 / 16 fill.</li>
 * </ul>
 * Times are 2020-01-01 plus 0, 1, 2... days.
 */
public final class CoraTestFiles {

    public static final float FILL = 99999f;

    /** Days from 1950-01-01 to 2020-01-01. */
    public static final double DAY_2020 = 25567;

    /**
     * Opened in the constructor and created only in close, so it stays in define mode while var
     * adds variables and attributes.
     */
    private final NetcdfFileWriter writer;
    /**
     * Insertion order is kept, so close writes the arrays in the order var was called. Each Array
     * already has its variable's shape.
     */
    private final Map<Variable, Array> data = new LinkedHashMap<Variable, Array>();

    /**
     * Every file gets the same four dimensions, and index files pass nLevels 1. The STRING29 and
     * STRING8 widths fit the data file names and the platform codes.
     */
    private CoraTestFiles(File file, int nProf, int nLevels) throws Exception {
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addDimension(null, "N_PROF", nProf);
        writer.addDimension(null, "N_LEVELS", nLevels);
        writer.addDimension(null, "STRING29", 29);
        writer.addDimension(null, "STRING8", 8);
    }

    /**
     * Adds a variable: values are a double[], float[] or int[], or a String of one char per cell
     * (QC), or a String[] of one string per row. Floats and QC chars get a _FillValue.
     */
    private void var(String name, String dims, Object values, String units) {
        // The type comes from the Java array type; anything else (a String or a String[]) becomes
        // CHAR. For example, the int[] of NUM_PROF_IN_FILE becomes INT.
        DataType type = values instanceof double[] ? DataType.DOUBLE : values instanceof float[] ? DataType.FLOAT
                : values instanceof int[] ? DataType.INT : DataType.CHAR;
        Variable v = writer.addVariable(null, name, type, dims);
        // Null units, passed for QC and string variables, add no units attribute.
        if (units != null) {
            writer.addVariableAttribute(v, new Attribute("units", units));
        }
        if (type == DataType.FLOAT) {
            writer.addVariableAttribute(v, new Attribute("_FillValue", FILL));
        }
        // A single String needs exactly one char per cell, e.g. "12111111" for 2 profiles of 4
        // levels. Its fill value is a blank.
        if (values instanceof String) {
            writer.addVariableAttribute(v, new Attribute("_FillValue", " "));
            values = ((String) values).toCharArray();
        } else if (values instanceof String[]) {
            StringBuilder chars = new StringBuilder();
            for (String s : (String[]) values) {
                // Each row is padded with blanks to the width of the second dimension, then every
                // blank, including any inside the string, becomes a NUL. For example, "6901001" in
                // STRING8 gets one NUL. A longer string is not cut, so String[] variables need two
                // dimensions and strings no wider than the second.
                chars.append(String.format("%-" + v.getShape()[1] + "s", s).replace(' ', '\0'));
            }
            values = chars.toString().toCharArray();
        }
        // The values are the flat backing storage in row-major order, so their length must equal
        // the product of the shape.
        data.put(v, Array.factory(type, v.getShape(), values));
    }

    private void close() throws Exception {
        // create leaves define mode, so all dimensions, variables and attributes must be in place
        // before the first write.
        writer.create();
        for (Map.Entry<Variable, Array> e : data.entrySet()) {
            writer.write(e.getKey(), e.getValue());
        }
        writer.close();
    }

    /**
     * Writes one data file of nProf × nLevels cells. Each array is flat in profile-major order,
     * e.g. index 6 of a 2×4 file is profile 2, level 3.
     */
    private static void dataFile(File file, int nProf, int nLevels, String z, float[] zValues, String zQc, float[] temp,
            String tempQc, boolean withPres) throws Exception {
        CoraTestFiles f = new CoraTestFiles(file, nProf, nLevels);
        String m = "N_PROF N_LEVELS";
        // z is DEPH or PRES, and its units follow from that name.
        f.var(z, m, zValues, z.equals("DEPH") ? "meter" : "decibar");
        f.var(z + "_QC", m, zQc, null);
        if (withPres) {
            // withPres adds a PRES copy of the z values with all QC 1, so the TS file holds both
            // DEPH and PRES.
            f.var("PRES", m, zValues, "decibar");
            f.var("PRES_QC", m, "1".repeat(nProf * nLevels), null);
        }
        f.var("TEMP", m, temp, "degree_Celsius");
        f.var("TEMP_QC", m, tempQc, null);
        float[] psal = new float[temp.length];
        for (int i = 0; i < psal.length; i++) {
            // PSAL rises by 0.1 per flat cell from 35, e.g. 35.0 to 35.7 over the eight CT cells,
            // and all its QC is 1.
            psal[i] = 35f + i / 10f;
        }
        f.var("PSAL", m, psal, "psu");
        f.var("PSAL_QC", m, "1".repeat(nProf * nLevels), null);
        f.close();
    }

    /**
     * Writes an index with one row per entry of fileNames, and every other array and timeQc must
     * be as long. JULD is DAY_2020 plus days, so day 1 gives 25568 days since 1950. ISVALID_PSAL
     * is 1 on each row.
     */
    private static void indexFile(File file, String[] fileNames, String[] platforms, double[] x, double[] y,
            double[] days, String timeQc, double[] levelMax, int[] numProf) throws Exception {
        int n = fileNames.length;
        CoraTestFiles f = new CoraTestFiles(file, n, 1);
        f.var("FILE_NAME", "N_PROF STRING29", fileNames, null);
        f.var("PLATFORM_NUMBER", "N_PROF STRING8", platforms, null);
        double[] psal = new double[n];
        java.util.Arrays.fill(psal, 1);
        f.var("ISVALID_PSAL", "N_PROF", psal, null);
        f.var("LONGITUDE", "N_PROF", x, "degree_east");
        f.var("LATITUDE", "N_PROF", y, "degree_north");
        f.var("POSITION_QC", "N_PROF", "1".repeat(n), null);
        double[] juld = new double[n];
        for (int i = 0; i < n; i++) {
            juld[i] = DAY_2020 + days[i];
        }
        f.var("JULD", "N_PROF", juld, "days since 1950-01-01 00:00:00 UTC");
        f.var("JULD_QC", "N_PROF", timeQc, null);
        f.var("LEVEL_MAX", "N_PROF", levelMax, null);
        f.var("NUM_PROF_IN_FILE", "N_PROF", numProf, null);
        f.close();
    }

    /**
     * Each name is 29 chars, the STRING29 width of FILE_NAME. Each contains the _PR_CT, _PR_PF or
     * _TS_MO pattern of the configuration.
     */
    public static final String CT = "CO_DMQCGL01_20200101_PR_CT.nc";
    public static final String PF = "CO_DMQCGL01_20200101_PR_PF.nc";
    public static final String MO = "CO_DMQCGL01_20200101_TS_MO.nc";

    /** Writes the tree under root (the dataset parameter ROOT_FOLDER). */
    public static void writeTree(File root) throws Exception {
        for (String folder : new String[] {"Index", "PR", "TS"}) {
            new File(root, folder).mkdirs();
        }
        // In the CT file, z QC "12111111" puts QC 2 at 10 m of the first profile, and TEMP QC
        // "11111141" puts QC 4 at 10 m of the second.
        dataFile(new File(root, "PR/" + CT), 2, 4, "DEPH", new float[] {0, 10, 20, 30, 0, 5, 10, 15}, "12111111",
                new float[] {15, 14, 13, 12, 20, 19, 18, 17}, "11111141", false);
        dataFile(new File(root, "PR/" + PF), 1, 3, "PRES", new float[] {5, 50, 100}, "111",
                new float[] {25, 22, 20}, "111", false);
        // Four PR index rows. The fourth repeats the PF row with JULD_QC 4. NUM_PROF_IN_FILE is 1
        // and 2 for the two CT rows, matching the two profiles of that file.
        indexFile(new File(root, "Index/CO_DMQCGL01_2020_PR_PR.nc"), new String[] {CT, CT, PF, PF},
                new String[] {"6901001", "6901002", "6901003", "6901003"}, new double[] {-5, 10, 30, 30},
                new double[] {45, 40, -10, -10}, new double[] {0, 1, 2, 3}, "1114", new double[] {30, 15, 100, 100},
                new int[] {1, 2, 1, 1});
        // The MO file holds 3 time steps of 2 levels. The last cell is FILL with TEMP QC 9.
        dataFile(new File(root, "TS/" + MO), 3, 2, "DEPH", new float[] {1, 10, 1, 10, 1, 10}, "111111",
                new float[] {14, 12, 15, 13, 16, FILL}, "111119", true);
        // Three TS index rows for MOOR01, one per time step on days 0, 1 and 2, each with
        // LEVEL_MAX 10.
        indexFile(new File(root, "Index/CO_DMQCGL01_2020_TS_TS.nc"), new String[] {MO, MO, MO},
                new String[] {"MOOR01", "MOOR01", "MOOR01"}, new double[] {3, 3, 3}, new double[] {42, 42, 42},
                new double[] {0, 1, 2}, "111", new double[] {10, 10, 10}, new int[] {1, 2, 3});
    }

    /** Writes oceanotron-config.xml and jdbc.properties (in-memory HSQLDB "cora") into conf, for a tree at root. */
    public static void writeConfiguration(File conf, File root) throws Exception {
        StringBuilder xml = new StringBuilder("<oceanotron-config>\n");
        // The three patterns match the data file names with their vertical axis: PRES for _PR_PF,
        // DEPH for _PR_CT and both for _TS_MO. The datasource name cora matches the prefix used in
        // jdbc.properties.
        String[][] properties = {{"CoraDataBase.datasourceName", "cora"}, {"CORAToProfile.pattern.Pres", "_PR_PF"},
            {"CORAToProfile.pattern.Deph", "_PR_CT"}, {"CORAToProfile.pattern.DephPres", "_TS_MO"},
            {"CORAToProfile.qualityProtocol", "CORA QC"}, {"CORAToProfile.thesaurus", "CF"}};
        for (String[] p : properties) {
            xml.append("  <property name='" + p[0] + "' value='" + p[1] + "'/>\n");
        }
        // Three-entry rows give the standard name and unit. TEMP and PSAL also carry a min and a
        // max as their fourth and fifth entries.
        String[][] phenomena = {{"DEPH", "depth", "meter"}, {"PRES", "sea_water_pressure", "decibar"},
            {"TEMP", "sea_water_temperature", "degree_Celsius", "-2", "40"},
            {"PSAL", "sea_water_salinity", "psu", "0", "42"}, {"JULD", "time", "days since 1950-01-01"}};
        for (String[] p : phenomena) {
            String key = "  <property name='CORAToProfile.phenomenon." + p[0] + ".";
            xml.append(key + "standardName' value='" + p[1] + "'/>\n");
            xml.append(key + "description' value='" + p[0] + "'/>\n");
            xml.append(key + "authority' value='CF'/>\n");
            xml.append(key + "unit' value='" + p[2] + "'/>\n");
            if (p.length > 3) {
                xml.append(key + "min' value='" + p[3] + "'/>\n");
                xml.append(key + "max' value='" + p[4] + "'/>\n");
            }
        }
        // FILES_FILTER "_PR_" or "_TS_" matches one of the two index names written by writeTree.
        // Both datasets share the root and disseminate QC 1 and 2.
        String[][] datasets = {{"coraProfiles", "CORANetCDFToProfile", "_PR_"},
            {"coraPointSeries", "CORANetCDFToPointSeries", "_TS_"}};
        for (String[] d : datasets) {
            xml.append("  <dataset id='" + d[0] + "' type='STORED' bean='" + d[1] + "'>\n");
            xml.append("    <parameter name='ROOT_FOLDER' value='" + root.getPath() + "'/>\n");
            xml.append("    <parameter name='FILES_FILTER' value='" + d[2] + "'/>\n");
            xml.append("    <parameter name='DISSEMINATED_QCFLAG' value='1,2'/>\n");
            xml.append("    <parameter name='EXTERNAL_DOCUMENTATION' value='CORA test files'/>\n");
            xml.append("  </dataset>\n");
        }
        java.nio.file.Files.write(new File(conf, "oceanotron-config.xml").toPath(),
                xml.append("</oceanotron-config>\n").toString().getBytes("UTF-8"));
        // Declares an in-memory HSQLDB data source named cora with user sa and an empty password.
        java.nio.file.Files.write(new File(conf, "jdbc.properties").toPath(), java.util.Arrays.asList(
                "cora/type=javax.sql.DataSource", "cora/driver=org.hsqldb.jdbc.JDBCDriver",
                "cora/url=jdbc:hsqldb:mem:cora", "cora/user=sa", "cora/password="));
    }

    /**
     * Writes the tree only; writeConfiguration is not called here.
     */
    public static void main(String[] args) throws Exception {
        writeTree(new File(args[0]));
        System.out.println("CORA tree written under " + args[0]);
    }
}
