/*
 * Serves trajectory features from MyOcean NetCDF files for one dataset, on top of the MyOcean
 * session base class. A query first goes through handleInitQuery. It keeps only the index entries
 * whose stored min/max envelopes can meet the criteria, and it prepares the subset metadata. Later
 * per-feature calls read values level by level from an open OceanSiteNetCDFUtilities, drop levels
 * that hold fill values or fail the criteria, and assemble location, depth, time and phenomenon
 * records. finalizeFeatureWithRecords writes valid_min/valid_max strings into a feature's optional
 * metadata when range calculation is on, and updateSubsettedMetadata parses those same strings to
 * widen the collection's ranges, CRSs and phenomena. The storage unit is shared through suRack
 * under the DATASET_ID parameter, and reload replaces it there.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache.MyOceanNetCDFToTrajectoryStorageUnit;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.TrajectoryIndexEntity;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.SpatioTemporalCriteriaParser;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.opengis.referencing.crs.SingleCRS;


/**
 * Implements the trajectory hooks of the session base class. The hooks cast FeatureIndexEntity
 * arguments to TrajectoryIndexEntity and features to OceanotronTrajectoryFeatureVO, so an index or
 * feature of another type fails with ClassCastException.
 */
public class MyOceanNetCDFToTrajectorySession extends MyOceanStorageUnitSession implements MyOceanNetCDFToTrajectory
{

    private static final long serialVersionUID = 1L;

    public MyOceanNetCDFToTrajectorySession() {
        super(1);
    }

    private static Log logger = LogFactory.getLog(MyOceanNetCDFToTrajectorySession.class);


    /**
     * Criteria name for the X axis under the trajectory feature type. The X, Y, Z and T names here
     * are matched against incoming criteria names throughout: with equals in handleInitQuery and
     * with equalsIgnoreCase in the per-level readers.
     */
    public static final String FEATURE_X_NAME = CodeVO.spatioTempCode.x
            .getCriteriaName(FeatureType.TRAJECTORY);

    public static final String FEATURE_Y_NAME = CodeVO.spatioTempCode.y
            .getCriteriaName(FeatureType.TRAJECTORY);

    public static final String FEATURE_Z_NAME = CodeVO.spatioTempCode.z
            .getCriteriaName(FeatureType.TRAJECTORY);

    public static final String FEATURE_T_NAME = CodeVO.spatioTempCode.t
            .getCriteriaName(FeatureType.TRAJECTORY);

    /**
     * Key of the configuration property that holds the phenomenon authority;
     * getPhenomenonAuthorityProperty hands it to the base class.
     */
    private static final String PHENOMENON_AUTHORITY_PROPERTY = "MyOceanNetCDFToTrajectory.phenomenonAuthority";

    /**
     * Scratch measure reused by getFeatureWithAttributes. Each new min or max entry reassigns it,
     * so its value between calls carries no meaning.
     */
    private MeasureVO measureVO;

    /**
     * Scratch position used while building the two-point location record; it is set back to null
     * once the record is stored.
     */
    private LonLatPosition location;

    /**
     * Scratch list for the record being built in getFeatureWithAttributes. It is replaced with a
     * fresh list before the depth and time records, so the location record keeps its own list.
     */
    private List<MeasureVO> measureVOsList;

    /**
     * Set through setValidRangesToBeCalculed and consumed by finalizeFeatureWithRecords. That
     * method computes the valid_min/valid_max metadata only while this is true, then clears it.
     */
    private boolean rangesToBeCalculed = false;

    /**
     * Passes BusinessStorageException through unchanged and wraps any other Throwable, errors
     * included, in MyOceanNetCDFToTrajectoryException. The wrapping message names the interface
     * method and the cause.
     */
    @Override
    public QueryVO initQuery(QueryVO simpleQuery) throws BusinessStorageException
    {
        try {
            return this.handleInitQuery(simpleQuery);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToTrajectoryException(
                                                         "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToTrajectory.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
                                                                 + th, th);
        }
    }

    /**
     * Builds the list of candidate features for a query without opening any NetCDF file. Each base
     * index entry is tested against its stored envelope: x, y, z and t min and max, the platform
     * code and the phenomenon ranges. An entry is kept in featuresIndex only if every criterion
     * can be met by one end of its envelope. The query itself is returned unchanged; the result
     * lives in featuresIndex and in the subsetted metadata set at the end.
     */
    protected QueryVO handleInitQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery) throws Exception
    {
        logger.debug("handleInitQuery");

        // The storage unit is looked up by dataset id, and reload is what places it in the rack
        // under that id.
        myStorageUnit = suRack.get(getParameter("DATASET_ID"));

        // The four axis names are passed to getBaseIndexes together with the time name, which is
        // passed separately.
        String[] paramNames =
            new String[] {
                MyOceanNetCDFToTrajectorySession.FEATURE_X_NAME,
                MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME,
                MyOceanNetCDFToTrajectorySession.FEATURE_Z_NAME,
                MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME};

        // The base indexes come back typed as FeatureIndexEntity and are narrowed one by one in
        // the loop below.
        List<FeatureIndexEntity> baseIndexes = this.getBaseIndexes(simpleQuery, NetCDFFileType.MYOCEAN_TRAJECTORY, paramNames,
                                                                   MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME);

        // Rebuilt on every call, so a second query on the same session starts from an empty
        // candidate list instead of adding to the previous one.
        this.featuresIndex = new ArrayList<FeatureIndexEntity>();

        // Every entry is tested against the same session criteria lists, spatiotemporalCriteria
        // and valuesMeasuresCriteria.
        for (FeatureIndexEntity baseIndex : baseIndexes) {
            // The cast is needed because the envelope getters (x/y/z/t min and max, platform code,
            // phenomenon ranges) belong to TrajectoryIndexEntity.
            TrajectoryIndexEntity featureIndex = (TrajectoryIndexEntity) baseIndex;

            if (logger.isDebugEnabled()) {

                logger.debug("Pr\u00e9traitement de la feature " + featureIndex.getId());
            }

            // Starts true and is only ever set to false, so one failed test rejects the feature.
            boolean isFeatureCompliant = true;

            // Longitude is tested apart from the other criteria. A parser over all spatial,
            // temporal and value criteria evaluates xMin and xMax, and the feature is dropped only
            // when both ends fail. Example: a longitude criterion that excludes xMin but includes
            // xMax keeps the feature.
            List<CriteriaSetVO> lonCriteria = new ArrayList<CriteriaSetVO>(spatiotemporalCriteria);
            lonCriteria.addAll(valuesMeasuresCriteria);
            SpatioTemporalCriteriaParser lonCriteriaParser = new SpatioTemporalCriteriaParser(lonCriteria);
            boolean evaluateXMin = lonCriteriaParser.evaluate(featureIndex.getXMin());
            boolean evaluateXMax = lonCriteriaParser.evaluate(featureIndex.getXMax());
            if (!evaluateXMin && !evaluateXMax) {
                isFeatureCompliant = false;
            }

            // The same criteria once more, tested one by one; the loop stops at the first failure.
            List<CriteriaSetVO> criterias = new ArrayList<CriteriaSetVO>();
            criterias.addAll(spatiotemporalCriteria);
            criterias.addAll(valuesMeasuresCriteria);

            for (CriteriaSetVO criteria : criterias) {
                String criteriaName = criteria.getCriteriaName();

                // Stays null for criteria handled elsewhere or not recognised, which skips the
                // second evaluation block below. A non-null value, often just the NaN marker,
                // routes the criterion into that block.
                Object indexValue = null;

                // Y, T and record values are only flagged here with NaN; their envelope values are
                // read in the block below.
                if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME)) {
                    indexValue = Double.NaN;
                } else if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_X_NAME)) {
                } else if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_Z_NAME)) {
                    // Depth passes when either the minimum or the maximum depth of the envelope
                    // satisfies the criterion. Example: a criterion z greater than 100 with zMin
                    // 50 and zMax 200 fails on 50 and passes on 200, so the feature is kept.
                    if (!CriteriaParser.evaluate(featureIndex.getZMin(), criteria.getOperator(),
                                                 criteria.getValue())) {
                        if (!CriteriaParser.evaluate(featureIndex.getZMax(),
                                                     criteria.getOperator(), criteria.getValue())) {
                            isFeatureCompliant = false;
                        }
                    }
                } else if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME)) {
                    indexValue = Double.NaN;
                } else if (criteriaName.equals("feature.id")) {
                } else if (criteriaName.equals("feature.platform_number")) {
                    // The platform number criterion is compared directly with the code stored in
                    // the index, through the generic evaluation at the end of the block below.
                    indexValue = featureIndex.getPlatformCode();
                } else if (CodeVO.isRecordValueType(criteriaName)) {
                    // Record value criteria are resolved below against the phenomenon ranges
                    // stored in the index.
                    indexValue = Double.NaN;
                }

                if (indexValue != null) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Evaluation du crit\u00e8re " + criteriaName);
                    }
                    if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME)) {
                        // Latitude follows the same either-end rule as depth: the feature is
                        // rejected only when yMin and yMax both fail.
                        if (!CriteriaParser.evaluate(featureIndex.getYMin(), criteria.getOperator(),
                                                     criteria.getValue())) {
                            if (!CriteriaParser.evaluate(featureIndex.getYMax(),
                                                         criteria.getOperator(), criteria.getValue())) {
                                isFeatureCompliant = false;
                            }
                        }
                    } else if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME)) {
                        // Time bounds are converted to epoch milliseconds as doubles, so the
                        // criterion value is compared against a count of milliseconds.
                        Double timeMin = (double) featureIndex.getTMin().getMillis();
                        Double timeMax = (double) featureIndex.getTMax().getMillis();
                        if (!CriteriaParser.evaluate(timeMin, criteria.getOperator(),
                                                     criteria.getValue())) {
                            if (!CriteriaParser.evaluate(timeMax, criteria.getOperator(),
                                                         criteria.getValue())) {
                                isFeatureCompliant = false;
                            }
                        }
                    } else if (criteriaName.equals(MyOceanNetCDFToTrajectorySession.FEATURE_Z_NAME)) {
                        if (!CriteriaParser.evaluate(indexValue, criteria.getOperator(),
                                                     criteria.getValue())) {
                            isFeatureCompliant = false;
                        }
                    } else if (CodeVO.isRecordType(criteriaName)) {
                        // Phenomenon ranges are stored under the short name followed by MIN or
                        // MAX; for a short name TEMP the keys are TEMPMIN and TEMPMAX. If the
                        // phenomenon is absent from the index, these lookups give null, which is
                        // passed on to CriteriaParser as it is.
                        String shortName = CodeVO.getCriteriaShortName(criteriaName);
                        Double valueMin = featureIndex.getPhenoRanges().get(shortName + "MIN");
                        Double valueMax = featureIndex.getPhenoRanges().get(shortName + "MAX");

                        if (!CriteriaParser.evaluate(valueMin, criteria.getOperator(),
                                                     criteria.getValue())) {
                            if (!CriteriaParser.evaluate(valueMax, criteria.getOperator(),
                                                         criteria.getValue())) {
                                isFeatureCompliant = false;
                            }
                        }
                    } else if (!CriteriaParser.evaluate(indexValue, criteria.getOperator(),
                                                        criteria.getValue())) {
                        isFeatureCompliant = false;
                    }
                }

                // Checking stops at the first failing criterion, because the remaining ones cannot
                // bring the feature back.
                if (!isFeatureCompliant) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Le test ne passe pas, la feature est rejet\u00e9e");
                    }
                    break;
                }
            }

            if (isFeatureCompliant) {
                if (logger.isDebugEnabled()) {
                    logger.debug("La feature " + featureIndex.getId() + " reste dans la course !");
                }
                // Only features that pass the longitude test and every listed criterion reach
                // featuresIndex, the list this method produces.
                this.featuresIndex.add(featureIndex);
            }
        }

        // Subset metadata is initialised after filtering, from the storage unit, and stored on the
        // session. updateSubsettedMetadata later widens it feature by feature.
        SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = this.initSubsettedMetadata(myStorageUnit);

        this.setSubsettedMetadataResult(subsettedMetadataResult);

        return simpleQuery;
    }

    /**
     * Creates a fresh storage unit from the session parameters, initialises it and replaces
     * whatever unit the rack held for the same dataset id. firstLaunch is passed through to init.
     */
    public void reload(boolean firstLaunch) {
        myStorageUnit =
            new MyOceanNetCDFToTrajectoryStorageUnit(getParameter("DATASET_ID"), getParameters());
        // The unit is initialised before it is put in the rack, so lookups by handleInitQuery and
        // finalizeFeatureWithRecords find an initialised unit.
        myStorageUnit.init(firstLaunch);
        suRack.put(getParameter("DATASET_ID"), myStorageUnit);

    }

    /**
     * Same wrapping as initQuery: BusinessStorageException passes through, and anything else is
     * wrapped with the method name in the message.
     */
    @Override
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws BusinessStorageException
    {
        try {
            return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToTrajectoryException(
                                                         "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToTrajectory.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
                                                                 + th, th);
        }
    }

    /**
     * Fills the feature's descriptive attributes. The name is built from the platform code and
     * start time. Envelope records for location, depth and time come from the index when the
     * NetCDF file is not needed. A description and optional metadata are read from the file when
     * one is given. Location or time envelopes are also built for selected dataset range criteria.
     * All logging here goes through the logger parameter, which shadows the class logger.
     */
    public OceanotronTrajectoryFeatureVO getFeatureWithAttributes(OceanotronTrajectoryFeatureVO feature,
                                                                  OceanSiteNetCDFUtilities nc,
                                                                  TrajectoryIndexEntity featureIndex,
                                                                  List<String> selectedParametersCriteria,
                                                                  Log logger)
    {
        // Local flags, fresh on every call, so each envelope record is built at most once per
        // call, even when both the isNetcdfNeeded block and a dataset range criterion ask for it.
        boolean isLocationSet = false;
        boolean isZSet = false;
        boolean isTimeSet = false;
        if (logger.isDebugEnabled()) {
            logger.debug("selectedParametersCriteria : " + selectedParametersCriteria);
        }
        try {
            String name = featureIndex.getPlatformCode();

            // The pattern is a four-digit year, then two-digit month, day, hour, minute and second
            // with no separators: a 14-digit stamp. Platform code P1 gives a name of P1, an
            // underscore and those 14 digits.
            DateTimeFormatter dateFormatter =
                new DateTimeFormatterBuilder().appendYear(4, 4).appendMonthOfYear(2).appendDayOfMonth(2).appendHourOfDay(2).appendMinuteOfHour(2).appendSecondOfMinute(2)
                        .toFormatter();

            name = name + '_' + dateFormatter.print(featureIndex.getTMin());

            feature.setName(name);

        } catch (IllegalArgumentException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", "feature.name"));
            }
            // A missing variable gives a single-space name instead of failing; any other error
            // aborts the call with StorageUnitSessionException.
            feature.setName(" ");
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                                       "feature.name"), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("name : " + feature.getName());
        }
        // The shared recordMetadataVO carries an empty metadata name list, so the envelope records
        // built here have no per-measure metadata.
        measureVOsList = new ArrayList<MeasureVO>();
        List<String> standardMetadatasNameList = new ArrayList<String>();
        RecordMetadataVO recordMetadataVO = new RecordMetadataVO();
        recordMetadataVO.setMetadataNames(standardMetadatasNameList);
        // Without the file, the envelopes come from the index alone, each as a two-measure record
        // with the minimum first and the maximum second.
        if (!isNetcdfNeeded) {
            if (!isLocationSet) {
                this.measureVO = new MeasureVO();
                // The first location point pairs the two minima and the second pairs the two
                // maxima, each as a longitude, latitude position.
                this.location = new LonLatPositionImpl(featureIndex.getXMin(), featureIndex.getYMin());
                measureVO.setValue(this.location);
                measureVOsList.add(measureVO);
                measureVO = new MeasureVO();
                this.location = new LonLatPositionImpl(featureIndex.getXMax(), featureIndex.getYMax());
                measureVO.setValue(this.location);
                measureVOsList.add(measureVO);
                this.location = null;
                RecordVO record = new RecordVO();
                record.setMeasureVOs(measureVOsList);
                record.setRecordMetadataVO(recordMetadataVO);
                // The location record is attached before the flag is set, so a dataset range
                // criterion later in the call does not build it again.
                feature.setLocationValues(record);
                isLocationSet = true;
            }
            if (!isZSet) {
                measureVOsList = new ArrayList<MeasureVO>();
                RecordVO record = new RecordVO();
                Double zMinvalue = featureIndex.getZMin();
                Double zMaxvalue = featureIndex.getZMax();
                // A null depth bound becomes NUMERIC_FILL_VALUE, so the depth record always holds
                // two numeric measures.
                if (zMinvalue == null) {
                    zMinvalue = NUMERIC_FILL_VALUE;
                }
                if (zMaxvalue == null) {
                    zMaxvalue = NUMERIC_FILL_VALUE;
                }

                measureVO = new MeasureVO();
                measureVO.setValue(zMinvalue);
                measureVOsList.add(measureVO);

                measureVO = new MeasureVO();
                measureVO.setValue(zMaxvalue);
                measureVOsList.add(measureVO);

                record.setMeasureVOs(measureVOsList);
                record.setRecordMetadataVO(recordMetadataVO);
                feature.setZValues(record);
                isZSet = true;
            }
            if (!isTimeSet) {
                measureVOsList = new ArrayList<MeasureVO>();
                RecordVO record = new RecordVO();

                measureVO = new MeasureVO();
                measureVO.setValue(featureIndex.getTMin());
                measureVOsList.add(measureVO);
                measureVO = new MeasureVO();
                measureVO.setValue(featureIndex.getTMax());
                measureVOsList.add(measureVO);

                record.setMeasureVOs(measureVOsList);
                record.setRecordMetadataVO(recordMetadataVO);
                // The time record passes through removeMetadataDefaultValue; with the empty
                // metadata name list it comes back with nothing removed.
                feature.setTimeValues(removeMetadataDefaultValue(record));
                isTimeSet = true;
            }

        }

        // Description and file metadata need an open file. With nc null, the feature keeps
        // whatever description it already had.
        if (nc != null) {
            try {
                // The description reads "institution: " then the institution attribute, followed
                // by " source: " then the source attribute.
                String description =
                    "institution: " +
                            nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("institution"))
                                    .getStringValue();

                description += " source: " +
                        nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("source"))
                                .getStringValue();

                feature.setDescription(description);

            } catch (IllegalArgumentException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", "feature.description"));
                }
                // If either attribute is missing, the description is a single space; the partial
                // text is not kept.
                feature.setDescription(" ");
            } catch (Exception e) {
                throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                                           "feature.description"), e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("description : " + feature.getDescription());
            }
        }
        // Selected criteria add feature metadata read from the file, or location and time
        // envelopes when a dataset range criterion asks for them.
        for (String criteriaName : selectedParametersCriteria) {
            if (CodeVO.isFeatureMetadataAttributeType(criteriaName)) {
                // Optional metadata is keyed by the criterion's short name. A missing variable
                // stores a single space under that key instead of failing.
                String metaName = CodeVO.getCriteriaShortName(criteriaName);

                try {
                    if (nc != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("optionalMetadataMap : " + criteriaName + " pr\u00e9sent : " +
                                    nc.isParameterInFile(criteriaName));
                        }
                        // Only parameters present in the file are added; absent ones are skipped
                        // without a warning or placeholder.
                        if (nc.isParameterInFile(criteriaName)) {
                            String value = null;
                            // Whatever type the file returns, the value is stored as its toString
                            // text.
                            value = nc.getAttributOrVariableFromNetCDF(criteriaName).toString();
                            feature.addToOptionalMetadataMap(metaName, value);
                            if (logger.isDebugEnabled()) {
                                logger.debug("taille : " + feature.getOptionalMetadataMap().size());
                                logger.debug("metadonn\u00e9es optionnelles : " + metaName + " = " + value);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                    }
                    feature.getOptionalMetadataMap().put(metaName, " ");
                } catch (Exception e) {
                    throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                                               criteriaName), e);
                }
            } else if (criteriaName.startsWith("dataset.")) {
                // Either the x or the y dataset range name produces the combined longitude,
                // latitude envelope.
                if (criteriaName.equals(CodeVO.spatioTempCode.x.getDatasetRangeName()) ||
                        criteriaName.equals(CodeVO.spatioTempCode.y.getDatasetRangeName())) {

                    if (!isLocationSet) {
                        this.measureVO = new MeasureVO();
                        this.location = new LonLatPositionImpl(featureIndex.getXMin(), featureIndex.getYMin());
                        measureVO.setValue(this.location);
                        measureVOsList.add(measureVO);
                        measureVO = new MeasureVO();
                        this.location = new LonLatPositionImpl(featureIndex.getXMax(), featureIndex.getYMax());
                        measureVO.setValue(this.location);
                        measureVOsList.add(measureVO);
                        this.location = null;
                        RecordVO record = new RecordVO();
                        record.setMeasureVOs(measureVOsList);
                        record.setRecordMetadataVO(recordMetadataVO);
                        feature.setLocationValues(record);
                        isLocationSet = true;
                    }
                } else if (criteriaName.equals(CodeVO.spatioTempCode.t.getDatasetRangeName())) {
                    // The time envelope for the dataset time range is built from the index min and
                    // max, the same way as in the block above.
                    if (!isTimeSet) {
                        recordMetadataVO.setMetadataNames(standardMetadatasNameList);
                        measureVOsList = new ArrayList<MeasureVO>();
                        RecordVO record = new RecordVO();
                        record.setRecordMetadataVO(recordMetadataVO);
                        measureVO = new MeasureVO();
                        measureVO.setValue(featureIndex.getTMin());
                        measureVOsList.add(measureVO);
                        measureVO = new MeasureVO();
                        measureVO.setValue(featureIndex.getTMax());
                        measureVOsList.add(measureVO);
                        record.setMeasureVOs(measureVOsList);
                        record.setRecordMetadataVO(recordMetadataVO);
                        feature.setTimeValues(removeMetadataDefaultValue(record));
                    }
                }
            }
        }

        return feature;
    }

    /**
     * Reads one level of a trajectory into values, keyed by criterion name: position, time, depth
     * and record parameters. It returns true only when at least one record value parameter was
     * read and all of them were NaN. Example: temperature and salinity both NaN at the level give
     * true; one of them at 12.3 gives false; a selection with only position and time gives false,
     * because allNanTested stays false.
     */
    @Override
    protected boolean getFeatureWithRecordsMeasureValue(OceanSiteNetCDFUtilities nc,
                                                        FeatureIndexEntity featureIndex, Integer levelIndex,
                                                        List<String> selectedParametersCriteria,
                                                        HashMap<String, Object> values)
    {
        boolean allNan = true;
        boolean allNanTested = false;

        for (String criteriaName : selectedParametersCriteria) {
            Object netCDFValueObject = null;
            if (criteriaName.equalsIgnoreCase(FEATURE_Y_NAME) || criteriaName.equalsIgnoreCase(FEATURE_X_NAME)) {
                // Both coordinates are read for either axis name, so selecting X and Y stores an
                // equal position under both keys.
                Double latitude =
                    Double.parseDouble(getNumericValue(FEATURE_Y_NAME, levelIndex,
                                                       ((TrajectoryIndexEntity) featureIndex).getDepthIndex(), nc)
                            .toString());
                Double longitude =
                    Double.parseDouble(getNumericValue(FEATURE_X_NAME, levelIndex,
                                                       ((TrajectoryIndexEntity) featureIndex).getDepthIndex(), nc)
                            .toString());
                netCDFValueObject = new LonLatPositionImpl(longitude, latitude);
            }

            else if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)) {

                // Time read failures are handled in the helper: a missing variable yields a fixed
                // constant date, and other errors abort.
                netCDFValueObject =
                    getFeatureWithRecordsMeasureValueFeatureT(nc, featureIndex, levelIndex, criteriaName,
                                                              netCDFValueObject);

            } else if (criteriaName.equalsIgnoreCase(FEATURE_Z_NAME)) {
                // Depth read failures become NaN instead of failing the level.
                netCDFValueObject =
                    getFeatureWithRecordsMeasureValueFeatureZ(nc, featureIndex, levelIndex, criteriaName);

            }
            else if (CodeVO.isRecordValueType(criteriaName)) {

                allNanTested = true;
                // Record criteria are transcoded to the file's variable name through the storage
                // unit's records metadata map before reading.
                netCDFValueObject =
                    getNumericValue(Transcoder.transcodeToVariable(criteriaName,
                                                                   myStorageUnit.getRecordsMetadataMap()), levelIndex,
                                    ((TrajectoryIndexEntity) featureIndex).getDepthIndex(), nc);
                // The cast assumes getNumericValue returned a Double for record parameters; a
                // single non-NaN value is enough to clear allNan.
                if (!Double.isNaN((Double) netCDFValueObject)) {
                    allNan = false;
                }

            }

            // Null results are left out, so criteria that no branch handles leave no key in
            // values.
            if (netCDFValueObject != null) {
                values.put(criteriaName, netCDFValueObject);
            }
        }
        return allNan && allNanTested;
    }

    /**
     * Reads the depth at the given level and the index's depth index. Any exception, of any kind,
     * becomes NaN.
     */
    private Object getFeatureWithRecordsMeasureValueFeatureZ(OceanSiteNetCDFUtilities nc,
                                                             FeatureIndexEntity featureIndex, Integer levelIndex,
                                                             String criteriaName)
    {
        Object netCDFValueObject;
        try {
            netCDFValueObject =
                nc.get2DArrayValueFromNetCDFArray(criteriaName, levelIndex,
                                                  ((TrajectoryIndexEntity) featureIndex).getDepthIndex());
        } catch (Exception e) {
            netCDFValueObject = Double.NaN;
        }
        return netCDFValueObject;
    }

    /**
     * Returns the trajectory date at the level. The incoming netCDFValueObject is overwritten on
     * every path that returns normally.
     */
    private Object getFeatureWithRecordsMeasureValueFeatureT(OceanSiteNetCDFUtilities nc,
                                                             FeatureIndexEntity featureIndex, Integer levelIndex,
                                                             String criteriaName, Object netCDFValueObject)
    {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("FEATURE TIME : " + "time index : " + levelIndex + "/" + "index de profondeur : " +
                        ((TrajectoryIndexEntity) featureIndex).getDepthIndex() + "/" + "valeur : " +
                        nc.getTrajectoryDate(levelIndex, ((TrajectoryIndexEntity) featureIndex).getDepthIndex())
                                .toString());
            }
            netCDFValueObject =
                nc.getTrajectoryDate(levelIndex, ((TrajectoryIndexEntity) featureIndex).getDepthIndex());
        } catch (IllegalArgumentException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
            }
            // On a missing variable, the date becomes a fixed constant instant instead of failing,
            // so the level still gets a time value.
            netCDFValueObject = new DateTime(253370764800000L);
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                                       criteriaName), e);
        }
        return netCDFValueObject;
    }

    /**
     * Builds the metadata values for one measure, in the order of metadatasNameList. For position,
     * each metadata name is read as a variable directly. For other criteria, the short names of Z
     * and T inside each metadata name are first replaced by the file's own variable names, and the
     * result is transcoded through the records metadata map.
     */
    @Override
    protected List<Object> getFeatureWithRecordsMeasureMetadatas(OceanSiteNetCDFUtilities nc,
                                                                 FeatureIndexEntity featureIndex, Log logger,
                                                                 Integer levelIndex,
                                                                 ArrayList<String> metadatasNameList,
                                                                 String criteriaName)
    {
        List<Object> metadataValuesList = new ArrayList<Object>();
        if (criteriaName.equalsIgnoreCase(FEATURE_Y_NAME) || criteriaName.equalsIgnoreCase(FEATURE_X_NAME)) {
            for (String metadataName : metadatasNameList) {
                Object metadataValues =
                    getNumericValue(metadataName, levelIndex, ((TrajectoryIndexEntity) featureIndex).getDepthIndex(),
                                    nc);
                metadataValuesList.add(metadataValues);
            }
        } else {
            for (String metadataName : metadatasNameList) {
                // Both replacements run on each name, first for Z's short name and then for T's,
                // so a name that mentions both axes is rewritten for each.
                String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_Z_NAME);
                String standardName = CodeVO.getCriteriaShortName(FEATURE_Z_NAME);
                String metaName = CodeVO.replaceShortName(metadataName, standardName, variableName);
                variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_T_NAME);
                standardName = CodeVO.getCriteriaShortName(FEATURE_T_NAME);
                metaName = CodeVO.replaceShortName(metaName, standardName, variableName);
                Object metadataValue =
                    getNumericValue(Transcoder.transcodeToVariable(metaName, myStorageUnit.getRecordsMetadataMap()),
                                    levelIndex, ((TrajectoryIndexEntity) featureIndex).getDepthIndex(),
                                    nc);
                metadataValuesList.add(metadataValue);
            }
        }
        return metadataValuesList;
    }

    /**
     * Routes a finished record to the right slot of the feature: location, depth or time, or, for
     * any other criterion, a phenomenon keyed by its standard name. Location, time and phenomenon
     * records pass through removeMetadataDefaultValue; depth records are stored as they are.
     */
    @Override
    protected void getFeatureWithRecordsSpatioTemporalParameters(AbstractFeature feature,
                                                                 OceanSiteNetCDFUtilities nc, Log logger,
                                                                 Map<String, RecordVO> featureRecordVOs,
                                                                 String criteriaName, RecordVO recordVO)
    {

        if (criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME) ||
                criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_X_NAME)) {
            if (criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_Y_NAME) ||
                    criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_X_NAME)) {
                ((OceanotronTrajectoryFeatureVO) feature).setLocationValues(removeMetadataDefaultValue(recordVO));
            }
        } else if (criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_Z_NAME)) {
            ((OceanotronTrajectoryFeatureVO) feature).setZValues(recordVO);
        }
        else if (criteriaName.equalsIgnoreCase(MyOceanNetCDFToTrajectorySession.FEATURE_T_NAME)) {
            ((OceanotronTrajectoryFeatureVO) feature).setTimeValues(removeMetadataDefaultValue(recordVO));
        } else {
            // The phenomenon is created from the transcoded variable name, its record is stored
            // under its standard name, and it is merged into the feature's existing phenomenon by
            // PhenomenonHelper.
            Phenomenon phenomenon =
                createPhenomenon(Transcoder.transcodeToVariable(criteriaName, myStorageUnit.getRecordsMetadataMap()), nc);
            featureRecordVOs.put(phenomenon.getStandardName(), removeMetadataDefaultValue(recordVO));
            feature.setPhenomenon(PhenomenonHelper.updatePhenomenon(feature.getPhenomenon(), phenomenon));

            if (logger.isDebugEnabled()) {
                logger.debug(feature.getPhenomenon().getStandardName());
            }
        }
    }

    /**
     * Attaches the record map and the dataset CRSs to the feature. If range calculation is on, it
     * then stores the envelope of the feature's records as strings in the optional metadata.
     * updateSubsettedMetadata parses x, y, z and t valid_min/valid_max from that map, so it
     * depends on this step having run with the flag set.
     */
    @Override
    protected void finalizeFeatureWithRecords(AbstractFeature feature,
                                              Map<String, RecordVO> featureRecordVOs)
    {
        feature.setRecordVOs(featureRecordVOs);

        // The unit is looked up in the rack again, so the CRSs come from the unit currently
        // registered for the dataset id.
        myStorageUnit =
            (MyOceanNetCDFToTrajectoryStorageUnit) suRack.get(getParameter("DATASET_ID"));
        // The location CRS is taken from the X axis entry. A missing entry gives null, and a map
        // value of another CRS class fails the cast.
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap =
            myStorageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();
        ((OceanotronTrajectoryFeatureVO) feature).setZCoordinateReferenceSystem((DefaultVerticalCRS) spatioTemporalCRSMap.get(SpatioTemporalAxisNames.Z));
        ((OceanotronTrajectoryFeatureVO) feature).setTimeCoordinateReferenceSystem((DefaultTemporalCRS) spatioTemporalCRSMap.get(SpatioTemporalAxisNames.T));
        ((OceanotronTrajectoryFeatureVO) feature).setLocationCoordinateReferenceSystem((DefaultGeographicCRS) spatioTemporalCRSMap.get(SpatioTemporalAxisNames.X));

        if (rangesToBeCalculed) {
            RecordVO zValues = ((OceanotronTrajectoryFeatureVO) feature).getZValues();
            // Values are stored as text: depth and location bounds through String.valueOf, time
            // bounds as epoch milliseconds. A longitude minimum of -5.5 is stored as "-5.5".
            feature.addToOptionalMetadataMap("z.valid_min", String.valueOf(Comparator.minValue(zValues)));
            feature.addToOptionalMetadataMap("z.valid_max", String.valueOf(Comparator.maxValue(zValues)));
            RecordVO locValues = ((OceanotronTrajectoryFeatureVO) feature).getLocationValues();
            feature.addToOptionalMetadataMap("x.valid_min", String.valueOf(Comparator.minLonValue(locValues)));
            feature.addToOptionalMetadataMap("x.valid_max", String.valueOf(Comparator.maxLonValue(locValues)));
            feature.addToOptionalMetadataMap("y.valid_min", String.valueOf(Comparator.minLatValue(locValues)));
            feature.addToOptionalMetadataMap("y.valid_max", String.valueOf(Comparator.maxLatValue(locValues)));
            RecordVO timeValues = ((OceanotronTrajectoryFeatureVO) feature).getTimeValues();
            feature.addToOptionalMetadataMap("t.valid_min",
                                             String.valueOf(Comparator.minDateValue(timeValues).getMillis()));
            feature.addToOptionalMetadataMap("t.valid_max",
                                             String.valueOf(Comparator.maxDateValue(timeValues).getMillis()));
            // Cleared after one use, so only the next feature finalized after
            // setValidRangesToBeCalculed(true) gets ranges.
            rangesToBeCalculed = false;
        }
    }

    /**
     * Returns the time indexes of the trajectory whose values pass the spatiotemporal criteria. It
     * starts from every index from timeIndexMin to timeIndexMax inclusive; for example, 10 to 13
     * gives 10, 11, 12 and 13. It then filters by axis in the order T, X, Y, Z, and a level
     * removed for one axis is not read for later ones.
     */
    @Override
    public List<Integer> getCompliantLevelList(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex,
                                               List<CriteriaSetVO> spatiotemporalCriteria, Log logger)
    {
        // An empty list results when timeIndexMin is greater than timeIndexMax, and every later
        // loop then does nothing.
        List<Integer> compliantLevelList = new ArrayList<Integer>();
        for (int index = ((TrajectoryIndexEntity) featureIndex).getTimeIndexMin(); index <= ((TrajectoryIndexEntity) featureIndex).getTimeIndexMax(); index++) {
            compliantLevelList.add(index);
        }

        List<String> spatiotemporalVarList = new ArrayList<String>();
        spatiotemporalVarList.add(FEATURE_T_NAME);
        spatiotemporalVarList.add(FEATURE_X_NAME);
        spatiotemporalVarList.add(FEATURE_Y_NAME);
        spatiotemporalVarList.add(FEATURE_Z_NAME);
        Iterator<String> spatiotemporalVarIterator = spatiotemporalVarList.iterator();


        spatiotemporalVarIterator = spatiotemporalVarList.iterator();
        while (spatiotemporalVarIterator.hasNext()) {
            String spatiotemporalVar = spatiotemporalVarIterator.next();
            Iterator<Integer> iterator = compliantLevelList.iterator();
            Object netCDFValue = null;
            // Criteria for this axis only. An empty list means levels are filtered only by the
            // fill value test.
            List<CriteriaSetVO> critList = getCriteriaSetVOByName(spatiotemporalCriteria, spatiotemporalVar);
            while (iterator.hasNext()) {
                int interatorIndex = iterator.next();
                try {
                    if (spatiotemporalVar.equalsIgnoreCase(FEATURE_T_NAME)) {
                        // Time is compared as epoch milliseconds in a double, the same form used
                        // for the time envelope in handleInitQuery.
                        netCDFValue =
                            (double) nc.getTrajectoryDate(interatorIndex, ((TrajectoryIndexEntity) featureIndex).getDepthIndex())
                                    .getMillis();
                    } else {
                        netCDFValue =
                            getNumericValue(spatiotemporalVar, interatorIndex,
                                            ((TrajectoryIndexEntity) featureIndex).getDepthIndex(),
                                            nc);
                    }
                } catch (Exception e) {
                    // A read failure is fatal for T, X and Y but becomes NaN for Z, so a missing
                    // depth variable does not abort the feature; isDefaultValue then decides
                    // whether that NaN drops the level.
                    if (!spatiotemporalVar.equalsIgnoreCase(FEATURE_Z_NAME)) {
                        throw new StorageUnitSessionException(
                                                              MessagesBU.getString("StorageUnitSession.variableWriteError",
                                                                                   CodeVO.spatioTempCode.t.toString()), e);
                    } else {
                        netCDFValue = Double.NaN;
                    }
                }

                // Levels holding a fill value are removed before any criterion is checked, even
                // when the axis has no criteria.
                if (isDefaultValue(netCDFValue, logger)) {
                    if (logger.isDebugEnabled()) {
                        logger.trace("le test ne passe pas");
                    }
                    // Removing through the iterator keeps the walk valid while the list it walks
                    // shrinks.
                    iterator.remove();
                    continue;
                }
                if (critList != null && !critList.isEmpty()) {
                    for (CriteriaSetVO criteriaSetVO : critList) {
                        if (spatiotemporalVar.equalsIgnoreCase(FEATURE_X_NAME)) {
                            // Longitude uses a parser over the full spatiotemporal criteria list,
                            // as handleInitQuery does, built anew for each X criterion.
                            SpatioTemporalCriteriaParser lonCriteriaParser =
                                new SpatioTemporalCriteriaParser(spatiotemporalCriteria);
                            if (!lonCriteriaParser.evaluate((Double) netCDFValue)) {
                                if (logger.isDebugEnabled()) {
                                    logger.trace("le test ne passe pas");
                                }
                                iterator.remove();
                                // break leaves the criteria loop once the level is removed, so
                                // iterator.remove is never called twice for the same level.
                                break;
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.trace("le test passe");
                                }
                            }

                        } else {

                            // Other axes are checked criterion by criterion, and one failure
                            // removes the level.
                            if (!CriteriaParser.evaluate(netCDFValue, criteriaSetVO.getOperator(),
                                                         criteriaSetVO.getValue())) {
                                if (logger.isDebugEnabled()) {
                                    logger.trace("le test de la valeur ne passe pas");
                                }
                                iterator.remove();
                                break;
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.trace("le test passe");
                                }
                            }
                        }
                    }
                }
            }
        }

        return compliantLevelList;
    }

    /**
     * Same wrapping as initQuery: BusinessStorageException passes through, and anything else is
     * wrapped with the method name in the message.
     */
    @Override
    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
            throws BusinessStorageException
    {
        try {
            return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToTrajectoryException(
                                                         "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToTrajectory.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
                                                                 + th, th);
        }
    }

    /**
     * Same wrapping as initQuery: BusinessStorageException passes through, and anything else is
     * wrapped with the method name in the message.
     */
    @Override
    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws BusinessStorageException
    {
        try {
            return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToTrajectoryException(
                                                         "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToTrajectory.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
                                                                 + th, th);
        }
    }

    /**
     * Adds one feature's contribution to the subset metadata: counts, optional metadata,
     * spatiotemporal ranges, CRSs, phenomena and oceanic ranges. It parses x, y, z and t
     * valid_min/valid_max from the feature's optional metadata, so those keys must be present; a
     * missing key makes the number parsing throw.
     */
    @Override
    public void updateSubsettedMetadata(AbstractFeature feature, FeatureIndexEntity featureIndex)
    {

        // Both the total count and the per-page count of features grow by one per call.
        this.getSubsettedMetadataResult()
                .setNumberOfFeatures(this.getSubsettedMetadataResult().getNumberOfFeatures() + 1);
        this.getSubsettedMetadataResult()
                .setNumberOfFeaturesInPage(this.getSubsettedMetadataResult().getNumberOfFeaturesInPage() + 1);

        Map<String, String> featureOptionalMetadataMap = feature.getOptionalMetadataMap();
        Map<String, Object> optionalMetadataMap = this.getSubsettedMetadataResult().getOptionalMetadataMap();

        // Optional metadata from all features are merged, and the first occurrence is kept.
        for (String name : featureOptionalMetadataMap.keySet()) {
            // A key already present keeps its value, so the first feature to supply a metadata
            // name wins.
            if (!optionalMetadataMap.containsKey(name)) {
                optionalMetadataMap.put(name, featureOptionalMetadataMap.get(name));
            }
        }
        this.getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);

        // Each stored bound is replaced only when Comparator.isMin or Comparator.isMax accepts the
        // feature's value against it.
        ParameterRangeVO spatioTemporalRange =
            this.getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);

        Double minLongitude = Double.valueOf(featureOptionalMetadataMap.get("x.valid_min"));
        Double maxLongitude = Double.valueOf(featureOptionalMetadataMap.get("x.valid_max"));

        if (Comparator.isMin(minLongitude, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.X.minValue : " + spatioTemporalRange.getMinValue() + " -> " +
                        minLongitude);
            }
            spatioTemporalRange.setMinValue(minLongitude);
        }
        if (Comparator.isMax(maxLongitude, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.X.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " +
                        maxLongitude);
            }
            spatioTemporalRange.setMaxValue(maxLongitude);
        }

        Double minLatitude = Double.valueOf(featureOptionalMetadataMap.get("y.valid_min"));
        Double maxLatitude = Double.valueOf(featureOptionalMetadataMap.get("y.valid_max"));

        spatioTemporalRange =
            this.getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);

        if (Comparator.isMin(minLatitude, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.Y.minValue : " + spatioTemporalRange.getMinValue() + " -> " +
                        minLatitude);
            }
            spatioTemporalRange.setMinValue(minLatitude);
        }
        if (Comparator.isMax(maxLatitude, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.Y.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " +
                        maxLatitude);
            }
            spatioTemporalRange.setMaxValue(maxLatitude);
        }

        spatioTemporalRange =
            this.getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);

        String strMinZ = featureOptionalMetadataMap.get("z.valid_min");
        String strMaxZ = featureOptionalMetadataMap.get("z.valid_max");

        // Double.valueOf throws on a null or non-numeric string, so depth bounds written as
        // anything but numbers stop the update here.
        Double minZ = Double.valueOf(strMinZ);
        Double maxZ = Double.valueOf(strMaxZ);

        if (Comparator.isMin(minZ, spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.Z.minValue : " + spatioTemporalRange.getMinValue() + " -> " + minZ);
            }
            spatioTemporalRange.setMinValue(minZ);
        }
        if (Comparator.isMax(maxZ, spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.Z.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + maxZ);
            }
            spatioTemporalRange.setMaxValue(maxZ);
        }

        spatioTemporalRange =
            this.getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);

        String timestampMin = featureOptionalMetadataMap.get("t.valid_min");
        String timestampMax = featureOptionalMetadataMap.get("t.valid_max");

        // Time bounds come back from epoch milliseconds as UTC DateTime values, the reverse of the
        // millisecond strings written in finalizeFeatureWithRecords.
        DateTime minDate = new DateTime(Long.valueOf(timestampMin), DateTimeZone.UTC);
        DateTime maxDate = new DateTime(Long.valueOf(timestampMax), DateTimeZone.UTC);

        if (Comparator.isMinDate(minDate, (DateTime) spatioTemporalRange.getMinValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.T.minValue : " + spatioTemporalRange.getMinValue() + " -> " +
                        minDate);
            }
            spatioTemporalRange.setMinValue(minDate);
        }
        if (Comparator.isMaxDate(maxDate, (DateTime) spatioTemporalRange.getMaxValue())) {
            if (logger.isDebugEnabled()) {
                logger.debug("spatioTemporalRange.T.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " +
                        maxDate);
            }
            spatioTemporalRange.setMaxValue(maxDate);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Mise \u00e0 jour des CRS");
        }
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap =
            this.getSubsettedMetadataResult().getSpatioTemporalParameterCRSs();
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSCache =
            myStorageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();

        // The feature's location CRS is applied to both the X and Y axes; both are skipped when
        // the feature has none.
        if (((OceanotronTrajectoryFeatureVO) feature).getLocationCoordinateReferenceSystem() != null) {
            spatioTemporalCRSMap =
                updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.X,
                          ((OceanotronTrajectoryFeatureVO) feature).getLocationCoordinateReferenceSystem());
            spatioTemporalCRSMap =
                updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Y,
                          ((OceanotronTrajectoryFeatureVO) feature).getLocationCoordinateReferenceSystem());
        }

        if (((OceanotronTrajectoryFeatureVO) feature).getZCoordinateReferenceSystem() != null) {
            spatioTemporalCRSMap =
                updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Z,
                          ((OceanotronTrajectoryFeatureVO) feature).getZCoordinateReferenceSystem());
        }

        // The time CRS always comes from the storage unit's dataset metadata, whatever the feature
        // carries.
        spatioTemporalCRSMap =
            updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.T,
                      spatioTemporalCRSCache.get(SpatioTemporalAxisNames.T));
        this.getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        if (logger.isDebugEnabled()) {
            logger.debug("Mise \u00e0 jour des phenomenons");
        }

        // Phenomena are merged by standard name with the first one seen kept. PhenomenonHelper
        // then builds one phenomenon from the whole map, and the debug log reports whether it is
        // composite.
        Map<String, Phenomenon> phenomenonsMap = this.getSubsettedMetadataResult().getPhenomenonsAsMap();
        Map<String, Phenomenon> featurePhenomenonsMap = feature.getPhenomenonsAsMap();

        for (String standardName : featurePhenomenonsMap.keySet()) {
            if (!phenomenonsMap.containsKey(standardName)) {
                phenomenonsMap.put(standardName, featurePhenomenonsMap.get(standardName));
            }
        }

        Phenomenon phenomenon = PhenomenonHelper.createPhenomenon(phenomenonsMap);
        if (logger.isDebugEnabled()) {
            logger.debug("Phenomenons : " + phenomenonsMap.keySet()
                    + ", composite ? "
                    + (phenomenon instanceof CompositePhenomenon));
        }
        this.getSubsettedMetadataResult().setPhenomenons(phenomenon);

        if (logger.isDebugEnabled()) {
            logger.debug("Mise \u00e0 jour des oceanicRanges");
        }
        // For each of the feature's phenomena, a new range takes the record's min and max, and an
        // existing range has each bound replaced only when Comparator.isMin or isMax accepts the
        // new value. Example, if these pick the smaller and the larger number: a stored range of
        // 2.0 to 15.0 and a record from 1.5 to 12.0 become 1.5 to 15.0.
        Map<String, ParameterRangeVO> oceanicParameterRanges = this.getSubsettedMetadataResult().getOceanicParameterRanges();
        for (String standardName : featurePhenomenonsMap.keySet()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Phenomenon " + standardName);
            }
            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
            RecordVO oceanicRecord = feature.getMeasures(standardName);
            if (oceanicRange == null) {
                oceanicRange = new ParameterRangeVO();
                if (logger.isDebugEnabled()) {
                    logger.debug("oceanicParameterRange." + standardName + ".minValue : "
                            + oceanicRange.getMinValue() + " -> "
                            + Comparator.minValue(oceanicRecord));
                    logger.debug("oceanicParameterRange." + standardName + ".maxValue : "
                            + oceanicRange.getMaxValue() + " -> "
                            + Comparator.maxValue(oceanicRecord));
                }
                oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
            } else {
                if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("oceanicParameterRange." + standardName + ".minValue : "
                                + oceanicRange.getMinValue() + " -> "
                                + Comparator.minValue(oceanicRecord));
                    }
                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                }
                if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("oceanicParameterRange." + standardName + ".maxValue : "
                                + oceanicRange.getMaxValue() + " -> "
                                + Comparator.maxValue(oceanicRecord));
                    }
                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
                }
            }
            oceanicParameterRanges.put(standardName, oceanicRange);
        }
        this.getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
    }

    /**
     * Drops metadata columns whose every value is a default. A value counts as real when it parses
     * to a non-NaN double, or when it does not parse and is not a single space. Example: a column
     * holding NaN and " " is removed, while one holding NaN and "1" stays. A record with no
     * measures loses every column. The same record object is returned.
     */
    private RecordVO removeMetadataDefaultValue(RecordVO recordVO) {
        List<String> metadataNameList = recordVO.getRecordMetadataVO().getMetadataNames();
        List<String> removedMetadataNameList = new ArrayList<String>();
        for (String metadataName : metadataNameList) {
            boolean isAlwaysNan = true;
            for (MeasureVO measure : recordVO.getMeasureVOs()) {
                List<Object> metadatas = measure.getMetadataValues();

                // Each measure's values line up with the record's name list, so the name's
                // position selects the value; with duplicate names, indexOf gives the first
                // position.
                Object metadataValue = metadatas.get(metadataNameList.indexOf(metadataName));

                try {
                    logger.debug(metadataName + " valeur : " + metadataValue.toString());
                    if (!Double.isNaN(Double.parseDouble(metadataValue.toString()))) {
                        logger.debug("parsage en double");
                        isAlwaysNan = false;
                        break;
                    }
                } catch (NumberFormatException e) {
                    if (!metadataValue.toString().equalsIgnoreCase(" ")) {
                        logger.debug("parsage en string");
                        isAlwaysNan = false;
                        break;
                    }
                } catch (Exception e) {
                    // Other failures, such as a null value, are logged and do not mark the column
                    // as real, so a column of nulls is removed.
                    logger.error(e);
                }
            }

            logger.debug("etat metadonn\u00e9e : " + metadataName + " ne contient que des valeurs par d\u00e9faut : " +
                    isAlwaysNan);
            if (isAlwaysNan) {
                logger.debug("retrait metadonn\u00e9e : " + metadataName);
                removedMetadataNameList.add(metadataName);
            }
        }

        // Removing after the scan leaves metadataNameList untouched while it is being iterated
        // above.
        for (String removedMetadataName : removedMetadataNameList) {
            recordVO.removeMetadata(removedMetadataName);
        }

        return recordVO;

    }

    /**
     * Returns the criteria from the session's spatiotemporalCriteria whose name equals
     * CriteriaName exactly, in list order, or an empty list when none match.
     */
    private List<CriteriaSetVO> getCriteriaSetVOByName(List<CriteriaSetVO> CriteriaSetVOList,
                                                       String CriteriaName)
    {
        List<CriteriaSetVO> list = new ArrayList<CriteriaSetVO>();
        for (CriteriaSetVO criteria : spatiotemporalCriteria) {
            if (CriteriaName.equals(criteria.getCriteriaName())) {
                list.add(criteria);
            }

        }
        return list;
    }

    /**
     * Phenomenon names come from the comma-separated string stored in the index, not from the
     * feature.
     */
    @Override
    public List<String> getPhenomenonsNames(AbstractFeature feature, FeatureIndexEntity featureIndex)
    {
        return CollectionUtil.stringToList(featureIndex.getPhenomenons(), ",");
    }

    @Override
    protected String getPhenomenonAuthorityProperty()
    {
        return PHENOMENON_AUTHORITY_PROPERTY;
    }

    /**
     * Supplies no exclusion list to the base class, returning null.
     */
    @Override
    protected String[] getCriteriaToExclude()
    {
        return null;
    }

    /**
     * Opens the file with the "myOcean trajectory data" label, the storage unit's records metadata
     * map and its disseminated QC flags.
     */
    @Override
    protected OceanSiteNetCDFUtilities getNewOceanSiteNetCDFUtilities(String fileName) throws IOException, NetcdfFileException
    {
        return new OceanSiteNetCDFUtilities(fileName, "myOcean trajectory data",
                myStorageUnit.getRecordsMetadataMap(),
                myStorageUnit.getDisseminatedQcFlags());
    }

    /**
     * Reads feature.id from the currently open file only for its effect. The value is discarded,
     * so the call's outcome is whether that read throws.
     */
    @Override
    protected void testIsFeaturePresent(FeatureIndexEntity featureIndex) {
        nc.getAttributOrVariableFromNetCDF("feature.id");
    }

    /**
     * Builds the light feature and, on failure, logs the file name and message before rethrowing.
     * It then adds attributes through getFeatureWithAttributes, using the session's nc and
     * selected criteria.
     */
    @Override
    protected AbstractFeature getLightFeatureWithAttribute(FeatureIndexEntity featureIndex) throws Exception {
        AbstractFeature featureTmp = null;
        try {
            featureTmp =
                (OceanotronTrajectoryFeatureVO) getLightFeature(featureIndex, selectedParametersCriteria, logger);
        } catch (Exception e) {
            logger.error("error on getting light feature " + nc.getNetCDFFileName());
            logger.error(e.getMessage());

            // The original exception is rethrown unchanged, so callers see the same type the base
            // class raised.
            throw e;
        }
        featureTmp =
            getFeatureWithAttributes((OceanotronTrajectoryFeatureVO) featureTmp, nc,
                                     (TrajectoryIndexEntity) featureIndex, selectedParametersCriteria, logger);
        return featureTmp;
    }

    @Override
    protected void setValidRangesToBeCalculed(boolean val) {
        // Arms range calculation for the next finalizeFeatureWithRecords call, which clears it
        // again.
        rangesToBeCalculed = val;
    }

    /**
     * A feature counts as having a compliant level when its time values record has been set.
     */
    @Override
    protected boolean atLeastOneLevelCompliant(AbstractFeature feature) {
        return ((OceanotronTrajectoryFeatureVO) feature).getTimeValues() != null;
    }

}
