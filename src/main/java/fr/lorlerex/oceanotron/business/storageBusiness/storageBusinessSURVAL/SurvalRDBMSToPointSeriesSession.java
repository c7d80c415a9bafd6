/*
 * Serves point-series features and their metadata from a relational store, one query at a time,
 * through a per-dataset storage unit that all sessions share via a rack keyed by the DATASET_ID
 * parameter. reload registers that unit. initQuery must run before features are paged: it settles
 * the criteria, fetches the matching feature ids, opens the prepared statements and builds an
 * empty subsetted metadata object. Each getNextFeatureFromBusinessUnit call walks the id list
 * until it finds a feature with usable levels, then folds that feature's positions, times,
 * phenomena and value ranges into the subsetted metadata. The metadata getters merge these cached
 * results into objects the caller supplies.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL;

import fr.lorlerex.oceanotron.Messages;
import fr.lorlerex.oceanotron.business.storageBusiness.AbstractStorageUnitSession;
import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache.StorageUnitSurvalManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache.StorageUnitSurvalManagersRack;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSURVAL.cache.SurvalDatabaseManager;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronPointSeriesFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Keeps per-query state in instance fields: the criteria lists, the feature ids, the cursor and
 * the open statements. A session therefore follows one query at a time, while the storage unit
 * itself is shared through the rack.
 */
public class SurvalRDBMSToPointSeriesSession extends AbstractStorageUnitSession implements SurvalRDBMSToPointSeries {

   private static final long serialVersionUID = 1L;

   /** some logger */
   private static Log logger = LogFactory.getLog(SurvalRDBMSToPointSeriesSession.class);

   // storageBusinessSurval parameter
   Map<String, String> criteriaStdNamesMap;
   // contient les identifiants de tous les paramètres potentiellement
   // sélectionnés sauf les métadonnées seules
   List<String> selectedParametersCriteriaForRecords;

   // the parameters for this storageBusinessSurval
   protected static final String DATASET_ID_PARAMETER = "DATASET_ID";

   /**
    * Criteria names for the four point-series axes. FEATURE_T_NAME is compared exactly in
    * isTimeRequested and ignoring case in getFeatureWithRecords, where it routes time values away
    * from phenomenon records.
    */
   public static final String FEATURE_X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.POINTSERIES);
   public static final String FEATURE_Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.POINTSERIES);
   public static final String FEATURE_Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES);
   public static final String FEATURE_T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.POINTSERIES);

   /**
    * Set to null by handleGetDataSetFeaturesCollectionMetadatas and otherwise assigned only
    * through its setter.
    */
   protected DataSetFeatureCollectionMetadataVO dataSetMetadataResult;

   /**
    * Rebuilt by every handleInitQuery and grown by updateSubsettedMetadata as features are read.
    * It is null until the first initQuery.
    */
   protected SubsettedFeatureCollectionMetadataVO subsettedMetadataResult;

   /**
    * Passed to the storage unit constructor in reload so that the unit is set up for point series.
    */
   private static final String FEATURE_TYPE = FeatureType.POINTSERIES.toString();

   // cache variables
   // Criteria
   /** id criteria */
   protected List<String> idCriteria = null;
   /** parameters criteria */
   protected List<String> selectedParametersCriteria = null;
   /** spatiotemporal criteria */
   protected List<CriteriaSetVO> spatiotemporalCriteria = null;
   /** values of measures criteria */
   protected List<CriteriaSetVO> valuesMeasuresCriteria = null;

   /**
    * Recomputed by each handleInitQuery. It is true only when some selected criterion is a record
    * type, and in that case getNext also loads each feature's levels through
    * getFeatureWithRecords.
    */
   protected boolean isRecordsNeeded = true;

   /** features index */
   protected List<String> featuresIndex = null;

   /** all parameters for this storageBusinessSurval */
   protected Map<String, String> parameters;

   /**
    * Singleton rack shared by all sessions. Every lookup here uses the DATASET_ID parameter, so
    * that parameter must be set before reload or any query call.
    */
   protected StorageUnitSurvalManagersRack suRack = StorageUnitSurvalManagersRack.getInstance();
   /**
    * Index into featuresIndex of the last feature read, with -1 meaning none yet. handleInitQuery
    * leaves it unchanged; setFeatureNumber is the only other writer besides getNext.
    */
   protected int featureNumber = -1;

   // preparedStatement
   private PreparedStatement preparedStatementGetLightFeature = null;
   /**
    * Both statements come from the storage unit in handleInitQuery. closePreparedStatements closes
    * each one together with its connection and nulls the field; this runs on re-init, on a read
    * error and once the id list is exhausted. The records statement stays null when no records are
    * needed.
    */
   private PreparedStatement preparedStatementGetFeatureWithRecords = null;

   /**
    * Builds a new storage unit for this dataset, initialises it and registers it in the rack under
    * the dataset id. Failures are only logged, and put is then never reached, so whatever was
    * registered before stays in place; handleInitQuery reports an IllegalStateException when
    * nothing is registered.
    */
   public void reload(boolean firstLaunch) {

      try {
         StorageUnitSurvalManager myStorageUnit = new StorageUnitSurvalManager(getParameter(DATASET_ID_PARAMETER),
                                                                               getParameters(), FEATURE_TYPE);

         myStorageUnit.init(firstLaunch);
         suRack.put(getParameter(DATASET_ID_PARAMETER), myStorageUnit);
      } catch (Exception e) {
         logger.error(e);
         e.printStackTrace();
         // TODO what to do ???
      }

   }

   @Override
   public DataSetFeatureCollectionMetadataVO getDataSetMetadataResult() {
      return dataSetMetadataResult;
   }

   @Override
   public void setDataSetMetadataResult(DataSetFeatureCollectionMetadataVO dataSetMetadataResult) {
      this.dataSetMetadataResult = dataSetMetadataResult;
   }

   @Override
   public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult() {
      return subsettedMetadataResult;
   }

   @Override
   public void setSubsettedMetadataResult(SubsettedFeatureCollectionMetadataVO subsettedMetadataResult) {
      this.subsettedMetadataResult = subsettedMetadataResult;
   }

   @Override
   public Map<String, String> getParameters() {
      return parameters;
   }

   @Override
   public void setParameters(Map<String, String> parameters) {
      this.parameters = parameters;
   }

   /**
    * Returns null when no parameter map has been set, instead of failing.
    */
   public String getParameter(final String parameterName) {
      return getParameters() != null ? getParameters().get(parameterName) : null;
   }

   /**
    * Business exceptions pass through unchanged. Any other Throwable, Errors included, is wrapped
    * in SurvalRDBMSToPointSeriesException, whose message carries the method signature and the
    * cause's text. The other public entry points in this class follow the same pattern.
    */
   @Override
   public QueryVO initQuery(final QueryVO simpleQuery) throws BusinessStorageException {
      try {
         return this.handleInitQuery(simpleQuery);
      } catch (BusinessStorageException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new SurvalRDBMSToPointSeriesException(
               "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSurval.SurvalRDBMSToPointSeries.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> "
                     + th, th);
      }
   }

   /**
    * Prepares the session for a new query, and the order of steps matters. The selected criteria
    * are settled first, because isRecordsNeeded may append the time criterion to them and both the
    * statements and the record lists derive from the final list. The previous statements are
    * closed before new ones replace them.
    */
   protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {

      //Launch a new request in the storage unit cache
      StorageUnitSurvalManager myStorageUnit = suRack.get(getParameter(DATASET_ID_PARAMETER));
      // reload only logs its failures, so this check turns a missing unit into a clear error
      // before any session state changes.
      if (myStorageUnit == null) {
         throw new IllegalStateException("No storage unit registered for dataset " + getParameter(DATASET_ID_PARAMETER) + "; see reload errors in the log");
      }
      // Clears the shared unit's per-query state before the new criteria are applied.
      myStorageUnit.reinitQuery();

      idCriteria = simpleQuery.getIdCriteria();

      selectedParametersCriteria = new ArrayList<String>();

      // An empty selection means everything. For each phenomenon short name the code adds the
      // record value criterion plus a "feature.record." criterion built from the first metadata
      // name in that phenomenon's record metadata. Each phenomenon must therefore have record
      // metadata with at least one name. Two phenomena yield four criteria.
      if (simpleQuery.getSelectedParametersCriteria().size() == 0) {
         //add all to this selected Criteria
         //select in the RecordMetadata every record Criteria and the first metadata associated.
         for (String shortName : myStorageUnit.getDataSetMetadata().getPhenomenonsAsMap().keySet()) {
            //add recordValue criteria
            selectedParametersCriteria.add(CodeVO.getRecordValueCriteriaName(shortName));
            //add first recordMetadata criteria
            selectedParametersCriteria.add("feature.record."
                  + myStorageUnit.getDataSetMetadata().getRecordMetadatas()
                        .get(shortName).getMetadataNames().get(0));
         }
      }
      // Adds the caller's selection. In the empty case this adds nothing, so only the generated
      // criteria remain.
      selectedParametersCriteria.addAll(simpleQuery.getSelectedParametersCriteria());
      spatiotemporalCriteria = simpleQuery.getSpatiotemporalCriteria();
      valuesMeasuresCriteria = simpleQuery.getValuesMeasuresCriteria();
      // Must run after the selection is final. Besides computing the flag, it appends
      // FEATURE_T_NAME to selectedParametersCriteria whenever a dataset t_range or valid_range
      // criterion is selected.
      this.isRecordsNeeded = isRecordsNeeded();

      // Matching feature ids, in the order the storage unit returns them. getNext walks this list
      // by index.
      featuresIndex = myStorageUnit.getFeaturesIDFromCriteria(idCriteria, spatiotemporalCriteria, valuesMeasuresCriteria);

      // init criteriaStdNamesMap
      criteriaStdNamesMap = new HashMap<String, String>();
      // criteriaStdNamesMap maps each kept criterion to its short name, used for column and record
      // lookups in getFeatureWithRecords. selectedParametersCriteriaForRecords lists the
      // record-type criteria, the quality flags and the phenomenon values those flags depend on.
      selectedParametersCriteriaForRecords = new ArrayList<String>();

      List<String> criteriaToAdd = new ArrayList<String>();
      for (String criteriaName : selectedParametersCriteria) {
         // Quality-flag criteria are matched by suffix, and a flag cannot be read on its own. For
         // a flag on phenomenon P, P's record value criterion goes into the records list unless it
         // is already there, and it is queued in criteriaToAdd so it also joins the SQL selection.
         // Example: selecting only P's flag gives a records list of [P value, P flag], and
         // selectedParametersCriteria gains P value.
         if (!criteriaName.endsWith("quality_flag")) {
            criteriaStdNamesMap.put(criteriaName, CodeVO.getCriteriaShortName(criteriaName));
            // Every non-flag criterion gets a short-name entry, but only record types join the
            // records list.
            if (CodeVO.isRecordType(criteriaName)) {
               selectedParametersCriteriaForRecords.add(criteriaName);
            }
         } else {
            // if quality flag is asked, we need its phenomenon
            String cName = CodeVO.getCriteriaShortName(criteriaName);
            String phenoCriteriaName = CodeVO.getFeatureRecordValueCriteriaName(cName);
             if (!selectedParametersCriteriaForRecords.contains(phenoCriteriaName)) {
                 selectedParametersCriteriaForRecords.add(phenoCriteriaName);
                 criteriaStdNamesMap.put(phenoCriteriaName, CodeVO.getCriteriaShortName(phenoCriteriaName));
             }
             selectedParametersCriteriaForRecords.add(criteriaName);
             criteriaToAdd.add(phenoCriteriaName);
         }
      }
      // add the criteria corresponding to quality flags (if missing)
      addValueCriteriaForQualityFlags(criteriaToAdd);

      // Releases the previous query's statements and their connections before replacing them.
      closePreparedStatements();
      preparedStatementGetLightFeature = myStorageUnit.prepareStatementGetLightFeature();
      // The records statement is built from selectedParametersCriteria after the quality-flag
      // values were added, so it is prepared with those value criteria included.
      if (this.isRecordsNeeded) {
         preparedStatementGetFeatureWithRecords = myStorageUnit.prepareStatementGetFeatureWithRecords(
               selectedParametersCriteria, spatiotemporalCriteria, valuesMeasuresCriteria);
      }

      // Builds a fresh subsetted metadata object with zero counts. The local variable shadows the
      // field and is stored through the setter.
      SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = initSubsettedMetadata(myStorageUnit);
      this.setSubsettedMetadataResult(subsettedMetadataResult);

      // Whenever records are read, time joins the records list even if the caller did not ask for
      // it, because getFeatureWithRecords returns null for a feature whose time record is missing
      // or empty. Time is appended to the records list only, not to the statement's selection, and
      // criteriaStdNamesMap gets no entry for it.
      if ((!selectedParametersCriteriaForRecords.isEmpty()) && (!this.isTimeRequested())) {
         selectedParametersCriteriaForRecords.add(FEATURE_T_NAME);
      }
      return simpleQuery;
   }

    /**
     * Appends each queued phenomenon value criterion to the SQL selection unless it is already
     * there, checked by a linear string-equality scan.
     */
    private void addValueCriteriaForQualityFlags(List<String> criteriaToAdd) {
        for (String toAdd : criteriaToAdd) {
            if (!this.selectedParametersCriteriaContains(toAdd)) {
                selectedParametersCriteria.add(toAdd);
            }
        }
    }

    /**
     * Closes the connection behind each statement before the statement itself, then nulls the
     * field so a later call skips it. A null field means nothing is open.
     */
    private void closePreparedStatements() throws SQLException {
        if (preparedStatementGetLightFeature != null) {
            preparedStatementGetLightFeature.getConnection().close();
            preparedStatementGetLightFeature.close();
            preparedStatementGetLightFeature = null;
        }
        if (preparedStatementGetFeatureWithRecords != null) {
            preparedStatementGetFeatureWithRecords.getConnection().close();
            preparedStatementGetFeatureWithRecords.close();
            preparedStatementGetFeatureWithRecords = null;
        }
    }

    private boolean selectedParametersCriteriaContains(String name) {
        for (String param : selectedParametersCriteria) {
            if (name.equals(param)) {
               return true;
            }
        }
        return false;
    }

   @Override
   public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
         final DataSetFeatureCollectionMetadataVO dataSetMetadata) throws BusinessStorageException, Exception {
      try {
         return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
      } catch (BusinessStorageException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new SurvalRDBMSToPointSeriesException(
               "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSurval.SurvalRDBMSToPointSeries.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> "
                     + th, th);
      }
   }

   /**
    * When the caller passes null, returns the storage unit's cached dataset metadata as is.
    * Otherwise merges that metadata into the caller's object through updateDataSetMetadata, which
    * mutates and returns the object. As a side effect the dataSetMetadataResult field is cleared
    * and is not refilled here.
    */
   protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
         final DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {

      // Initializing return object
      StorageUnitSurvalManager storageUnit = suRack.get(getParameter(DATASET_ID_PARAMETER));
      this.setDataSetMetadataResult(null);
      DataSetFeatureCollectionMetadataVO currentDataSetFeatureCollectionMetadata = storageUnit.getDataSetMetadata();

      if (currentDataSetFeatureCollectionMetadata == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("currentDataSetFeatureCollectionMetadata transmitted object is null");
         }
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("currentDataSetFeatureCollectionMetadatatransmitted object is not null");
         }
      }

      if (dataSetMetadata == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("DataSetFeatureCollectionMetadataVO transmitted object is null");
         }
         return currentDataSetFeatureCollectionMetadata;
      }

      // The metadata for the whole dataset have already been computed once.
      if (logger.isDebugEnabled()) {
         logger.debug("DataSetFeatureCollectionMetadataVO transmitted object is not null");
      }
      return (DataSetFeatureCollectionMetadataVO) updateDataSetMetadata(currentDataSetFeatureCollectionMetadata,
            dataSetMetadata);
   }

   @Override
   public FeatureResponseVO getNextFeatureFromBusinessUnit(final Map parameters, FeatureResponseVO featureResponse)
         throws BusinessStorageException, Exception {
      try {
         return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
      } catch (BusinessStorageException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new SurvalRDBMSToPointSeriesException(
               "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSurval.SurvalRDBMSToPointSeries.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> "
                     + th, th);
      }
   }

   /**
    * Returns at most one feature per call and reuses the caller's response object. The loop only
    * runs while the response holds no feature, so the caller must pass one whose feature is null.
    * Trace: three ids and featureNumber -1; if the features at indexes 0 and 1 come back null and
    * the one at 2 is found, one call reads all three and returns OK. The next call finds 2 not
    * below 2 and reads nothing.
    */
   protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse)
         throws Exception {

      featureResponse.setStatus(Status.WAITING);

      // featureNumber starts at -1, so the first call reads index 0, and the loop never goes past
      // the last index of featuresIndex. Because getNext sets the status to OK on a feature, at most one
      // feature is returned per call.
      try {
         while ((featureResponse.getStatus() == Status.WAITING) && (featureResponse.getFeature() == null)
               && (featureNumber < featuresIndex.size() - 1)) {
            featureNumber++;
            featureResponse = getNext(parameters, featureResponse, featureNumber);
         }
      } catch (Exception e) {
         closePreparedStatements();
         throw e;
      }

      // No feature after the loop means the id list is exhausted: the status becomes COMPLETED and
      // the statements are closed. Any later call ends the same way, because featureNumber stays
      // at the last index and closing null statements does nothing.
      if (featureResponse.getFeature() == null) {
         featureResponse.setStatus(Status.COMPLETED);
         logger.debug("get last feature to set Status");
         closePreparedStatements();

      }
      return featureResponse;
   }

   @Override
   public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
         final SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws BusinessStorageException, Exception {
      try {
         return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
      } catch (BusinessStorageException ex) {
         throw ex;
      } catch (Throwable th) {
         throw new SurvalRDBMSToPointSeriesException(
               "Error performing 'fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSurval.SurvalRDBMSToPointSeries.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> "
                     + th, th);
      }
   }

   /**
    * While ids remain unread, the feature count is replaced by Integer.MAX_VALUE to mark it as
    * unknown. getNext resets that marker to 0 before counting its next feature, so the count then
    * restarts. Example: with 5 ids and 2 read, the count becomes MAX_VALUE, and reading the third
    * sets it to 0 and then 1. When no query has been initialised, the caller's object is returned
    * unchanged.
    */
   protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
         final SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception {
      if (this.getSubsettedMetadataResult() != null) {
         if (featureNumber < featuresIndex.size() - 1) {// all features has not
                                                        // already been seen
            this.getSubsettedMetadataResult().setNumberOfFeatures(Integer.MAX_VALUE);
         }
         // With no caller object, the live result itself is returned, so later reads keep changing
         // what the caller holds.
         if (subsettedMetadata == null) {
            if (logger.isDebugEnabled()) {
               logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit est null");
            }
            return this.getSubsettedMetadataResult();
         }

         if (logger.isDebugEnabled()) {
            logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit n'est pas null");
         }
         return (SubsettedFeatureCollectionMetadataVO) updateDataSetMetadata(this.getSubsettedMetadataResult(),
               subsettedMetadata);
      }

      return subsettedMetadata;
   }

   /**
    * Merges the first argument, which is cached or live metadata, into the second, mutating and
    * returning the second. Scalar descriptors take the first argument's values and log a warning
    * on a case-insensitive mismatch; counts add; ranges widen; maps gain the first argument's
    * entries. The thesaurus, quality protocol and feature type of the second argument must be
    * non-null for the comparisons.
    */
   protected FeatureCollectionMetadataVO updateDataSetMetadata(
         final FeatureCollectionMetadataVO currentDataSetFeatureCollectionMetadata,
         final FeatureCollectionMetadataVO dataSetMetadata) {

     dataSetMetadata.setDataSetName(currentDataSetFeatureCollectionMetadata.getDataSetName());
     dataSetMetadata.setExternalDocumentation(currentDataSetFeatureCollectionMetadata.getExternalDocumentation());
     // Integer.MAX_VALUE marks an unknown count and wins over any number. Counts of 10 and 5 give
     // 15, but 10 and MAX_VALUE give MAX_VALUE.
     if (Integer.MAX_VALUE != currentDataSetFeatureCollectionMetadata.getNumberOfFeatures()
            && Integer.MAX_VALUE != dataSetMetadata.getNumberOfFeatures()) {
        dataSetMetadata.setNumberOfFeatures(currentDataSetFeatureCollectionMetadata.getNumberOfFeatures()
            + dataSetMetadata.getNumberOfFeatures());
     } else {
        dataSetMetadata.setNumberOfFeatures(Integer.MAX_VALUE);
     }
     {
        final String currentThesaurus = currentDataSetFeatureCollectionMetadata.getThesaurus();
        final String thesaurus = dataSetMetadata.getThesaurus();
        if (logger.isWarnEnabled() && !thesaurus.equalsIgnoreCase(currentThesaurus)) {
           logger.warn(Messages.getString("StorageUnitSession.thesaurus", new Object[] {currentThesaurus, thesaurus}));
        }
        // The first argument's thesaurus is kept whatever the comparison finds. The warning fires
        // only when warn logging is enabled and the names differ ignoring case; the two blocks
        // below work the same way.
        dataSetMetadata.setThesaurus(currentThesaurus);
     }
     {
        final String currentQualityProtocol = currentDataSetFeatureCollectionMetadata.getQualityProtocol();
        final String qualityProtocol = dataSetMetadata.getQualityProtocol();
        if (logger.isWarnEnabled() && !qualityProtocol.equalsIgnoreCase(currentQualityProtocol)) {
           logger.warn(Messages.getString("StorageUnitSession.qualityProtocol", new Object[] {
                 currentQualityProtocol, qualityProtocol}));
        }
        dataSetMetadata.setQualityProtocol(currentQualityProtocol);
     }
     {
        final String currentFeatureType = currentDataSetFeatureCollectionMetadata.getFeatureType();
        final String featureType = dataSetMetadata.getFeatureType();
        if (logger.isWarnEnabled() && !featureType.equalsIgnoreCase(currentFeatureType)) {
           logger.warn(Messages.getString("StorageUnitSession.featureTypeChanged", new Object[] {featureType,
                 currentFeatureType}));
        }
        dataSetMetadata.setFeatureType(currentFeatureType);
     }
     {
        // Each phenomenon of the first argument is folded into the second argument's phenomenon
        // through PhenomenonHelper.updatePhenomenon, with each result passed into the next
        // iteration.
        final Map<String, Phenomenon> currentPhenomenonMap = currentDataSetFeatureCollectionMetadata
              .getPhenomenonsAsMap();
        Phenomenon phenomenon = dataSetMetadata.getPhenomenons();
        for (final String currentPhenomenonName : currentPhenomenonMap.keySet()) {
           phenomenon = PhenomenonHelper.updatePhenomenon(phenomenon, currentPhenomenonMap.get(currentPhenomenonName));
        }
        dataSetMetadata.setPhenomenons(phenomenon);
     }

     // Iterates the second argument's axes and widens each one with the first argument's range for
     // the same axis, so an axis present only in the first argument is not added. updateRange
     // needs both ranges to exist. Overwriting an existing key during keySet iteration keeps the
     // iteration valid.
     for (final SpatioTemporalAxisNames spatioTemporalAxisName : dataSetMetadata.getSpatioTemporalParameterRanges()
            .keySet()) {
        final ParameterRangeVO range = dataSetMetadata.getSpatioTemporalParameterRanges()
             .get(spatioTemporalAxisName);
        dataSetMetadata.getSpatioTemporalParameterRanges().put(
              spatioTemporalAxisName,
              updateRange(range, currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterRanges().get(
                    spatioTemporalAxisName)));
     }

     // Unlike the axes above, oceanic ranges are keyed from the first argument. Shared names are
     // widened, and names found only in the first argument are added with its range object.
     for (final String currentOceanicRangeName : currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges()
             .keySet()) {
        if (dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName)) {
          final ParameterRangeVO range = dataSetMetadata.getOceanicParameterRanges()
                  .get(currentOceanicRangeName);
            dataSetMetadata.getOceanicParameterRanges().put(
                  currentOceanicRangeName,
                  updateRange(range, currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().get(
                    currentOceanicRangeName)));
         }
        else {
            dataSetMetadata.getOceanicParameterRanges().put(currentOceanicRangeName,
                  currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().get(currentOceanicRangeName));
         }
     }

     // For every axis, the first argument's CRS overwrites the second's, with a warning from
     // updateCRS when the names differ.
     Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = dataSetMetadata.getSpatioTemporalParameterCRSs();
     for (final SpatioTemporalAxisNames spatioTemporalAxisName : currentDataSetFeatureCollectionMetadata
            .getSpatioTemporalParameterCRSs().keySet()) {
        final SingleCRS currentCrs = currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterCRSs().get(
              spatioTemporalAxisName);
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, spatioTemporalAxisName, currentCrs);
     }
     dataSetMetadata.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

    // Optional metadata from the first argument overwrites entries that have the same name.
    for (final String metaDataName : currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().keySet()) {
       dataSetMetadata.getOptionalMetadataMap().put(metaDataName,
               currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().get(metaDataName));
     }

    // The casts assume both objects are the same kind. A dataset argument needs dataset metadata
    // as the first argument, and a subsetted argument needs subsetted metadata, which is what the
    // two callers in this class pass.
    if (dataSetMetadata instanceof DataSetFeatureCollectionMetadataVO) {
       final Map<String, RecordMetadataVO> currentRecordMetadataVOMap = ((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
              .getRecordMetadatas();
       Map<String, RecordMetadataVO> recordMetadataVOMap = ((DataSetFeatureCollectionMetadataVO) dataSetMetadata)
              .getRecordMetadatas();
          for (final String currentMetaDataName : currentRecordMetadataVOMap.keySet()) {
            recordMetadataVOMap = updateMetadata(currentMetaDataName, currentRecordMetadataVOMap.get(currentMetaDataName),
                  recordMetadataVOMap);
          }
          ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).setRecordMetadatas(recordMetadataVOMap);

          // Only affect the feature metadata if they are not already set
          for (final String currentMetaDataName : ((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
                .getFeatureMetadatas()) {
             // Feature metadata names are appended in the first argument's order, skipping names
             // already listed.
             if (!((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getFeatureMetadatas().contains(
                   currentMetaDataName)) {
                ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getFeatureMetadatas().add(currentMetaDataName);
             }
       }
    }
    else if (dataSetMetadata instanceof SubsettedFeatureCollectionMetadataVO) {
       // Page counts add: 3 in the second argument and 4 in the first give 7.
       int numberOfFeaturesInPage = ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata).getNumberOfFeaturesInPage();
       numberOfFeaturesInPage += ((SubsettedFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
              .getNumberOfFeaturesInPage().intValue();
       ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata).setNumberOfFeaturesInPage(numberOfFeaturesInPage);
     }

     return dataSetMetadata;
   }

   /**
    * @param spatioTemporalRange
    * @param currentSpatioTemporalRange
    */
   protected ParameterRangeVO updateRange(final ParameterRangeVO spatioTemporalRange,
         final ParameterRangeVO currentSpatioTemporalRange) {
      // Updating Range
      final Object currentMinValue = currentSpatioTemporalRange.getMinValue();
      final Object currentMaxValue = currentSpatioTemporalRange.getMaxValue();
      final Object minValue = spatioTemporalRange.getMinValue();
      final Object maxValue = spatioTemporalRange.getMaxValue();

      // Widens the first argument in place and returns it. Its min is replaced by the second
      // argument's min when Comparator reports that value as the minimum, and its max likewise.
      // Date comparisons are used only when all four bounds are DateTime; otherwise the generic
      // Comparator checks handle the values.
      if (currentMinValue instanceof DateTime && currentMaxValue instanceof DateTime
            && minValue instanceof DateTime && maxValue instanceof DateTime) {

         if (Comparator.isMinDate((DateTime) currentMinValue, (DateTime) minValue)) {
            spatioTemporalRange.setMinValue(currentMinValue);
         }

         if (Comparator.isMaxDate((DateTime) currentMaxValue, (DateTime) maxValue)) {
            spatioTemporalRange.setMaxValue(currentMaxValue);
         }
      }
      else {

         if (Comparator.isMin(currentMinValue, minValue)) {
            spatioTemporalRange.setMinValue(currentMinValue);
         }

         if (Comparator.isMax(currentMaxValue, maxValue)) {
            spatioTemporalRange.setMaxValue(currentMaxValue);
         }
      }

      return spatioTemporalRange;
   }

   /**
    * Adds the given record metadata when its name is new to the map. For an existing name the
    * stored entry is kept, but its unit of measure is overwritten by the given one, with a warning
    * on a case-insensitive difference. A differing list of metadata names is only warned about and
    * not changed. The map is mutated and returned.
    */
   protected Map<String, RecordMetadataVO> updateMetadata(final String metadataName,
         final RecordMetadataVO currentRecordMetadataVO, final Map<String, RecordMetadataVO> recordMetadataVOMap) {
      if (recordMetadataVOMap.keySet().contains(metadataName)) {
         final RecordMetadataVO recordMetadataVO = recordMetadataVOMap.get(metadataName);
         // Test if unit of measure are equal
         if (!recordMetadataVO.getUnitsOfMeasure().equalsIgnoreCase(currentRecordMetadataVO.getUnitsOfMeasure())) {
            if (logger.isWarnEnabled()) {
               logger.warn(Messages.getString("StorageUnitSession.unitUpdated", new Object[] {metadataName,
                     recordMetadataVO.getUnitsOfMeasure(), currentRecordMetadataVO.getUnitsOfMeasure()}));
            }
            recordMetadataVO.setUnitsOfMeasure(currentRecordMetadataVO.getUnitsOfMeasure());
         }
         // Test if metadataNames are equal
         if (logger.isWarnEnabled() && !recordMetadataVO.getMetadataNames().equals(currentRecordMetadataVO.getMetadataNames())) {
            logger.warn(Messages.getString("StorageUnitSession.metadataList", new Object[] {metadataName}));
         }
      } else {
         recordMetadataVOMap.put(metadataName, currentRecordMetadataVO);
      }
      return recordMetadataVOMap;
   }

   /**
    * Returns true when any selected criterion is a record type. The index loop rereads the size on
    * every pass, so a FEATURE_T_NAME appended for a dataset t_range or valid_range criterion is
    * itself examined and counts if it is a record type. Each such range criterion appends another
    * copy.
    */
   private boolean isRecordsNeeded() {
      List<String> selectedParametersCriteriaRecords = new ArrayList<String>();

      for (int i = 0; i < selectedParametersCriteria.size(); i++) {
         if (CodeVO.isRecordType(selectedParametersCriteria.get(i)))
            selectedParametersCriteriaRecords.add(selectedParametersCriteria.get(i));
         else {
            if ((selectedParametersCriteria.get(i).startsWith("dataset.t_range")) || (selectedParametersCriteria.get(i).startsWith("dataset.valid_range"))) {
               //add t if t_range is asked
               selectedParametersCriteria.add(FEATURE_T_NAME);
            }
         }
      }

      return selectedParametersCriteriaRecords.size() > 0;
   }

   /**
    * Exact string match against FEATURE_T_NAME in the SQL selection, which may already include the
    * entry appended by isRecordsNeeded.
    */
   private boolean isTimeRequested() {
      for (String spCriteria : this.selectedParametersCriteria) {
         if (spCriteria.equals(FEATURE_T_NAME)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Reads the feature at the given index and moves the cursor there. The light feature is read
    * first; when records are needed it is replaced by the full feature, which may be null if no
    * level is usable. Metadata update failures are caught and logged at debug level, so the
    * feature can still be returned.
    */
   public FeatureResponseVO getNext(final Map parameters, FeatureResponseVO featureResponse, final int implFeatureNumber)
         throws Exception {

      String currentFeature = featuresIndex.get(implFeatureNumber);
      featureNumber = implFeatureNumber;

        // Initialization
        if (featureResponse == null) {
            featureResponse = new FeatureResponseVO();
        }

      // The storage unit fills this empty point-series object through the light-feature statement,
      // and the object it returns becomes the working feature.
      AbstractFeature featureTmp = new OceanotronPointSeriesFeatureVO();

      // Then get it from SURVAL BD
      featureTmp = suRack.get(getParameter(DATASET_ID_PARAMETER)).getLightFeature(
            currentFeature, featureTmp, preparedStatementGetLightFeature);

      // Without record criteria, only the light feature is returned. When records are fetched the
      // result may be null, and the response then carries a null feature with status WAITING.
      if (this.isRecordsNeeded) {
          // Replaces the light feature with the one carrying records, or with null.
          featureTmp = getFeatureWithRecords(featureTmp);
      }

      try {
          // TODO may throw Null pointer exceptions on parameters not asked by user
          if (getSubsettedMetadataResult().getNumberOfFeatures().intValue() == Integer.MAX_VALUE) {
              getSubsettedMetadataResult().setNumberOfFeatures(0);
          }
          if (featureTmp != null) {
            updateSubsettedMetadata(featureTmp);
          }
      } catch (Exception e) {
          e.printStackTrace();
          logger.debug("problem during updateSubsettedMetadata. could be only null pointer on parameters not asked by user");
      }

      // A null feature maps to WAITING, which makes the caller's loop move on to the next id; a
      // feature maps to OK, which stops the loop.
      featureResponse.setStatus(featureTmp == null ? Status.WAITING : Status.OK);
      featureResponse.setFeature(featureTmp);
      return featureResponse;
   }

   /**
     * update range information when a feature is seen
     * @param feature
     */
    public void updateSubsettedMetadata(AbstractFeature feature) {

        // Each call counts one feature in both the total and the page. The feature must be an
        // OceanotronPointSeriesFeatureVO whose location is a LonLatPosition, because the X, Y and
        // CRS updates cast to both types.
        getSubsettedMetadataResult().setNumberOfFeatures(
                getSubsettedMetadataResult().getNumberOfFeatures().intValue() + 1);
        getSubsettedMetadataResult().setNumberOfFeaturesInPage(
                getSubsettedMetadataResult().getNumberOfFeaturesInPage().intValue() + 1);

        /*
         * Update OptionalMetadataMap
         */
        Map<String, Object> optionalMetadataMap = getSubsettedMetadataResult().getOptionalMetadataMap();
        // Optional metadata keeps the first value seen for each name; later features do not
        // overwrite it.
        if (optionalMetadataMap != null) {
            for (String name : feature.getOptionalMetadataMap().keySet()) {
                if (!optionalMetadataMap.containsKey(name)) {
                    optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
                }
            }
            getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);
        }

        /*
         * Update Spatio temporal ranges
         */
        // Update X ranges
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(
                SpatioTemporalAxisNames.X);
        // X takes the longitude and Y the latitude, and each widens the running range built from
        // every feature read so far.
        double featureLon = ((LonLatPosition)((OceanotronPointSeriesFeatureVO)feature).getLocation()).getLongitude();
        if (Comparator.isMin(featureLon, spatioTemporalRange.getMinValue())) {
            spatioTemporalRange.setMinValue(featureLon);
        }
        if (Comparator.isMax(featureLon, spatioTemporalRange.getMaxValue())) {
            spatioTemporalRange.setMaxValue(featureLon);
        }

        // Update Y ranges
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(
                SpatioTemporalAxisNames.Y);
        double featureLat = ((LonLatPosition)((OceanotronPointSeriesFeatureVO)feature).getLocation()).getLatitude();
        if (Comparator.isMin(featureLat, spatioTemporalRange.getMinValue())) {
           spatioTemporalRange.setMinValue(featureLat);
        }
        if (Comparator.isMax(featureLat, spatioTemporalRange.getMaxValue())) {
            spatioTemporalRange.setMaxValue(featureLat);
        }

        // Update Z ranges
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(
                SpatioTemporalAxisNames.Z);
        // WARNING Z constant value
        spatioTemporalRange.setMaxValue(StorageUnitSurvalManager.Z_VALUE);
        // Z is not read from the feature; both bounds are set to the storage unit's fixed Z value
        // on every call.
        spatioTemporalRange.setMinValue(StorageUnitSurvalManager.Z_VALUE);

        // Update T ranges
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(
                SpatioTemporalAxisNames.T);
        // T widens with the earliest and latest of the feature's time values. Features without
        // time values leave T unchanged, and errors here are logged without stopping the rest of
        // the update.
        try {
            if (((OceanotronPointSeriesFeatureVO)feature).getTimeValues() != null) {
                DateTime maxDate = (DateTime) Comparator.maxDate(((OceanotronPointSeriesFeatureVO)feature)
                        .getTimeValues()).getValue();
                DateTime minDate = (DateTime) Comparator.minDate(((OceanotronPointSeriesFeatureVO)feature)
                        .getTimeValues()).getValue();

                if (Comparator.isMinDate(minDate, (DateTime) spatioTemporalRange.getMinValue())) {
                    spatioTemporalRange.setMinValue(minDate);
                }
                if (Comparator.isMaxDate(maxDate, (DateTime) spatioTemporalRange.getMaxValue())) {
                    spatioTemporalRange.setMaxValue(maxDate);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        /*
         * Update Spatio temporal CRS
         */
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = getSubsettedMetadataResult()
                .getSpatioTemporalParameterCRSs();
        // X and Y take the CRS of the feature's location, Z takes the dataset's cached Z CRS, and
        // T takes the feature's time CRS only when the feature has one.
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSCache = suRack.get(
                getParameter(DATASET_ID_PARAMETER)).getDataSetMetadata().getSpatioTemporalParameterCRSs();
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.X,
                (SingleCRS)((OceanotronPointSeriesFeatureVO)feature).getLocation().getCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Y,
                (SingleCRS)((OceanotronPointSeriesFeatureVO)feature).getLocation().getCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Z, spatioTemporalCRSCache
                .get(SpatioTemporalAxisNames.Z));
        if (((OceanotronPointSeriesFeatureVO)feature).getTimeCoordinateReferenceSystem() != null) {
            spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.T,
                    ((OceanotronPointSeriesFeatureVO)feature).getTimeCoordinateReferenceSystem());

        }
        getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        /*
         * Update phenomenons
         */
        Map<String, Phenomenon> phenomenonsMap = getSubsettedMetadataResult().getPhenomenonsAsMap();
        // Phenomena are merged by standard name, keeping the first one seen, and the combined
        // phenomenon is rebuilt from the map on each call.
        Map<String, Phenomenon> featurePhenomenonsMap = feature.getPhenomenonsAsMap();
        for (String standardName : featurePhenomenonsMap.keySet()) {
            if (!phenomenonsMap.containsKey(standardName)) {
                phenomenonsMap.put(standardName, featurePhenomenonsMap.get(standardName));
            }
        }
        Phenomenon phenomenon = PhenomenonHelper.createPhenomenon(phenomenonsMap);
        this.getSubsettedMetadataResult().setPhenomenons(phenomenon);

        /*
         * Update Oceanic parameters ranges
         */
        Map<String, ParameterRangeVO> oceanicParameterRanges = getSubsettedMetadataResult()
                .getOceanicParameterRanges();
        // For each phenomenon of the feature, the record's min and max start a new range or widen
        // the existing one under the same standard name.
        for (String standardName : featurePhenomenonsMap.keySet()) {
            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(standardName);
            RecordVO oceanicRecord = feature.getMeasures(standardName);
            if (oceanicRange == null) {
                oceanicRange = new ParameterRangeVO();
                oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
            } else {
                if (Comparator.isMin(Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
                }
                if (Comparator.isMax(Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
                }
            }
            oceanicParameterRanges.put(standardName, oceanicRange);
        }
        getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);

    }

   /**
    * Always stores the given CRS for the axis. When a CRS with a different name was already
    * stored, a warning is logged first. The map is mutated and returned.
    */
   protected Map<SpatioTemporalAxisNames, SingleCRS> updateCRS(
         Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap, final SpatioTemporalAxisNames axis,
         final SingleCRS crs) {
      if (logger.isWarnEnabled() && spatioTemporalCRSMap.containsKey(axis)
            && (!spatioTemporalCRSMap.get(axis).getName().equals(crs.getName()))) {
         logger.warn(Messages.getString("StorageUnitSession.crsTypeChanged", new Object[] {axis,
               spatioTemporalCRSMap.get(axis), crs}));
      }
      spatioTemporalCRSMap.put(axis, crs);
      return spatioTemporalCRSMap;
   }

   public int getFeatureNumber() {
      return featureNumber;
   }

   public void setFeatureNumber(int featureNumber) {
      this.featureNumber = featureNumber;
   }

   /**
    * Starts a subsetted result with zero counts, the dataset's descriptive fields and CRSs, no
    * phenomena and no oceanic ranges. The X, Y and Z bounds start as NaN. The T range starts with
    * a min that is a later instant than its max, and feature dates are compared against those
    * bounds.
    */
   private SubsettedFeatureCollectionMetadataVO initSubsettedMetadata(final StorageUnitSurvalManager storageUnit) {

      SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = new SubsettedFeatureCollectionMetadataVO();
      subsettedMetadataResult.setOptionalMetadataMap(new HashMap<String, Object>());
      subsettedMetadataResult.setNumberOfFeatures(0);
      subsettedMetadataResult.setNumberOfFeaturesInPage(0);
      subsettedMetadataResult.setFirstFeaturetIdInPage(0);
      subsettedMetadataResult.setFeatureType(storageUnit.getDataSetMetadata().getFeatureType());
      subsettedMetadataResult.setExternalDocumentation(storageUnit.getDataSetMetadata().getExternalDocumentation());
      subsettedMetadataResult.setThesaurus(storageUnit.getDataSetMetadata().getThesaurus());
      subsettedMetadataResult.setQualityProtocol(storageUnit.getDataSetMetadata().getQualityProtocol());
      subsettedMetadataResult.setSpatioTemporalParameterCRSs(storageUnit.getDataSetMetadata()
            .getSpatioTemporalParameterCRSs());
      subsettedMetadataResult.setPhenomenons(null);// TODO réinitialiser des
                                                   // phenomenons

      Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
      // LinkedHashMap keeps the ranges in enum declaration order.
      for (final SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
        if (axis != SpatioTemporalAxisNames.T) {
            spatioTemporalRanges.put(axis, new ParameterRangeVO(Double.valueOf(Double.NaN), Double.valueOf(Double.NaN)));
        }
        else {
            spatioTemporalRanges.put(axis, new ParameterRangeVO(new DateTime(253370764800000L),
                    new DateTime(-377705116800000L)));
         }
      }
      subsettedMetadataResult.setSpatioTemporalParameterRanges(spatioTemporalRanges);

      Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();
      subsettedMetadataResult.setOceanicParameterRanges(oceanicRanges);

      return subsettedMetadataResult;
   }

    /**
     * given a feature, add its records to it
     * @param feature
     * @return the feature with its records, or null when it has no valid level
     * @throws SQLException
     */
    public AbstractFeature getFeatureWithRecords(AbstractFeature feature) throws SQLException {

        // Works in three passes over selectedParametersCriteriaForRecords and skips any entry that
        // is not a record value type. Pass one builds an empty record per criterion; pass two
        // builds one MeasureVO per criterion for each result row, or level; pass three decides
        // whether to return the feature or null.
        RecordVO recordVO = null;
        List<MeasureVO> measureVOsList = null;

        Map<String, RecordVO> recordVOs = new LinkedHashMap<String, RecordVO>();
        Map<String, MeasureVO> levelMeasureVOs = new LinkedHashMap<String, MeasureVO>();
        // The feature's record map is replaced here, so records from an earlier call on the same
        // feature are dropped.
        feature.setRecordVOs(recordVOs);

        // init frequently updated Maps and Lists out of levels/features/
        // multiple query loops
        HashMap<String, ArrayList<String>> standardMetadatasNameMap = new HashMap<String, ArrayList<String>>();
        HashMap<String, ArrayList<String>> metadatasNameMap = new HashMap<String, ArrayList<String>>();
        List<Object> metadataValuesList;
        StorageUnitSurvalManager myStorageUnit = suRack.get(getParameter(DATASET_ID_PARAMETER));

        // initialising recordVOs
        Iterator<String> selectedParametersCriteriaForRecordsIter = selectedParametersCriteriaForRecords.iterator();
        while (selectedParametersCriteriaForRecordsIter.hasNext()) {
            String criteriaName = selectedParametersCriteriaForRecordsIter.next();

            // Only record value criteria get a record; the metadata and flag criteria are attached
            // to them below.
            if (!CodeVO.isRecordValueType(criteriaName)) {
                continue;
            }

            ArrayList<String> standardMetadatasNameList = new ArrayList<String>();
            ArrayList<String> metadatasNameList = new ArrayList<String>();

            recordVO = new RecordVO();
            measureVOsList = new ArrayList<MeasureVO>();

            RecordMetadataVO recordMetadataVO = new RecordMetadataVO();

            recordVO.setMeasureVOs(measureVOsList);
            recordVO.setRecordMetadataVO(recordMetadataVO);

            // identify asked metadatas and their names
            Iterator<String> selectedParametersCriteriaForRecordsIter2 = selectedParametersCriteriaForRecords
                    .iterator();
            // Metadata criteria that CodeVO.isMetadata assigns to this value criterion become the
            // record's metadata names. The same lists are reused in pass two to size each level's
            // metadata values.
            while (selectedParametersCriteriaForRecordsIter2.hasNext()) {

                String name = selectedParametersCriteriaForRecordsIter2.next();
                if (CodeVO.isMetadata(criteriaName, name)) {
                    metadatasNameList.add(name);
                    standardMetadatasNameList.add(CodeVO.getMetadataShortNameAndFlag(name));
                }
            }
            standardMetadatasNameMap.put(criteriaName, standardMetadatasNameList);
            metadatasNameMap.put(criteriaName, metadatasNameList);

            // add records to recordVOs only if asked
            // store time in timeValues
            if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)) {
                ((OceanotronPointSeriesFeatureVO) feature).setTimeValues(recordVO);

            } else {
                // Non-time records are keyed by short name, which is the key pass two and the
                // phenomenon step use to find them. Each carries the unit of measure looked up
                // from the storage unit.
                String shortCriteriaName = criteriaStdNamesMap.get(criteriaName);
                // put metadata names
                recordVO.getRecordMetadataVO().setMetadataNames(standardMetadatasNameList);

                // put unitOfMeasure in RecordVO
                String unitOfMeasure = suRack.get(getParameter(DATASET_ID_PARAMETER)).getUnitOfMeasure(
                        shortCriteriaName);
                recordVO.getRecordMetadataVO().setUnitsOfMeasure(unitOfMeasure);

                feature.getRecordVOs().put(shortCriteriaName, recordVO);

            }
        }

        // get all levels with all measures ////////////////////////////////////

        ResultSet measureDBsList = null;
        // With an empty SQL selection no query runs and the result set stays null, so the row loop
        // is skipped.
        if (selectedParametersCriteria.size() != 0) {

            measureDBsList = suRack.get(getParameter(DATASET_ID_PARAMETER)).getMeasuresfromCriteria(
                    selectedParametersCriteria, feature, valuesMeasuresCriteria, spatiotemporalCriteria,
                     preparedStatementGetFeatureWithRecords);
        }

        // allPhenoLevelsNaN stays true until some non-time value is a number, and atListOnePheno
        // records whether any non-time criterion was read at all. Together they let the code below
        // drop a feature whose phenomena are all NaN.
        boolean allPhenoLevelsNaN = true;
        boolean atListOnePheno = false;
        try {
            while ((measureDBsList != null) && (measureDBsList.next())) {
                boolean allNaN = true;
                boolean allNaNChecked = false;
                // levelMeasureVOs holds this row's measure for each criterion. Its iteration order
                // does not matter, because each measure goes to its own record and the rows keep
                // their order within a record.
                levelMeasureVOs = new HashMap<String, MeasureVO>();
                selectedParametersCriteriaForRecordsIter = selectedParametersCriteriaForRecords.iterator();
                // put all levels in a hashSet to be checked after their
                // iteration

                // for each phenomenon
                while (selectedParametersCriteriaForRecordsIter.hasNext()) {
                    String criteriaName = selectedParametersCriteriaForRecordsIter.next();

                    if (!CodeVO.isRecordValueType(criteriaName)) {
                        continue;
                    }

                    String shortCriteriaName = criteriaStdNamesMap.get(criteriaName);
                    metadataValuesList = new ArrayList<Object>();
                    ArrayList<String> standardMetadatasNameList = standardMetadatasNameMap.get(criteriaName);

                    // create temporary MeasureVO to limit the number of
                    // attributions during the level loop
                    MeasureVO aMeasure = new MeasureVO();
                    // Each measure starts as NaN, so a missing or failed value becomes NaN rather
                    // than being absent.
                    aMeasure.setValue(Double.NaN);

                    // add time at this level without metadata
                    if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)) {
                        // TODO timeValues is not correct
                        try {
                            // Time is read from the date column; a bad date is logged and leaves
                            // NaN. Its metadata slots are filled with nulls so that the value list
                            // matches the metadata names.
                            DateTime dateValue = new DateTime(measureDBsList.getDate(SurvalDatabaseManager.MEASURE_DATE));
                            aMeasure.setValue(dateValue);
                        } catch (Exception e) {
                            logger.error("Invalid date for " + criteriaName + " in the feature "
                                    + feature.getPlatformCode());
                            e.printStackTrace();
                        }
                        for (String metadataName : standardMetadatasNameList) {
                            metadataValuesList.add(null);
                        }

                    } // add other phenomenon at this level
                    else {
                        // the phenomenon is asked and present in the database
                        // for this feature
                        allNaNChecked = true;
                        // Any non-time criterion marks the level as checked for the all-NaN rule.
                        atListOnePheno = true;

                        // add phenomenon value
                        // Generes une exception si la colonne est absente du
                        // résultat de la requête.
                        if (measureDBsList.getString(SurvalDatabaseManager.MEASURE_VALUE_PREFIX + shortCriteriaName) != null) {
                            // The value column is read as a float only when its string form is
                            // non-null, so an SQL NULL stays NaN.
                            aMeasure.setValue((double) measureDBsList.getFloat(SurvalDatabaseManager.MEASURE_VALUE_PREFIX + shortCriteriaName));
                        }

                        // The quality flag column is read for every phenomenon, and a flag outside
                        // the storage unit's disseminated set hides the value as NaN. Each
                        // metadata slot receives that flag.
                        String qcVal = measureDBsList.getString(SurvalDatabaseManager.MEASURE_QUALITY_FLAG_PREFIX + shortCriteriaName);
                        //set value to NaN in case value is not disseminated
                        if(!(myStorageUnit.getDisseminatedQc().contains(qcVal))){
                            aMeasure.setValue(Double.NaN);
                        }
                        // add quality flag
                        // If is requested in selectedParametersCriteria
                         for (String metadataName : standardMetadatasNameList) {
                             // add metadata value
                             metadataValuesList.add(qcVal);
                         }

                        // keep track if all measures have been NaN
                        if (!aMeasure.getValue().equals(Double.NaN)) {
                            // A real value clears both the per-level and the per-feature NaN
                            // markers. The check relies on boxed Double equality, which, unlike
                            // ==, treats NaN as equal to NaN.
                            allNaN = false;
                            allPhenoLevelsNaN = false;
                        }
                    }
                    // add phenomenon value of this level to the temporary
                    // MeasureVO
                    aMeasure.setMetadataValues(metadataValuesList);

                    levelMeasureVOs.put(criteriaName, aMeasure);
                }

                // attach MeasureVO of this level to the recordVOs unless
                // every phenomenon checked at this level is NaN
                if (!allNaNChecked || !allNaN) {
                    // A level is kept unless at least one phenomenon was checked and every one was
                    // NaN. Example: a row with time and one NaN phenomenon is dropped, while a row
                    // with only time is kept.
                    Iterator it = levelMeasureVOs.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();

                        String criteriaName = (String) pairs.getKey();
                        MeasureVO aMeasure = (MeasureVO) pairs.getValue();
                        String shortCriteriaName = criteriaStdNamesMap.get(criteriaName);

                        // add measureVOs to each recordVOs

                        // for time
                        if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)) {
                            // Time measures go to the feature's time record created in pass one;
                            // the others go to the record stored under their short name.
                            recordVO = ((OceanotronPointSeriesFeatureVO) feature).getTimeValues();

                            // for other recordValue
                        } else {
                            recordVO = feature.getRecordVOs().get(shortCriteriaName);
                        }

                        // Appends to the record's own list, so levels accumulate in result-set
                        // order.
                        measureVOsList = recordVO.getMeasureVOs();
                        aMeasure.setRecordVO(recordVO);

                        // add measureVO to list before adding the list to
                        // recordVO
                        measureVOsList.add(aMeasure);

                        recordVO.setMeasureVOs(measureVOsList);

                    }
                }

            }
        } catch (Exception e) {
            // Errors while reading levels are logged and rethrown. The
            // result set is closed in the finally block.
            logger.error(e.getMessage());
            // Any failure while reading rows, SQL or not, surfaces as an SQLException naming the
            // feature's platform code, with the original exception as its cause.
            throw new SQLException("Error reading levels of feature " + feature.getPlatformCode(), e);
        } finally {
            measureDBsList.close();
        }

        // A feature with no time record, or with no kept time values, is dropped as null.
        // Otherwise, if phenomena were read but every value was NaN, it is dropped as well.
        if ((((OceanotronPointSeriesFeatureVO) feature).getTimeValues() != null)
                && (!((OceanotronPointSeriesFeatureVO) feature).getTimeValues().getMeasureVOs().isEmpty())) {

            if (atListOnePheno && allPhenoLevelsNaN) {
                return null;
            }

            // add phenomenon to feature if recordVOs is not empty and
            // add ranges of time
            selectedParametersCriteriaForRecordsIter = selectedParametersCriteriaForRecords.iterator();
            while (selectedParametersCriteriaForRecordsIter.hasNext()) {
                String criteriaName = selectedParametersCriteriaForRecordsIter.next();

                if (!CodeVO.isRecordValueType(criteriaName)) {
                    continue;
                }

                // add time range to the optional metadata
                if (criteriaName.equalsIgnoreCase(FEATURE_T_NAME)) {
                    // The time bounds go into optional metadata as strings of epoch milliseconds,
                    // under t.valid_min and t.valid_max.
                    feature.addToOptionalMetadataMap("t.valid_min", String.valueOf(Comparator.minDateValue(((OceanotronPointSeriesFeatureVO) feature).getTimeValues()).getMillis()));
                    feature.addToOptionalMetadataMap("t.valid_max", String.valueOf(Comparator.maxDateValue(((OceanotronPointSeriesFeatureVO) feature).getTimeValues()).getMillis()));

                } else if (!(feature.getRecordVOs().get(CodeVO.getCriteriaShortName(criteriaName))).getMeasureVOs().isEmpty()) {

                    // Only records that kept at least one level get a phenomenon. It is named by
                    // the short name, and its second field is the short name with each underscore
                    // replaced by " sur ", so A_B gives "A sur B".
                    Phenomenon phenomenon = new Phenomenon(CodeVO.getCriteriaShortName(criteriaName), CodeVO.getCriteriaShortName(criteriaName).replace("_", " sur "), StorageUnitSurvalManager.PHENOMENON_AUTHORITY_PROPERTY, CodeVO.getCriteriaShortName(criteriaName));
                    feature.setPhenomenon(PhenomenonHelper.updatePhenomenon(feature.getPhenomenonsAsMap(), phenomenon));
                }
            }

        } else {
            return null;

        }

        return feature;
    }

}
