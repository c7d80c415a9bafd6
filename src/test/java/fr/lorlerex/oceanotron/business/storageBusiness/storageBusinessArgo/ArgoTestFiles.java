package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes small Argo profile and trajectory files with netcdf-java, for the tests and for conf/
 * (main: target folder).
 */
public final class ArgoTestFiles {

    public static final float FILL = 99999f;

    /** Days from 1950-01-01 to 2020-01-01. */
    public static final double DAY_2020 = 25567;

    private final NetcdfFileWriter writer;
    private final Map<Variable, Array> data = new LinkedHashMap<Variable, Array>();

    private ArgoTestFiles(File file, String dataType, String dimensions) throws Exception {
        writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addGroupAttribute(null, new Attribute("data_type", dataType));
        for (String dim : dimensions.split(" ")) {
            writer.addDimension(null, dim.split("=")[0], Integer.parseInt(dim.split("=")[1]));
        }
    }

    /**
     * Adds a variable: values are a double[], float[] or int[]; for chars a String holding every
     * char, or one String per cell of all but the last dimension (padded to it). Floats get the
     * fill value FILL.
     */
    private void var(String name, String dims, Object values, String... attributes) {
        DataType type = values instanceof double[] ? DataType.DOUBLE : values instanceof float[] ? DataType.FLOAT
                : values instanceof int[] ? DataType.INT : DataType.CHAR;
        Variable v = writer.addVariable(null, name, type, dims);
        for (String a : attributes) {
            writer.addVariableAttribute(v, new Attribute(a.split("=")[0], a.split("=")[1]));
        }
        if (type == DataType.FLOAT) {
            writer.addVariableAttribute(v, new Attribute("_FillValue", FILL));
        }
        if (values instanceof String) {
            values = ((String) values).toCharArray();
        } else if (type == DataType.CHAR) {
            int width = v.getShape()[v.getRank() - 1];
            StringBuilder chars = new StringBuilder();
            for (String s : (String[]) values) {
                chars.append(String.format("%-" + width + "s", s));
            }
            values = chars.toString().toCharArray();
        }
        data.put(v, Array.factory(type, v.getShape(), values));
    }

    private void close() throws Exception {
        writer.create();
        for (Map.Entry<Variable, Array> e : data.entrySet()) {
            writer.write(e.getKey(), e.getValue());
        }
        writer.close();
    }

    /** Adds a parameter and its _QC, _ADJUSTED, _ADJUSTED_QC and _ADJUSTED_ERROR (adjusted = value + 0.5). */
    private void param(String name, String units, float[] values, String qc) {
        float[] adjusted = values.clone();
        float[] error = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            adjusted[i] = values[i] == FILL ? FILL : values[i] + 0.5f;
            error[i] = values[i] == FILL ? FILL : 0.25f;
        }
        var(name, "N_PROF N_LEVELS", values, "units=" + units, "long_name=" + name + " long name");
        var(name + "_QC", "N_PROF N_LEVELS", qc);
        var(name + "_ADJUSTED", "N_PROF N_LEVELS", adjusted, "units=" + units);
        var(name + "_ADJUSTED_QC", "N_PROF N_LEVELS", qc.replace('1', '2'));
        var(name + "_ADJUSTED_ERROR", "N_PROF N_LEVELS", error, "units=" + units);
    }

    /**
     * Two profiles of float 6900001 (cycles 1 and 2, 2020-01-01T12:00Z and 2020-01-11T06:00Z) on
     * three levels, the last level of the second profile being fill values; PRES, TEMP and PSAL.
     */
    public static File writeProfiles(File file) throws Exception {
        ArgoTestFiles f = new ArgoTestFiles(file, "Argo profile",
                "N_PROF=2 N_LEVELS=3 N_PARAM=3 STRING16=16 STRING8=8 STRING2=2 DATE_TIME=14");
        f.var("STATION_PARAMETERS", "N_PROF N_PARAM STRING16", new String[] {"PRES", "TEMP", "PSAL", "PRES", "TEMP", "PSAL"});
        f.var("PLATFORM_NUMBER", "N_PROF STRING8", new String[] {"6900001", "6900001"});
        f.var("CYCLE_NUMBER", "N_PROF", new int[] {1, 2});
        f.var("DATA_CENTRE", "N_PROF STRING2", new String[] {"IF", "IF"});
        f.var("DATE_CREATION", "DATE_TIME", new String[] {"20200115103000"});
        f.var("DATA_TYPE", "STRING16", new String[] {"Argo profile"});
        f.var("JULD", "N_PROF", new double[] {DAY_2020 + 0.5, DAY_2020 + 10.25}, "units=days since 1950-01-01 00:00:00 UTC");
        f.var("LATITUDE", "N_PROF", new double[] {45.5, 46.0}, "units=degree_north");
        f.var("LONGITUDE", "N_PROF", new double[] {-10.25, -9.5}, "units=degree_east");
        f.var("POSITION_QC", "N_PROF", "11");
        f.param("PRES", "decibar", new float[] {5f, 50f, 100f, 5f, 60f, FILL}, "111111");
        f.param("TEMP", "degree_Celsius", new float[] {18.5f, 12.25f, 10f, 17f, 11.5f, FILL}, "111141");
        f.param("PSAL", "psu", new float[] {35.1f, 35.3f, 35.4f, 35f, 35.2f, FILL}, "111111");
        f.close();
        return file;
    }

    /**
     * One platform (6900002) with six surface measures of TEMP and PSAL, an hour apart but for a
     * gap of nearly three days before the fifth; the fourth jumps one degree north (60 nautical
     * miles) from the third.
     */
    public static File writeTrajectory(File file) throws Exception {
        return writeTrajectory(file, "111111");
    }

    /** The same trajectory with the given JULD_QC flags (one char per measure, blank for a fill). */
    public static File writeTrajectory(File file, String timeQc) throws Exception {
        ArgoTestFiles f = new ArgoTestFiles(file, "Argo trajectory",
                "N_MEASUREMENT=6 N_PLATFORM=1 N_PARAM=2 STRING16=16 STRING8=8");
        String m = "N_MEASUREMENT N_PLATFORM";
        double h = 1 / 24.0;
        f.var("TRAJECTORY_PARAMETERS", "N_PLATFORM N_PARAM STRING16", new String[] {"TEMP", "PSAL"});
        f.var("PLATFORM_NUMBER", "N_PLATFORM STRING8", new String[] {"6900002"});
        f.var("JULD", m, new double[] {DAY_2020, DAY_2020 + h, DAY_2020 + 2 * h, DAY_2020 + 3 * h, DAY_2020 + 3, DAY_2020 + 3 + h},
                "units=days since 1950-01-01 00:00:00 UTC");
        f.var("JULD_QC", m, timeQc);
        f.var("LATITUDE", m, new double[] {45, 45, 45, 46, 46, 46}, "units=degree_north");
        f.var("LONGITUDE", m, new double[] {-10, -9.9, -9.8, -9.8, -9.7, -9.6}, "units=degree_east");
        f.var("POSITION_QC", m, "111111");
        f.var("TEMP", m, new float[] {15f, 15.5f, 16f, 14f, 13.5f, 13f}, "units=degree_Celsius", "long_name=TEMP long name");
        f.var("TEMP_QC", m, "111411");
        f.var("PSAL", m, new float[] {35f, 35.1f, 35.2f, 35.3f, 35.4f, 35.5f}, "units=psu", "long_name=PSAL long name");
        f.var("PSAL_QC", m, "111111");
        f.close();
        return file;
    }

    public static void main(String[] args) throws Exception {
        new File(args[0]).mkdirs();
        System.out.println(Arrays.asList(writeProfiles(new File(args[0], "argo_profiles.nc")),
                writeTrajectory(new File(args[0], "gosud_trajectory.nc"))));
    }
}
