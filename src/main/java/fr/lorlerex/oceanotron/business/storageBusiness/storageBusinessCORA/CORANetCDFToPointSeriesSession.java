/*
 * Serves CORA point-series features. Each composed id is split by the point-series cache manager
 * into a profile group and a Z level index, and the group's database rows are merged into one time
 * series at that level. reload builds and registers the cache manager that getNext, getCoraReader
 * and getTimeMeasure later look up in myCacheRack by DATASET_ID. getNext reads the isNetcdfNeeded
 * flag set by computeIfIsNetcdfNeeded to decide between two paths: reading phenomenon values
 * through per-file readers cached in myReadersRack, or relying on the database time and QC alone.
 * Features failing the Z, time or value criteria give status WAITING; accepted ones are returned
 * OK and folded into the shared subsettedDataSetMetadata.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORAPointseriesCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.Parameter;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers.CORANetcdfPointSeriesReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers.CORANetcdfReader;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

public class CORANetCDFToPointSeriesSession extends CORANetCDFSession implements CORANetCDFToPointSeries {

    private static final long serialVersionUID = 1L;

    private Log logger = LogFactory.getLog(CORANetCDFToPointSeriesSession.class);

    /**
     * Criteria names of x, y, z and t as resolved for the POINTSERIES feature type.
     */
    public static final String X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.POINTSERIES);
    public static final String Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.POINTSERIES);
    public static final String Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES);
    public static final String T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);

    /**
     * Builds a point-series cache manager for the configured dataset and stores it in myCacheRack
     * under DATASET_ID. The put comes after init, so a failing init is only logged and leaves any
     * earlier rack entry in place.
     */
    public void reload(boolean firstLaunch) {
        logger.debug("reload CORA Pointseries");
        try {
            CORACacheManager myCacheManager = new CORAPointseriesCacheManager(getParameter("DATASET_ID").toString(),
                    getParameters());
            myCacheManager.init(firstLaunch);
            // put it on myCacheRack
            myCacheRack.put(getParameter("DATASET_ID"), myCacheManager);
        } catch (Exception e) {
            logger.error("error on loading CORA dataset " + getParameter("DATASET_ID").toString());
            e.printStackTrace();
        }
    }

    @Override
    public void computeIfIsNetcdfNeeded(CORACacheManager storageUnit) {
        // NetCDF is needed when any value criterion exists, or when a selected parameter has no
        // column in the cache manager's columns map. With neither value criteria nor selected
        // parameters the flag stays false.
        isNetcdfNeeded = false;
        if (!valuesMeasuresCriteria.isEmpty()) {
            isNetcdfNeeded = true;
        } else {
            for (String criteriaName : selectedParametersCriteria) {
                if (!storageUnit.getColumnsMap().containsKey(criteriaName)) {
                    isNetcdfNeeded = true;
                }
            }
        }
    }

    @Override
    protected CORANetcdfReader getCoraReader(String netcdfFilename) {
        // ***********************************
        // case : new reader creation
        // ***********************************
        CORANetcdfReader reader = myReadersRack.get(netcdfFilename);
        // Readers are kept per file name and reused on later calls. Each is bound to the cache
        // manager registered under DATASET_ID and to the subsettedDataSetMetadata object current
        // when the reader was created.
        if (reader == null) {
            reader = new CORANetcdfPointSeriesReader(netcdfFilename, myCacheRack.get(getParameter("DATASET_ID")),
                    subsettedDataSetMetadata);
            myReadersRack.put(netcdfFilename, reader);
            return reader;
        }
        // ***********************************
        // case : previously created reader
        // ***********************************
        else {
            return reader;
        }

    }

    @Override
    protected FeatureType getFeatureType() {
        return FeatureType.POINTSERIES;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, String> parameters) throws Exception {
        this.parameters = parameters;
    }

    @Override
    public FeatureResponseVO getNext(FeatureResponseVO featureResponse, int composedId) throws Exception {

        CORAPointseriesCacheManager cacheMgr = (CORAPointseriesCacheManager)myCacheRack.get(getParameter("DATASET_ID"));
        String idsList = "";
        OceanotronPointSeriesFeatureVO featureTmp = null;
       
        if(featureResponse == null) {
            featureResponse = new FeatureResponseVO();
        }

        // The cache manager splits the composed id into group id and Z level index. For example,
        // groupID 12 and level 3 give the feature id "12_3" set below.
        int[] res = cacheMgr.getDecomposedId(composedId);
        int groupID = res[0];
        int level = res[1];
        logger.debug("get feature: groupID=" + groupID + " Z level=" + level);        
        // One map per database row of the group. Each row supplies ID, NUM_PROF_IN_FILE, FILENAME,
        // T and T_QC, and the first row also supplies PLATFORMCODE, X, Y and ZREF.
        List<Map<String, Object>> dbProfilesFeatures = getDbProfileFeatures(groupID);
        
        // if the feature has no value that matches the z criteria, it will not match any criteria later, so it is useless to read the netcdf 
        List<CriteriaSetVO> zCrit = new ArrayList<>();
        // Only Z criteria are collected here; time criteria are applied per row in getTimeMeasure.
        for (CriteriaSetVO crit : spatiotemporalCriteria) {
            if(CodeVO.isZCriteriaName(crit.getCriteriaName())) {
                zCrit.add(crit);
            }
        }

        featureTmp = new OceanotronPointSeriesFeatureVO(); 
        Map<String, String> optionalMetadata = new HashMap<>();
        optionalMetadata.put("LEVEL_INDEX", String.valueOf(level));
        featureTmp.setId(String.valueOf(groupID)+"_"+level);
        featureTmp.setValueClass(OceanotronPointSeriesFeatureVO.class);
        featureTmp.setTimeCoordinateReferenceSystem((DefaultTemporalCRS) OceanotronCRS.TEMPORAL());
        featureTmp.setName("");
        featureTmp.setDescription("");
        featureTmp.setRecordVOs(new HashMap<>());

        boolean isFirstdbF = true;
        String zRef = null;
        int numProf = 0;
        CompositePhenomenon  compoPheno = new CompositePhenomenon();
        List<MeasureVO> tMeasureVOs = new ArrayList<>();
        RecordVO tRecord = new RecordVO();
        // The time record takes the unit of the JULD parameter and one metadata name, the time QC
        // name, matching the single QC value each time measure carries.
        Parameter paramT = cacheMgr.getParametersConfig().getParameterFromShortName("JULD");
        String qcName = getTQCName();
        ArrayList<String> standardMetadatasNameList = new ArrayList<>();
        standardMetadatasNameList.add(qcName);
        RecordMetadataVO recordMetadataVO = new RecordMetadataVO(
                paramT.getUnit(), 
                standardMetadatasNameList);
        tRecord.setRecordMetadataVO(recordMetadataVO);
        MeasureVO tMeasureVO;
        boolean atLeastOnePhenoMatchingCriteria = false;
        // Without a value criterion on a phenomenon, any phenomenon read matches.
        boolean noPhenomenonCriterion = valuesMeasuresCriteria.stream().noneMatch(c -> CoraTools.isPhenomenon(c.getCriteriaName()));
        
        for (Map<String, Object> dbF : dbProfilesFeatures) {
            // Every row's ID is appended with a trailing comma, for example "5,7,", whether or not
            // its time level is kept; the list becomes ProfilesIDsList.
            idsList+= dbF.get("ID") + ",";
            numProf = Integer.valueOf(dbF.get("NUM_PROF_IN_FILE").toString());

            String netcdfFilename = ((String) dbF.get("FILENAME"));
            
            coraReader = getCoraReader(netcdfFilename);
            
            // we fill the property pointseries's Z component from the Z levels computed by cacheManager
            if(isFirstdbF) {
                // Platform, location and Z are taken from the first row only, so every row of a
                // group is treated as sharing them.
                isFirstdbF = false;
                featureTmp.setPlatformCode(dbF.get("PLATFORMCODE").toString());
                // location
                LonLatPosition location = new LonLatPositionImpl((Double) dbF.get("X"), (Double) dbF.get("Y"));
                featureTmp.setLocation((DirectPosition) location);

                DefaultTemporalCRS tCoordinateReferenceSystem = (DefaultTemporalCRS) OceanotronCRS.TEMPORAL();
                featureTmp.setTimeCoordinateReferenceSystem(tCoordinateReferenceSystem);

                zRef = dbF.get("ZREF").toString();

                // we need to get Z from the level index
                double[] data = ((CORANetcdfPointSeriesReader) coraReader).getData(zRef, numProf, level);

                // if the feature has no value that matches the z criteria, it will not match any criteria later, so it is useless to read the netcdf
                if (Double.isNaN(data[0]) || !zfitsCriterion(zCrit, data[0])) {
                    featureTmp = null;
                    featureResponse.setStatus(Status.WAITING);
                    return featureResponse; 
                }
                
                featureTmp.setZ(data[0]);
            }

            // Time and Time quality flag
            tMeasureVO = getTimeMeasure(tRecord, dbF);

                // Without NetCDF access the time criterion and QC alone decide.
                // atLeastOnePhenoMatchingCriteria is never reset between rows: one matching row
                // keeps the whole series (checked after the loop).
                boolean keepThisTimeLevel = false;
                if(!isNetcdfNeeded ) {
                    atLeastOnePhenoMatchingCriteria = true;
                    keepThisTimeLevel = tMeasureVO != null;

                } else if(isNetcdfNeeded && tMeasureVO != null) {
                // When NetCDF is needed, a row whose time failed is skipped without reading any
                // file. For each phenomenon, getData gives the value at [0] and a metadata value
                // at [1].
                coraReader.loadPhenomenons(selectedParametersCriteria);
                HashMap<String, double[]> dataMap = new HashMap<String, double[]>();
                for (String phenoShortName : coraReader.getlistVarPheno().keySet()) {
                    double[] data = ((CORANetcdfPointSeriesReader) coraReader).getData(phenoShortName, numProf, level);
                    // A row is kept when at least one phenomenon has a non-NaN value here, so one
                    // NaN and one finite value still keep it.
                    if (!Double.isNaN(data[0])) {
                        keepThisTimeLevel = true;
                    }
                    List<CriteriaSetVO> crit = valuesMeasuresCriteriaMap.get(phenoShortName);
                    // A phenomenon without its own value criterion fails this test unless no
                    // phenomenon criterion exists at all. One passing phenomenon in any row is
                    // enough to keep the whole series.
                    if (noPhenomenonCriterion
                            || (crit != null && CoraTools.isValueFitsCriteria(phenoShortName, data[0], crit))) {
                        atLeastOnePhenoMatchingCriteria = true;
                    }
                    dataMap.put(phenoShortName, data);
                }
                // With no phenomenon variables the row is kept on its time alone, as in the
                // no-NetCDF path.
                if (coraReader.getlistVarPheno().isEmpty()) {
                    keepThisTimeLevel = true;  // get data only if time matches criteria
                    atLeastOnePhenoMatchingCriteria = true;
                }
                if (keepThisTimeLevel) {
                    // Every phenomenon is added for a kept row, NaN values included, so each
                    // record gains one measure per kept row.
                    for (String phenoShortName : coraReader.getlistVarPheno().keySet()) {
                        String standardName = cacheMgr.getParametersConfig().getStandardName(phenoShortName);
                        compoPheno.addPhenomenon(coraReader.getPhenomenons().get(standardName));
                        // Records are keyed by standard name. The first kept row creates a record
                        // holding its first measure; later rows append to it and continue past the
                        // creation steps.
                        RecordVO record = featureTmp.getRecordVOs().get(standardName);
                        if (record != null) {
                            List<Object> phenoMetadata = new ArrayList<>();
                            phenoMetadata.add(Double.valueOf(dataMap.get(phenoShortName)[1]));
                            record.getMeasureVOs().add(new MeasureVO(
                                    Double.valueOf(dataMap.get(phenoShortName)[0]),
                                phenoMetadata,
                                record));
                            continue;
                        } else {
                            record = coraReader.createRecord(phenoShortName);
                        }
                        featureTmp.getRecordVOs().put(standardName, record);
                        List<MeasureVO> measures = new ArrayList<>();

                        List<Object> phenoMetadata = new ArrayList<>();
                        phenoMetadata.add(Double.valueOf(dataMap.get(phenoShortName)[1]));
                        measures.add(new MeasureVO(
                                Double.valueOf(dataMap.get(phenoShortName)[0]),
                            phenoMetadata,
                            record));
                        record.setMeasureVOs(measures);
                    }
                }
            }

            // The time value is added with the phenomenon measures of its row, so both stay aligned.
            if (keepThisTimeLevel) {
                tMeasureVOs.add(tMeasureVO);
            }
        }
        // Status WAITING is returned for each Z level until Z matches criteria and until it has added at least one measure to the Time component
        if (tMeasureVOs.isEmpty()) {
            // An empty group also ends here, since the loop never runs.
            featureTmp = null;
            featureResponse.setStatus(Status.WAITING);
            return featureResponse;
        }
        
        // Reached when time levels were kept but no phenomenon value met its criterion, which can
        // only happen on the NetCDF path.
        if(!atLeastOnePhenoMatchingCriteria) {
            featureTmp = null;
            featureResponse.setStatus(Status.WAITING);
            return featureResponse;
        }
        
        tRecord.setMeasureVOs(tMeasureVOs);
        featureTmp.setTimeValues(tRecord);
        // valid_min and valid_max are the earliest and latest kept times, in epoch milliseconds.
        featureTmp.addToOptionalMetadataMap("t.valid_min", 
                String.valueOf(Comparator.minDateValue(featureTmp.getTimeValues()).getMillis()));
        featureTmp.addToOptionalMetadataMap("t.valid_max", 
                String.valueOf(Comparator.maxDateValue(featureTmp.getTimeValues()).getMillis()));

        // No phenomenon is gathered when NetCDF was not read, so the feature then carries none.
        if(!compoPheno.getPhenomenonsAsMap().isEmpty()) {
            featureTmp.setPhenomenon(compoPheno);
        }
        
        
        // adding the global metadata: profiles ID list and level index 
        optionalMetadata.put("ProfilesIDsList", idsList);
        featureTmp.putAllToOptionalMetadataMap(optionalMetadata);

        // Each step works on the object the previous one returned. The order is spatio-temporal
        // ranges, then oceanic ranges, then counts and optional metadata, then phenomena, and it
        // runs only for features returned OK.
        subsettedDataSetMetadata = CoraTools.updateSpatioTemporalParameterRanges(featureTmp, isNetcdfNeeded, subsettedDataSetMetadata);
        Map<String, ParameterRangeVO> oceanicParameterRangesTmp = CoraTools.
                getTmpsubsettedDataSetMetadataOceanicRanges(featureTmp, subsettedDataSetMetadata.getOceanicParameterRanges());
        subsettedDataSetMetadata.setOceanicParameterRanges(oceanicParameterRangesTmp);
        subsettedDataSetMetadata = updateSubsettedMetadata(subsettedDataSetMetadata, featureTmp);
        subsettedDataSetMetadata = CoraTools.updatesubsettedDataSetMetadataPhenomenons(subsettedDataSetMetadata, featureTmp); 
        
        featureResponse.setStatus(Status.OK);
        featureResponse.setFeature(featureTmp);

        return featureResponse;
    }

    /**
     * Counts one more feature on each call. The first feature id (its group part) is set only once. For optional
     * metadata the first feature to supply a key wins.
     */
    private SubsettedFeatureCollectionMetadataVO updateSubsettedMetadata(SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata, AbstractFeature feature)  throws  Exception {

        int currentNbOfFeatures = subsettedDataSetMetadata.getNumberOfFeatures()+1;
        subsettedDataSetMetadata.setNumberOfFeatures(currentNbOfFeatures);
        // The in-page count is set to the same running total, so both counts stay equal after each
        // call.
        subsettedDataSetMetadata.setNumberOfFeaturesInPage(currentNbOfFeatures);
        if(subsettedDataSetMetadata.getFirstFeaturetIdInPage() == null) {
            // The group part of the id is kept, for example "12_3" gives 12.
            subsettedDataSetMetadata.setFirstFeaturetIdInPage(Integer.valueOf(feature.getId().split("_")[0]));
        }
        Map<String, Object> optionalMetadataMap = subsettedDataSetMetadata.getOptionalMetadataMap();
        for (String name : feature.getOptionalMetadataMap().keySet()) {
            if(!optionalMetadataMap.containsKey(name)) {
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }

        return subsettedDataSetMetadata;
    }

    /**
     * Returns null when the time QC flag is not a disseminated one or the time fails the
     * criteria. The time is compared as epoch milliseconds, and every time criterion must hold.
     */
    private MeasureVO getTimeMeasure(RecordVO tRecord, Map<String, Object> dbF) {
        MeasureVO tMeasureVO = null;
        // T and T_QC must be non-null; a null Timestamp or a null Double fails here with a
        // NullPointerException.
        Timestamp time = (Timestamp)dbF.get("T");
        DateTime datetime = new DateTime(time.getTime());
        double time_QC = Double.valueOf((Double)dbF.get("T_QC"));
        if(myCacheRack.get(getParameter("DATASET_ID")).isDISSEMINATED_QCFLAG(time_QC)) {
            // appliquer t criteria + QC criteria
            boolean tOk = true;
            // With no time criterion tOk stays true, so any row with a disseminated QC flag gives
            // a measure.
            for (CriteriaSetVO crit : spatiotemporalCriteria) {
                if(CodeVO.isTimeCriteriaName(crit.getCriteriaName())) {
                    tOk = tOk && CriteriaParser.evaluate(Long.valueOf(time.getTime()), crit.getOperator(), crit.getValue());
                }
            }
            // if time fits every criterion : add time to feature
            if (tOk) {
                List<Object> metadataValues = new ArrayList<>(); 
                metadataValues.add(Double.valueOf(time_QC));
                tMeasureVO = new MeasureVO(datetime, metadataValues, tRecord);
            }
        }
        
        return tMeasureVO;
    }

    /**
     * Every Z criterion must hold; with no Z criterion, every Z value is accepted.
     */
    private boolean zfitsCriterion(List<CriteriaSetVO> zCrit, double zValue) {
        for (CriteriaSetVO crit : zCrit) {
            if (!CriteriaParser.evaluate(Double.valueOf(zValue), crit.getOperator(), crit.getValue())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns one map per row, keyed by column name. A SQLException is logged and rethrown.
     */
    private List<Map<String, Object>>getDbProfileFeatures(int groupID) throws SQLException {
        
        List<Map<String, Object>> dbProfilesFeatures = new ArrayList<>();
        
        try {
            Map<String, Object> dbFeature = new HashMap<>();
            // The session's prepared statement takes the group id as its first parameter; a group
            // with no rows gives an empty list.
            stmt.setInt(1, groupID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                dbFeature = new HashMap<>();
                // Result-set column names become the keys getNext reads, such as FILENAME and
                // ZREF.
                int columnCount = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    String name = rs.getMetaData().getColumnName(i);
                    dbFeature.put(name, rs.getObject(i));
                }
                dbProfilesFeatures.add(dbFeature);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
            throw e;
        }
        return dbProfilesFeatures;
    }
    
    /**
     * Joins the t code, a dot and the quality_flag name; getNext uses this as the time record's
     * single metadata name.
     */
    public String getTQCName() {
        return CodeVO.spatioTempCode.t + "." + CodeVO.recordMetadata.quality_flag.name();
    }

    
}
