/*
 * Indexes a CORA dataset of NetCDF profile or time-series files into an HSQL table, builds the
 * dataset's metadata object, and later answers ID queries against that table. The constructor
 * reads file-name patterns, accepted QC flags and the database manager. init then creates the
 * dataset table if it is missing and fills it from the index files under ROOT_FOLDER/Index. While
 * rows are inserted, shared fields gather phenomena, platforms, the feature count and X/Y/T/Z
 * ranges, and initDatasetMetadata turns these into the stored metadata. The prepared-statement
 * field stmt is shared by the insert and query paths, so only one of them may be in progress at a
 * time.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.common.DatabaseManagerFactory;
import fr.lorlerex.oceanotron.business.storageBusiness.common.HSQLDatabaseManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CoraTools;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.joda.time.DateTime;
import org.opengis.referencing.crs.SingleCRS;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Holds per-dataset indexing state that grows across every index file read by one init run, so an
 * instance is meant to index a single dataset once.
 */
public class CORACacheManager {

  protected static Log logger = LogFactory.getLog(CORACacheManager.class);

  protected String dataSetName = null;
  private DataSetFeatureCollectionMetadataVO dataSetMetadata = null;

  protected static String regexFilePres;
  protected static String regexFileDeph;
  protected static String regexFileDephPres;
  
  
  /**
   * Cache of opened data files keyed by path, filled by getNetcdfFile and emptied only by
   * closeAllNetcdfFile; the files stay open until then.
   */
  protected Map<String, NetcdfFile> netcdfList = new HashMap<String, NetcdfFile>();
  
  protected static String regexFilesFilter;

  protected static final String METADATA_TABLE = "DATASETS_METADATA";
  public static final String METADATA_ID = "ID";
  public static final String METADATA_X = "X";
  public static final String METADATA_Y = "Y";
  protected static final String METADATA_POSITION_QC = "POSITION_QC";
  public static final String METADATA_T = "T";
  protected static final String METADATA_T_QC = "T_QC";
  public static final String METADATA_ZMAX = "ZMAX";
  public static final String METADATA_ZREF = "ZREF";
  protected static final String METADATA_PHENOMENONS = "PHENOMENONS";
  public static final String METADATA_PLATFORMCODE = "PLATFORMCODE";
  public static final String METADATA_FILENAME = "FILENAME";
  protected static final String METADATA_INDEXFILENAME = "INDEX_FILENAME";
  public static final String METADATA_NUM_PROF_IN_FILE = "NUM_PROF_IN_FILE";
  
  protected static final String METADATA_KEY = "DATASETID";
  protected static final String METADATA_VALUE = "OBJ";
  
  public static final String FILLVALUE = "_FillValue";
  public static final String UNITS = "units";
  public static final String Z_VALID_MIN = "z.valid_min";
  public static final String Z_VALID_MAX = "z.valid_max";
  
  protected static String ZREF_VALUE = "";

  public static final String SUFFIX_QC = "_QC";
  
  protected static final String ROOT_FOLDER_PARAMETER = "ROOT_FOLDER";
  protected static final String FILES_FILTER_PARAMETER = "FILES_FILTER";
  protected static final String DISSEMINATED_QCFLAG_PARAMETER = "DISSEMINATED_QCFLAG";
  /**
   * QC values that a profile's position and time QC must match to be indexed; an empty list
   * accepts every value, including fill values.
   */
  protected List<Double> DISSEMINATED_QCFLAG_VALUE = new ArrayList<Double>();
    
  protected Map<String, String> parameters = null;
  
  protected Map<String, String> databaseParameter = null; 
  protected HSQLDatabaseManager dbm = null;
  
  
  /**
   * Shared by insertIndexMetaData, insert and prepareStatementForQuery, so preparing a query
   * statement replaces any statement an indexing pass is still using.
   */
  protected PreparedStatement stmt = null;
  protected String sqlIdQuery = "";
  
  protected static final Double NUMERIC_FILL_VALUE = Double.NaN;
   
  /**
   * Counts only rows actually added to the batch, and is copied into the metadata by
   * initDatasetMetadata.
   */
  protected int numberOfFeatures = 0;
  
  /**
   * Both maps are used as sets: only their keys matter and every value is null.
   */
  Map<String,Object> phenoMap = new HashMap<String,Object>(); 
  Map<String,Object> platformMap = new HashMap<String, Object>();
  
  protected final double zMinDatasetMetadata = 0;
  /**
   * NaN means no profile has been seen yet, which setXYZTMinMaxDatasetMetadata relies on to take
   * the first value as both minimum and maximum.
   */
  protected double xMax = Double.NaN;
  protected double xMin = Double.NaN;
  protected double yMax = Double.NaN;
  protected double yMin = Double.NaN;
  protected DateTime tMax = null;
  protected DateTime tMin = null;
  protected double zMax = Double.NaN;
  protected double zMin = Double.NaN; // hypothesis : minZ is always 0
  
  /**
   * Maps query criterion names for the current feature type to table column names, for example the
   * t criterion name to T; getIDListFromQuery renames criteria through it.
   */
  private Map <Object, String> columnsMap;
  private ParametersConfig parametersConfig;
  private FeatureType featureType;

  /**
   * Steps run in order and any exception aborts construction: config patterns, QC flag list,
   * database parameters, database manager, then the parameter configuration.
   */
  public CORACacheManager(String datasetId, Map<String,String> parameters, FeatureType featureType) throws Exception{
    
    this.parameters = parameters;
    dataSetName = datasetId;
    this.featureType = featureType;
    
    //TODO : replace hard coded values with configuration file
    columnsMap = new HashMap<Object, String>();
    columnsMap.put("feature.id", METADATA_ID);
    columnsMap.put(CodeVO.spatioTempCode.x.getCriteriaName(featureType),METADATA_X);
    columnsMap.put(CodeVO.spatioTempCode.y.getCriteriaName(featureType),METADATA_Y);
    columnsMap.put(CodeVO.spatioTempCode.t.getCriteriaName(featureType),METADATA_T);
    columnsMap.put(CodeVO.spatioTempCode.z.getCriteriaName(featureType),METADATA_ZMAX);
   
    try {
      // These regex fields are static, so every new instance overwrites them for all instances. If
      // the config read fails, the constructor fails.
      regexFilePres = transformToRegex(DataSetManager.getInstance().getConfigProperty("CORAToProfile.pattern.Pres"));
      regexFileDeph = transformToRegex(DataSetManager.getInstance().getConfigProperty("CORAToProfile.pattern.Deph"));
      regexFileDephPres = transformToRegex(DataSetManager.getInstance().getConfigProperty("CORAToProfile.pattern.DephPres"));
    } catch (ManagerException e1) {
      e1.printStackTrace();
      throw e1;
    }
    
    if(getParameter(DISSEMINATED_QCFLAG_PARAMETER) != null){
      DISSEMINATED_QCFLAG_VALUE =toDoubleList(getParameter(DISSEMINATED_QCFLAG_PARAMETER).split(","));
    }    
    
    databaseParameter = getDatabaseParameters();
    regexFilesFilter = transformToRegex(getParameter(FILES_FILTER_PARAMETER)); 

    try{
      dbm = (HSQLDatabaseManager) DatabaseManagerFactory.getInstance().get(databaseParameter); 
    }catch(Exception e){
      logger.error(e.getMessage());
      logger.error("error on database connexion");
      throw e;
    }
    

    try {
      parametersConfig = new ParametersConfig();
    } catch (ManagerException e) {
      logger.error("error while reading parameters configuration");
      throw e;
    }
 
  }
  
  public Map <Object, String> getColumnsMap(){
    return columnsMap;
  }
  
  /**
   * Replaces the databaseParameter field each call; if the config property cannot be read the
   * error is only logged and the returned map has no datasource name.
   */
  public Map<String, String> getDatabaseParameters(){
    databaseParameter = new HashMap<String, String>();
      try {
        databaseParameter.put(HSQLDatabaseManager.DATASOURCE_NAME,
           DataSetManager.getInstance().getConfigProperty("CoraDataBase.datasourceName"));
      } catch (ManagerException e1) {
        logger.error(e1.getMessage());
        e1.printStackTrace();
      } 
   return databaseParameter;
  }
  
  /**
   * Whether the dataset table exists decides everything: if it already exists no index file is
   * read and the metadata comes only from the DATASETS_METADATA table.
   */
  public void init(boolean firstLaunch) throws Exception {
    logger.debug("init dataset\u00a0" + dataSetName);
    long t0 = System.currentTimeMillis();
    if (!this.dbm.exists(dataSetName, dbm.getIndexationConnection())) {
      
      if (logger.isDebugEnabled()) {
        logger.debug("Création de la table " + dataSetName);
      }
      // Column types for the dataset table; ID is the integer key later returned by
      // getIDListFromQuery and matched by prepareStatementForQuery.
      Map<String, String> cols = new HashMap<String, String>();
      cols.put(METADATA_ID, "INTEGER");
      cols.put(METADATA_X, "DOUBLE");
      cols.put(METADATA_Y, "DOUBLE");
      cols.put(METADATA_POSITION_QC, "DOUBLE");
      cols.put(METADATA_T, "TIMESTAMP");
      cols.put(METADATA_T_QC, "DOUBLE");
      cols.put(METADATA_ZMAX, "DOUBLE");
      cols.put(METADATA_ZREF, "VARCHAR(255)");
      cols.put(METADATA_PHENOMENONS, "VARCHAR(255)");
      cols.put(METADATA_PLATFORMCODE, "VARCHAR(255)");
      cols.put(METADATA_FILENAME, "VARCHAR(1000)");
      cols.put(METADATA_INDEXFILENAME, "VARCHAR(255)");
      cols.put(METADATA_NUM_PROF_IN_FILE, "INTEGER");
      
      dbm.createTable(dataSetName, cols, dbm.getIndexationConnection());

      // Order matters: indexing fills numberOfFeatures, phenoMap, platformMap and the ranges,
      // which initDatasetMetadata reads to build the object that updateBaseMetadata stores.
      insertIndexesMetadata(getParameter(ROOT_FOLDER_PARAMETER));
      initDatasetMetadata();
      logger.debug(dataSetMetadata);
      updateBaseMetadata(dataSetMetadata);
    }

    // Runs on both paths, so getBaseMetadata reads from the database right after the checkpoint,
    // including a just-written metadata row.
    dbm.checkPoint(dbm.getIndexationConnection());
    // Replaces the in-memory object built by initDatasetMetadata with the stored copy, or with an
    // empty metadata object if none is found.
    dataSetMetadata = getBaseMetadata();
    
    logger.debug("elapsed time : "+(System.currentTimeMillis()-t0)+"m");
   
  }
  
  /**
   * Returns null both when the parameter map itself is null and when the key is absent.
   */
  public String getParameter(String parameterName) {
    return getParameters() != null ? getParameters().get(parameterName) : null;
  }
  
  
  public Map<String, String> getParameters() {
    return parameters;
  }
  
  
  /**
   * Scans only the Index subfolder of the given folder; data file paths are later built from this
   * same folder by getDataFolder.
   */
  public void insertIndexesMetadata(String datasetFolder) {
    File indexFolder =new File(datasetFolder+"/Index");
    logger.debug("Number of index file : "+indexFolder.listFiles().length);
    for (final File fileEntry : indexFolder.listFiles()) {
      // Subfolders and files whose names do not end with the feature-type suffix are skipped, for
      // example a PROFILE dataset reads only names ending in _PR.nc.
      if (fileEntry.isDirectory() || 
          !fileEntry.getName().endsWith(getIndexFilesPattern())) {
        continue;
      }
      readIndexFile(fileEntry, datasetFolder);
    }
    
  }
  
  private String getIndexFilesPattern(){
  if(featureType == FeatureType.PROFILE) return "_PR.nc";
  if(featureType == FeatureType.POINTSERIES) return "_TS.nc";
  else return null;
  }
    
  /**
   * An IOException while opening or reading is printed and the file is skipped, so one bad index
   * file does not stop the others; the file is closed in every case.
   */
  public void readIndexFile(File indexfile, String datasetFolder) {
    NetcdfFile netcdfIndex = null;
    try {
      netcdfIndex = NetcdfFile.open(indexfile.getPath());
      logger.info("Read index file: " + indexfile.getName());
      
      insertIndexMetaData(netcdfIndex,indexfile.getName(), datasetFolder);
      
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (netcdfIndex != null) {
        try {
          netcdfIndex.close();
          logger.debug("Close index file: " + indexfile.getName());
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
  }
  
  
  /**
   * Reads one index file profile by profile, keeps those that pass the filters, and queues one row
   * per kept profile in a batch executed at the end.
   */
  public void insertIndexMetaData(NetcdfFile netcdfIndex, String indexFileName, String datasetFolder){
    
    Variable varFILENAME = netcdfIndex.findVariable("FILE_NAME");
    Variable varNPLATFORM = netcdfIndex.findVariable("PLATFORM_NUMBER");
    Variable varISPSAL = netcdfIndex.findVariable("ISVALID_PSAL");
    Variable varX = netcdfIndex.findVariable("LONGITUDE");
    Variable varY = netcdfIndex.findVariable("LATITUDE");
    Variable varPos_qc = netcdfIndex.findVariable("POSITION_QC");
    Variable varZMAX = netcdfIndex.findVariable("LEVEL_MAX");
    Variable varT = netcdfIndex.findVariable("JULD");
    Variable varT_qc = netcdfIndex.findVariable("JULD_QC");
    Variable varNPROF= netcdfIndex.findVariable("NUM_PROF_IN_FILE");
    
    // Every per-profile variable is read with index i along this dimension, one element at a time.
    int nb_prof = netcdfIndex.findDimension("N_PROF").getLength();


    int [] origin1D = new int [1];
    int [] origin2D = new int [2];
    int [] shapeDouble = new int[1];
    shapeDouble[0] = 1;
    int [] shapeFILENAME = new int[2];
    shapeFILENAME[0] = 1; shapeFILENAME[1] = 29; //29 caractères dans la variable FILENAME dans les fichiers index
    int [] shapeNPLATFORM = new int[2];
    shapeNPLATFORM[0] = 1; shapeNPLATFORM[1] = 8;
        
    Connection connec = dbm.getIndexationConnection();
    Map<String, Object> records = new HashMap<String, Object>();
    
    // Data files for this index live in a subfolder named after the fourth underscore-separated
    // part of the index file name.
    String dataFolder = getDataFolder(indexFileName,datasetFolder);

    
    try {
      // Column order here must match the parameter positions bound in insert; ID is not listed.
      String sql= "INSERT INTO \""+dataSetName+"\" ("
          +METADATA_X+","
          +METADATA_Y+","
          +METADATA_POSITION_QC+","
          +METADATA_T+","
          +METADATA_T_QC+","
          +METADATA_ZMAX+","
          +METADATA_ZREF+","
          +METADATA_NUM_PROF_IN_FILE+","
          +METADATA_PLATFORMCODE+","
          +METADATA_PHENOMENONS+","
          +METADATA_FILENAME+","
          +METADATA_INDEXFILENAME+")"
          + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
      stmt = connec.prepareStatement(sql); 
    } catch (SQLException e1) {
      e1.printStackTrace();
      return;
    }
    try {
      // origin2D keeps its second index at 0, so each character read starts at the beginning of
      // row i.
      for (int i = 0; i<nb_prof; i++){
        origin2D[0]= i; origin1D[0]= i;
        String valueFILENAME = varFILENAME.read(origin2D,shapeFILENAME).toString();
        File file = new File(dataFolder+valueFILENAME);
        
        double valueT_qc;
        // A QC value equal to the variable's _FillValue becomes NaN, so it passes
        // isDISSEMINATED_QCFLAG only when NaN is in the accepted list or the list is empty.
        if(varT_qc.read(origin1D,shapeDouble).toString().equals(varT_qc.findAttribute(FILLVALUE).getValue(0))) valueT_qc= NUMERIC_FILL_VALUE;
        else valueT_qc = Double.parseDouble(varT_qc.read(origin1D,shapeDouble).toString());
        double valuePos_qc;
        if(varPos_qc.read(origin1D,shapeDouble).toString().equals(varPos_qc.findAttribute(FILLVALUE).getValue(0))) valuePos_qc= NUMERIC_FILL_VALUE;
        else valuePos_qc = Double.parseDouble(varPos_qc.read(origin1D,shapeDouble).toString());

        // A profile is kept only if its file name matches FILES_FILTER, the data file exists on
        // disk, and both QC values are accepted.
        if(isProfileFile(valueFILENAME) && 
           file.exists() && 
           isDISSEMINATED_QCFLAG(valuePos_qc) && 
           isDISSEMINATED_QCFLAG(valueT_qc)) 
                         
        // POSITION QC & TIME QC checked here are Metadata qc so we use dissiminated criterimn
        // specified in parameters 
        
        {  
          // Also sets the static ZREF_VALUE from the file name, which the next check reads before
          // the next profile overwrites it.
          double valueISPAL = varISPSAL.read(origin1D,shapeDouble).getDouble(0);
          String valuePHENO = loadPhenomenonsAndZConfig(valueISPAL,valueFILENAME);
          // An empty ZREF_VALUE means the file name matched none of the three vertical-reference
          // patterns, so the profile is logged and not indexed.
          if (!ZREF_VALUE.isEmpty()){
            
            double valueT = varT.read(origin1D,shapeDouble).getDouble(0);
            /* Conversion from julian1950 to standard datetime */
            DateTime datetimeT = CoraTools.julian1950ToDatetime(valueT);
            // JULD is converted from a Julian-1950 value to a DateTime, then to an ISO string and
            // finally to the HSQL timestamp text stored in column T.
            String dateT = HSQLDatabaseManager.dateIsoToHsqlTimestamp(datetimeT.toString());
            /* Rest of variable reading */
            double valueX = varX.read(origin1D,shapeDouble).getDouble(0);
            double valueY = varY.read(origin1D,shapeDouble).getDouble(0);
            double valueZMAX= varZMAX.read(origin1D,shapeDouble).getDouble(0);
            String valueNPLATFORM = varNPLATFORM.read(origin2D,shapeNPLATFORM).toString();
          
           
            // The same map is reused for every row, so clearing it keeps values from the previous
            // profile out of this one.
            records.clear();          
            records.put(METADATA_X, valueX);
            records.put(METADATA_Y, valueY);
            records.put(METADATA_POSITION_QC, valuePos_qc);
            records.put(METADATA_T, dateT);
            records.put(METADATA_T_QC, valueT_qc);
            records.put(METADATA_ZMAX, valueZMAX);
            records.put(METADATA_ZREF, ZREF_VALUE);
            records.put(METADATA_NUM_PROF_IN_FILE, varNPROF.read(origin1D,shapeDouble).getInt(0));
            records.put(METADATA_PLATFORMCODE, valueNPLATFORM);
            records.put(METADATA_PHENOMENONS, valuePHENO);
            records.put(METADATA_FILENAME, dataFolder+valueFILENAME); 
            records.put(METADATA_INDEXFILENAME, indexFileName);        
            // Queues the row in the batch only; it is written when executeBatch runs after the
            // loop.
            insert(records);               
            // Only the keys matter: a platform seen in several profiles or index files is listed
            // once in the metadata.
            platformMap.put(valueNPLATFORM, null);
            setXYZTMinMaxDatasetMetadata(valueX, valueY, datetimeT, valueZMAX);
            numberOfFeatures++;
          }else logger.info("File ignored"+ " - unknown Z reference for file " + file.getAbsolutePath()); 
        }
      }  
      try {
        // Rows reach the table only here, once per index file. numberOfFeatures, platformMap and
        // the X/Y/T/Z ranges were already updated row by row in the loop, so a failed insert
        // fails the indexing rather than leave them counting rows that are not in the table.
        stmt.executeBatch();
        stmt.close();
      } catch (SQLException e) {
        logger.error("No insert from "+indexFileName+"."); 
        throw new StorageUnitSessionException("No insert from " + indexFileName + ".", e);
      } 
    } catch (IOException e) {
      logger.error("Can not read "+indexFileName+"."); 
    } catch (InvalidRangeException e) {
      e.printStackTrace();
    } finally {
      try {
        stmt.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }          
  }
  
  
  /**
   * Compares each accepted flag with the value; NaN needs its own test because NaN == NaN is
   * false. Example: with flags [1.0, NaN], 1.0 and NaN pass while 4.0 fails.
   */
  public boolean isDISSEMINATED_QCFLAG(double doubleToCompare){
    // No DISSEMINATED_QCFLAG parameter, or an empty list, means every QC value is accepted.
    if (getDISSEMINATED_QCFLAG_VALUE().size() <= 0){
      return true;
    } else {
      for( double d : getDISSEMINATED_QCFLAG_VALUE()){
        if (Double.isNaN(d) && Double.isNaN(doubleToCompare) ){
          return true;
        }  
        if (d == doubleToCompare){
          return true;
        }
      }
    }
    return false;
  }
     
  
  /**
   * Returns the comma-separated phenomenon list for one profile and, as a side effect, records
   * those phenomena in phenoMap and sets the static ZREF_VALUE. Example: isPsal 1.0 and a name
   * matching the Deph pattern give "TEMP,PSAL" and ZREF "DEPH".
   */
  public String loadPhenomenonsAndZConfig(double isPsal, String filename){
    String phenomenonList = "TEMP";
    phenoMap.put("TEMP", null);
    if (isPsal == 1.){
      phenomenonList = phenomenonList + "," +"PSAL";
      phenoMap.put("PSAL", null);
    }
    // Patterns are tried in this order, so a name matching both the Pres and Deph patterns gets
    // PRES; only the DephPres pattern adds PRES as a phenomenon.
    if (filename.matches(regexFilePres)){
      ZREF_VALUE = "PRES";
    }else if (filename.matches(regexFileDeph)){
      ZREF_VALUE = "DEPH";
    }else if (filename.matches(regexFileDephPres)){
      phenomenonList = phenomenonList + "," +"PRES";
      phenoMap.put("PRES", null);
      ZREF_VALUE = "DEPH";
    }else ZREF_VALUE ="";
    return phenomenonList;
  }
  
  public ParametersConfig getParametersConfig(){
    return parametersConfig;
  }
  
  /**
   * Matches against the FILES_FILTER regex built in the constructor, which is wrapped in .* on any
   * unanchored side.
   */
  public boolean isProfileFile(String filename){
    if (filename.matches(regexFilesFilter)) return true;
    else {return false;}
  }
  
  /**
   * Example: index file a_b_c_d_PR.nc under /data gives /data/d/; a name with fewer than four
   * underscore-separated parts raises ArrayIndexOutOfBoundsException.
   */
  public String getDataFolder(String indexFileName, String datasetFolder){
    String dataFolder = datasetFolder+"/";
    Pattern p = Pattern.compile("_");
    String[] items = p.split(indexFileName);
    dataFolder = dataFolder + items[3]+"/";
    return dataFolder;  
  }
  
  /**
   * Binds the row to the statement prepared in insertIndexMetaData, so it must run only after that
   * statement exists. A binding failure is printed and that row is not added to the batch, though
   * the caller still counts it.
   */
  public void insert(Map<String, Object> columns) {
    try {
      stmt.setObject(1,columns.get(METADATA_X));
      stmt.setObject(2, columns.get(METADATA_Y));
      stmt.setObject(3, columns.get(METADATA_POSITION_QC));
      stmt.setObject(4, columns.get(METADATA_T));
      stmt.setObject(5, columns.get(METADATA_T_QC));
      stmt.setObject(6, columns.get(METADATA_ZMAX));
      stmt.setObject(7, columns.get(METADATA_ZREF));
      stmt.setObject(8, columns.get(METADATA_NUM_PROF_IN_FILE));
      stmt.setObject(9, columns.get(METADATA_PLATFORMCODE));
      stmt.setObject(10, columns.get(METADATA_PHENOMENONS));
      stmt.setObject(11, columns.get(METADATA_FILENAME));
      stmt.setObject(12, columns.get(METADATA_INDEXFILENAME));
      stmt.addBatch();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the metadata from the state gathered while indexing; TEMP, PSAL and PRES are added only
   * if at least one indexed profile had them.
   */
  private void initDatasetMetadata() throws ManagerException {
    
    ArrayList<String> featureMetadataslist = new ArrayList<String>();
    Map<String, Phenomenon> phenomenons = new HashMap<String, Phenomenon>();
    CompositePhenomenon compoPheno = new CompositePhenomenon();    
    List<String> platformList = new ArrayList<String>(platformMap.keySet());
    
    Map<String, RecordMetadataVO> recordMetadataMap =  new HashMap<String, RecordMetadataVO>();
    
    dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
    dataSetMetadata.setFeatureType(FeatureType.PROFILE.toString());
    dataSetMetadata.setDataSetName(dataSetName);
    dataSetMetadata.setSpatioTemporalParameterCRSs(getSpatioTemporalCRSMap());   
    dataSetMetadata.setQualityProtocol(DataSetManager.getInstance().getConfigProperty("CORAToProfile.qualityProtocol"));
    dataSetMetadata.setThesaurus(DataSetManager.getInstance().getConfigProperty("CORAToProfile.thesaurus"));
    dataSetMetadata.setExternalDocumentation(getParameter("EXTERNAL_DOCUMENTATION").toString());
    // numberOfFeatures counts every row batched in this run.
    dataSetMetadata.setNumberOfFeatures(numberOfFeatures);
    dataSetMetadata.setOptionalMetadataMap(new LinkedHashMap<String, String>());
    featureMetadataslist.add("dataset test prototype");
    dataSetMetadata.setFeatureMetadatas(featureMetadataslist);
    
    Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalParameterRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
    spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.X, new ParameterRangeVO(Double.valueOf(xMin),Double.valueOf(xMax)));
    spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Y, new ParameterRangeVO(Double.valueOf(yMin),Double.valueOf(yMax)));
    spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.T, new ParameterRangeVO(tMin,tMax));
    // The Z range starts at the fixed zMinDatasetMetadata of 0 rather than at a collected minimum.
    spatioTemporalParameterRanges.put(SpatioTemporalAxisNames.Z, new ParameterRangeVO(Double.valueOf(zMinDatasetMetadata),Double.valueOf(zMax)));   
    dataSetMetadata.setSpatioTemporalParameterRanges(spatioTemporalParameterRanges);
    
    if (phenoMap.containsKey("TEMP")){
      Parameter param = parametersConfig.getParameterFromShortName("TEMP");
      phenomenons.put(parametersConfig.getStandardName("TEMP"),param.getPhenomenon());     
      RecordMetadataVO recTEMP = new RecordMetadataVO(param.getUnit(), Arrays.asList("TEMP_QC"));
      recordMetadataMap.put(param.getPhenomenon().getStandardName(), recTEMP);
    }
    if (phenoMap.containsKey("PSAL")){
      Parameter param = parametersConfig.getParameterFromShortName("PSAL");
      phenomenons.put(parametersConfig.getStandardName("PSAL"),param.getPhenomenon());     
      RecordMetadataVO recPSAL = new RecordMetadataVO(param.getUnit(), Arrays.asList("PSAL_QC"));
      recordMetadataMap.put(param.getPhenomenon().getStandardName(), recPSAL); 
    }
    if (phenoMap.containsKey("PRES")){
      Parameter param = parametersConfig.getParameterFromShortName("PRES");
      phenomenons.put(parametersConfig.getStandardName("PRES"),param.getPhenomenon());     
      RecordMetadataVO recPRES = new RecordMetadataVO(param.getUnit(), Arrays.asList("PRES_QC"));
      recordMetadataMap.put(param.getPhenomenon().getStandardName(), recPRES);
    }
    // The vertical record is added in every case under the key "z", with its unit taken from the
    // DEPH parameter.
    Parameter param = parametersConfig.getParameterFromShortName("DEPH");
    RecordMetadataVO recDEPH = new RecordMetadataVO(param.getUnit(), Arrays.asList("z.quality_flag"));
    recordMetadataMap.put("z",recDEPH);
    
    compoPheno.setPhenomenons(phenomenons);
    dataSetMetadata.setPhenomenons(compoPheno);
    // Must follow setPhenomenons, because getOceanicRanges reads the phenomena from
    // dataSetMetadata to find each range.
    dataSetMetadata.setOceanicParameterRanges(getOceanicRanges());
    dataSetMetadata.setPlatforms(platformList);    
    dataSetMetadata.setRecordMetadatas(recordMetadataMap);
  }
  
  
  /**
   * Stores the whole metadata object in an OTHER column keyed by dataset name; the primary key
   * allows only one row per dataset.
   */
  public void updateBaseMetadata(DataSetFeatureCollectionMetadataVO dataSetMetadata) {
    
    Map<String, Object> record = new HashMap<String, Object>();
    record.put(METADATA_KEY, dataSetName);
    record.put(METADATA_VALUE, dataSetMetadata);
  
    // The metadata table is shared by all datasets and is created only by the first one indexed.
    if (!dbm.exists(METADATA_TABLE, dbm.getIndexationConnection())) {
      if (logger.isDebugEnabled()) {
        logger.debug("Création de la table " + METADATA_TABLE);
      }
      Map<String, String> cols = new HashMap<String, String>();
      cols.put(METADATA_KEY, "VARCHAR(255)");
      cols.put(METADATA_VALUE, "OTHER");
      dbm.createTable(METADATA_TABLE, cols, dbm.getIndexationConnection());
      dbm.setPrimaryKey(METADATA_TABLE, METADATA_KEY, dbm.getIndexationConnection());
    }
    dbm.insert(METADATA_TABLE, record, dbm.getIndexationConnection());
  }
  
  
  
  /**
   * Walks the axis enum in declaration order into a LinkedHashMap, so iteration follows that
   * order; axes other than X, Y, Z and T get no entry.
   */
  public Map <SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMap (){
    
    Map <SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = new LinkedHashMap <SpatioTemporalAxisNames, SingleCRS>();
    
    for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
      switch (axis) {
      
        case X: {
          spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
          break;
        }
        case Y: {
          spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
          break;
        }
        case Z: {
          spatioTemporalCRSMap.put(axis, OceanotronCRS.VERTICAL_DEPTH());
          break;
        }
        case T: {
          spatioTemporalCRSMap.put(axis, OceanotronCRS.TEMPORAL());
          break;
        }
        default:
          break;
      }
    }
    return spatioTemporalCRSMap;
  }
  
  
  /**
   * Widens the running ranges with one profile; NaN or null means no value yet. Example: X values
   * 10 then -5 give xMin -5 and xMax 10. A latitude outside [-90, 90] is logged but still used in
   * the range.
   */
  public void setXYZTMinMaxDatasetMetadata(double valueX, double valueY, DateTime valueT, double valueZ){
    
    if ( (Double.isNaN(xMax)) || valueX > xMax){xMax = valueX;}
    if ((Double.isNaN(xMin)) || valueX < xMin){xMin = valueX;}
    
    if (valueY > 90 || valueY <-90) logger.error("incorrect latitude"+valueY);
    if ((Double.isNaN(yMax)) || valueY > yMax){ yMax = valueY;}
    if ((Double.isNaN(yMin)) || valueY < yMin){yMin = valueY;}
    
    if (tMax == null || valueT.getMillis() > tMax.getMillis()){tMax = valueT;}
    if (tMin == null || valueT.getMillis() < tMin.getMillis()){tMin = valueT;}
    
    // Only the Z maximum is collected; the minimum reported in the metadata is the constant 0.
    if ((Double.isNaN(zMax)) || valueZ > zMax){zMax = valueZ;}
    if (!Double.isNaN(zMin) && valueZ < zMin){}
  }

  public DataSetFeatureCollectionMetadataVO getDatasetFeatureCollectionMetadata(){
    return dataSetMetadata;
  }
  
  /**
   * Anchors a pattern for String.matches: "_PR" becomes ".*_PR.*", "^abc" becomes "^abc.*", and
   * "^abc$" is left unchanged. A null filter raises NullPointerException.
   */
  public String transformToRegex(String filesFilter){
    
    if (!filesFilter.startsWith("^")){filesFilter = ".*"+filesFilter;}
    if (!filesFilter.endsWith("$")){filesFilter = filesFilter+".*";}
    return filesFilter;
  }
  
  
  
  /**
   * Uses a pool connection rather than the indexation connection and releases it in finally, even
   * when the lookup throws.
   */
  public DataSetFeatureCollectionMetadataVO getBaseMetadata() { 
    DataSetFeatureCollectionMetadataVO dataSetMetadata = null;
    Connection connexion = dbm.getPoolConnexion();
    try {
      if (dbm.exists(METADATA_TABLE, connexion)) {
        Map<String, Object> ret = dbm.selectAllWhereColumnEquals(
            METADATA_TABLE, METADATA_KEY ,this.dataSetName, connexion);
        dataSetMetadata = ((DataSetFeatureCollectionMetadataVO) ret.get(METADATA_VALUE));
      }
      // Either the table or the dataset's row may be missing; both cases give a fresh empty
      // metadata object rather than null.
      if (dataSetMetadata == null) { // no metadata found in SQL database
        dataSetMetadata = new DataSetFeatureCollectionMetadataVO();
      }
      return dataSetMetadata;
    } finally {
      dbm.close(connexion);
    }
  }
  
  public DataSetFeatureCollectionMetadataVO getDataSetMetadata() {
    return dataSetMetadata;
  }
  
 
  /**
   * Looks up each phenomenon's configured range by its standard name; dataSetMetadata must already
   * hold the phenomena.
   */
  protected Map<String, ParameterRangeVO> getOceanicRanges() {
    
    Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();
   
    try {
      Map<String, Phenomenon> phenomenonsMap = this.dataSetMetadata.getPhenomenonsAsMap();
      for (Phenomenon pheno : phenomenonsMap.values()) {
        logger.debug(phenomenonsMap.values().size());
        ParameterRangeVO parameterRange = getParametersConfig().getParameterFromSandardName(pheno.getStandardName()).getRange();
        oceanicRanges.put(pheno.getStandardName(), parameterRange);
      }
      return oceanicRanges;
    } finally {
    }
  }
  
  /**
   * Returns the IDs of rows matching the criteria; spatio-temporal criteria have their times
   * converted to SQL form and their names replaced with column names first.
   */
  public List<Integer> getIDListFromQuery(List<String> idCriteria, List<String> selectedParametersCriteria,
      List<CriteriaSetVO> valuesMeasureCriteria, List<CriteriaSetVO> spatiotemporalCriteria){

    List<Integer> IDList = new ArrayList<Integer>();
    Connection connec = dbm.getIndexationConnection();
    
    // Works on the list returned by CoraTools.cloneArrayList, so the caller's list is not the one
    // renamed below.
    List <CriteriaSetVO> spatiotemporalCriteriaTemp = CoraTools.cloneArrayList(spatiotemporalCriteria);

    spatiotemporalCriteriaTemp = CoraTools.transformTimesToSQL(spatiotemporalCriteriaTemp, CodeVO.spatioTempCode.t.getCriteriaName(featureType));
    
    for (int i = 0; i < spatiotemporalCriteriaTemp.size(); i++ ){
        CriteriaSetVO criterion = spatiotemporalCriteriaTemp.get(i);
        // A criterion name with no entry in columnsMap becomes null.
        criterion.setCriteriaName(columnsMap.get(criterion.getCriteriaName()));
    }
    
    
    // Each returned row is expected to carry an Integer under ID, which the loop below casts.
    List<Map<String, Object>> featureList = CoraTools.selectwithIdAndSTCriteriaAndSelected(this.dataSetName, METADATA_ID, 
        idCriteria, selectedParametersCriteria, valuesMeasureCriteria, spatiotemporalCriteriaTemp, connec);
    
    for (Map<String, Object> feature : featureList) {
      IDList.add((Integer) feature.get(METADATA_ID));
    }
    
    return IDList;
  }  
  
  /**
   * Prepares a select of a single row by ID on the indexation connection; the caller binds the ID
   * as parameter 1. A prepare failure becomes a StorageUnitSessionException.
   */
  public PreparedStatement prepareStatementForQuery(){
   
    Connection connec = dbm.getIndexationConnection();
    sqlIdQuery= "SELECT * FROM \""+dataSetName+"\" WHERE "
       + METADATA_ID+" = ?"; 
     try {
       stmt = connec.prepareStatement(sqlIdQuery); 
     } catch (SQLException e) {
       e.printStackTrace();
       throw new StorageUnitSessionException("can not prepare " + sqlIdQuery);
     }
    return stmt;
  }
  
  
  /**
   * Opens each path once and returns the cached NetcdfFile on later calls; an open failure becomes
   * a StorageUnitSessionException.
   */
  protected NetcdfFile getNetcdfFile(String netcdfFilename) {
    
    NetcdfFile  netcdfFile = null;
   
    if  (!netcdfList.containsKey(netcdfFilename)) {
      try {
        netcdfFile =  NetcdfFile.open(netcdfFilename);
      } catch (IOException e) {
        logger.error("error opening file "+netcdfFilename);
        throw new StorageUnitSessionException("error opening file "+netcdfFilename);
      }
      netcdfList.put(netcdfFilename,netcdfFile);
      if (logger.isDebugEnabled()) { 
        logger.debug("Read netcdf file: " + netcdfFilename);
      }
    }else{
      netcdfFile = netcdfList.get(netcdfFilename);
      if (logger.isDebugEnabled()) { 
        logger.debug("Read netcdf file: " + netcdfFilename);
      }
    }

    return netcdfFile;
  }
  

  /**
   * A close failure is only logged and the loop goes on to the next file.
   */
  public void closeAllNetcdfFile() {
    
    for(NetcdfFile netcdf : netcdfList.values()) {
      try {
        netcdf.close();
        } catch (IOException e) {
          logger.error("can not close file  "+netcdf);            
      }
    }
    // The cache is replaced after the loop, so later getNetcdfFile calls reopen files.
    netcdfList = new HashMap<String, NetcdfFile>();  
  }
  
  /**
   * Example: ["1", "2"] gives [1.0, 2.0]; "NaN" parses to NaN, and any text that is not a number
   * throws NumberFormatException, which fails the constructor.
   */
  public List<Double> toDoubleList(String[] strings) {
    List<Double> list = new ArrayList<Double>();
    for(String d : strings) {
      list.add(Double.parseDouble(d));
      
    }
    return list;
  }

  public List<Double> getDISSEMINATED_QCFLAG_VALUE() {
    return DISSEMINATED_QCFLAG_VALUE;
  }
  
  
}
