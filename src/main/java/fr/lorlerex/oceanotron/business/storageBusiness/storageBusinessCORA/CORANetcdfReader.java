/*
 * Turns one database row describing a CORA profile (keys such as ZREF, FILENAME, NUM_PROF_IN_FILE,
 * ID, PLATFORMCODE, T, X, Y, ZMAX) into an OceanotronProfileFeatureVO, reading per-level measures
 * from a netCDF file opened when the reader is built. getFeature is the entry point: it builds a
 * light feature from the row, optionally fills Z and phenomenon records level by level through
 * setRecordFeature, drops the feature if a value criterion fails against the merged ranges, and
 * then widens the shared subsettedDataSetMetadata (feature count, phenomena, optional metadata,
 * lon/lat/z/time ranges). The phenomenon variable handles are looked up on the first
 * setRecordFeature call and cached in fields for every later call. close() must be called to
 * release the file.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.Parameter;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * This netcdf reader is specific to Cora observation and generated Cora files.
 *
 */
public class CORANetcdfReader {

    /**
     * A logger for this class
     */
    protected static Log logger = LogFactory
            .getLog(CORANetcdfReader.class);

    /**
     * Supplies the parameter configuration (short name to parameter, standard name and unit) and
     * the QC test isDISSEMINATED_QCFLAG that decides which levels and values are kept.
     */
    private CORACacheManager coraCacheManager;

    /**
     * Path handed to NetcdfFile.open in the constructor; otherwise used only in log and error
     * messages and by the getter.
     */
    private String netcdfFileName;

    /**
     * Opened once in the constructor; every read in this class goes through this handle, so it
     * stays open until close() is called.
     */
    private NetcdfFile netcdfFile;

    /**
     * False until loadPhenomenons has run once; after that setRecordFeature only calls
     * reloadVariables, so the selected parameters of the first call fix the variable set for the
     * lifetime of this reader.
     */
    private boolean listPhenoInitialized = false;

    /**
     * Keyed by netCDF short name and holding only non-null variables; its keySet order sets the
     * index of each phenomenon in the per-level value lists of setRecordFeature.
     */
    private Map<String, Variable> listVarPheno;

    /**
     * Keyed by the same short name as listVarPheno and holding the matching "<name>_QC" variable;
     * a missing key means the value's QC flag is read as NaN.
     */
    private Map<String, Variable> listVarPheno_qc;

    /**
     * Keyed by standard name; every feature built by this reader gets a CompositePhenomenon made
     * from this whole map.
     */
    private Map<String, Phenomenon> phenomenons;

    /**
     * Shared accumulator passed in by the caller; getFeature and the update methods change it in
     * place for each accepted feature.
     */
    private SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata;

    /**
     * Opens the file at once; since the constructor declares no checked exception,
     * StorageUnitSessionException must be unchecked, so an unreadable path fails construction
     * without a throws clause.
     */
    public CORANetcdfReader(String netcdfFileName, CORACacheManager coraCacheManager,
            SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata) {
        this.netcdfFileName = netcdfFileName;
        this.coraCacheManager = coraCacheManager;
        this.subsettedDataSetMetadata = subsettedDataSetMetadata;

        listPhenoInitialized = false;
        listVarPheno = new HashMap<String, Variable>();
        listVarPheno_qc = new HashMap<String, Variable>();
        phenomenons = new HashMap<String, Phenomenon>();
        try {
            netcdfFile = NetcdfFile.open(netcdfFileName);

        } catch (IOException e) {
            logger.error("error opening file " + netcdfFileName);
            throw new StorageUnitSessionException(
                    "error opening file " + netcdfFileName);
        }
    }

    /**
     * A failure while closing is only logged and not rethrown, so callers can call this in cleanup
     * without handling an exception.
     */
    public void close() {
        try {
            netcdfFile.close();
        } catch (IOException e) {
            logger.error("error closing file " + netcdfFileName);
        }
    }

    /**
     * Returns null when ZREF is null or empty, when setRecordFeature finds no usable level, or
     * when a value criterion on a known parameter fails; only a non-null result updates
     * subsettedDataSetMetadata.
     */
    public AbstractFeature getFeature(int featureID, Map<String, Object> dbFeature,
            List<CriteriaSetVO> spatiotemporalCriteria, List<String> selectedParametersCriteria,
            Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap, boolean isNetcdfNeeded)
            throws Exception {
        // ZREF names the vertical variable in the netCDF file, such as DEPH or PRES, and is also
        // read by setLightFeature and setRecordFeature.
        Object zRef = dbFeature.get("ZREF");
        String zShortName = zRef == null ? null : zRef.toString();
        if (zShortName == null) {
            logger.debug("zRef null");
            return null;
        } else if (zShortName.isEmpty()) {
            logger.debug("zRef empty");
            return null;
        }

        // set feature
        // using oceanotron internal model
        // set lightfeature
        OceanotronProfileFeatureVO profileFeatureVO = setLightFeature(dbFeature,
                selectedParametersCriteria);
        // set heavyfeature
        // using cora netcdf files
        if (isNetcdfNeeded) {
            // May return null, for instance when the Z variable is absent or no level passes the
            // QC and depth filters, which skips all later steps.
            profileFeatureVO = setRecordFeature(profileFeatureVO, dbFeature,
                    spatiotemporalCriteria, selectedParametersCriteria,
                    valuesMeasuresCriteriaMap);
        }

        // Ranges are merged into a copy first, so the shared metadata keeps its old ranges if this
        // feature is rejected below.
        Map<String, ParameterRangeVO> oceanicParameterRangesTmp = null;
        if (profileFeatureVO != null) {
            oceanicParameterRangesTmp = updatesubsettedDataSetMetadataOceanicRanges(
                    profileFeatureVO,
                    subsettedDataSetMetadata.getOceanicParameterRanges());
            // filter on value
            boolean valueMeasureCriteriaOk = true;
            // Criteria whose short name is not a configured parameter are ignored; once one
            // criterion nulls the feature it stays null even if a later key passes.
            for (String shortName : valuesMeasuresCriteriaMap.keySet()) {
                // does the short name is a phenomenon ?
                Parameter param = coraCacheManager.getParametersConfig()
                        .getParameterFromShortName(shortName);
                if (param != null) {
                    String stdName = coraCacheManager.getParametersConfig()
                            .getParameterFromShortName(shortName).getPhenomenon()
                            .getStandardName();
                    // The range tested comes from the merged copy, so it covers this feature's
                    // measures together with ranges kept from features accepted earlier.
                    valueMeasureCriteriaOk = getValueFiltered(shortName,
                            oceanicParameterRangesTmp.get(stdName),
                            valuesMeasuresCriteriaMap.get(shortName));
                    if (!valueMeasureCriteriaOk) {
                        profileFeatureVO = null;
                    }
                }
            }
        }
        // Counts and ranges change only here, after every filter, so a rejected feature leaves the
        // shared metadata as it was.
        if (profileFeatureVO != null) {
            updateSubsettedMetadata(profileFeatureVO, isNetcdfNeeded);
            subsettedDataSetMetadata
                    .setOceanicParameterRanges(oceanicParameterRangesTmp);
        }
        return profileFeatureVO;
    }

    /**
     * Tests whether a stored min/max range can meet each criterion, returning true when either
     * input is null. Example with range [2.0, 15.0]: GREATER 10 gives 15 > 10, true; LESS 1 gives
     * 2 < 1, false and the loop stops; EQUAL 5 needs 2 <= 5 <= 15, true. An operator outside these
     * five leaves the previous result in place. Both range bounds and criterion values are cast to
     * Double.
     */
    private boolean getValueFiltered(String shortName, ParameterRangeVO range,
            List<CriteriaSetVO> list) {
        boolean critOk = true;
        if (list == null) {
            logger.debug(
                    "parameter " + shortName + " criteria list is null");
            return true;
        }
        if (range == null) {
            logger.debug("parameter " + shortName + " range is null");
            return true;
        }
        for (CriteriaSetVO crit : list) {
            if (crit.getOperator().equals(Operator.GREATER)) {
                critOk = (Double) range.getMaxValue() > (Double) crit.getValue();
            } else if (crit.getOperator().equals(Operator.GREATER_EQUAL)) {
                critOk = (Double) range.getMaxValue() >= (Double) crit.getValue();
            } else if (crit.getOperator().equals(Operator.LESS)) {
                critOk = (Double) range.getMinValue() < (Double) crit.getValue();
            } else if (crit.getOperator().equals(Operator.LESS_EQUAL)) {
                critOk = (Double) range.getMinValue() <= (Double) crit.getValue();
            } else if (crit.getOperator().equals(Operator.EQUAL)) {
                critOk = (Double) range.getMinValue() <= (Double) crit.getValue()
                        && (Double) range.getMaxValue() >= (Double) crit.getValue();
            }
            if (critOk == false) {
                break;
            }
        }
        return critOk;
    }

    /**
     * Registers, for each selected criterion, the data variable and its "_QC" companion from the
     * file, plus the phenomenon keyed by standard name; variables not found are logged and
     * skipped.
     */
    private void loadPhenomenons(List<String> selectedParametersCriteria, String netcdfFilename,
            NetcdfFile netcdfFile) {
        for (String criterionName : selectedParametersCriteria) { // loop on selected parameters
            String shortName = CodeVO.getCriteriaShortName(criterionName);
            // Phenomenon criteria log a missing QC variable as an error, while the record-QC
            // branch below tolerates it silently.
            if (CoraTools.isPhenomenon(criterionName)) {
                Variable var = netcdfFile.findVariable(shortName);
                if (var == null) {
                    logger.error(
                            "variable " + shortName + " not found in file  " + netcdfFilename);
                } else {
                    listVarPheno.put(shortName, var);
                    Phenomenon pheno = coraCacheManager.getParametersConfig()
                            .getParameterFromShortName(shortName).getPhenomenon();
                    phenomenons.put(pheno.getStandardName(), pheno);
                }
                // The QC lookup runs even when the data variable was missing, so listVarPheno_qc
                // can hold a key that listVarPheno lacks; such a key is never used by
                // setRecordFeature.
                var = netcdfFile.findVariable(shortName + "_QC");
                if (var == null) {
                    logger.error(
                            "variable " + shortName + " not found in file  " + netcdfFilename);
                } else {
                    listVarPheno_qc.put(shortName, var);
                }
            } else if (CodeVO.isRecordQC(criterionName) && !listVarPheno.containsKey(shortName)) {
                Variable var = netcdfFile.findVariable(shortName);
                if (var == null) {
                    logger.error(
                            "variable " + shortName + " not found in file  " + netcdfFilename);
                } else {
                    listVarPheno.put(shortName, var);
                    Phenomenon pheno = coraCacheManager.getParametersConfig()
                            .getParameterFromShortName(shortName).getPhenomenon();
                    phenomenons.put(pheno.getStandardName(), pheno);
                }
                var = netcdfFile.findVariable(shortName + "_QC");
                if (var != null) {
                    listVarPheno_qc.put(shortName, var);
                }
            }
            listPhenoInitialized = true;
        }
        listPhenoInitialized = true; // also set when no parameter was selected
    }

    /**
     * Reads one profile row of the 2-D netCDF variables (profile, level) level by level. A level
     * is kept when its Z QC flag is disseminated (or Z has no QC variable), Z is not fill and
     * passes the z criteria, and at least one phenomenon value passes its own QC and is not NaN,
     * or no phenomenon is selected. Each kept level adds one Z measure and one measure to each
     * phenomenon record. Returns null when the Z variable is absent or no level is kept.
     */
    public OceanotronProfileFeatureVO setRecordFeature(OceanotronProfileFeatureVO profileFeatureVO,
            Map<String, Object> dbFeature, List<CriteriaSetVO> spatiotemporalCriteria,
            List<String> selectedParametersCriteria,
            Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap) {

        Variable var = null;
        RecordMetadataVO zRecordMetadata = null;
        RecordVO zRecordVO = new RecordVO();
        double zValidMin = Double.NaN;
        double zValidMax = Double.NaN;

        // FILENAME serves only log messages; data is read through the file opened by the
        // constructor.
        String netcdfFilename = (String) dbFeature.get("FILENAME");
        if (logger.isDebugEnabled()) {
            logger.debug(netcdfFilename);
        }

        String zShortName = dbFeature.get("ZREF").toString();
        Variable varZ = netcdfFile.findVariable(zShortName);
        Variable varZ_qc = netcdfFile.findVariable(zShortName + "_QC");
        // Only a requested DEPH falls back to PRES; any other missing Z variable leads straight to
        // a null return.
        if (varZ == null && zShortName.equals("DEPH")) {
            // DEPTH variable is missing in the file, PRES is used instead
            zShortName = "PRES";
            varZ = netcdfFile.findVariable(zShortName);
            varZ_qc = netcdfFile.findVariable(zShortName + "_QC");
        }
        if (varZ == null) {
            logger.error("expected " + zShortName + " Z variable not found in the netCDF file - feature ignored");
            return null;
        }

        // The first call builds the variable maps from the selected parameters; later calls only
        // refresh the handles by name.
        if (!listPhenoInitialized) {
            loadPhenomenons(selectedParametersCriteria, netcdfFilename, netcdfFile);
        } else {
            reloadVariables(netcdfFile, zShortName);
        }

        // load phenomenon values and associated qc
        List<Double> valuePheno = new ArrayList<Double>();
        List<Double> valuePheno_qc = new ArrayList<Double>();
        boolean isOkToAdd = false;
        // NUM_PROF_IN_FILE is 1-based, so a value of 3 selects row 2 below; a value beyond the Z
        // dimension is only logged here and then makes the first read throw
        // StorageUnitSessionException.
        String N_prof = dbFeature.get("NUM_PROF_IN_FILE").toString();
        if (Integer.parseInt(N_prof) > varZ.getDimension(0).getLength()) {
            logger.debug("NUM_PROF_IN_FILE is greater the Z dimensions: "
                    + Integer.parseInt(N_prof) + ">" + varZ.getDimension(0).getLength());
        }

        // origin2D[0] stays on the profile row while origin2D[1] walks the levels; the 1x1 shape
        // reads one value per call.
        int[] origin2D = new int[2];
        origin2D[0] = Integer.parseInt(N_prof) - 1;
        int[] shape = new int[2];
        shape[0] = 1;
        shape[1] = 1;
        List<MeasureVO> zMeasureVOsList = new ArrayList<MeasureVO>();
        int phenoCpt = 0; // phenomenon order number
        double value_qc = Double.NaN;
        if (logger.isDebugEnabled()) {
            logger.debug("varZ: " + varZ);
            logger.debug("nb levels : " + varZ.getShape()[1]);
        }
        // getShape()[1] is the level count, so Z must be a 2-D variable; for a [5, 40] shape the
        // loop reads levels 0 to 39.
        for (int i = 0; i < varZ.getShape()[1]; i++) {
            // valuePheno_qc is not reset per level; because each level inserts its flags at
            // indices 0..n-1 in order, those leading slots always hold the current level's flags
            // while older entries shift toward the tail.
            valuePheno = new ArrayList<Double>();
            isOkToAdd = false;
            origin2D[1] = i;

            boolean qcTestOk;
            if (varZ_qc != null) {
                // The Z flag is read first so a rejected level costs no Z read or phenomenon
                // reads.
                value_qc = getnetCDFValue(netcdfFilename, varZ_qc, origin2D, shape);
                qcTestOk = coraCacheManager.isDISSEMINATED_QCFLAG(value_qc);
            } else {
                qcTestOk = true;
            }
            Double zValue = getnetCDFValue(netcdfFilename, varZ, origin2D, shape);
            // isZValueFilterOk also rejects a NaN Z, which getnetCDFValue returns for fill values.
            if (qcTestOk && isZValueFilterOk(zValue, spatiotemporalCriteria)) {
                // get phenomenon values and associated qc
                phenoCpt = 0;
                // This loop and the one that builds measures below iterate the same unchanged
                // HashMap, so index phenoCpt here matches cpt there for every short name.
                for (String phenoShortName : listVarPheno.keySet()) {
                    if (netcdfFile.findVariable(phenoShortName) != null) {

                        qcTestOk = false;
                        if (listVarPheno_qc.get(phenoShortName) != null) {
                            value_qc = getnetCDFValue(netcdfFilename,
                                    listVarPheno_qc.get(phenoShortName), origin2D, shape);
                            valuePheno_qc.add(phenoCpt, value_qc);
                        } else {
                            valuePheno_qc.add(phenoCpt, Double.NaN);
                        }
                        // A phenomenon without a QC variable is tested with a NaN flag, so whether
                        // its values are kept depends on how isDISSEMINATED_QCFLAG treats NaN.
                        qcTestOk = coraCacheManager.isDISSEMINATED_QCFLAG(valuePheno_qc.get(phenoCpt));

                        if (qcTestOk) {
                            Double value = getnetCDFValue(netcdfFilename, listVarPheno.get(phenoShortName),
                                    origin2D, shape);
                            valuePheno.add(phenoCpt, value);
                            // One non-NaN accepted value among all phenomena is enough to keep the
                            // level; the others are stored as NaN measures.
                            isOkToAdd = isOkToAdd || !Double.isNaN(value);
                        } else {
                            valuePheno.add(phenoCpt, Double.NaN);
                        }
                    } else {
                        // the phenomenon does not exist in netcdf files
                        logger.warn("Variable " + phenoShortName + " does not exist in netcdf file ("
                                + netcdfFilename + ").");
                        valuePheno.add(phenoCpt, Double.NaN);
                        valuePheno_qc.add(phenoCpt, Double.NaN);
                    }
                    phenoCpt++;
                }
                // check whether phenomenon values are OK or not
                if ((listVarPheno.size() > 0 && isOkToAdd) || listVarPheno.size() == 0) {
                    // create zMeasure
                    zRecordMetadata = null;
                    // zRecordMetadata is reset just above, so this block runs for each kept level
                    // and rebuilds the Z record metadata each time.
                    if (zRecordMetadata == null) {
                        profileFeatureVO.setZValues(zRecordVO);
                        // set z Record metadata
                        zRecordMetadata = new RecordMetadataVO();
                        // The Z measure metadata is named only when a Z QC variable exists,
                        // although a slot is added to each measure below either way.
                        if (varZ_qc != null && varZ_qc.getFullName() != null) {
                            List<String> metadataNames = new ArrayList<String>();
                            metadataNames.add("z.quality_flag");
                            zRecordMetadata.setMetadataNames(metadataNames);
                        }
                        // The Z variable must carry a units attribute; without one this
                        // dereference throws and the whole call fails.
                        zRecordMetadata.setUnitsOfMeasure(
                                varZ.findAttribute("units").getValue(0).toString());

                        // update feature with Z record metadata
                        profileFeatureVO.getZValues().setRecordMetadataVO(zRecordMetadata);
                        // Complete the link record -> associated metadata
                        zRecordVO.setRecordMetadataVO(zRecordMetadata);

                    }

                    // z measure
                    zValue = getnetCDFValue(netcdfFilename, varZ, origin2D, shape);

                    List<Object> zMetadata = new ArrayList<Object>();
                    // The Z measure's single metadata slot holds its QC flag, or NaN when Z has no
                    // QC variable.
                    zMetadata.add(varZ_qc != null ? getnetCDFValue(netcdfFilename, varZ_qc, origin2D, shape) : Double.NaN);
                    zMeasureVOsList.add(new MeasureVO(zValue, zMetadata, zRecordVO));
                    // getMinDouble and getMaxDouble take the first value when the bound is still
                    // NaN, so kept depths 5.0, 12.0, 3.0 end with min 3.0 and max 12.0.
                    if (Double.isNaN(zValidMin)) {
                        zValidMin = getMinDouble(zValue, zValidMin);
                        zValidMax = getMaxDouble(zValue, zValidMax);
                    } else {
                        zValidMin = getMinDouble(zValue, zValidMin);
                        zValidMax = getMaxDouble(zValue, zValidMax);
                    }

                    // phenomenon measures
                    int cpt = 0;
                    for (String phenoShortName : listVarPheno.keySet()) {
                        Double phenoValue = valuePheno.get(cpt);

                        var = listVarPheno.get(phenoShortName);
                        if (var != null) {
                            // is the record already defined ?
                            RecordVO record = profileFeatureVO.getRecordVOs()
                                    .get(coraCacheManager.getParametersConfig()
                                            .getStandardName(phenoShortName));
                            if (record != null) {
                                // reuse the existing record
                                List<Object> phenoMetadata = new ArrayList<Object>();
                                phenoMetadata.add(valuePheno_qc.get(cpt));
                                record.getMeasureVOs().add(new MeasureVO(phenoValue, phenoMetadata, record));
                            } else {
                                record = createRecord(phenoShortName);
                                // all records are added inside feature (avoid to have to send to the client
                                // empty measures)
                                profileFeatureVO.getRecordVOs().put(coraCacheManager.getParametersConfig()
                                        .getStandardName(phenoShortName), record);

                                // Set record Values
                                List<MeasureVO> measures = new ArrayList<MeasureVO>();
                                List<Object> phenoMetadata = new ArrayList<Object>();
                                phenoMetadata.add(valuePheno_qc.get(cpt));
                                measures.add(new MeasureVO(phenoValue, phenoMetadata, record));
                                record.setMeasureVOs(measures);
                            }
                        }
                        cpt++;
                    }
                }
            }
        }

        // A profile with no kept level is dropped, and getFeature then returns null for it.
        if (zMeasureVOsList.isEmpty()) {
            return null;
        } else {
            // associate z record Values
            zRecordVO.setMeasureVOs(zMeasureVOsList);
            profileFeatureVO.setZValues(zRecordVO);

            // The composite comes from the reader-wide map, so it names every loaded phenomenon,
            // including ones that got no record in this profile.
            profileFeatureVO.setPhenomenon(new CompositePhenomenon(phenomenons));

            // set z.valid_min and z.valid_max in feature optional metadata
            Map<String, String> optionalMetadata = new HashMap<String, String>();
            // The measured bounds are stored under the same keys setLightFeature filled from the
            // database row.
            optionalMetadata.put("z.valid_min", String.valueOf(zValidMin));
            optionalMetadata.put("z.valid_max", String.valueOf(zValidMax));
            profileFeatureVO.putAllToOptionalMetadataMap(optionalMetadata);

            return profileFeatureVO;
        }
    }

    /**
     * Returns false for a NaN Z and otherwise applies only criteria named as the profile z axis,
     * stopping at the first failure. Example with z = 50.0: GREATER_EQUAL 10 and LESS 100 both
     * pass; LESS 40 fails. EQUAL compares with Double.equals, so it needs an exact match; other
     * operators leave the previous result unchanged.
     */
    private boolean isZValueFilterOk(Double zValue, List<CriteriaSetVO> spatiotemporalCriteria) {

        boolean critOk = true;

        if (Double.isNaN(zValue)) {
            return false;
        }
        for (CriteriaSetVO crit : spatiotemporalCriteria) {

            if (crit.getCriteriaName()
                    .equals(CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE))) {
                if (crit.getOperator().equals(Operator.GREATER)) {
                    critOk = zValue > (Double) crit.getValue();
                } else if (crit.getOperator().equals(Operator.GREATER_EQUAL)) {
                    critOk = zValue >= (Double) crit.getValue();
                } else if (crit.getOperator().equals(Operator.LESS)) {
                    critOk = zValue < (Double) crit.getValue();
                } else if (crit.getOperator().equals(Operator.LESS_EQUAL)) {
                    critOk = zValue <= (Double) crit.getValue();
                } else if (crit.getOperator().equals(Operator.EQUAL)) {
                    critOk = zValue.equals((Double) crit.getValue());
                }
            }
            if (!critOk) {
                break;
            }
        }
        return critOk;
    }

    /**
     * A NaN dB means no bound yet and returns dA; a NaN dA fails the comparison and keeps dB, so
     * NaN never replaces an existing bound.
     */
    private double getMinDouble(double dA, double dB) {
        if (Double.isNaN(dB)) {
            return dA;
        } else if (dA < dB) {
            return dA;
        } else {
            return dB;
        }
    }

    /**
     * Mirrors getMinDouble: NaN in dB yields dA, and a NaN dA leaves dB unchanged.
     */
    private double getMaxDouble(double dA, double dB) {
        if (Double.isNaN(dB)) {
            return dA;
        } else if (dA > dB) {
            return dA;
        } else {
            return dB;
        }
    }

    /**
     * Builds an empty record whose metadata names hold "<shortName>.quality_flag" only when a QC
     * variable is cached for that name; the unit comes from the parameter configuration and the
     * caller sets the measures.
     */
    public RecordVO createRecord(String shortName) {
        RecordVO record = new RecordVO();
        RecordMetadataVO recordMetadataVO = new RecordMetadataVO();
        List<String> metadataNames = new ArrayList<String>();
        Variable associatedQc = listVarPheno_qc.get(shortName);
        if (associatedQc != null) {
            // there is only one metadata
            metadataNames
                    .add(shortName + "." + CodeVO.recordMetadata.quality_flag);
        }
        recordMetadataVO.setMetadataNames(metadataNames);
        recordMetadataVO.setUnitsOfMeasure(coraCacheManager.getParametersConfig()
                .getParameterFromShortName(shortName).getUnit());
        record.setRecordMetadataVO(recordMetadataVO);
        return record;
    }

    // retrieve netcdf value: a (possibly) naive implementation
    private double getnetCDFValue(String netcdfFilename, Variable var,
            int[] origin2D, int[] shapeZ)
            throws StorageUnitSessionException {
        // The value is read as a 1x1 array and its string form is compared with the _FillValue
        // string, so a match gives NaN and anything else is parsed as a double.
        double value;
        try {
            // A variable without _FillValue, a failed read or an unparsable value all land in the
            // catch below and become StorageUnitSessionException, which aborts the whole feature.
            String fillValue = var.findAttribute("_FillValue")
                    .getValue(0).toString();
            if ((var.read(origin2D, shapeZ).toString()).trim().equals(fillValue.trim())) {
                value = Double.NaN;
            } else {
                value = Double.parseDouble(var.read(origin2D, shapeZ).toString());
            }
        } catch (Exception e1) {
            logger.error(e1.getMessage());
            logger.error("error while reading data for variable " + var.getFullName()
                    + " in file " + netcdfFilename);
            if (logger.isDebugEnabled()) {
                logger.debug(var);
                logger.debug("origin: [" + origin2D[0] + ":"
                        + origin2D[1] + "]");
                logger.debug("shape: [" + shapeZ[0] + ":"
                        + shapeZ[1] + "]");
            }
            // The origin and shape logged at debug level point to the exact cell that failed, such
            // as a profile row beyond the file's dimension.
            throw new StorageUnitSessionException(
                    "error while reading data for variable " + var.getFullName());
        }
        return value;
    }

    /**
     * Replaces each cached variable with a fresh lookup by name in the given file, keeping the old
     * handle when the name is not found; QC variables are looked up by the full name of the cached
     * handle.
     */
    private void reloadVariables(NetcdfFile netcdfFile, String zShortName) {
        for (String shortName : listVarPheno.keySet()) {
            Variable var = netcdfFile.findVariable(shortName);
            if (var != null) {
                listVarPheno.put(shortName, var);
            } else if (shortName.equals(CodeVO.spatioTempCode.z)) {
                // PRES and DEPH are mutually exclusive
                // DEPH has been requested but does not exist in the
                // file, PRES is used instead
                var = netcdfFile.findVariable(zShortName);
                if (var != null) {
                    listVarPheno.put(zShortName, var);
                }
            }
        }
        // Keys only gain new values here, so the key sets built by loadPhenomenons stay the same
        // across calls.
        for (String shortName : listVarPheno_qc.keySet()) {
            Variable var = netcdfFile
                    .findVariable(listVarPheno_qc.get(shortName).getFullName());
            if (var != null) {
                listVarPheno_qc.put(shortName, var);
            } else if (shortName.equals(CodeVO.spatioTempCode.z)) {
                // PRES and DEPH are mutually exclusive
                // DEPH has been requested but does not exist in the
                // file, PRES is used instead
                var = netcdfFile.findVariable(zShortName + "_QC");
                if (var != null) {
                    listVarPheno.put(zShortName + "_QC", var);
                }
            }
        }
    }

    // Light Feature description (no measure value inside)
    public OceanotronProfileFeatureVO setLightFeature(Map<String, Object> dbFeature,
            List<String> selectedParametersCriteria) {
        // Builds a feature from the database row alone, with no netCDF read: id, platform code,
        // time, position, vertical CRS and an empty record map that setRecordFeature fills later.
        OceanotronProfileFeatureVO profileFeatureVO;
        // set metadata
        profileFeatureVO = new OceanotronProfileFeatureVO();

        // set common feature metadata
        profileFeatureVO.setId(dbFeature.get("ID").toString());
        // PLATFORMCODE, ID, T and ZREF must all be present; a null for any of them throws on
        // toString or in the DateTime constructor.
        profileFeatureVO.setPlatformCode(dbFeature.get("PLATFORMCODE").toString());
        profileFeatureVO.setTime(new DateTime(dbFeature.get("T")));
        profileFeatureVO.setName("");
        profileFeatureVO.setDescription("");
        profileFeatureVO.setValueClass(OceanotronProfileFeatureVO.class);
        // X and Y are cast to Double, so the row must hold them as Double values.
        LonLatPosition location = new LonLatPositionImpl((Double) (dbFeature.get("X")),
                (Double) (dbFeature.get("Y")));
        profileFeatureVO.setLocation((DirectPosition) location);

        DefaultVerticalCRS verticalCRS;
        // Only an exact "DEPH" gives the depth CRS; any other ZREF, including PRES, gives the
        // pressure CRS.
        if ("DEPH".equals(dbFeature.get("ZREF").toString())) {
            verticalCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();
        } else {
            verticalCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_PRES();
        }
        profileFeatureVO.setZCoordinateReferenceSystem(verticalCRS);
        // set z.valid_min and z.valid_max in feature optional metadata
        Map<String, String> optionalMetadata = new HashMap<String, String>();
        // z.valid_min takes the row's ZMAX and z.valid_max is fixed at "0"; updateZrange reads
        // these keys only after setRecordFeature has stored measured bounds.
        optionalMetadata.put("z.valid_min", dbFeature.get("ZMAX").toString());
        optionalMetadata.put("z.valid_max", "0");
        profileFeatureVO.putAllToOptionalMetadataMap(optionalMetadata);

        // create record links (without values):
        Map<String, RecordVO> featureRecordVOs = new HashMap<String, RecordVO>();
        // create record
        // The record is created only if a measure is linked to it

        profileFeatureVO.setRecordVOs(featureRecordVOs);
        return profileFeatureVO;
    }

    private Map<String, ParameterRangeVO> updatesubsettedDataSetMetadataOceanicRanges(AbstractFeature feature,
            Map<String, ParameterRangeVO> oceanicParameterRanges) {
        // The copy is shallow, so a range already in the incoming map is copied before it is
        // widened below, and the ranges held by subsettedDataSetMetadata change only when tmp
        // replaces them.
        HashMap<String, ParameterRangeVO> tmp = new HashMap<String, ParameterRangeVO>(
                oceanicParameterRanges);

        // Each phenomenon of the feature gets a range: a new one from its record's min and max, or
        // a copy of the stored range widened when Comparator reports the record's bound as beyond
        // it.
        for (String standardName : feature.getPhenomenonsAsMap().keySet()) {
            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
            RecordVO oceanicRecord = feature.getMeasures(standardName);
            if (oceanicRange == null) {

                oceanicRange = new ParameterRangeVO();
                oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
            } else {
                // Copying the stored range keeps the instance inside subsettedDataSetMetadata
                // unchanged until getFeature installs the returned map.
                ParameterRangeVO sharedRange = oceanicRange;
                oceanicRange = new ParameterRangeVO();
                oceanicRange.setMinValue(sharedRange.getMinValue());
                oceanicRange.setMaxValue(sharedRange.getMaxValue());
                if (Comparator.isMin(Comparator.minValue(oceanicRecord),
                        oceanicRange.getMinValue())) {
                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                }
                if (Comparator.isMax(Comparator.maxValue(oceanicRecord),
                        oceanicRange.getMaxValue())) {
                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
                }
            }
            tmp.put(standardName, oceanicRange);
        }

        return tmp;
    }

    /**
     * The first accepted feature sets the dataset's phenomena; later features are merged into the
     * existing CompositePhenomenon. Any exception is logged and swallowed, so a failed merge still
     * lets the feature be counted.
     */
    private void updatesubsettedDataSetMetadataPhenomenons(OceanotronProfileFeatureVO feature) {
        Map<String, Phenomenon> currentPhenoMap = subsettedDataSetMetadata
                .getPhenomenonsAsMap();
        Map<String, Phenomenon> featurePhenoMap = feature.getPhenomenonsAsMap();

        try {
            if (currentPhenoMap == null || currentPhenoMap.isEmpty()) {
                // initial Pheno values in cache
                subsettedDataSetMetadata
                        .setPhenomenons(new CompositePhenomenon(feature.getPhenomenonsAsMap()));
            } else {
                CompositePhenomenon cPheno = (CompositePhenomenon) subsettedDataSetMetadata
                        .getPhenomenons();
                cPheno.addPhenomenons(featurePhenoMap);
            }
        } catch (Exception e) {
            logger.error("error while updating subsettedDataSetMetadata Phenomenons");
        }
    }

    /**
     * Called only for accepted features, and it must run before getFeature stores the new oceanic
     * ranges.
     */
    private void updateSubsettedMetadata(OceanotronProfileFeatureVO feature,
            boolean isNetcdfNeeded) throws Exception {
        // update number of features in subsettedDataSetMetadata
        // (feature is not empty, otherwise function should not be called)
        int currentNbOfFeatures = subsettedDataSetMetadata.getNumberOfFeatures() + 1;
        subsettedDataSetMetadata.setNumberOfFeatures(currentNbOfFeatures);
        subsettedDataSetMetadata.setNumberOfFeaturesInPage(currentNbOfFeatures);

        // Only the first accepted feature sets the page's first id; Integer.valueOf throws for a
        // non-numeric id.
        if (subsettedDataSetMetadata.getFirstFeaturetIdInPage() == null) {
            // if first feature ID is not set
            subsettedDataSetMetadata.setFirstFeaturetIdInPage(Integer.valueOf(feature.getId()));
        }

        // Get (if present) all optional metadata names inside subsettedDataSetMetadata
        // For each optional metadata name of current feature, put it in subsettedDataSetMetadata if it is
        // a new one.
        Map<String, Object> optionalMetadataMap = subsettedDataSetMetadata.getOptionalMetadataMap();
        // The first feature to supply a name fixes its value; later features never overwrite it,
        // so dataset-level z.valid_min comes from the first feature that set it.
        for (String name : feature.getOptionalMetadataMap().keySet()) {
            if (!optionalMetadataMap.containsKey(name)) {
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }

        // update Phenomenon inside (subsettedMetadata)
        updatesubsettedDataSetMetadataPhenomenons(feature);

        updateSpatioTemporalParameterRanges(feature, isNetcdfNeeded);
    }

    /**
     * Longitude, latitude and time are widened for every profile feature; Z only when netCDF data
     * was read, since otherwise the feature's z values are the row's ZMAX and 0.
     */
    private void updateSpatioTemporalParameterRanges(AbstractFeature feature,
            boolean isNetcdfNeeded) throws Exception {
        double featureLon;
        double featureLat;

        if (feature instanceof OceanotronProfileFeatureVO) {
            // The location is cast to LonLatPositionImpl, which holds for features built by
            // setLightFeature.
            featureLon = ((LonLatPositionImpl) ((OceanotronProfileFeatureVO) feature).getLocation())
                    .getLongitude();
            featureLat = ((LonLatPositionImpl) ((OceanotronProfileFeatureVO) feature).getLocation())
                    .getLatitude();
            updateLonLatRanges(featureLon, featureLat);
        }

        if (feature instanceof OceanotronProfileFeatureVO && isNetcdfNeeded) {
            updateZrange(feature.getOptionalMetadataMap().get("z.valid_min"),
                    feature.getOptionalMetadataMap().get("z.valid_max"));
        }

        if (feature instanceof OceanotronProfileFeatureVO) {
            updateTimeRange(((OceanotronProfileFeatureVO) feature).getTime(),
                    ((OceanotronProfileFeatureVO) feature).getTime());
        }
    }

    /**
     * Widens the stored Z range in place with the feature's bounds; a null min skips the update.
     * Here the bounds are the String values stored by setRecordFeature. Any error, including a
     * missing Z range entry, is logged and rethrown, so getFeature fails.
     */
    private void updateZrange(Object featureZMin, Object featureZMax) throws Exception {
        // update Z range in subsettedDataSetMetadata if feature was created
        // using netcdf data

        if (featureZMin != null) {

            ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata
                    .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);

            try {
                if (Comparator.isMin(featureZMin, spatioTemporalRange.getMinValue())) {
                    spatioTemporalRange.setMinValue(featureZMin);
                }
                if (Comparator.isMax(featureZMax, spatioTemporalRange.getMaxValue())) {
                    spatioTemporalRange.setMaxValue(featureZMax);
                }
            } catch (Exception e) {
                logger.error("depth error ");
                throw e;
            }
        }

    }

    /**
     * Widens the stored time range in place; a profile contributes one instant as both min and
     * max, and the placeholder date leaves the range untouched. Errors are logged and rethrown.
     */
    private void updateTimeRange(DateTime featureTimeMin, DateTime featureTimeMax) throws Exception {
        ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata
                .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);

        try {
            // CAUTION : discard the 9999-01-01 placeholder date
            if (featureTimeMin.getMillis() != 253370764800000L) {
                if (Comparator.isMinDate(featureTimeMin, (DateTime) spatioTemporalRange.getMinValue())) {
                    spatioTemporalRange.setMinValue(featureTimeMin);
                }
                if (Comparator.isMaxDate(featureTimeMax, (DateTime) spatioTemporalRange.getMaxValue())) {
                    spatioTemporalRange.setMaxValue(featureTimeMax);
                }
            }
        } catch (Exception e) {
            logger.error("time error ");
            throw e;
        }
    }

    /**
     * Widens the X range with the longitude and then the Y range with the latitude, each changed
     * in place; an error on either axis is logged with that axis and rethrown, and an error on X
     * leaves Y unchanged.
     */
    private void updateLonLatRanges(double featureLon, double featureLat) throws Exception {
        ParameterRangeVO spatioTemporalRange = subsettedDataSetMetadata
                .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);

        try {
            if (Comparator.isMin(featureLon, spatioTemporalRange.getMinValue())) {
                spatioTemporalRange.setMinValue(featureLon);
            }
            if (Comparator.isMax(featureLon, spatioTemporalRange.getMaxValue())) {
                spatioTemporalRange.setMaxValue(featureLon);
            }
        } catch (Exception e) {
            logger.error("longitude error ");
            throw e;
        }

        spatioTemporalRange = subsettedDataSetMetadata.getSpatioTemporalParameterRanges()
                .get(SpatioTemporalAxisNames.Y);

        try {
            if (Comparator.isMin(featureLat, spatioTemporalRange.getMinValue())) {
                spatioTemporalRange.setMinValue(featureLat);
            }
            if (Comparator.isMax(featureLat, spatioTemporalRange.getMaxValue())) {
                spatioTemporalRange.setMaxValue(featureLat);
            }
        } catch (Exception e) {
            logger.error("latitude error ");
            throw e;
        }
    }

    /* Getters and Setters */

    public String getNetcdfFileName() {
        return netcdfFileName;
    }

}
