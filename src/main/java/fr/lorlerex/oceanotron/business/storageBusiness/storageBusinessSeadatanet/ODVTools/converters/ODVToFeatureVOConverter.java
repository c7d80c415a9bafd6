/*
 * Builds feature value objects from stations of an ODV collection, filtered by a query.
 * init(QueryVO) must run before getFeature, because it records the selected parameters, groups
 * value criteria by short name and decides whether records or station metadata are needed.
 * getFeature checks the phenomenon-list criterion, creates the subclass's feature, sets its id,
 * and reads the station at most once. It reads only if records or metadata are required.
 * Subclasses fill records by calling processFeatureLevelPhenomenons and then
 * fillFeatureLevelPhenomenons for each sample, and values whose QC flag is not disseminated become
 * NaN. A single ODVStation object is shared by every call on this converter.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.converters;

import de.selnerix.odv.ODV;
import de.selnerix.odv.ODVStation;
import de.selnerix.odv.ODVVariable;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers.ODVCollectionReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetException;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ODVToFeatureVOConverter {

    protected static Log logger = LogFactory.getLog(ODVToFeatureVOConverter.class);

    protected ODVCollectionReader reader;

    protected List<Integer> compliantLevelList;

    protected List<String> selectedShortParams;

    /**
     * Maps a criterion short name to every criteria set with that name, in query order, and is
     * rebuilt by init.
     */
    protected HashMap<String, List<CriteriaSetVO>> valueMeasuresParams;

    protected List<CriteriaSetVO> spatioTemporalCriteria;

    protected boolean isStationMetadataNeeded;

    protected boolean isStationRecordsNeeded;

    /**
     * QC values whose measures are kept, for example "1,2,NaN" gives [1.0, 2.0, NaN]; contains
     * works for NaN because Double.equals treats NaN as equal to itself.
     */
    protected ArrayList<Double> allowedQc;

    /**
     * Created lazily by getStation and then reused, so each readStation call overwrites the data
     * of the previously read station.
     */
    private ODVStation station;

    public boolean isStationRecordsNeeded() {
        return isStationRecordsNeeded;
    }

    /**
     * The disseminated flags string is split on commas, and each token other than "NaN" (any case)
     * must parse as a double or construction fails with NumberFormatException.
     */
    public ODVToFeatureVOConverter(ODVCollectionReader reader) {
        this.reader = reader;

        allowedQc = new ArrayList<Double>();

        String disseminatedQcFlags = reader.getDisseminatedQcFlags();

        String[] qcflags = disseminatedQcFlags.split(",");
        for (String disseminatedQc : qcflags)
            if (disseminatedQc.equalsIgnoreCase("NaN")) {
                allowedQc.add(Double.NaN);
            } else {
                allowedQc.add(Double.parseDouble(disseminatedQc));
            }
    }

    /**
     * Returns null when the phenomenon-list criterion rejects the collection's variables; a null
     * from processFeature also skips the metadata step.
     */
    public AbstractFeature getFeature(int stationId) throws SeadatanetException {

        Set<String> featurePhenomenons = reader.getOceanicVars().keySet();
        if (!checkFeatureListParamCompliant(featurePhenomenons)) {
            return null;
        }

        AbstractFeature feature = getFeatureType();
        ODVStation station = getStation(stationId);
        feature = fillLightMetadata(stationId, feature);
        if (isStationRecordsNeeded) {
            // Station data must be loaded before processFeature reads values from it.
            readStation(stationId, station);
            List<CriteriaSetVO> crit = getFeatureCriteria();
            feature = processFeature(station, feature, crit);
        }
        if (feature != null && isStationMetadataNeeded) {
            // Reads here only when the records branch did not already load this station, avoiding
            // a second read.
            if (!isStationRecordsNeeded) {
                readStation(stationId, station);
            }

            // Joins the phenomenon names already present on the feature with commas.
            feature.addToOptionalMetadataMap("feature.phenomenon_list", (CollectionUtil.listToString(feature.getPhenomenonsAsMap().keySet(), ",")));

            feature = fillStationMetadata(station, feature);
        }
        return feature;
    }

    /**
     * Only the first criteria set stored under "phenomenon_list" is evaluated; when no such
     * criterion exists the result is true, so an unconstrained query accepts every collection.
     */
    private boolean checkFeatureListParamCompliant(Set<String> featurePhenomenons) {

        boolean isCompliantListParam = false;
        boolean hasListParamCriteria = false;
        // Yields "phenomenon_list", the short form under which init stores the criterion.
        String key = "feature.phenomenon_list".substring("feature.".length());
        List<CriteriaSetVO> valueMeasuresParamsListCriterias = valueMeasuresParams.get(key);
        if (valueMeasuresParamsListCriterias != null) {
            hasListParamCriteria = true;
            CriteriaSetVO listParamCriteria = valueMeasuresParamsListCriterias.get(0);
            if (CriteriaParser.multiEvaluateContains(featurePhenomenons, listParamCriteria)) {
                isCompliantListParam = true;
            }
        }
        isCompliantListParam = isCompliantListParam | !hasListParamCriteria;

        return isCompliantListParam;
    }

    /**
     * Supplies the empty feature instance of the concrete type for one station.
     */
    protected abstract AbstractFeature getFeatureType();

    protected abstract List<CriteriaSetVO> getFeatureCriteria();

    /**
     * Fills the feature's records from the loaded station using the criteria from
     * getFeatureCriteria, and may return null.
     */
    protected abstract AbstractFeature processFeature(ODVStation station, AbstractFeature feature,
            List<CriteriaSetVO> criteria) throws SeadatanetException;

    /**
     * Handles one sample index smpl for every selected variable. On the first sight of a variable
     * it creates its Phenomenon, caches its QC string and prepares empty record and measure
     * holders. It returns true only when at least one variable was selected and allNan was true on
     * entry and every selected value ended as NaN.
     */
    protected boolean processFeatureLevelPhenomenons(ODVStation station,
            Map<String, Phenomenon> phenomenonsMap, Map<String, String> qFlags,
            Map<String, RecordVO> phenomenonsRecordVOs,
            Map<String, List<MeasureVO>> phenomenonsMeasureVOs, int smpl, boolean allNan,
            Map<String, MeasureVO> phenomenonsLevelMeasureVOs, Set<String> oceanicVars) {
        boolean allNanChecked = false;
        for (String varName : oceanicVars) {
            // An empty selection means all variables; a variable is also selected when only its
            // quality flag was requested.
            if (selectedShortParams.isEmpty() || selectedShortParams.contains(varName)
                    || selectedShortParams.contains(varName + "."
                            + CodeVO.recordMetadata.quality_flag)) {
                allNanChecked = true;
                ODVVariable var = reader.getOceanicVars().get(varName);
                if (phenomenonsMap.get(varName) == null) {
                    Phenomenon pheno = new Phenomenon();
                    pheno.setStandardName(varName);
                    pheno.setShortName(varName);
                    pheno.setDescription(varName);
                    phenomenonsMap.put(varName, pheno);
                    qFlags.put(varName, station.qfData(var));

                    phenomenonsRecordVOs.put(varName, new RecordVO());
                    phenomenonsMeasureVOs.put(varName, new ArrayList<MeasureVO>());
                }
                double value = station.value(var, smpl);
                char qc = 0;

                String myQflags = qFlags.get(varName);
                // A missing value takes the variable's missing QC flag and becomes NaN.
                if (value != ODV.getMissDOUBLE()) {
                    if (myQflags != null) {
                        // The QC string holds one character per sample; Character.digit maps '3'
                        // to 3, and a non-digit gives -1, which is kept only if "-1" was
                        // disseminated.
                        qc = myQflags.charAt(smpl);
                        // Checking for the valid Qc as per Qc filter
                        Double dqc = new Double(Character.digit(qc, 10));

                        if (!allowedQc.contains(dqc)) {
                            value = Double.NaN;
                        }
                    }
                } else {
                    qc = var.missQfVal();
                    value = Double.NaN;
                }
                Double dvalue = new Double(value);
                // Double.equals is used because value == Double.NaN would always be false.
                if (!dvalue.equals(Double.NaN)) {
                    allNan = false;
                }

                ArrayList<Object> metadataValues = new ArrayList<Object>();
                metadataValues.add(qc);
                // Holds only the current level; the previous level's entry for this variable is
                // replaced.
                phenomenonsLevelMeasureVOs.put(varName, new MeasureVO(value, metadataValues,
                        phenomenonsRecordVOs.get(varName)));
            }
        }
        return allNan && allNanChecked;
    }

    /**
     * Appends the level measures stored by processFeatureLevelPhenomenons to each variable's list.
     * It must use the same selection and variable set as that call, since the holders it reads are
     * created there.
     */
    protected void fillFeatureLevelPhenomenons(Map<String, RecordVO> phenomenonsRecordVOs,
            Map<String, List<MeasureVO>> phenomenonsMeasureVOs,
            Map<String, MeasureVO> phenomenonsLevelMeasureVOs, Set<String> oceanicVars) {
        for (String varName : oceanicVars) {
            if (selectedShortParams.isEmpty() || selectedShortParams.contains(varName)
                    || selectedShortParams.contains(varName + "."
                            + CodeVO.recordMetadata.quality_flag)) {
                List<MeasureVO> measureVOs = phenomenonsMeasureVOs.get(varName);
                measureVOs.add(phenomenonsLevelMeasureVOs.get(varName));
                phenomenonsMeasureVOs.put(varName, measureVOs);

                RecordVO recordVO = phenomenonsRecordVOs.get(varName);
                // Record metadata, the unit plus the quality-flag name, is built once per variable
                // on its first level.
                if (recordVO.getRecordMetadataVO() == null) {
                    ArrayList<String> standardMetadatasNameList = new ArrayList<String>();
                    standardMetadatasNameList.add(varName + "."
                            + CodeVO.recordMetadata.quality_flag);
                    RecordMetadataVO recordMetadataVO = new RecordMetadataVO(reader
                            .getVarUnit(reader.getOceanicVars().get(varName)),
                            standardMetadatasNameList);
                    recordVO.setRecordMetadataVO(recordMetadataVO);
                }
                recordVO.setMeasureVOs(measureVOs);

                phenomenonsRecordVOs.put(varName, recordVO);
            }
        }
    }

    protected AbstractFeature fillLightMetadata(int stationId, AbstractFeature feature)
            throws SeadatanetException {
        // The id is the station index in decimal, for example 42 gives "42".
        feature.setId(String.valueOf(stationId));
        return feature;
    }

    protected AbstractFeature fillStationMetadata(ODVStation station, AbstractFeature feature)
            throws SeadatanetException {
        // Of the extended metadata variables, only LOCAL_CDI_ID sets the name and only
        // Platform_type sets the platform code, both decoded as Latin-1.
        for (String varName : reader.getExtendedMetaVarListMap().keySet()) {
            ODVVariable var = reader.getExtendedMetaVarListMap().get(varName);
            if (varName.equals("LOCAL_CDI_ID")) {
                feature.setName((station.metaStringValue(var)).toLatin1().data());
            }

            if (varName.equals("Platform_type")) {
                feature.setPlatformCode((station.metaStringValue(var)).toLatin1().data());
            }
        }

        return feature;
    }

    protected ODVStation getStation(int stationId) throws SeadatanetException {
        // stationId is only logged here; which station is loaded is decided later by readStation.
        logger.debug("new ODVStation " + stationId);
        if (station == null) {
            station = new ODVStation(reader.getCollection());
        }
        return station;
    }

    /**
     * Fails with SeadatanetException both when readData throws and when it returns a status other
     * than NoErr; in the first case only the original message is logged.
     */
    protected ODV.Status readStation(int stationId, ODVStation station) throws SeadatanetException {

        ODV.Status stationStatus = null;
        try {
            stationStatus = station.readData(stationId);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new SeadatanetException("error reading station " + stationId);
        }
        if (stationStatus != ODV.Status.NoErr) {
            logger.error("error on read station " + stationId + " data - status = "
                    + ODV.Status.swigToEnum(stationStatus.swigValue()));
            throw new SeadatanetException("error reading station " + stationId);
        }
        return stationStatus;
    }

    /**
     * Resets all query state, so a converter can be reused for another query.
     */
    public void init(QueryVO simpleQuery) {
        isStationMetadataNeeded = false;
        spatioTemporalCriteria = simpleQuery.getSpatiotemporalCriteria();
        selectedShortParams = new ArrayList<String>();
        valueMeasuresParams = new HashMap<String, List<CriteriaSetVO>>();
        isStationRecordsNeeded = false;

        for (String param : simpleQuery.getSelectedParametersCriteria()) {
            selectedShortParams.add(CodeVO.getCriteriaShortName(param));
            // Any record-type parameter makes getFeature read station data and call
            // processFeature.
            if (CodeVO.isRecordType(param)) {
                isStationRecordsNeeded = true;
            }
            // Feature core attributes other than the id, and other than spatio-temporal ones the
            // collection already provides, require reading station metadata.
            if (CodeVO.isFeatureCoreAttributeType(param) && !param.equals("feature.id")
                    && !isSpatioTemporalParameterInCollection(param)) {
                isStationMetadataNeeded = true;
            }
        }
        for (CriteriaSetVO crit : simpleQuery.getValuesMeasuresCriteria()) {
            // Criteria are grouped by short name so several sets on one parameter are all kept.
            if (!valueMeasuresParams.containsKey(CodeVO.getCriteriaShortName(crit.getCriteriaName()))) {
                valueMeasuresParams.put(CodeVO.getCriteriaShortName(crit.getCriteriaName()),
                        new ArrayList<CriteriaSetVO>());
            }
            valueMeasuresParams.get(CodeVO.getCriteriaShortName(crit.getCriteriaName())).add(crit);
        }

    }

    /**
     * Tells whether a spatio-temporal parameter is available at collection level, so init need not
     * request station metadata for it.
     */
    protected abstract boolean isSpatioTemporalParameterInCollection(String param);
}
