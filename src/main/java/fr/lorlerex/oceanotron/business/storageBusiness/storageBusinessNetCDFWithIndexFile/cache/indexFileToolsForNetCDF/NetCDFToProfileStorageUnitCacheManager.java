/*
 * Indexes NetCDF profile files into a database table for the dataset, one ProfileIndexEntity per
 * profile. For each profile it reads longitude, latitude and station date, the clamped vertical
 * min/max, and a min/max pair for every disseminated parameter. It also builds record metadata for
 * the vertical axis, reads per-axis value ranges back from the table through min/max queries, and
 * creates database indexes on the position, depth and time columns. The overrides fill in the
 * profile-specific steps of StorageUnitCacheManager, and the shared state lives in fields of that
 * base class.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexFileToolsForNetCDF;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.FeatureIndexEntity;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.indexEntities.ProfileIndexEntity;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.util.Transcoder;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Abstract profile variant of the cache manager; it fixes the feature type to PROFILE and maps
 * each index row to a ProfileIndexEntity.
 */
public abstract class NetCDFToProfileStorageUnitCacheManager extends StorageUnitCacheManager {

    private static Log logger = LogFactory.getLog(NetCDFToProfileStorageUnitCacheManager.class);

    /**
     * Criteria names of the x, y and z axes for the PROFILE feature type, used as keys when
     * reading the matching NetCDF variables and metadata.
     */
    private static final String FEATURE_X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.PROFILE);

    private static final String FEATURE_Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.PROFILE);

    private static final String FEATURE_Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE);

    public NetCDFToProfileStorageUnitCacheManager(String dataSetName, Map<String, String> parameters) {
        super(dataSetName, parameters);
        // Sets the inherited feature type so that code shared with other feature types handles
        // profiles.
        this.FEATURE_TYPE = FeatureType.PROFILE;
    }

    @Override
    protected FeatureIndexEntity getNewFeatureIndexEntity(Map<String, Object> record) {
        // A null record yields an empty entity, and a non-null record builds an entity from its
        // column/value map.
        if (record == null) {
            return new ProfileIndexEntity();
        }
        return new ProfileIndexEntity(record);
    }

    @Override
    protected Map<SpatioTemporalAxisNames, SingleCRS> getSpatioTemporalCRSMapTemp(OceanSiteNetCDFUtilities nc) {
        // A LinkedHashMap keeps the axes in X, Y, Z, T insertion order for anything that iterates
        // this map.
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMapTemp = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.X, DefaultGeographicCRS.WGS84);
        spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Y, DefaultGeographicCRS.WGS84);

        // The vertical CRS depends on whether the z variable of the file is a depth; any other
        // case is treated as pressure.
        if (nc.isVerticalVarDepth(FEATURE_Z_NAME)) {
            spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_DEPTH());
        } else {
            spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.Z, OceanotronCRS.VERTICAL_PRES());
        }

        spatioTemporalCRSMapTemp.put(SpatioTemporalAxisNames.T, OceanotronCRS.TEMPORAL());
        return spatioTemporalCRSMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addTimeRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
        // Profiles add no time record metadata, so the map is returned unchanged.
        return recordMetadataMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addDepthRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
        RecordMetadataVO recordMetadata = new RecordMetadataVO();
        // The metadata of the z variable is published under the criteria short name instead of the
        // NetCDF variable name.
        String standardName = CodeVO.getCriteriaShortName(FEATURE_Z_NAME);
        String variableName = nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_Z_NAME);
        List<String> metadataNames = new ArrayList<String>();
        for (String metadataName : getMetadataNamesList(variableName, nc)) {
            // replace swaps every occurrence of the variable name, so for a variable V with a
            // metadata name V_S the stored name becomes the short name followed by _S.
            metadataNames.add(metadataName.replace(variableName, standardName));
        }
        recordMetadata.setMetadataNames(metadataNames);
        recordMetadata.setUnitsOfMeasure(nc.getUnitOfMeasure(variableName));
        // Any existing depth entry under the same short name is overwritten.
        recordMetadataMapTemp.put(standardName, recordMetadata);
        if (logger.isDebugEnabled()) {
            logger.debug("Depth metadata names : " + standardName + " -> " + recordMetadata.getMetadataNames());
        }
        return recordMetadataMapTemp;
    }

    @Override
    protected Map<String, RecordMetadataVO> addPositionRecordMetadata(Map<String, RecordMetadataVO> recordMetadataMapTemp, OceanSiteNetCDFUtilities nc) {
        // Profiles add no position record metadata, so the map is returned unchanged.
        return recordMetadataMapTemp;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Get min and max values of each spatio-temporal axis in the features collection
     */
    @Override
    protected Map<SpatioTemporalAxisNames, ParameterRangeVO> getSpatioTemporalRanges() {
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        // One pooled connection serves every axis query and is released in the finally block, even
        // when a query fails.
        Connection connexion = dbm.getPoolConnexion();
        try {

            for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {

                Object min = null;
                Object max = null;

                // The vertical extent is stored as two columns named after the axis with MIN and
                // MAX appended, so the lowest zMin and the highest zMax give the range.
                if (axis.equals(SpatioTemporalAxisNames.Z)) {
                    min = dbm.selectMin(dataSetName, axis.toString() + "MIN", connexion);
                    max = dbm.selectMax(dataSetName, axis.toString() + "MAX", connexion);
                } else {
                    min = dbm.selectMin(dataSetName, axis.toString(), connexion);
                    max = dbm.selectMax(dataSetName, axis.toString(), connexion);

                    // Time values come back as java.sql.Timestamp and are turned into UTC DateTime
                    // objects, so a different JDBC type here would fail the cast.
                    if (axis.equals(SpatioTemporalAxisNames.T)) {
                        // timestamps read from the database are converted to UTC DateTime
                        if (min != null)
                            min = new DateTime(((Timestamp) min).getTime(), DateTimeZone.UTC);

                        if (max != null)
                            max = new DateTime(((Timestamp) max).getTime(), DateTimeZone.UTC);
                    }
                }

                // An axis with no value, for example in an empty table, still gets a range, with
                // both bounds set to NUMERIC_FILL_VALUE.
                min = min == null ? NUMERIC_FILL_VALUE : min;
                max = max == null ? NUMERIC_FILL_VALUE : max;

                spatioTemporalRanges.put(axis, new ParameterRangeVO(min, max));
            }
            return spatioTemporalRanges;
        } catch (Throwable e) {
            throw e;
        } finally {
            if (connexion != null) {
                dbm.close(connexion);
            }
        }
    }

    @Override
    protected Map<String, RecordMetadataVO> updateMetadata(String metadataName, RecordMetadataVO currentRecordMetadataVO, Map<String, RecordMetadataVO> recordMetadataVOMap) {
        // An existing entry keeps its metadata names, and only its unit is replaced by the
        // incoming one, with a warning.
        if (recordMetadataVOMap.keySet().contains(metadataName)) {
            RecordMetadataVO recordMetadataVO = recordMetadataVOMap.get(metadataName);
            if (!recordMetadataVO.getUnitsOfMeasure().equalsIgnoreCase(currentRecordMetadataVO.getUnitsOfMeasure())) {
                if (logger.isWarnEnabled()) {
                    logger.warn(MessagesBU.getString("StorageUnitSession.unitUpdated", metadataName, recordMetadataVO.getUnitsOfMeasure(), currentRecordMetadataVO.getUnitsOfMeasure()));
                }
                recordMetadataVO.setUnitsOfMeasure(currentRecordMetadataVO.getUnitsOfMeasure());
            }
            // Differing metadata name lists are only reported, and the list already stored stays
            // in place.
            if (logger.isWarnEnabled() && !recordMetadataVO.getMetadataNames().equals(currentRecordMetadataVO.getMetadataNames())) {
                logger.warn(MessagesBU.getString("StorageUnitSession.metadataList", metadataName));
            }
        } else {
            // A name seen for the first time is stored with the incoming metadata object itself.
            recordMetadataVOMap.put(metadataName, currentRecordMetadataVO);
        }
        return recordMetadataVOMap;
    }

    /**
     * Get list of names converted to criteria for metadata associated to a netCDF variable
     * 
     * @param criteriaName
     *            name of the netCDF variable
     * @param nc
     * @return List of metadata names as converted to criteria
     */
    @Override
    protected List<String> getMetadataNamesList(String criteriaName, OceanSiteNetCDFUtilities nc) {
        // Each raw metadata name is transcoded against the current records metadata map, so the
        // result has the same size and order as the NetCDF list.
        List<String> tempNames = nc.getMetadataNamesList(criteriaName);
        List<String> metadataNames = new ArrayList<String>(tempNames.size());
        for (String name : tempNames) {
            // transcoding names to criteria names
            metadataNames.add(Transcoder.transcodeSuffixeToCriteria(name, getRecordsMetadataMap()));
        }
        return metadataNames;
    }

    @Override
    protected void createValuesMeasuresCriterias() {
        // The list holds, per phenomenon, its record value code followed by one
        // feature.record.<metadataName> entry for each metadata name, in the iteration order of
        // the phenomenon map.
        List<String> criteriaNames = new ArrayList<String>();
        Map<String, Phenomenon> phenomenonsMap = dataSetMetadata.getPhenomenonsAsMap();

        for (String standardName : phenomenonsMap.keySet()) {
            Phenomenon pheno = phenomenonsMap.get(standardName);
            criteriaNames.add(pheno.getRecordValueCodeVO());
            // Every phenomenon standard name needs an entry in the record metadata map, because
            // its metadata names are read without a null check.
            RecordMetadataVO recordMetadata = dataSetMetadata.getRecordMetadatas().get(standardName);

            for (String metadataName : recordMetadata.getMetadataNames()) {
                criteriaNames.add("feature.record." + metadataName);
            }
        }

        valuesMeasuresCriterias = criteriaNames;
    }

    /**
     * Remove the vertical axis variable from the phenos list read from the index file
     * 
     * @param nc
     * @return comma separated phenos list
     */
    @Override
    protected String getPhenoList(final OceanSiteNetCDFUtilities nc) {
        // The vertical variable name is removed both as the MyOcean profile name and as the name
        // for the file's own type; List.remove drops only the first occurrence of each, so a list
        // A,B,Z with Z as the vertical name becomes A,B.
        List<String> phenoList = CollectionUtil.stringToList(_phenosFromIndexFile, ",");
        phenoList.remove(NetCDFFileType.MYOCEAN_PROFILE.getNetCDFVariableName(FEATURE_Z_NAME));
        phenoList.remove(nc.getNetCDFFileTypeVariablesMap().getNetCDFVariableName(FEATURE_Z_NAME));
        return CollectionUtil.listToString(phenoList, ",");
    }

    /**
     * Set min and max ranges for each phenomenon and the list of phenomenons having values
     * 
     * @param nc
     * @param featureIndex
     * @return
     */
    @Override
    protected FeatureIndexEntity setPhenoListAndRanges(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex) {

        // One range map is reused for every parameter and set on the entity again on each pass, so
        // after the loop the entity holds a NAME+MIN and a NAME+MAX key for every parameter.
        HashMap<String, Double> phenoRanges = new HashMap<String, Double>();
        String featurePheno = "";
        String paramName;
        HashMap<String, Object> minMax;
        Double phenoFeatureMin;
        Double phenoFeatureMax;
        for (String prop : _disseminatedParamNamesAsGF3) {
            paramName = prop;
            minMax = nc.getMinMaxValuesFromNetCDF(paramName, featureIndex.getFileIndex());
            phenoFeatureMin = (Double) minMax.get("min");
            phenoFeatureMax = (Double) minMax.get("max");
            // A parameter counts as present when at least one of its min and max is a number,
            // while its range is stored even when both are NaN.
            if (!phenoFeatureMin.isNaN() || !phenoFeatureMax.isNaN()) {
                featurePheno += paramName + ",";
            }
            phenoRanges.put(paramName + "MIN", phenoFeatureMin);
            phenoRanges.put(paramName + "MAX", phenoFeatureMax);
            featureIndex.setPhenoRanges(phenoRanges);
        }
        // The trailing comma is removed, so parameters P and Q where only P has values give the
        // list P, and no values at all give an empty string.
        if (featurePheno.endsWith(",")) {
            featurePheno = featurePheno.substring(0, featurePheno.length() - 1);
        }
        featureIndex.setPhenomenons(featurePheno);
        return featureIndex;
    }

    @Override
    protected void readAllFeaturesCommonVars(OceanSiteNetCDFUtilities nc) {
        // The cleaned phenomenon list is computed once per file and kept in _phenosList for the
        // following feature steps.
        _phenosList = getPhenoList(nc);
    }

    @Override
    protected FeatureIndexEntity fillFeatureIndex(OceanSiteNetCDFUtilities nc, FeatureIndexEntity featureIndex) throws Exception {

        // The file index of the entity is the position of the profile in the NetCDF feature
        // arrays.
        int featureNumber = featureIndex.getFileIndex();
        try {
            // A NaN longitude or latitude rejects the profile, and both are checked before either
            // is written to the entity.
            double longitude = (Double) nc.getFeatureValueFromNetCDFArray(FEATURE_X_NAME, featureNumber);
            if (Double.isNaN(longitude)) {
                logger.error(" no longitude value found");
                throw new StorageUnitSessionException("no longitude value found - ");
            }
            double latitude = (Double) nc.getFeatureValueFromNetCDFArray(FEATURE_Y_NAME, featureNumber);
            if (Double.isNaN(latitude)) {
                logger.error(" no latitude value found");
                throw new StorageUnitSessionException("no latitude value found - ");
            }
            ((ProfileIndexEntity) featureIndex).setX(longitude);
            ((ProfileIndexEntity) featureIndex).setY(latitude);

            // A profile without a station date is rejected, since the time column of the index
            // needs a value.
            DateTime time = nc.getStationDate(featureNumber);
            if (time == null) {
                logger.error(" no time value found");
                throw new StorageUnitSessionException("no time value found - ");
            }
            ((ProfileIndexEntity) featureIndex).setT(time);

            HashMap<String, Object> minMax = nc.getMinMaxValuesFromNetCDF(FEATURE_Z_NAME, featureNumber);
            double zmin = (Double) minMax.get("min");
            // A negative minimum vertical value is clamped to 0, while NaN fails the comparison
            // and stays NaN, so -2.5 and 100 are stored as 0 and 100.
            if (zmin < 0) {
                zmin = 0;
            }

            double zmax = (Double) minMax.get("max");
            // The profile is rejected only when both vertical bounds are NaN, so a single NaN
            // bound is stored as it is.
            if (Double.isNaN(zmin) && Double.isNaN(zmax)) {
                logger.error(" zmin and zmax are NaN");
                throw new StorageUnitSessionException("zmin and zmax are NaN - ");
            }
            ((ProfileIndexEntity) featureIndex).setZMin(zmin);
            ((ProfileIndexEntity) featureIndex).setZMax(zmax);

            return featureIndex;
        } catch (Exception e) {
            // Every failure, including the StorageUnitSessionExceptions thrown above, is wrapped
            // again, with the concrete class name added to the message and the cause kept.
            throw new StorageUnitSessionException(e.getMessage() + " error while filling spatiotemporal fields - " + this.getClass().getName(), e);
        }
    }

    @Override
    protected int getNumberOfFeatures(OceanSiteNetCDFUtilities nc) {
        return nc.getNumberOfFeatures();
    }

    @Override
    protected void resetValuesFromNetCDF() {
    }

    @Override
    protected FeatureIndexEntity getIndexEntityInstance() {
        return new ProfileIndexEntity();
    }

    @Override
    protected void createIndexesOnSpatioTemporalColumns() {
        Connection connexion = dbm.getIndexationConnection();
        // The indexes are created only when the dataset table already exists.
        if (dbm.exists(dataSetName, connexion)) {
            StringBuffer sql;

            sql = new StringBuffer();
            // create indexes on the spatio-temporal columns
            String indexPrefix = myImportIFManager.getIndexPrefix(dataSetName);
            sql.append("create  index ");
            sql.append(indexPrefix + ProfileIndexEntity.x_columnName + "" + ProfileIndexEntity.y_columnName);
            sql.append(" on ");
            sql.append("\"" + dataSetName + "\"");
            // The composite (x, y) index serves position lookups, and the (zMin, zMax) and t
            // indexes below serve depth and time lookups.
            sql.append("(" + ProfileIndexEntity.x_columnName + "," + ProfileIndexEntity.y_columnName + ")");
            dbm.execute(sql.toString(), connexion);

            sql = new StringBuffer();
            sql.append("create  index ");
            sql.append(indexPrefix + ProfileIndexEntity.zMin_columnName + "" + ProfileIndexEntity.zMax_columnName);
            sql.append(" on ");
            sql.append("\"" + dataSetName + "\"");
            sql.append("(" + ProfileIndexEntity.zMin_columnName + "," + ProfileIndexEntity.zMax_columnName + ")");
            dbm.execute(sql.toString(), connexion);

            sql = new StringBuffer();
            sql.append("create  index ");
            sql.append(indexPrefix + ProfileIndexEntity.t_columnName);
            sql.append(" on ");
            sql.append("\"" + dataSetName + "\"");
            sql.append("(" + ProfileIndexEntity.t_columnName + ")");
            dbm.execute(sql.toString(), connexion);
        }
    }

}
