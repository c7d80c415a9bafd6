/*
 * Serves vertical ocean profiles stored in NetCDF files as features of one dataset. A query first
 * narrows the dataset's index entries: handleInitQuery takes the storage unit that reload
 * registered in suRack under the DATASET_ID parameter, then keeps only entries whose position,
 * depth span, time, platform and measurement ranges can meet the criteria. Per feature, the
 * overridden hooks add attributes, choose the levels whose depth passes, read the values at each
 * level and attach records, phenomena and the vertical CRS. updateSubsettedMetadata then widens
 * counts, ranges, CRSs and phenomena in the subsetted metadata. When the zValidMinMaxToBeCalculed
 * flag is on, finalizeFeatureWithRecords writes the z.valid_min and z.valid_max strings that
 * updateSubsettedMetadata parses.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache.MyOceanNetCDFToProfileStorageUnit;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.ProfileIndexEntity;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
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
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Session over one MyOcean profile dataset; the storage unit in use is kept in the myStorageUnit
 * field and looked up in suRack by the DATASET_ID parameter.
 */
public class MyOceanNetCDFToProfileSession extends MyOceanStorageUnitSession implements MyOceanNetCDFToProfile {

    /**
     * date format used to write log
     */
    public static final SimpleDateFormat logDateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        private static final long serialVersionUID = 1L;
        /**
         * Apache Commons Logging logger.
         */
        private static Log logger = LogFactory.getLog(MyOceanNetCDFToProfileSession.class);
        
        /**
         * Criterion names of the four axes for the profile feature type. Query filtering compares
         * incoming names to these with equals, while the per-level filter uses equalsIgnoreCase
         * for Z.
         */
        public static final String X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.PROFILE);
        public static final String Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.PROFILE);
        public static final String Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE);
        public static final String T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.PROFILE);
        
        /**
         * When true, the next finalizeFeatureWithRecords call stores the min and max of the
         * feature's z values as z.valid_min and z.valid_max, then clears the flag so later
         * features get them only after setValidRangesToBeCalculed(true).
         */
        private boolean zValidMinMaxToBeCalculed = false;

        public MyOceanNetCDFToProfileSession() {
            super(0);
        }

        @Override
        protected String getPhenomenonAuthorityProperty() {
            return myStorageUnit.PHENOMENON_AUTHORITY_PROPERTY;
        }

    @Override
    public QueryVO initQuery(QueryVO simpleQuery) throws BusinessStorageException {
        // A business storage exception passes through unchanged; any other Throwable, errors
        // included, is wrapped with a message naming the interface method, so the caller sees
        // either the original business exception or this wrapper.
        try {
            return this.handleInitQuery(simpleQuery);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToProfileException("Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToProfile.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> " + th, th);
        }
    }

    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {

        final long t1 = System.currentTimeMillis();
        
        // The storage unit must already be in suRack under the DATASET_ID parameter, put there by
        // reload. It is re-read on every query, so a reload between queries takes effect on the
        // next one.
        myStorageUnit = suRack.get(getParameter("DATASET_ID"));

        String[] paramNames = new String[]{Z_NAME};
        // Only Z is passed as a parameter name and T as the time name; every entry returned is
        // then treated as a ProfileIndexEntity below.
        List<FeatureIndexEntity> baseIndexes = super.getBaseIndexes(
                simpleQuery, 
                NetCDFFileType.MYOCEAN_PROFILE, 
                paramNames, 
                T_NAME);
        
        // Rebuilt on every query, so entries kept by a previous query never carry over; kept
        // entries stay in base index order.
        featuresIndex = new ArrayList<FeatureIndexEntity>();
        for (FeatureIndexEntity baseIndex : baseIndexes) {
            
            ProfileIndexEntity featureIndex = (ProfileIndexEntity)baseIndex;
            if (logger.isDebugEnabled()) {
                logger.debug("Prétraitement de la feature " + featureIndex.getId());
            }
            // The flag starts true and can only turn false, so a feature is kept exactly when
            // every criterion that gets tested passes.
            boolean isFeatureCompliant = true;
            List<CriteriaSetVO> criterias = new ArrayList<CriteriaSetVO>();
            // Works on a copy of valuesMeasuresCriteria; when that list is empty, every base index
            // is kept.
            criterias.addAll(valuesMeasuresCriteria);
            for (CriteriaSetVO criteria : criterias) {
                String criteriaName = criteria.getCriteriaName();
                // indexValue only decides whether a criterion is tested at all: it stays null for
                // feature.id and for any name matched by no branch, so those never reject a
                // feature.
                Object indexValue = null;

                if (criteriaName.equals(X_NAME)) {
                    indexValue = featureIndex.getX();
                } else if (criteriaName.equals(Y_NAME)) {
                    indexValue = featureIndex.getY();
                } else if (criteriaName.equals(Z_NAME)) {
                    // Z and record-value criteria get NaN only as a non-null marker; their real
                    // test below uses the index's min and max, not this value.
                    indexValue = Double.NaN;
                } else if (criteriaName.equals(T_NAME)) {
                    // Time is turned into epoch milliseconds as a double, so it is evaluated
                    // against the criterion value as a plain number, like X and Y.
                    indexValue = (double)featureIndex.getT().getMillis();
                } else if (criteriaName.equals("feature.id")) {
                } else if (criteriaName.equals("feature.platform_number")) {
                    indexValue = featureIndex.getPlatformCode();
                } else if (CodeVO.isRecordValueType(criteriaName)) {
                    indexValue = Double.NaN;
                }
                
                if (indexValue != null) {
            
                    if (logger.isDebugEnabled()) {
                        logger.debug("Evaluation du critère " + criteriaName);
                    }

                    if (criteriaName.equals(Z_NAME)) {
                        // A depth criterion rejects the feature only when both ends of the indexed
                        // depth span fail it. With zMin 5 and zMax 800, a criterion that 800 meets
                        // but 5 fails keeps the feature, since some of its levels may match.
                        if (! CriteriaParser.evaluate(
                                featureIndex.getZMin(), 
                                criteria.getOperator(), 
                                criteria.getValue())
                            && ! CriteriaParser.evaluate(
                                featureIndex.getZMax(), 
                                criteria.getOperator(), 
                                criteria.getValue())
                           ) {
                            isFeatureCompliant = false;
                        }
                    } else if (CodeVO.isRecordType(criteriaName)) {
                        // Measurement ranges are looked up under the criterion's short name
                        // followed by MIN or MAX; as for depth, the feature is rejected only when
                        // both bounds fail.
                        String shortName = CodeVO.getCriteriaShortName(criteriaName);
                        Double valueMin = featureIndex.getPhenoRanges().get(shortName + "MIN");
                        Double valueMax = featureIndex.getPhenoRanges().get(shortName + "MAX");
                        if (! CriteriaParser.evaluate(
                                valueMin, 
                                criteria.getOperator(), 
                                criteria.getValue())
                            && ! CriteriaParser.evaluate(
                                valueMax, 
                                criteria.getOperator(), 
                                criteria.getValue())
                           ) {
                            isFeatureCompliant = false;
                        }
                    } else {
                        // X, Y, time and platform hold one value per feature, so a single failed
                        // test rejects it.
                        if (! CriteriaParser.evaluate(
                                indexValue, 
                                criteria.getOperator(), 
                                criteria.getValue())) {
                            isFeatureCompliant = false;
                        }
                    }
                }
                if (! isFeatureCompliant) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Le test ne passe pas, la feature est rejetée");
                    }
                    // Stops at the first failed criterion, since the remaining ones cannot bring
                    // the feature back.
                    break;
                }
            }
            if (isFeatureCompliant) {
                if (logger.isDebugEnabled()) {
                    logger.debug("La feature " + featureIndex.getId() + " reste dans la course !");
                }
                featuresIndex.add(featureIndex);
            }
        }
        
        // The subsetted metadata is created only after filtering and replaced on each query;
        // updateSubsettedMetadata then adds to it one feature at a time.
        SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = initSubsettedMetadata(myStorageUnit);
        setSubsettedMetadataResult(subsettedMetadataResult);
        
        final long t2 = System.currentTimeMillis();
        // The query is returned unchanged; the result of the filtering lives in featuresIndex.
        return simpleQuery;
    }


    public void reload(boolean firstLaunch) {

    // Builds a fresh storage unit from the session parameters and initialises it with the
    // firstLaunch flag, replacing any unit already stored under the same DATASET_ID.
    myStorageUnit = new MyOceanNetCDFToProfileStorageUnit(
                    getParameter("DATASET_ID"), getParameters());
            myStorageUnit.init(firstLaunch);
            // Stored after init has returned, so handleInitQuery and finalizeFeatureWithRecords,
            // which read the unit from the rack, get it already initialised.
            suRack.put(getParameter("DATASET_ID"), myStorageUnit);
    }

    @Override
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws BusinessStorageException {
        try {
            return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToProfileException("Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToProfile.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> " + th, th);
        }
    }

    @Override
    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws BusinessStorageException {
        try {
            return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToProfileException("Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToProfile.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> " + th, th);
        }
    }

    @Override
    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws BusinessStorageException {
        try {
            return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
        } catch (BusinessStorageException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new MyOceanNetCDFToProfileException("Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.MyOceanNetCDFToProfile.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> " + th, th);
        }
    }

    @Override
    public void updateSubsettedMetadata(AbstractFeature feature, FeatureIndexEntity featureIndex) {
        
        // Both the total and the per-page feature counters grow by one on each call, so this must
        // run exactly once for each feature returned.
        getSubsettedMetadataResult().setNumberOfFeatures(getSubsettedMetadataResult().getNumberOfFeatures()+1);

        getSubsettedMetadataResult().setNumberOfFeaturesInPage(getSubsettedMetadataResult().getNumberOfFeaturesInPage()+1);
        
        /* update the metadata optionnelles */
        Map<String, String> featureOptionalMetadataMap = feature.getOptionalMetadataMap();
        Map<String, Object> optionalMetadataMap = getSubsettedMetadataResult().getOptionalMetadataMap();
        // Optional metadata merges first-wins: a name already present keeps the value from the
        // earliest feature that had it.
        for (String name: feature.getOptionalMetadataMap().keySet()) {
            if (! optionalMetadataMap.containsKey(name)) {
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }
        getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);
            
        // update longitude range
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);
        try {
        	// Longitude and latitude come from the index entry, not from the feature. A null
        	// coordinate fails on unboxing and a missing range fails on getMinValue; either way
        	// the failure is caught, logged as a warning and the range is left as it was.
        	double featureLon = ((ProfileIndexEntity)featureIndex).getX();
	        Object lonMinValue = spatioTemporalRange.getMinValue();
	        Object lonMaxValue = spatioTemporalRange.getMaxValue();
	        // The range only widens: with a range of 10 to 20 and a longitude of 5, the minimum
	        // becomes 5 and the maximum stays 20.
	        if (Comparator.isMin(featureLon, lonMinValue) == true) {
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("spatioTemporalRange.X.minValue : " + lonMinValue + " -> " + featureLon);
	        	}
	        	spatioTemporalRange.setMinValue(featureLon);
	        }
	
	        if (Comparator.isMax(featureLon, lonMaxValue) == true) {
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("spatioTemporalRange.X.maxValue : " + lonMaxValue + " -> " + featureLon);
	        	}
	        	spatioTemporalRange.setMaxValue(featureLon);
	        }
        } catch (Exception e) {
        	logger.warn("longitude error ");
        }
        
        // update latitude range
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);
        try {
        	// Same widening as for longitude, applied to the Y range.
        	double featureLat = ((ProfileIndexEntity)featureIndex).getY();
	        Object latMinValue = spatioTemporalRange.getMinValue();
	        Object latMaxValue = spatioTemporalRange.getMaxValue();
	        if (Comparator.isMin(featureLat, latMinValue) == true) {
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("spatioTemporalRange.Y.minValue : " + latMinValue + " -> " + featureLat);
	        	}
	        	spatioTemporalRange.setMinValue(featureLat);
	        }
	
	        if (Comparator.isMax(featureLat, latMaxValue) == true) {
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("spatioTemporalRange.Y.maxValue : " + latMaxValue + " -> " + featureLat);
	        	}
	        	spatioTemporalRange.setMaxValue(featureLat);
	        }
        } catch (Exception e) {
        	logger.warn("latitude error ");
        }
        
        // update z range
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);

	    // The Z range comes from the feature's optional metadata strings, which
	    // finalizeFeatureWithRecords writes when its flag is on. A missing or non-numeric value
	    // makes parseDouble throw, and unlike X and Y, nothing here catches it.
	    Double minZ = Double.parseDouble(featureOptionalMetadataMap.get("z.valid_min"));
	    Double maxZ = Double.parseDouble(featureOptionalMetadataMap.get("z.valid_max"));
        
        if (Comparator.isMin(minZ, spatioTemporalRange.getMinValue()) == true) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("spatioTemporalRange.Z.minValue : " + spatioTemporalRange.getMinValue() + " -> " + ((ProfileIndexEntity)featureIndex).getZMin());
        	}
            spatioTemporalRange.setMinValue(minZ);
        }

        if (Comparator.isMax(maxZ, spatioTemporalRange.getMaxValue()) == true) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("spatioTemporalRange.Z.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + ((ProfileIndexEntity)featureIndex).getZMax());
        	}
            spatioTemporalRange.setMaxValue(maxZ);
        }

        // update datetime range
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);

        // The time bounds are compared as DateTime through isMinDate and isMaxDate, and the
        // current bounds are cast to DateTime, so the T range must hold DateTime values or null.
        if (Comparator.isMinDate(((ProfileIndexEntity)featureIndex).getT(), (DateTime)spatioTemporalRange.getMinValue()) == true) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("spatioTemporalRange.T.minValue : " + spatioTemporalRange.getMinValue() + " -> " + ((ProfileIndexEntity)featureIndex).getT());
        	}
            spatioTemporalRange.setMinValue(((ProfileIndexEntity)featureIndex).getT());
        }

        if (Comparator.isMaxDate(((ProfileIndexEntity)featureIndex).getT(), (DateTime)spatioTemporalRange.getMaxValue()) == true) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("spatioTemporalRange.T.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + ((ProfileIndexEntity)featureIndex).getT());
        	}
            spatioTemporalRange.setMaxValue(((ProfileIndexEntity)featureIndex).getT());
        }

        // update CRSs
        if (logger.isDebugEnabled()) {
            logger.debug("Mise à jour des CRS");
        }

        // CRSs are merged per axis through updateCRS. X and Y both take the CRS of the feature
        // location, Z is merged only when the feature carries a vertical CRS, and T always comes
        // from the storage unit's dataset metadata.
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = getSubsettedMetadataResult().getSpatioTemporalParameterCRSs();
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSCache = myStorageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();

        spatioTemporalCRSMap = updateCRS(
                spatioTemporalCRSMap, 
                SpatioTemporalAxisNames.X, 
                (SingleCRS)((OceanotronProfileFeatureVO)feature).getLocation().getCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(
                spatioTemporalCRSMap, 
                SpatioTemporalAxisNames.Y, 
                (SingleCRS)((OceanotronProfileFeatureVO)feature).getLocation().getCoordinateReferenceSystem());
        
        if(((OceanotronProfileFeatureVO)feature).getZCoordinateReferenceSystem()!=null){
        	spatioTemporalCRSMap = updateCRS(
                spatioTemporalCRSMap, 
                SpatioTemporalAxisNames.Z, 
                ((OceanotronProfileFeatureVO)feature).getZCoordinateReferenceSystem());
        }
        spatioTemporalCRSMap = updateCRS(
                spatioTemporalCRSMap, 
                SpatioTemporalAxisNames.T, 
                spatioTemporalCRSCache.get(SpatioTemporalAxisNames.T));
        getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        // update phenomenons
        if (logger.isDebugEnabled()) {
            logger.debug("Mise à jour des phenomenons");
        }
        
        // Phenomena merge first-wins by standard name. The whole map is then rebuilt into one
        // phenomenon, which the debug line shows may be composite, and set on the result.
        Map<String, Phenomenon> phenomenonsMap = getSubsettedMetadataResult().getPhenomenonsAsMap();
        Map<String, Phenomenon> featurePhenomenonsMap = feature.getPhenomenonsAsMap();
        for (String standardName : featurePhenomenonsMap.keySet()) {
            if (! phenomenonsMap.containsKey(standardName)) {
                phenomenonsMap.put(standardName, featurePhenomenonsMap.get(standardName));
            }
        }
        
        Phenomenon phenomenon = PhenomenonHelper.createPhenomenon(phenomenonsMap);
        if (logger.isDebugEnabled()) {
            logger.debug("Phenomenons : " + phenomenonsMap.keySet() + ", composite ? " + (phenomenon instanceof CompositePhenomenon));
        }
        
        getSubsettedMetadataResult().setPhenomenons(phenomenon);
        
        // update oceanicRanges
        if (logger.isDebugEnabled()) {
            logger.debug("Mise à jour des oceanicRanges");
        }
        Map<String, ParameterRangeVO> oceanicParameterRanges = getSubsettedMetadataResult().getOceanicParameterRanges();
        // Ranges are keyed by standard name, and only the current feature's phenomena are visited,
        // so parameters missing from this feature keep their ranges as they are.
        for (String standardName : featurePhenomenonsMap.keySet()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Phenomenon " + standardName);
            }
            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
            RecordVO oceanicRecord = feature.getMeasures(standardName);
            // A parameter seen for the first time takes its record's min and max directly; later
            // features only widen it. For example, a range of 2 to 9 with record values 1 to 7
            // becomes 1 to 9.
            if (oceanicRange == null) {
                oceanicRange = new ParameterRangeVO();
                if (logger.isDebugEnabled()) {
                    logger.debug("oceanicParameterRange." + standardName + ".minValue : " + oceanicRange.getMinValue() + " -> " + Comparator.minValue(oceanicRecord));
                    logger.debug("oceanicParameterRange." + standardName + ".maxValue : " + oceanicRange.getMaxValue() + " -> " + Comparator.maxValue(oceanicRecord));
                }
                oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
            } else {
                if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("oceanicParameterRange." + standardName + ".minValue : " + oceanicRange.getMinValue() + " -> " + Comparator.minValue(oceanicRecord));
                    }
                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                }
                if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue()) == true) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("oceanicParameterRange." + standardName + ".maxValue : " + oceanicRange.getMaxValue() + " -> " + Comparator.maxValue(oceanicRecord));
                    }
                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
                }
            }
            
            // Put back even when the object was already in the map, which is how a newly created
            // range gets in.
            oceanicParameterRanges.put(standardName, oceanicRange);
        }
        getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
    }

    /**
     * Fills the name, description, time, location and requested optional metadata of a light
     * feature and returns the same object. Name, time and position come from the index entry;
     * description and optional metadata need the open file nc and are skipped when nc is null.
     */
    public OceanotronProfileFeatureVO getFeatureWithAttributes(
            OceanotronProfileFeatureVO feature, 
            OceanSiteNetCDFUtilities nc,
            ProfileIndexEntity featureIndex,
            List<String> selectedParametersCriteria,
            Log logger) {
            
            Double latitude = null;
            Double longitude = null;

            if (logger.isDebugEnabled()) {
                logger.debug("selectedParametersCriteria : " + selectedParametersCriteria);
            }

            // feature name: platform code + date
            String name = featureIndex.getPlatformCode();

            // The formatter gives fourteen digits with no separators: a four-digit year, then a
            // two-digit month, day, hour, minute and second. They are appended to the platform
            // code after an underscore.
            DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
            .appendYear(4,4)
            .appendMonthOfYear(2)
            .appendDayOfMonth(2)
            .appendHourOfDay(2)
            .appendMinuteOfHour(2)
            .appendSecondOfMinute(2)
            .toFormatter();

            name += '_' + dateFormatter.print(featureIndex.getT());
            feature.setName(name);
            
            if (logger.isDebugEnabled()) {
                logger.debug("name : " + feature.getName());
            }

            if (nc != null) {
                // feature.description -> institution + source
                try {  
                    // An IllegalArgumentException while reading either the institution or the
                    // source attribute leaves a single-space description instead of failing the
                    // feature; any other error aborts with StorageUnitSessionException.
                    String description = "institution: " + 
                        nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("institution")).getStringValue();
                    description += " source: " + 
                        nc.readAttribute(CodeVO.getFeatureMetadataAttributeCriteriaName("source")).getStringValue();
                    
                    feature.setDescription(description);
                } catch(IllegalArgumentException e){
                    // unknown attribute
                    if(logger.isWarnEnabled()){
                        logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound","feature.description"));
                    }
                    
                    feature.setDescription(" ");
                } catch (Exception e) {
                    throw new StorageUnitSessionException(
                            MessagesBU.getString("StorageUnitSession.variableWriteError", "feature.description"), e);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("description : " + feature.getDescription());
                }
            }
            
            //feature.longitude -> lon
            longitude = featureIndex.getX();
            // A missing coordinate falls back to NUMERIC_FILL_VALUE, so the location set at the
            // end carries the fill value rather than being skipped.
            if (longitude == null) {
                longitude = NUMERIC_FILL_VALUE;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("longitude : " + longitude);
            }
    
            //feature.latitude -> lat
            latitude = featureIndex.getY();
            if (latitude == null) {
                latitude = NUMERIC_FILL_VALUE;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("latitude : " + latitude);
            }	
    
            //feature.timevalue
            feature.setTime(featureIndex.getT()); 
            // The replacement means getTime is not null after this step, whatever the index held.
            if (feature.getTime() == null) {
                // fallback date far in the future
                feature.setTime(new DateTime(253370764800000L));
                }
            if (logger.isDebugEnabled()) {
                logger.debug("timeValue : " + feature.getTime());
            }

            if (nc != null) {
            // Only criteria of the feature-metadata-attribute kind are handled. Each is stored
            // under its short name, and only when nc reports it present in the file.
            for (String criteriaName : selectedParametersCriteria) {
                    if (CodeVO.isFeatureMetadataAttributeType(criteriaName)) {
                        String metaName = CodeVO.getCriteriaShortName(criteriaName);
                        try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("optionalMetadataMap : " + criteriaName + " présent : " + nc.isParameterInFile(criteriaName));
                                }
                                if (nc.isParameterInFile(criteriaName)) {        
                                    String value = null;
                                    // position_quality_flag is reduced to the minimum value found
                                    // in the file; every other name is read as an attribute or
                                    // variable and stored as its toString text.
                                    if(criteriaName.equals(CodeVO.getFeatureMetadataAttributeCriteriaName("position_quality_flag"))){
                                            value = nc.getMinValueFromNetCDF(criteriaName).toString();
                                    } else {
                                            value = nc.getAttributOrVariableFromNetCDF(criteriaName)
                                            .toString();
                                    }
            
                                    feature.addToOptionalMetadataMap(metaName, value);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("taille : " + feature.getOptionalMetadataMap().size());
                                        logger.debug("metadonnées optionnelles : " + metaName + " = " + value);
                                    }
                                }
                        } catch(IllegalArgumentException e){
                        // variable not found in the file
                        if(logger.isWarnEnabled()){
                            // A lookup failure reported as IllegalArgumentException stores a
                            // single space under the short name, so the key still appears in the
                            // optional metadata.
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                        }
                        
                        //Force to " " the metadata
                        feature.getOptionalMetadataMap().put(metaName, " ");
                    }catch (Exception e) {	
                                    // Any other failure aborts the feature with
                                    // StorageUnitSessionException naming the criterion.
                                    throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError", criteriaName), e);
                                }
                    }	
                }
            }
            
            // Stored as a longitude/latitude pair; updateSubsettedMetadata later reads the X and Y
            // CRS from this location.
            if ((longitude != null) && (latitude != null)) {
                    // feature longitude / latitude shortcut
                LonLatPosition location = new LonLatPositionImpl(longitude, latitude);
                feature.setLocation((DirectPosition) location);
            }

            return feature;
    }

    /**
     * Returns the indexes of the levels worth reading for one profile. It starts from every index
     * below nc.getNumberOfStations() and removes those whose Z value is a default value or fails a
     * Z criterion; criteria on other axes are ignored here. Example: five levels with Z values 10,
     * 50, fill, 150 and 200, and a criterion that 10 and 50 fail, give [3, 4].
     */
    @Override
    public List<Integer> getCompliantLevelList(OceanSiteNetCDFUtilities nc, 
            FeatureIndexEntity featureIndex, 
            List<CriteriaSetVO> spatiotemporalCriteria, 
            Log logger){
        
        List<Integer> compliantLevelList = new ArrayList<Integer>();
        
        for (int index = 0; index < nc.getNumberOfStations(); index ++) {
            compliantLevelList.add(index);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("taille de la liste des niveaux compatible avant filtrage : " + compliantLevelList.size());
        }			
        
        Object netCDFValue = null;
        
        // Levels are removed through the iterator, since removing from the list inside the loop
        // would throw ConcurrentModificationException.
        Iterator<Integer> iterator = compliantLevelList.iterator();
        
        while(iterator.hasNext()){
            int index = iterator.next();
            netCDFValue = null;
            // get the spatial/temporal parameters values at the current level
            try {
                // Z is read from a one-dimensional DEPTH variable by level alone; any other Z
                // variable is read as two-dimensional, indexed by the feature's file index and the
                // level.
                String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(Z_NAME);
                if ("DEPTH".equals(variableName)) {
                    netCDFValue = nc.getFeatureValueFromNetCDFArray(Z_NAME, index);
                } else {
                    netCDFValue = nc.get2DArrayValueFromNetCDFArray(Z_NAME, featureIndex
                            .getFileIndex(), index);
                }

                // Default values are dropped before any criterion check, so a level without a
                // depth is never returned, even when there are no Z criteria.
                if (isDefaultValue(netCDFValue, logger)) {// if one of the parameters is a default value -> go to the next level
                    if (logger.isDebugEnabled()) {
                        logger.trace("le test ne passe pas");
                    }
                    iterator.remove();
                    continue;
                }

                // check if the value is on range for the criteria(s)
                CriteriaSetVO criteriaSetVO = null;
                // If several Z criteria exist, all of them must pass; the first failure removes
                // the level and leaves the loop.
                for (CriteriaSetVO criteria : spatiotemporalCriteria) {
                    if (criteria.getCriteriaName().equalsIgnoreCase(Z_NAME)) {
                        criteriaSetVO = criteria;
                        // we get the corresponding criteria if it exists
                        if (criteriaSetVO != null) {
                        // si la condition n'est pas remplie, le niveau est incompatible
                            if (!CriteriaParser.evaluate(netCDFValue,
                                            criteriaSetVO.getOperator(), criteriaSetVO
                                                            .getValue())) {
                                if (logger.isDebugEnabled()) {
                                    logger
                                                    .trace("Le test ne passe pas, le niveau est supprimé");
                                }
                                iterator.remove();
                                break;	// go to the next level
                            }
                            if (logger.isDebugEnabled()) {
                                logger.trace("Le test passe");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or evaluation failure aborts the whole list and is reported as a write
                // error on Z.
                throw new StorageUnitSessionException(MessagesBU.getString(
                    "StorageUnitSession.variableWriteError", Z_NAME), e);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger
                    .debug("taille de la liste des niveaux compatible après filtrage des parametres spatiotemporels: "
                                    + compliantLevelList.size());
        }
        
        return compliantLevelList;
    }

    /**
     * Sets the records on the feature, its vertical CRS and, when requested,
     * the z valid range computed from its z values.
    */
    @Override
    protected void finalizeFeatureWithRecords(AbstractFeature feature, Map<String, RecordVO> featureRecordVOs){
        feature.setRecordVOs(featureRecordVOs);
        
        // This local unit, read from the rack by DATASET_ID, shadows the myStorageUnit field. The
        // vertical CRS comes from its dataset metadata and is cast to DefaultVerticalCRS.
        MyOceanNetCDFToProfileStorageUnit myStorageUnit = (MyOceanNetCDFToProfileStorageUnit)suRack.get(getParameter("DATASET_ID"));
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = myStorageUnit.getDataSetMetadata().getSpatioTemporalParameterCRSs();

        ((OceanotronProfileFeatureVO)feature).setZCoordinateReferenceSystem((DefaultVerticalCRS) spatioTemporalCRSMap.get(SpatioTemporalAxisNames.Z));
        
        // Stores the min and max of the z values as text for updateSubsettedMetadata to parse,
        // then clears the flag so another feature gets them only after
        // setValidRangesToBeCalculed(true).
        if (zValidMinMaxToBeCalculed) {
            feature.addToOptionalMetadataMap("z.valid_min", String.valueOf(Comparator.minValue(((OceanotronProfileFeatureVO)feature).getZValues())));
            feature.addToOptionalMetadataMap("z.valid_max", String.valueOf(Comparator.maxValue(((OceanotronProfileFeatureVO)feature).getZValues())));
            zValidMinMaxToBeCalculed = false;
        }
    }
    

    @Override
    protected boolean getFeatureWithRecordsMeasureValue(
            OceanSiteNetCDFUtilities nc,
            FeatureIndexEntity featureIndex, 
            Integer levelIndex,
            List<String> selectedParametersCriteria,
            HashMap<String, Object> values) {
        
        // allNan tracks whether every record value read was NaN, and allNanTested whether any
        // record value was read at all. The method returns true only when both hold, meaning the
        // level has a depth but no measurement. For example, TEMP and PSAL both NaN give true,
        // while a criteria list holding only Z gives false.
        boolean allNan = true;
        boolean allNanTested = false;
        for (String criteriaName : selectedParametersCriteria) {
            
            Object netCDFValue = null;
            
            // Z uses the same one- or two-dimensional read as getCompliantLevelList.
            if (criteriaName.equals(Z_NAME)) {
                String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(Z_NAME);
                if ("DEPTH".equals(variableName)) {
                    netCDFValue = nc.getFeatureValueFromNetCDFArray(criteriaName, levelIndex);
                } else {
                    netCDFValue = nc.get2DArrayValueFromNetCDFArray(criteriaName, featureIndex.getFileIndex(), levelIndex);
                }
            } else if (CodeVO.isRecordValueType(criteriaName)) {

                allNanTested = true;
                
                // A record criterion is mapped to its file variable through the storage unit's
                // records metadata map, then read at the feature's file index and level. The
                // result is cast to Double and unboxed, so getNumericValue must return a non-null
                // Double here.
                netCDFValue = getNumericValue(
                    Transcoder.transcodeToVariable(
                        criteriaName,
                        myStorageUnit.getRecordsMetadataMap()), 
                    featureIndex.getFileIndex(), 
                    levelIndex, 
                    nc);
                
                if (! Double.isNaN((Double)netCDFValue)) {
                    allNan = false;
                }
            }
            
            // Only Z and record values end up in values, NaN included; any other criterion leaves
            // no entry.
            if (netCDFValue != null) {

                values.put(criteriaName, netCDFValue);

                if (logger.isDebugEnabled()) {
                    logger.debug("spatioTempCompliantLevel " + levelIndex + " : " + netCDFValue);
                }

            }
            
        }
        
        return (allNan && allNanTested);

    }
    
    @Override
    protected List<Object> getFeatureWithRecordsMeasureMetadatas(
            OceanSiteNetCDFUtilities nc,
            FeatureIndexEntity featureIndex, 
            Log logger, 
            Integer levelIndex,
            ArrayList<String> metadatasNameList, 
            String criteriaName) {
        // get the metadata values of the parameters
        List<Object> metadataValuesList = new ArrayList<Object>();
        
        // One value is added per name, in list order, so the result lines up index by index with
        // metadatasNameList.
        for (String metadataName : metadatasNameList){
            
            String standardName = CodeVO.getCriteriaShortName(Z_NAME);
            String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(Z_NAME);
            // The Z short name inside each metadata name is replaced by the file's Z variable name
            // before transcoding, so the lookup uses the file's naming.
            String metaName = CodeVO.replaceShortName(metadataName, standardName, variableName);
            Object metadataValue = getNumericValue(
                Transcoder.transcodeToVariable(metaName, myStorageUnit.getRecordsMetadataMap()),
                featureIndex.getFileIndex(),
                levelIndex,
                nc);

            if (logger.isDebugEnabled()) {
                logger.debug("metadataValue: " + metadataName + " -> " + metaName + " -> " + Transcoder.transcodeToVariable(metaName, myStorageUnit.getRecordsMetadataMap()) + " -> " + metadataValue);					
            }
            
            metadataValuesList.add(metadataValue);
        }
        return metadataValuesList;
    }

    @Override
    protected void getFeatureWithRecordsSpatioTemporalParameters(
            AbstractFeature feature,
            OceanSiteNetCDFUtilities nc,
            Log logger, 
            Map<String, RecordVO> featureRecordVOs, 
            String criteriaName,
            RecordVO recordVO) {
        
        // A Z record becomes the feature's z values, which atLeastOneLevelCompliant and the z
        // valid range depend on. Any other record is stored under the standard name of a
        // phenomenon built from its file variable, and the feature's phenomenon is extended with
        // that phenomenon.
        if (criteriaName.equalsIgnoreCase(Z_NAME)) {
            ((OceanotronProfileFeatureVO)feature).setZValues(recordVO);
        } else {
            Phenomenon phenomenon = createPhenomenon(
                Transcoder.transcodeToVariable(
                    criteriaName,
                    myStorageUnit.getRecordsMetadataMap()), 
                nc);
            
            featureRecordVOs.put(phenomenon.getStandardName(), recordVO);
            
            // updating the phenomenon(s) of the feature
            feature.setPhenomenon(PhenomenonHelper.updatePhenomenon(feature.getPhenomenon(), phenomenon));
            
            if (logger.isDebugEnabled()) {
                logger.debug(feature.getPhenomenon().getStandardName());
            }

        }
    }

    @Override
    public List<String> getPhenomenonsNames(AbstractFeature feature, FeatureIndexEntity featureIndex) {
        // Lists one short name per phenomenon, in the map's key iteration order.
        List<String> names = new ArrayList<String>();
        Map<String, Phenomenon> phenomenons = feature.getPhenomenonsAsMap();
        for (String standardName : phenomenons.keySet()) {
            names.add(phenomenons.get(standardName).getShortName());
        }
        return names;
    }

    @Override
    protected String[] getCriteriaToExclude() {
        // Returns a new array on each call listing X, Y and T but not Z, which this session
        // filters level by level in getCompliantLevelList.
        return new String[]{X_NAME, Y_NAME, T_NAME};
    }

    @Override
    protected OceanSiteNetCDFUtilities getNewOceanSiteNetCDFUtilities(String fileName) throws IOException, NetcdfFileException {
        // Uses the current storage unit's records metadata map and disseminated QC flags, so
        // myStorageUnit must be set by handleInitQuery or reload before any file is opened.
        return new OceanSiteNetCDFUtilities(fileName, "myOcean vertical profile", myStorageUnit.getRecordsMetadataMap(), myStorageUnit.getDisseminatedQcFlags());
    }
    
    @Override
    protected void testIsFeaturePresent(FeatureIndexEntity featureIndex) {
        // Reads the date at the entry's file position from the session's open file nc and discards
        // the value.
        nc.getFeatureDate(featureIndex.getFileIndex());
    }

    @Override
    protected AbstractFeature getLightFeatureWithAttribute(FeatureIndexEntity featureIndex) throws Exception {
        // A failure getting the light feature is logged with the open file's name and rethrown
        // unchanged. On success, getFeatureWithAttributes adds attributes using the same selected
        // criteria.
        AbstractFeature featureTmp = null;
        try {
            featureTmp = (OceanotronProfileFeatureVO)getLightFeature(
                featureIndex, 
                selectedParametersCriteria, 
                logger);
        } catch (Exception e1) {
            logger.error("error on getting light feature " + nc.getNetCDFFileName());
            logger.error(e1.getMessage());
            throw e1;
        }
        featureTmp = getFeatureWithAttributes(
                (OceanotronProfileFeatureVO)featureTmp, 
                nc, 
                (ProfileIndexEntity)featureIndex, 
                selectedParametersCriteria, 
                logger);
        
        return featureTmp;
    }
    
    @Override
    protected void setValidRangesToBeCalculed(boolean val) {
        // The value is consumed and reset by finalizeFeatureWithRecords.
        zValidMinMaxToBeCalculed = val;
    }

    @Override
    protected boolean atLeastOneLevelCompliant(AbstractFeature feature) {
        // True only once getFeatureWithRecordsSpatioTemporalParameters has set a Z record on the
        // feature.
        return ((OceanotronProfileFeatureVO)feature).getZValues() != null;
    }
}
