package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessArgo;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.ArgoNetCDFUtilities;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.util.SpatioTemporalCriteriaParser;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureCollection;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultGeographicCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Filter a list a feature of feature type "profile" from a list of criteria, than generate OCSML
 * 
 * Generation of a list of feature type "profile" from a multi-dimensionnal NetCDF file
 * 
 * la methode handleInitQuery renseigne les métadonnées subsettées de cette StorageUnit.
 *
 *@see ArgoNetCDFToProfileBase
 */
public class ArgoNetCDFToProfileImpl extends ArgoNetCDFToProfileBase {

    private static final long serialVersionUID = 1L;

    // Logger
    private Log logger = LogFactory.getLog(ArgoNetCDFToProfileImpl.class);

    /**
     * values constants
     */
    private static final String FEATURE_TYPE = FeatureType.PROFILE.toString();
    private static final String FEATURE_NAME = "feature";
    private static final String CRITERIA_SEPARATOR = ".";
    private static final String FEATURE_SUFFIXE = FEATURE_NAME
            + CRITERIA_SEPARATOR;
    private static final String FEATURE_ATTRIBUTE_SUFFIXE = FEATURE_SUFFIXE
            + "attribute" + CRITERIA_SEPARATOR;
    private static final String FEATURE_RECORD_SUFFIXE = FEATURE_SUFFIXE
            + "record" + CRITERIA_SEPARATOR;
    private static final String VALUE_FLAG = "value";
    private static final String X_NAME = "x";
    private static final String Y_NAME = "y";
    private static final String Z_NAME = "z";
    private static final String T_NAME = "t";

    /**
     * lists of criteria
     */
    /* spatio-temporal criteria names */
    private static final String LATITUDE_NAME = FEATURE_SUFFIXE + Y_NAME;
    private static final String LONGITUDE_NAME = FEATURE_SUFFIXE + X_NAME;
    private static final String TIME_NAME = FEATURE_SUFFIXE + T_NAME;
    /**
     * Criteria names are dotted paths, e.g. feature.x, feature.y, feature.t and
     * feature.record.z.value. Record variables start with feature.record. and feature attributes
     * with feature.attribute.
     */
    private static final String DEPTH_NAME = FEATURE_RECORD_SUFFIXE + Z_NAME
            + CRITERIA_SEPARATOR + VALUE_FLAG;

    /* default values */
    private static final String STRING_FILL_VALUE = " ";
    /**
     * Fill value for missing text. isDefaultValue, onlyDefaultValue and removeMetadataDefaultValue
     * treat this exact string as empty.
     */
    private static final String CHAR_FILL_VALUE = " ";
    /**
     * Fill value for missing numbers. The same checks treat NaN as empty.
     */
    private static final Double NUMERIC_FILL_VALUE = Double.NaN;

    /**
     * DataSetFeatureCollectionMetadata object
     */
    private FeatureCollection featureCollection = null;
    /**
     * Number of features kept by the last handleInitQuery.
     */
    private int numberOfFeatures = 0;

    /**
     * Parameters names
     */
    private static final String DATASET_ID_PARAMETER = "DATASET_ID";
    private static final String FILE_NAME_PARAMETER = "FILE_NAME";
    private static final String EXTERNAL_DOCUMENTATION_PARAMETER = "EXTERNAL_DOCUMENTATION";

    /**
     * Candidate feature metadata names, used when no supported list is set. createDataSetMetadata
     * keeps only those the file holds as feature.attribute.<name>.
     */
    protected String[] featureMetadata_2 = { CodeVO.featureMetadata.position_quality_flag.name(),
            CodeVO.featureMetadata.z_quality_flag.name(), CodeVO.featureMetadata.t_quality_flag.name(),
            CodeVO.featureMetadataDeprecated.juld_location.name(), CodeVO.featureMetadata.project_name.name(),
            CodeVO.featureMetadata.pi_name.name(), CodeVO.featureMetadata.direction.name(),
            CodeVO.featureMetadata.data_centre.name(), CodeVO.featureMetadata.inst_reference.name(),
            CodeVO.featureMetadata.date_creation.name(), CodeVO.featureMetadata.date_update.name(),
            CodeVO.featureMetadata.wmo_inst_type.name(), CodeVO.featureMetadataDeprecated.wmo_platform_code.name(),
            CodeVO.featureMetadataDeprecated.cycle_number.name(),
            CodeVO.featureMetadataDeprecated.data_state_indicator.name(),
            CodeVO.featureMetadataDeprecated.positioning_system.name(),
            CodeVO.featureMetadataDeprecated.data_type.name(), CodeVO.featureMetadataDeprecated.institution.name(),
            CodeVO.featureMetadataDeprecated.site_code.name(), CodeVO.featureMetadataDeprecated.source.name(),
            CodeVO.featureMetadataDeprecated.history.name(), CodeVO.featureMetadataDeprecated.data_mode.name(),
            CodeVO.featureMetadataDeprecated.quality_control_indicator.name(),
            CodeVO.featureMetadataDeprecated.quality_index.name(), CodeVO.featureMetadataDeprecated.references.name(),
            CodeVO.featureMetadataDeprecated.comment.name(), CodeVO.featureMetadataDeprecated.conventions.name(),
            CodeVO.featureMetadataDeprecated.title.name(), CodeVO.featureMetadataDeprecated.naming_authority.name(),
            CodeVO.featureMetadataDeprecated.cdm_data_type.name(), CodeVO.featureMetadataDeprecated.area.name(),
            CodeVO.featureMetadataDeprecated.institution_reference.name(),
            CodeVO.featureMetadataDeprecated.contact.name(), CodeVO.featureMetadataDeprecated.author.name(),
            CodeVO.featureMetadataDeprecated.data_assembly_center.name(),
            CodeVO.featureMetadataDeprecated.distribution_statement.name(),
            CodeVO.featureMetadataDeprecated.citation.name(), CodeVO.featureMetadataDeprecated.update_interval.name(),
            CodeVO.featureMetadataDeprecated.qc_manual.name() };

    /**
     * Filter a list a feature of feature type "profile" from a list of criteria,
     * than generate OCSML
     *
     * Populates : the featureCollection list and the subsetted metadata.
     */
    @Override
    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {

        // path of the NetCDF file
        String fileName = getParameter(FILE_NAME_PARAMETER);
        ArgoNetCDFUtilities nc = null;
        try {
            // Any IOException on opening is reported as file not found.
            nc = new ArgoNetCDFUtilities(fileName);
        } catch (IOException e) {
            throw new StorageUnitSessionException(
                    MessagesBU.getString("StorageUnitSession.fileNotFound", fileName), e);
        }

        try {
        // empty feature collection creation
        this.featureCollection = new FeatureCollection(new ArrayList<AbstractFeature>());
        List<String> idCriteria = null;
        List<String> selectedParametersCriteria = null;
        List<CriteriaSetVO> spatiotemporalCriteria = null;
        List<CriteriaSetVO> valuesMeasuresCriteria = null;
        try {
            idCriteria = simpleQuery.getIdCriteria();
            if (simpleQuery.getSelectedParametersCriteria().size() == 0) {//si la liste de parametres est vide
                // This copy means the four projection names added below do not go into the file's
                // own variable name set.
                selectedParametersCriteria = new ArrayList<String>(
                        nc.getNetCDFFileTypeVariablesMap().getVariableNames());
            } else {
                selectedParametersCriteria = simpleQuery.getSelectedParametersCriteria();
            }
            spatiotemporalCriteria = simpleQuery.getSpatiotemporalCriteria();
            valuesMeasuresCriteria = simpleQuery.getValuesMeasuresCriteria();
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.nullQuery"), e);
        }
        // projection of latitude, longitude and profile date on third axis if
        // not already done
        if (!selectedParametersCriteria.contains(LONGITUDE_NAME)) {
            // Position, depth and time are always projected. The feature location, time, Z values
            // and the subsetted ranges are built from them even when the caller did not ask for
            // them.
            selectedParametersCriteria.add(LONGITUDE_NAME);
            logger.debug("Latitude non projetée, ajout du critère de projection "
                            + LONGITUDE_NAME);
        }
        if (!selectedParametersCriteria.contains(LATITUDE_NAME)) {
            selectedParametersCriteria.add(LATITUDE_NAME);
            logger.debug("Longitude non projetée, ajout du critère de projection "
                            + LATITUDE_NAME);
        }
        if (!selectedParametersCriteria.contains(DEPTH_NAME)) {
            selectedParametersCriteria.add(DEPTH_NAME);
            logger.debug("Profondeur non projetée, ajout du critère de projection "
                            + DEPTH_NAME);
        }
        if (!selectedParametersCriteria.contains(TIME_NAME)) {
            selectedParametersCriteria.add(TIME_NAME);
            logger.debug("date non projetée, ajout du critère de projection "
                            + TIME_NAME);
        }

        // suppression des critères non filtrables
        // spatio-temporel
        Iterator<CriteriaSetVO> itCriteria = spatiotemporalCriteria
                .iterator();
        // Criteria on variables the file does not declare filterable are dropped, not evaluated,
        // so they filter nothing. Removal goes through the iterator because the list is being
        // walked.
        while (itCriteria.hasNext()) {
            String criteriaName = itCriteria.next().getCriteriaName();
            if (!nc.getNetCDFFileTypeVariablesMap().isFilterVariable(
                    criteriaName)) {
                itCriteria.remove();
                logger.debug("Suppression du critère spatiotemporel non filtrable "
                                + criteriaName);
            }
        }
        // variables de mesures
        itCriteria = valuesMeasuresCriteria.iterator();
        while (itCriteria.hasNext()) {
            String criteriaName = itCriteria.next().getCriteriaName();
            if (!nc.getNetCDFFileTypeVariablesMap().isFilterVariable(
                    criteriaName)) {
                itCriteria.remove();
                logger.debug("Suppression du critère de mesure non filtrable "
                                + criteriaName);
            }
        }

         // get metadatas values
        this.initSubsettedMetadata(nc);

        // profiles loop
        for (int profileNumber = 0; profileNumber < nc.getNumberOfFeatures(); profileNumber++) {
            // compliantsCriteriasFeature : le profil répond aux critères de la feature
            // isCompliantRecords : au moins un niveau du profil répond aux critères de mesures
            boolean compliantsCriteriasFeature = true;
            // Both flags must be true for the profile to be added. The tests below do not stop at
            // the first failure: every criterion is still read, so a read error on a later
            // criterion aborts the query even for a profile already rejected.
            boolean isCompliantRecords = false;

            // Featureid test
            String featureId = nc.get1DArrayValueFromNetCDFArray(
                    FEATURE_SUFFIXE + "id", profileNumber).toString();
            logger.debug("featureId " + featureId + ", idCriteria = " + idCriteria);
            // An empty id list means no id filter.
            if (idCriteria.size() > 0
                    && (!idCriteria.contains(featureId))) {
                compliantsCriteriasFeature = false;
            }

            // longitude criteria test, on the normalized longitude
            SpatioTemporalCriteriaParser lonCriteriaParser = new SpatioTemporalCriteriaParser(spatiotemporalCriteria);
            // The value is read through toString and parsed, so the stored numeric type does not
            // matter.
            Double lon = Double.parseDouble(nc.get1DArrayValueFromNetCDFArray(LONGITUDE_NAME, profileNumber).toString());
            lon = new LonLatPositionImpl(lon, 0.0).getLongitude();
            if (!lonCriteriaParser.evaluate(lon)) {
                compliantsCriteriasFeature = false;
            }

            // latitude->time criterias tests
            for (CriteriaSetVO criteria : spatiotemporalCriteria) {
                // Only feature-level criteria are tested here. feature.record.* criteria, such as
                // depth, are applied per level once the feature is built.
                String criteriaName = criteria.getCriteriaName();
                logger.debug(criteriaName);
                // critère sur mesure
                if (criteriaName.startsWith(FEATURE_SUFFIXE)
                        && !criteriaName.startsWith(FEATURE_RECORD_SUFFIXE)
                        && !criteriaName.equals(LONGITUDE_NAME)) {

                    logger.debug("variable : " + criteriaName);
                    Object netCDFValue = null;
                    try {
                        // Time is compared as epoch milliseconds held in a double.
                        if (criteriaName.equals(TIME_NAME)) {
                        	//time criteria
                        	// Gestion du temps
                    		netCDFValue = (double) nc.getProfileDate(criteriaName, profileNumber).getMillis();
                        }else{
                        	//normal criteria
                        	netCDFValue = nc.get1DArrayValueFromNetCDFArray(criteriaName,profileNumber);
                        }
                        if (!CriteriaParser.evaluate(netCDFValue,criteria.getOperator(),criteria.getValue())) {
                            logger.debug("le test ne passe pas");
                            compliantsCriteriasFeature = false;
                        }else{
                        	logger.debug("le test passe");
                        }
                    } catch (Exception e) {
                        // Any read error on a spatio-temporal criterion aborts the whole query. A
                        // missing measure variable below only rejects this profile.
                        throw new StorageUnitSessionException(
                                MessagesBU.getString("StorageUnitSession.variableNotAvailable",criteriaName),
                                e);
                    }
                }
            }

            // criteres sur les valeurs : variables
            // parametres scalaires de la feature
            for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
                // These are scalar feature-level measure criteria. phenomenon_list is skipped here
                // because it can only be tested once the records, and so the phenomena, are known.
                String criteriaName = criteria.getCriteriaName();
                logger.debug(criteriaName);
                // critère sur mesure
                if (criteriaName.startsWith(FEATURE_SUFFIXE)
                        && !criteriaName.startsWith(FEATURE_RECORD_SUFFIXE) && 
                        // exeption for the criteria on prof_parameters
	                    // FIXME setter une liste avec tous ces cas
	                    !criteriaName.equals(FEATURE_SUFFIXE + "phenomenon_list")) {
                    try {
                        // Parsing de la valeur
                        Object netCDFValue = nc.get1DArrayValueFromNetCDFArray(
                                criteriaName, profileNumber);
                        if (!CriteriaParser.evaluate(netCDFValue,
                                criteria.getOperator(), criteria.getValue())) {
                            logger.debug("le test ne passe pas");
                            compliantsCriteriasFeature = false;
                        }else{
                        	logger.debug("le test passe");
                        }
                    } catch (IllegalArgumentException e) {
                        // le cas ou le critere de mesure est absente du
                        // fichier
                        logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound",criteriaName));
                        // A variable missing from the file rejects the profile instead of aborting
                        // the query.
                        compliantsCriteriasFeature = false;
                    } catch (Exception e) {
                        throw new StorageUnitSessionException(
                                MessagesBU.getString("StorageUnitSession.variableNotAvailable",criteriaName),
                                e);
                    }
                }
            }

            // begin build of feature
            OceanotronProfileFeatureVO feature = null;
            if (compliantsCriteriasFeature) {

                logger.debug("je remplis la feature");

                // nouvelle feature
                feature = new OceanotronProfileFeatureVO();

                // variables used to build location
                Double latitude = null;
                Double longitude = null;
                // set of the feature parameters
                for (String criteriaName : selectedParametersCriteria) {
                    // Each selected name fills one field. A variable missing from the file gives a
                    // fill value (" " for text, NaN for numbers) instead of rejecting the profile,
                    // and any other read error aborts. Names matching no branch, such as
                    // feature.record.*, are handled later with the records.
                    logger.debug("je remplis le critère : "+ criteriaName);
                    // FIXME setter une liste avec tous ces cas
                    if (criteriaName.equals(FEATURE_SUFFIXE + "id")) {
                        try {
                            // Parsing de la valeur
                            String id = nc.get1DArrayValueFromNetCDFArray(
                                    criteriaName, profileNumber).toString();
                            feature.setId(id);
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            feature.setId(CHAR_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableNotAvailable",criteriaName),
                                    e);
                        }
                        logger.debug("id : " + feature.getId());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + "name")) {
                        try {
                            feature.setName(nc.get1DArrayValueFromNetCDFArray(
                                    criteriaName, profileNumber).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            feature.setName(CHAR_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("name : " + feature.getName());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + "description")) {
                    	try {
                        	feature.setDescription("Vertical profile of Argo float " +nc.get1DArrayValueFromNetCDFArray(
                                criteriaName, profileNumber).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            feature.setDescription(CHAR_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("description : " + feature.getDescription());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + "platform_number")) {
                    	try {
                        	feature.setPlatformCode( nc.get1DArrayValueFromNetCDFArray(
                                criteriaName, profileNumber).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            feature.setPlatformCode(CHAR_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("description : " + feature.getDescription());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + Y_NAME)) {
                        try {
                            latitude = Double.parseDouble(nc.get1DArrayValueFromNetCDFArray(criteriaName, profileNumber) .toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            latitude = NUMERIC_FILL_VALUE;
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("latitude : " + latitude.toString());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + X_NAME)) {
                        try {
                            // The file value is read here and goes through LonLatPositionImpl when
                            // the location is built below, as the criterion value did above.
                            longitude = Double.parseDouble(nc.get1DArrayValueFromNetCDFArray(criteriaName, profileNumber).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            longitude = NUMERIC_FILL_VALUE;
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("longitude : " + longitude.toString());
                    } else if (criteriaName.equals(FEATURE_SUFFIXE + T_NAME)) {
                        try {
                            feature.setTime(nc.getProfileDate(criteriaName,	profileNumber));
                        } catch (IllegalArgumentException e) {
                            // On a missing time variable the time falls back to the same constant
                            // that starts the minimum of the time ranges.
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            // set default value:
                            feature.setTime(new DateTime(253370764800000L));
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                        logger.debug("time : " + feature.getTime().toString());
                        // remplissage de la liste des metadonnees optionnelles

                    } else if (criteriaName.startsWith(FEATURE_ATTRIBUTE_SUFFIXE)) {
                        // A missing variable and a date text Joda cannot parse both raise
                        // IllegalArgumentException, and both leave the " " fill value under the
                        // short key. Any other error, such as a date variable that is not a char
                        // array, aborts the query.
                        try {
                            logger.debug("optionalMetadataMap : " + criteriaName + " présent : " + nc.isParameterInFile(criteriaName));
                            if (nc.isParameterInFile(criteriaName)) {
                            	// Attribute names starting with "date" are read once with
                            	// getSingleValueFromNetCDF, not per profile, so every profile gets
                            	// the same value. The text is read as yyyyMMddHHmmss in UTC and
                            	// stored in ISO basic form, e.g. "20090115123045" becomes
                            	// "20090115T123045Z".
                            	if (!criteriaName.startsWith(FEATURE_ATTRIBUTE_SUFFIXE + "date")){
                            		// The map key is the part after the last dot, e.g.
                            		// feature.attribute.data_centre is stored as data_centre. data_type is
                            		// one text for the whole file, read once like the dates.
                            		feature.addToOptionalMetadataMap(criteriaName.substring(criteriaName.lastIndexOf(".") + 1),
                                            criteriaName.equals(FEATURE_ATTRIBUTE_SUFFIXE + "data_type")
                                            ? new String((char[]) nc.getSingleValueFromNetCDF(criteriaName)).trim()
                                            : nc.get1DArrayValueFromNetCDFArray(criteriaName, profileNumber).toString());
                            	}else{
                            		// Création de l'instance DateTimeFormatter.
                            		DateTimeFormatter inputFormatter = new DateTimeFormatterBuilder().appendYear(4, 4).appendMonthOfYear(2).appendDayOfMonth(2).appendHourOfDay(2).appendMinuteOfHour(2).appendSecondOfMinute(2).toFormatter();

                                    // Formattage de la date.
                                    DateTime time= inputFormatter
                             	       .withZone(DateTimeZone.UTC)
                             	       .parseDateTime( new String((char[]) nc.getSingleValueFromNetCDF(criteriaName)));
                                    
                                    // Création de l'instance DateTimeFormatter.
                            		DateTimeFormatter fmt = ISODateTimeFormat.basicDateTimeNoMillis();

                                    feature.addToOptionalMetadataMap(criteriaName.substring(criteriaName.lastIndexOf(".") + 1),
                                    		time.toString(fmt));
                            	}
                                logger.debug("taille : " + feature.getOptionalMetadataMap().size());
                                logger.debug("métadonnées optionnelles : "
                                		+ criteriaName.substring(criteriaName.lastIndexOf(".") + 1) + " = "
                                        + feature.getOptionalMetadataMap().get(criteriaName.substring(criteriaName.lastIndexOf(".") + 1))
                                        .toString());
                            }
                        } catch (IllegalArgumentException e) {
                            // le cas ou le critere de mesure est absente du
                            // fichier
                            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                            feature.addToOptionalMetadataMap(criteriaName
                                            .substring(criteriaName.lastIndexOf(".") + 1),
                                            CHAR_FILL_VALUE);
                        } catch (Exception e) {
                            // si le parseur rencontre un autre probleme
                            throw new StorageUnitSessionException(
                                    MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                                    e);
                        }
                    } 
                }
                // Ajout de la position au profil courant
                LonLatPosition location = new LonLatPositionImpl(longitude,
                        latitude);
                // Latitude and longitude are always assigned by this point, because both names
                // were forced into the selected list.
                feature.setLocation((DirectPosition) location);
                // liste des niveaux de profondeur retenus (null si rejeté)
                List<Integer> depthCompliantLevelList = new ArrayList<Integer>();

                // One slot per level, each holding its own index, e.g. [0, 1, 2] for three levels.
                for (int index = 0; index < nc.getNumberOfStations(); index++) {
                    depthCompliantLevelList.add(index);
                }
                List<CriteriaSetVO> depthCriteria = new ArrayList<CriteriaSetVO>();
                // The depth criteria that survived the filterable check restrict levels: a level
                // must pass every one. Without any, only fill values are removed.
                for (CriteriaSetVO criteria : spatiotemporalCriteria) {
                    if (criteria.getCriteriaName().equalsIgnoreCase(
                            DEPTH_NAME)) {
                        depthCriteria.add(criteria);
                    }
                }

                for (int index = 0; index < nc.getNumberOfStations(); index++) {
                    Object netCDFValue = null;
                    // FIXME mettre le test all oceaniccriteria ?
                    try {
                        // A level whose depth is NaN or the " " fill value is always dropped,
                        // whether or not a depth criterion exists. Any depth read error aborts the
                        // query.
                        netCDFValue = nc.get2DArrayValueFromNetCDFArray(
                                DEPTH_NAME, profileNumber, index);
                        // si la valeur est par defaut ou elle ne remplit pas le
                        // criteria de profondeur on la supprime
                        if (isDefaultValue(netCDFValue)) {
                            logger.debug("le test ne passe pas");
                            // A rejected level is replaced by null in place: remove(int) takes it
                            // out by position and add puts null back at the same position. The
                            // list keeps one slot per level, and slot i still stands for level i,
                            // which the later loops rely on when they read values by the stored
                            // index.
                            depthCompliantLevelList.remove(index);
                            depthCompliantLevelList.add(index, null);
                        } else for (CriteriaSetVO criteriaSetVO : depthCriteria) {
                            // si le critere profondeur a ete fixe, et que
                            // criteria
                            // renvoi false on retire l index de compstation de
                            // la liste
                            if (!CriteriaParser.evaluate(netCDFValue,
                                    criteriaSetVO.getOperator(),
                                    criteriaSetVO.getValue())) {
                                logger.debug("le test ne passe pas");
                                depthCompliantLevelList.remove(index);
                                depthCompliantLevelList.add(index, null);
                            }else{
                            	logger.debug("le test passe");
                            }
                        }
                    } catch (Exception e) {
                        throw new StorageUnitSessionException(
                                MessagesBU.getString("StorageUnitSession.variableWriteError",DEPTH_NAME),
                                e);
                    }
                }
                // liste contenant la liste des niveaux ayant retenu pour remplir
                // le filtre de profondeur
                List<Integer> oceanicCompliantLevelList = new ArrayList<Integer>( 
                                depthCompliantLevelList);
                // A missing record variable raises IllegalArgumentException, which is caught below
                // and only rejects this profile: isCompliantRecords is set only after every
                // criterion has been read, so it stays false. Any other read error aborts the
                // whole query. oceanicCompliantLevelList starts as a copy of
                // depthCompliantLevelList, so measure criteria can null levels in it while the
                // depth list stays intact for the loops that walk it.
                try {
                    // parcours de la liste de mesures oceaniques
                    // FIXME mettre un oceaniccriteria et un testeurs
                    // speciaux
                    // != depth, time, et n'ayant pas ete traite
                    for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
                        String criteriaName = criteria.getCriteriaName();
                        if (criteriaName.startsWith(FEATURE_RECORD_SUFFIXE)) {

                            logger.debug("Variable testée : " + criteriaName);
                            // pour chaque critere a tester
                            // j'applique le test aux niveaux
                            // FIXME gestion à revoire des valeur par default abd
                            // et parsable en decimales, ajouter gestion valeur
                            // par defaut similaire à isDefaultValue() dans ..
                            // le parseur du criteria
                            for (Integer dephtIndex : depthCompliantLevelList) {
                                // Each record criterion is tried on every depth-valid level, so a
                                // level stays non-null only if it passes all of them. Levels
                                // already rejected on depth are never read.
                                if (dephtIndex != null) {
                                    // get the value of the parameter of
                                    // criteria at this level and at this
                                    // profile
                                    Object netCDFValue = nc.get2DArrayValueFromNetCDFArray(criteria.getCriteriaName(),profileNumber, dephtIndex);
                                    if (!CriteriaParser.evaluate(netCDFValue,criteria.getOperator(),criteria.getValue())) {
                                        logger.debug("le test ne passe pas");
                                        oceanicCompliantLevelList.remove(dephtIndex);
                                        oceanicCompliantLevelList.add(dephtIndex,null);
                                    }else{
                                        logger.debug("le test passe");
                                    }
                                }
                            }
                        }
                    }
                    // cas ou au moins un niveau a renvoyé true
                    logger.debug("Liste des niveaux retenus pour la feature " + feature.getId());
                    // One surviving level is enough to keep the profile.
                    for (Integer index : oceanicCompliantLevelList) {
                        if (index != null) {
                            isCompliantRecords = true;
                        }
                        logger.debug(index);
                    }
                } catch (IllegalArgumentException e) {
                    // cas ou le parser rencontre une parametres a remplir
                    // qui est absent du NC
                    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFoundRejected"), e);
                    // feature rejected
                } catch (Exception e) {
                    // sinon une exception s'est porduite
                    throw new StorageUnitSessionException(
                            MessagesBU.getString("StorageUnitSession.variableReadError"), e);
                }

                // creation of the record fields. les parametres de niveau
                Map<String, RecordVO> recordVOs = new LinkedHashMap<String, RecordVO>();
                if (isCompliantRecords) {
                    // parcours de la liste des parametre de niveaux
                    for (String criteriaName : selectedParametersCriteria) {
                        // Only value variables open a record. Their companion variables with the
                        // same prefix become record metadata below.
                        if (criteriaName.startsWith(FEATURE_RECORD_SUFFIXE) && criteriaName.endsWith(VALUE_FLAG)) {
                            // mise en place de la liste des valeurs sur le profil
                            // initialisation de la liste des mesures
                            List<MeasureVO> measureVOsList = new ArrayList<MeasureVO>();

                            // -----------------------------------------------------------------------
                            // Création de la liste des metadonnés
                            List<String> metadatasNameList = new ArrayList<String>();
                            // names meant to be used in OCSML, without the specific "feature.record." start
                            List<String> standardMetadatasNameList = new ArrayList<String>();

                            // Récupération des noms de toutes les métadonnées pour le paramètre criteriaName
                            String startName = criteriaName.replace(CRITERIA_SEPARATOR + VALUE_FLAG, "");
                            // Record metadata are the selected names sharing the record prefix and
                            // not ending in value. For example, feature.record.TEMP.value gives
                            // the prefix feature.record.TEMP, and feature.record.TEMP.qc is stored
                            // as TEMP.qc.
                            for (String name : selectedParametersCriteria) {
                                // S'il s'agit d'une métadonnées, elle débute par le nom de résultat et se termine par son attribut
                                if (name.startsWith(startName) && !name.endsWith(VALUE_FLAG)) {
                                	metadatasNameList.add(name);
                                	standardMetadatasNameList.add(name.substring(FEATURE_RECORD_SUFFIXE.length()));
                                    logger.debug("Nom de la métadonnée : " + name);
                                }
                            }

                            RecordVO recordVO = new RecordVO();
                            // end of building metadata list

                            RecordMetadataVO recordMetadataVO = new RecordMetadataVO();
                            // set metadata names list
                            recordMetadataVO.setMetadataNames(standardMetadatasNameList);

                            String unitOfMeasure = nc.getUnitOfMeasure(criteriaName);
                            // set unit of measure
                            recordMetadataVO.setUnitsOfMeasure(unitOfMeasure);

                            // Values are taken for every depth-valid level, not only those that
                            // passed the measure criteria. Those criteria only decide whether the
                            // profile is kept at all.
                            for (Integer dephtIndex : depthCompliantLevelList) {
                                if (dephtIndex != null) {
                                    MeasureVO measureVO = new MeasureVO();

                                    // get the value of the parameter of criteria at this level and at this profile
                                    Object netCDFValue = getNumericProfileValue(nc, criteriaName, profileNumber, dephtIndex);

                                    // set value of the measure
                                    measureVO.setValue(netCDFValue);

                                    List<Object> metadataValuesList = new ArrayList<Object>();
                                    // Values are added in the order of metadatasNameList, which
                                    // matches standardMetadatasNameList.
                                    // removeMetadataDefaultValue finds a column by its position in
                                    // that name list.
                                    for (String metadataName : metadatasNameList) {
                                    	Object metadataValues = getNumericProfileValue(nc, metadataName, profileNumber, dephtIndex);
                                        metadataValuesList.add(metadataValues);
                                    }
                                    // set metadata values
                                    measureVO.setMetadataValues(metadataValuesList);

                                    // set RecordVO (link with parent)
                                    measureVO.setRecordVO(recordVO);

                                    measureVOsList.add(measureVO);
                                }
                            }

                            // set MeasureVO list
                            recordVO.setMeasureVOs(measureVOsList);

                            // set recordMetadataVO (link with parent)
                            recordVO.setRecordMetadataVO(recordMetadataVO);

                            // The depth record becomes the Z values rather than a measure record,
                            // so it never appears in recordVOs or in the phenomena.
                            if (criteriaName.equalsIgnoreCase(DEPTH_NAME)) {
                            	//cas du parametre de profondeur
                                // the record is stored in the zValues table
                                // attribute
                                feature.setZValues(removeMetadataDefaultValue(recordVO));
                                
                                // regle l'attribut min et max des métadonnées de profondeur
                                feature.addToOptionalMetadataMap("z.valid_min",String.valueOf(Comparator.minValue(feature.getZValues())));
                                feature.addToOptionalMetadataMap("z.valid_max",String.valueOf(Comparator.maxValue(feature.getZValues())));
                            } else {
                                // les mesures n'ayant que des valeurs par défaut sont ignorées
                                if (!onlyDefaultValue(recordVO)) {

                                    // Creating the phenomenon
                                    Phenomenon phenomenon = createPhenomenon(nc, criteriaName);
                                    // Records are keyed by phenomenon standard name. A record
                                    // holding only fill values is skipped and adds no phenomenon.
                                    recordVOs.put(phenomenon.getStandardName(), removeMetadataDefaultValue(recordVO));

                                    // update of phenomenons
                                    feature.setPhenomenon(PhenomenonHelper.updatePhenomenon(feature.getPhenomenon(),phenomenon));
                                    logger.debug(feature.getPhenomenon().getStandardName());
                                }
                            }
                        }
                    }
                }
                feature.setRecordVOs(recordVOs);

                // Z values are tagged with the pressure vertical CRS, which
                // updateSubsettedMetadataRanges copies into the subsetted CRS map.
                DefaultVerticalCRS newCRS = (DefaultVerticalCRS)OceanotronCRS.VERTICAL_PRES();
                feature.setZCoordinateReferenceSystem(newCRS);
            }

            // Analyse de fin sur le paramètre des phénomènes (liste)
            // il permet de parser des conditions sur les noms des résultats
            // contenus dans une feature.
            // FIXME setter une liste avec tous ces cas
            if (compliantsCriteriasFeature && isCompliantRecords) {
                // This check runs only for profiles already kept, since the phenomena exist only
                // after the records are built. Several phenomenon_list criteria are ORed: one
                // match is enough.
                boolean isCompliantListParam = false;
                boolean hasListParamCriteria=false;
                for (CriteriaSetVO criteria : valuesMeasuresCriteria) {
                    String criteriaName = criteria.getCriteriaName();
                    if (criteriaName.equals(FEATURE_SUFFIXE + "phenomenon_list")) {
                          // il y a un critere sur les noms des résultats
                          hasListParamCriteria = true;
                          Map<String, Phenomenon> phenomenons = feature
                                  .getPhenomenonsAsMap();
                          List<String> names = new ArrayList<String>();
                          names.addAll(phenomenons.keySet());
                          // test
                          if (CriteriaParser.multiEvaluateContains(names, criteria)) {
                              isCompliantListParam = true;
                          }
                    } 
                }
                // pas de criteria ou critère évalué à true -> ok sinon
                // compliantsCriteriasFeature est mis à false.
                isCompliantListParam = isCompliantListParam || !hasListParamCriteria;
                compliantsCriteriasFeature = compliantsCriteriasFeature
                        && isCompliantListParam;
            }

            if (compliantsCriteriasFeature && isCompliantRecords) {
                // ajout de la feature à la collection si elle répond au critèes
                logger.debug("Ajout de la feature à la collection");
                // The subsetted metadata grows only with features actually added.
                this.featureCollection.addFeature(feature);
                // mise à jour de l'objet featuresCollectionMetadata
                this.updateSubsettedMetadataRanges(feature);
            }
            logger.debug("Profil numero : "+ profileNumber);
        }

        // This counts the features kept by this query, not the profiles in the file.
        this.numberOfFeatures = this.featureCollection.size();
        logger.debug("Nombre de feature total dans la collection : "+ this.numberOfFeatures);
        return simpleQuery;
        } finally {
            nc.close();
        }
    }

    public void reload(boolean firstLaunch){
        // nothing to reload
    }
    /**
     * @return the metadata of the NetCDF file, merged with the given metadata if not null
     */
    @Override
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
                                DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {
        // reset le resultating metadata
        this.setDataSetMetadataResult(null);

        // path of the NetCDF file
        String fileName = getParameter(FILE_NAME_PARAMETER);
        ArgoNetCDFUtilities nc = null;
        try {
            nc = new ArgoNetCDFUtilities(fileName);
        } catch (IOException e) {
            throw new StorageUnitSessionException(
                    MessagesBU.getString("StorageUnitSession.fileNotFound", fileName),
                    e);
        }
        try {
        // metadata of the file
        DataSetFeatureCollectionMetadataVO newDataSetMetadata = this
                .createDataSetMetadata(nc);
        // Get current file metadata and update it.
        if (dataSetMetadata != null) {
            logger.debug("L'objet DataSetFeatureCollectionMetadataVO transmit n'est pas null");
            // The metadata passed in is updated in place with this file's values and returned.
            // This file's thesaurus, quality protocol, feature type, CRSs and optional metadata
            // win over the passed ones.
            newDataSetMetadata = (DataSetFeatureCollectionMetadataVO) updateDataSetMetadata(
                    newDataSetMetadata, dataSetMetadata);
        }else{
            logger.debug("L'objet DataSetFeatureCollectionMetadataVO transmit est null");
        }
        return newDataSetMetadata;
        } finally {
            nc.close();
        }
    }

    /**
     * handleGetNextFeature
     */
    @Override
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(
            Map parameters, FeatureResponseVO featureResponse) throws Exception {
        AbstractFeature abstractFeature = null;
        // Each call hands out the next kept feature. Once the collection is exhausted, the answer
        // is COMPLETED with a null feature.
        if (this.featureCollection.hasNextFeature()) {
            abstractFeature = this.featureCollection.getNextFeature();
            return new FeatureResponseVO(Status.OK, abstractFeature);
        }
        // else otherwise (hasNextFeature returns false) return the default
        // value
        return new FeatureResponseVO(Status.COMPLETED, null);
    }

    /**
     * Returns the subsetted metadata, merged with the given metadata if not null.
     */
    @Override
    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
                        SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws
                                                            Exception {
        // Si des métadonnées sont déjà calculées, les mettre à jour d'abord avec les nouvelles
        if (this.getSubsettedMetadataResult() != null) {
            // dans le cas ou les metadatas sont retournees a NULL
            if (subsettedMetadata == null) {
                logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit est null");
                return this.getSubsettedMetadataResult();
            }else {
                logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit n'est pas null");
                // The passed object is updated in place with this session's result. Counts add up,
                // ranges widen and this session's values win.
                return (SubsettedFeatureCollectionMetadataVO) updateDataSetMetadata(this.getSubsettedMetadataResult(),subsettedMetadata);
            }
        }else{
        	//cas ou les métadonnées n'ont pas encore été calculées :
            // la sortie est la métadonnée en entrée
            // FIXME ajouter la notion de paginage !
            return subsettedMetadata;
        }
    }

    /**
     * Cree dans son intégralité et en une passe l'object: DataSetFeatureCollectionMetadataVO. Cette méthode a besoins d'une ouverture du fichier.
     *
     * @param nc
     * @return
     * @throws ManagerException
     */
    private DataSetFeatureCollectionMetadataVO createDataSetMetadata(ArgoNetCDFUtilities nc) throws ManagerException    {
        DataSetFeatureCollectionMetadataVO dataSetMetadataResult;
        dataSetMetadataResult = new DataSetFeatureCollectionMetadataVO();

        // try to fill the number of feature of the NetCDF file
        try {
            // This counts every profile in the file, whatever the query.
            dataSetMetadataResult.setNumberOfFeatures(nc.getNumberOfFeatures());
        } catch (Exception e) {
            throw new StorageUnitSessionException(
                    MessagesBU.getString("StorageUnitSession.nbProfilesNotFound"), e);
        }

        dataSetMetadataResult.setFeatureType(FEATURE_TYPE);
        dataSetMetadataResult.setExternalDocumentation(getParameter(EXTERNAL_DOCUMENTATION_PARAMETER));
        dataSetMetadataResult.setThesaurus(getProperty("ArgoNetCDFToProfile.thesaurus"));
        dataSetMetadataResult.setQualityProtocol(getProperty("ArgoNetCDFToProfile.qualityProtocol"));

        // liste des ranges de longitude->date
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        // These ranges are computed by scanning every profile in the file, not only the kept ones.
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            spatioTemporalRanges.put(axis, getFeatureParameterRange(nc, axis));
        }
        dataSetMetadataResult.setSpatioTemporalParameterRanges(spatioTemporalRanges);

        // préparation de la liste des ranges des mesures océaniques
        Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();

        // récupération des noms
        Map<String, String> oceanicNameAssociatedMap = getOceanicNameAssociatedMap(nc);
        // séries de la liste des critères des mesures océaniques
        for (String standardName : oceanicNameAssociatedMap.keySet()) {
            // Oceanic ranges and record metadata here are keyed by nc.getName, while the subsetted
            // ranges use nc.getStandardName.
            oceanicRanges.put(standardName, getOceanicParameterRange(nc, oceanicNameAssociatedMap.get(standardName)));
        }

        dataSetMetadataResult.setOceanicParameterRanges(oceanicRanges);

        // liste vide des métadonnées optionnelles
        Map<String, Object> optionnalMetadataMap = new LinkedHashMap<String, Object>();
        dataSetMetadataResult.setOptionalMetadataMap(optionnalMetadataMap);

        // liste des CRS de longitude->date
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            switch (axis) {
            case X:
                spatioTemporalCRSMap.put(axis,
                        DefaultGeographicCRS.WGS84);
                break;
            case Y:
                spatioTemporalCRSMap.put(axis,
                        DefaultGeographicCRS.WGS84);
                break;
            case Z:
                spatioTemporalCRSMap.put(axis,
                        OceanotronCRS.VERTICAL_PRES());
                break;
            case T:
                spatioTemporalCRSMap.put(axis, OceanotronCRS.TEMPORAL());
                break;
            default:
                break;
            }
        }
        dataSetMetadataResult
                .setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        // liste des métadonnées de mesures et d'unités
        Map<String, RecordMetadataVO> recordMetadataMap = new LinkedHashMap<String, RecordMetadataVO>();
        // Lecture des mesures
        for (String standardName : oceanicNameAssociatedMap.keySet()) {
            RecordMetadataVO recordMetadata = new RecordMetadataVO();
            // recherche de la liste des métadonnées associées au paramètre
            recordMetadata.setMetadataNames(getMetadatasNamelist(oceanicNameAssociatedMap.get(standardName), new ArrayList<String>(nc.getNetCDFFileTypeVariablesMap().getVariableNames())));
            // get the unit of measure of the value of the criteria
            String unitOfMeasure = nc.getUnitOfMeasure(oceanicNameAssociatedMap.get(standardName));
            recordMetadata.setUnitsOfMeasure(unitOfMeasure);
            recordMetadataMap.put(standardName, recordMetadata);
        }

        // ajout de la mesure du paramètre de niveau (profondeur)
        RecordMetadataVO recordMetadata = new RecordMetadataVO();
        // recherche de la liste des métadonnées associées au paramètre
        recordMetadata.setMetadataNames(getMetadatasNamelist(DEPTH_NAME, new ArrayList<String>(nc.getNetCDFFileTypeVariablesMap().getVariableNames())));
        // get the unit of measure of the value of the criteria
        String unitOfMeasure = nc.getUnitOfMeasure(DEPTH_NAME);
        recordMetadata.setUnitsOfMeasure(unitOfMeasure);
        // The depth record metadata is stored under "z", not under a phenomenon name.
        recordMetadataMap.put(Z_NAME, recordMetadata);

        dataSetMetadataResult.setRecordMetadatas(recordMetadataMap);

        dataSetMetadataResult.setPhenomenons(createPhenomenon(nc));

        // preparing of the feature metadata list
        List<String> featureMetadataList = new ArrayList<String>();
        try {
            // The default candidate list is installed on first use and kept for later calls.
            if(getSupportedMetadataList() == null){
                setSupportedMetadataList(Arrays.asList(featureMetadata_2));
            }
            for (String name : getSupportedMetadataList()) {
                logger.debug(name);
                if (nc.isParameterInFile("feature.attribute." + name)) {
                    // only the metadata present in the file are kept
                    featureMetadataList.add(name);
                }
            }
        } catch (Exception e) {
            // Errors here are only logged, so the list keeps whatever names were checked before
            // the failure.
            logger.debug("Création des featuresMetadatas");
            logger.debug(e);
        }
        dataSetMetadataResult.setFeatureMetadatas(featureMetadataList);

        return dataSetMetadataResult;
    }

    private Object getNumericProfileValue(ArgoNetCDFUtilities nc, String variableName, int profileNumber, int dephtIndex) {
        Object value = null;

        try {
            // Reads one value at a profile and level. A variable missing from the file gives NaN,
            // and any other read error aborts the query.
            value = nc.get2DArrayValueFromNetCDFArray(variableName, profileNumber, dephtIndex);
            logger.debug(variableName + "|" + value.toString() + "|");
        } catch (IllegalArgumentException e) {
            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", variableName));
            // set default value:
            value = NUMERIC_FILL_VALUE;
        } catch (Exception e) {
            throw new StorageUnitSessionException(
                    MessagesBU.getString("StorageUnitSession.variableReadError", variableName), e);
        }

        return value;
    }

    /**
     * Supression des métadonnées dont toutes les valeurs sont par defaut
     *
     * @param recordVO
     * @return
     */
    private RecordVO removeMetadataDefaultValue(RecordVO recordVO) {
        // A metadata column is dropped when every measure's value for it is NaN or " ". A value
        // that fails for another reason, such as null, also counts as a fill value. With no
        // measures at all, every column is dropped.
        List<String> metadataNameList = recordVO.getRecordMetadataVO().getMetadataNames();
        List<String> removedMetadataNameList = new ArrayList<String>();
        for (String metadataName : metadataNameList) {
            // on considère à priori que la métadonnée ne contient que des valeurs par défaut.
            boolean isAlwaysNan = true;
            for (MeasureVO measure : recordVO.getMeasureVOs()) {
                List<Object> metadatas = measure.getMetadataValues();
                // Columns are found by position: each measure's value list follows the order of
                // the metadata name list.
                Object metadataValue = metadatas.get(metadataNameList.indexOf(metadataName));
                try {
                    logger.debug(metadataName + " valeur : " + metadataValue.toString());
                    // est elle nombre ?
                    if (Double.isNaN(Double.parseDouble(metadataValue.toString()))) {
                        continue;
                    }
                    logger.debug("parsage en double");
                } catch (NumberFormatException e) {
                    // sinon la valeur est traitée comme une chaîne
                    if (metadataValue.toString().equalsIgnoreCase(CHAR_FILL_VALUE)) {
                        continue;
                    }
                    logger.debug("parsage en string");
                } catch (Exception e) {
                    logger.error(e);
                    continue;
                }

                isAlwaysNan = false;
                break;
            }
            logger.debug("etat metadonnée : " + metadataName + " ne contient que des valeurs par défaut : " + isAlwaysNan);
            if (isAlwaysNan) {
                logger.debug("retrait metadonnée : " + metadataName);
                removedMetadataNameList.add(metadataName);
            }
        }
        // Removal happens after the scan, so the name list and the positions it gives stay
        // unchanged while the check runs.
        for (String removedMetadataName : removedMetadataNameList) {
            // supprimer les constituant(s) situé(s) à l'indexe de la métadonnée de la liste des valeurs des mesures.
            recordVO.removeMetadata(removedMetadataName);
        }
        return recordVO;
    }

    /**
     * Teste si la colonne de valeurs de mesures n'est composée que de valeurs par défaut
     *
     * @param recordVO
     * @return
     */
    private boolean onlyDefaultValue(RecordVO recordVO) {
        // on considère à priori que la mesure ne contient que des valeurs par défaut.
        boolean isAlwaysNan = true;
        // The result is true when every value is NaN or " ", or the value fails for another
        // reason. It is also true for an empty record, which the caller then skips.
        for (MeasureVO measure : recordVO.getMeasureVOs()) {
            Object value = measure.getValue();
            try {
                // est elle nombre ?
                if (Double.isNaN(Double.parseDouble(value.toString()))) {
                    continue;
                }
                logger.debug("parsage en double");
            } catch (NumberFormatException e) {
                // sinon la valeur est traitée comme une chaîne
                if (value.toString().equalsIgnoreCase(CHAR_FILL_VALUE)) {
                    continue;
                }
                logger.debug("parsage en string");
            } catch (Exception e) {
                logger.error(e);
                continue;
            }

            isAlwaysNan = false;
            break;
        }
        return isAlwaysNan;
    }

    private List<String> getOceanicCriteriasNameList(ArgoNetCDFUtilities nc) {
        List<String> oceanicCriteriaNameList = new ArrayList<String>();

        for (String parameterName : new ArrayList<String>(nc.getNetCDFFileTypeVariablesMap().getVariableNames())) {
            if (parameterName.startsWith(FEATURE_RECORD_SUFFIXE) && parameterName.endsWith(VALUE_FLAG)) {
                logger.debug("getOceanicCriteriasNameList -> nom : " + parameterName);
                // Depth is excluded by name, so it never becomes a phenomenon or a subsetted
                // oceanic range.
                if (!parameterName.equalsIgnoreCase(DEPTH_NAME)) {
                    if (nc.isOceanicVariable(parameterName)) {
                        logger.debug("vrai");
                        oceanicCriteriaNameList.add(parameterName);
                    }
                }
            }
        }
        return oceanicCriteriaNameList;
    }

    private Map<String, String> getOceanicNameAssociatedMap(ArgoNetCDFUtilities nc) {
        Map<String, String> oceanicStandardNameList = new LinkedHashMap<String, String>();
        //FIXME parcourir juste la liste filtrable !
        for (String parameterName : new ArrayList<String>(nc.getNetCDFFileTypeVariablesMap().getVariableNames())) {
            if (parameterName.startsWith(FEATURE_RECORD_SUFFIXE) && parameterName.endsWith(VALUE_FLAG)) {
                if (nc.isOceanicVariable(parameterName)) {
                    try {
                        // A later variable with the same name replaces an earlier one.
                        oceanicStandardNameList.put(nc.getName(parameterName), parameterName);
                    } catch (Exception e) {
                    // si le parseur rencontre un autre probleme
                            throw new StorageUnitSessionException(
                                            MessagesBU.getString("StorageUnitSession.variableWriteError",parameterName),
                                            e);
                    }
                }
            }
        }
        return oceanicStandardNameList;
    }

    private List<String> getMetadatasNamelist(String criteriaName, List<String> criteriaNameList) {

        List<String> metadatasList = new ArrayList<String>();
        // Récupération des noms de toutes les métadonnées pour le paramètre criteriaName
        String startName = criteriaName.replace(CRITERIA_SEPARATOR + VALUE_FLAG, "");
        // This is the same prefix rule as for record metadata in handleInitQuery. For example,
        // feature.record.z.value gives the prefix feature.record.z, and feature.record.z.qc is
        // listed as z.qc.
        for (String parameterName : criteriaNameList) {
            // S'il s'agit d'une métadonnées, elle débute par le nom de résultat et se termine par son attribut
            if (parameterName.startsWith(startName) && !parameterName.endsWith(VALUE_FLAG)) {
                metadatasList.add(parameterName.substring(FEATURE_RECORD_SUFFIXE.length()));
                logger.debug("-- Récupération du nom de la métadonnée --");
                logger.debug("Nom de la métadonnée : " + parameterName);
            }
        }
        return metadatasList;
    }

    /**
     * Permet d'obtenir le min et le max pour l'axe passé en entrée
     */
    private ParameterRangeVO getFeatureParameterRange(ArgoNetCDFUtilities nc, SpatioTemporalAxisNames spatioTemporalAxisNames) {
        Object tempValue = null;
        Object minValue = null;
        Object maxValue = null;
        // choix du parseur en fonction du type de parametre
        String criteriaName = null;

        ParameterRangeVO parameterRange = null;
        switch (spatioTemporalAxisNames) {
        case X:
            criteriaName = LONGITUDE_NAME;
            break;
        case Y:

            criteriaName = LATITUDE_NAME;
            break;
        case Z:
            criteriaName = DEPTH_NAME;
            break;
        case T:
            criteriaName = TIME_NAME;
            break;
        default:
            break;
        }

        // cas du temps
        if (criteriaName.equalsIgnoreCase(TIME_NAME)) {

            // initialisations des temps Min et Max de recherche (bornes extrêmes)
            minValue = new DateTime(253370764800000L);
            maxValue = new DateTime(-377705116800000L);

            // The minimum starts at the larger constant and the maximum at the smaller one, so a
            // profile date between them replaces both. With no profiles, the range keeps the two
            // constants.
            for (int profileNumber = 0; profileNumber < nc.getNumberOfFeatures(); profileNumber++) {
                try {
                    tempValue = nc.getProfileDate(criteriaName, profileNumber);
                } catch (IllegalArgumentException e) {
                    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                    // set default value:
                    tempValue = new DateTime(253370764800000L);
                } catch (Exception e) {
                    throw new StorageUnitSessionException(
                            "Erreur lors du remplissage de la variable "
                                    + criteriaName
                                    + ". Arret de la demande.\n message : " + e);
                }
                // comparaisons des à la date en cours à la date minimale trouvée jusqu'ici
                if (Comparator.isMinDate((DateTime) tempValue, (DateTime) minValue)) {
                    // nouvelle valeur trouvée est plus petite que la minimale
                    // trouvée jusqu'ici
                    minValue = tempValue;
                }
                if (Comparator.isMaxDate((DateTime) tempValue, (DateTime) maxValue)) {
                    // nouvelle valeur trouvée est plus grande que la max
                    // trouvée jusqu'ici
                    maxValue = tempValue;
                }
            }

            parameterRange = new ParameterRangeVO(minValue, maxValue);

        } else if (criteriaName.equalsIgnoreCase(DEPTH_NAME)) {
            // Depth is two-dimensional, so it is scanned over every profile and level.
            parameterRange = getOceanicParameterRange(nc, DEPTH_NAME);
        } else {
            // initialisations des valeurs minimales et max de recherche
            minValue = Double.POSITIVE_INFINITY;
            maxValue = Double.NEGATIVE_INFINITY;

            // The range starts at (+infinity, -infinity) and stays there with zero profiles.
            for (int profileNumber = 0; profileNumber < nc.getNumberOfFeatures(); profileNumber++) {

                // valeur du parametre testé
                try {
                    // Get values from NetCDF
                    // TODO optimize get1DArrayValueFromNetCDFArray to return a Double object
                    // to avoid all the following parsing
                    tempValue = nc.get1DArrayValueFromNetCDFArray(criteriaName,
                            profileNumber);
                } catch (IllegalArgumentException e) {
                    // cas ou le parser rencontre une parametres a remplir
                    // qui est absent du NC
                    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                    // set default value:
                    tempValue = Double.NaN;
                } catch (Exception e) {
                    // si le parseur rencontre un autre probleme
                    throw new StorageUnitSessionException(
                            MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                            e);
                }

                // comparaisons de la valeur à la valeur minimale trouvée jusqu'ici
                if (Comparator.isMin(tempValue, minValue)) {// nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu'ici
                    minValue = tempValue;
                }
                if (Comparator.isMax(tempValue, maxValue)) {// nouvelle valeur trouvée est plus grande que la max trouvée jusqu'ici
                    maxValue = tempValue;
                }
            }
            parameterRange = new ParameterRangeVO(minValue, maxValue);
        }
        return parameterRange;
    }

    /**
     * Cherche le minimum et le maximum pour le parametre demandé
     */
    private ParameterRangeVO getOceanicParameterRange(ArgoNetCDFUtilities nc, String criteriaName) {
        Object tempValue = null;
        Object minValue = null;
        Object maxValue = null;
        // initialisations des valeurs minimales et max de recherche
        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        // Every profile and level is scanned, fill levels included. Comparator decides how those
        // compare.
        for (int profileNumber = 0; profileNumber < nc.getNumberOfFeatures(); profileNumber++) {
            for (int levelIndex = 0; levelIndex < nc.getNumberOfStations(); levelIndex++) {
                try {
                    tempValue = nc.get2DArrayValueFromNetCDFArray(criteriaName, profileNumber, levelIndex);
                } catch (IllegalArgumentException e) {
                    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
                    // set default value:
                    tempValue =  Double.NaN;
                } catch (Exception e) {
                    // si le parseur rencontre un autre probleme
                    throw new StorageUnitSessionException(
                            MessagesBU.getString("StorageUnitSession.variableWriteError",criteriaName),
                            e);
                }
                // comparaisons de la valeur à la valeur minimale trouvée jusqu'ici
                if (Comparator.isMin(tempValue, minValue)) {
                    // nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu'ici
                    minValue = tempValue;
                }
                if (Comparator.isMax(tempValue, maxValue)) {
                    // nouvelle valeur trouvée est plus grande que la max trouvée jusqu'ici
                    maxValue = tempValue;
                }
            }
        }
        logger.debug(criteriaName + " | min value : " + minValue + " max value : " + maxValue);
        return new ParameterRangeVO(minValue, maxValue);
    }

    /**
     * Met à jour l'objet dataSetMetadata avec l'objet currentDataSetFeatureCollectionMetadata
     * FIXME on pourrait prendre l'id de la feature dans le contenu des ranges
     * et préciser le switch sur le type d'objet à mettre en param...
     *
     * @param currentDataSetFeatureCollectionMetadata
     * @param dataSetMetadata
     * @return
     */
    private FeatureCollectionMetadataVO updateDataSetMetadata(FeatureCollectionMetadataVO currentDataSetFeatureCollectionMetadata,
            FeatureCollectionMetadataVO dataSetMetadata) {
        dataSetMetadata.setDataSetName(currentDataSetFeatureCollectionMetadata.getDataSetName());
        dataSetMetadata.setExternalDocumentation(currentDataSetFeatureCollectionMetadata.getExternalDocumentation());
        // Feature counts add up, e.g. 120 and 30 give 150. If either side is Integer.MAX_VALUE,
        // the result stays Integer.MAX_VALUE.
        if (Integer.MAX_VALUE == currentDataSetFeatureCollectionMetadata.getNumberOfFeatures()
                || Integer.MAX_VALUE == dataSetMetadata.getNumberOfFeatures()) {
            // Handle extra large collections
            dataSetMetadata.setNumberOfFeatures(Integer.MAX_VALUE);
        } else {
            dataSetMetadata.setNumberOfFeatures(currentDataSetFeatureCollectionMetadata.getNumberOfFeatures() + dataSetMetadata.getNumberOfFeatures());
        }
        // Tests des attributs de la métadonnée
        // Thesaurus
        String currentThesaurus = currentDataSetFeatureCollectionMetadata.getThesaurus();
        String thesaurus = dataSetMetadata.getThesaurus();
        // The current metadata's value always wins. A mismatch is only logged.
        if (!thesaurus.equalsIgnoreCase(currentThesaurus)) {
            logger.warn(MessagesBU.getString("StorageUnitSession.thesaurus",
                    currentThesaurus, thesaurus));
        }
        dataSetMetadata.setThesaurus(currentThesaurus);
        // QualityProtocol
        String currentQualityProtocol = currentDataSetFeatureCollectionMetadata.getQualityProtocol();
        String qualityProtocol = dataSetMetadata.getQualityProtocol();
        if (!qualityProtocol.equalsIgnoreCase(currentQualityProtocol)) {
            logger.warn(MessagesBU.getString("StorageUnitSession.qualityProtocol",
                    currentQualityProtocol, qualityProtocol));
        }
        dataSetMetadata.setQualityProtocol(currentQualityProtocol);
        // FeatureType
        String currentFeatureType = currentDataSetFeatureCollectionMetadata.getFeatureType();
        String featureType = dataSetMetadata.getFeatureType();
        if (!featureType.equalsIgnoreCase(currentFeatureType)) {
            logger.warn(MessagesBU.getString("StorageUnitSession.featureTypeChanged",
                    featureType, currentFeatureType));
        }
        dataSetMetadata.setFeatureType(currentFeatureType);
        // Phenomenon
        Phenomenon currentPhenomenon = currentDataSetFeatureCollectionMetadata.getPhenomenons();
        Map<String, Phenomenon> currentPhenomenonMap = currentPhenomenon.getPhenomenonsAsMap();
        Phenomenon phenomenon = dataSetMetadata.getPhenomenons();
        for (String currentPhenomenonName : currentPhenomenonMap.keySet()) {
        	phenomenon = PhenomenonHelper.updatePhenomenon(phenomenon,currentPhenomenonMap.get(currentPhenomenonName));
        }
        dataSetMetadata.setPhenomenons(phenomenon);

        // spatial paramters (lon lat depth) and temporal paramters (date)
        logger.info("//Mise à jour des ranges");

        // Only axes already present in dataSetMetadata are widened. An axis known only to the
        // current metadata is not added.
        for (SpatioTemporalAxisNames spatioTemporalAxisName : dataSetMetadata.getSpatioTemporalParameterRanges().keySet()) {
            ParameterRangeVO range = dataSetMetadata.getSpatioTemporalParameterRanges().get(spatioTemporalAxisName);
            dataSetMetadata.getSpatioTemporalParameterRanges().put(spatioTemporalAxisName, updateRange(range, currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterRanges().get(spatioTemporalAxisName)));
        }

        // oceanic paramters
        for (String currentOceanicRangeName : currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().keySet()) {
            logger.info("currentOceanicRangeName : " + currentOceanicRangeName);
            // Oceanic ranges present on both sides are widened. Otherwise the current metadata's
            // range is taken over.
            if(dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName)){
                logger.debug("test dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName) true");
                ParameterRangeVO range = dataSetMetadata.getOceanicParameterRanges().get(currentOceanicRangeName);
                dataSetMetadata.getOceanicParameterRanges().put( currentOceanicRangeName, updateRange(range,currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().get(currentOceanicRangeName)));
            } else {
                logger.debug("test dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName) false");
                dataSetMetadata.getOceanicParameterRanges().put(currentOceanicRangeName,currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().get(currentOceanicRangeName));
            }
        }

        // mise à jour de la liste des CRS
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = dataSetMetadata.getSpatioTemporalParameterCRSs();
        // For each axis the current CRS replaces the existing one, with a warning when their names
        // differ.
        for (SpatioTemporalAxisNames spatioTemporalAxisName : currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterCRSs().keySet()) {
            SingleCRS currentCrs = currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterCRSs().get(spatioTemporalAxisName);
            spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, spatioTemporalAxisName, currentCrs);
        }
        dataSetMetadata.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        // all optionnal metadata of the current metadata
        // are copied to the newly created metadata
        for (String metaDataName : currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().keySet()) {
            if (dataSetMetadata.getOptionalMetadataMap().containsKey(metaDataName)) {
                logger.warn(MessagesBU.getString("StorageUnitSession.metadataUpdated",
                        metaDataName, dataSetMetadata.getOptionalMetadataMap().get(metaDataName),
                        currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().get(metaDataName)));
            }
            // existing values are overwritten
            dataSetMetadata.getOptionalMetadataMap().put(metaDataName, currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().get(metaDataName));
        }

        // update les recordsMetadatas si la currentDataSetFeatureCollectionMetadata en contient
        if (dataSetMetadata instanceof DataSetFeatureCollectionMetadataVO) {
            // Cas de la classe DataSetFeatureCollectionMetadataVO
            // Recupération des recordsMetadatas (std_name, RecordMetadataVO)
            Map<String, RecordMetadataVO> currentRecordMetadataVOMap = ((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata).getRecordMetadatas();
            // An existing record metadata entry gets the current unit, and a new entry is added as
            // it is.
            Map<String, RecordMetadataVO> recordMetadataVOMap = ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getRecordMetadatas();
            for (String currentMetaDataName : currentRecordMetadataVOMap.keySet()) {
                recordMetadataVOMap = updateMetadata(currentMetaDataName,
                        currentRecordMetadataVOMap.get(currentMetaDataName),
                        recordMetadataVOMap);
            }
            ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).setRecordMetadatas(recordMetadataVOMap);
            // mise à jour des metadonnes au niveau feature
            for (String currentMetaDataName : ((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata).getFeatureMetadatas()) {
                if (!((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getFeatureMetadatas().contains(currentMetaDataName)) {
                    // mise à jour si n'existe pas encore.
                    ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getFeatureMetadatas().add(currentMetaDataName);
                }
            }
        } else if (dataSetMetadata instanceof SubsettedFeatureCollectionMetadataVO) {
            // Cas de la classe SubsettedFeatureCollectionMetadataVO
            int numberOfFeaturesInPage = ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata).getNumberOfFeaturesInPage();
            // Page counts add up like feature counts, without the Integer.MAX_VALUE rule.
            numberOfFeaturesInPage += ((SubsettedFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata).getNumberOfFeaturesInPage();
            ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata).setNumberOfFeaturesInPage(numberOfFeaturesInPage);
        }
        return dataSetMetadata;
    }

    private ParameterRangeVO updateRange(ParameterRangeVO spatioTemporalRange, ParameterRangeVO currentSpatioTemporalRange) {
        // spatioTemporalRange is widened and returned. Bounds are compared as dates only when all
        // four are DateTime; any other mix goes through Comparator.isMin and isMax.
        Object currentMinValue = currentSpatioTemporalRange.getMinValue();
        Object currentMaxValue = currentSpatioTemporalRange.getMaxValue();
        Object minValue = spatioTemporalRange.getMinValue();
        Object maxValue = spatioTemporalRange.getMaxValue();
        // update min and max spatiotemporalParameterRanges de la métadonnée avec la valeur entrante
        if (currentMinValue instanceof DateTime && currentMaxValue instanceof DateTime && minValue instanceof DateTime && maxValue instanceof DateTime) {
            if (Comparator.isMinDate((DateTime) currentMinValue,
                    (DateTime) minValue)) {
                logger.debug("range.minValue : " + minValue
                        + " -> " + currentMinValue);
                spatioTemporalRange.setMinValue(currentMinValue);
            }
            if (Comparator.isMaxDate((DateTime) currentMaxValue,
                    (DateTime) maxValue)) {
                logger.debug("range.maxValue : " + maxValue
                        + " -> " + currentMaxValue);
                spatioTemporalRange.setMaxValue(currentMaxValue);
            }
        } else {
            if (Comparator.isMin(currentMinValue, minValue)) {
                logger.debug("range.minValue : " + minValue
                        + " -> " + currentMinValue);
                spatioTemporalRange.setMinValue(currentMinValue);
            }
            if (Comparator.isMax(currentMaxValue, maxValue)) {
                logger.debug("range.maxValue : " + maxValue
                        + " -> " + currentMaxValue);
                spatioTemporalRange.setMaxValue(currentMaxValue);
            }
        }
        return spatioTemporalRange;
    }

    /**
     * Creation of phenomenon (CSML object) :
     * un phénomène composite s'il y a plusieurs mesures océaniques, sinon le phénomène de la seule mesure.
     *
     * @return
     */
    private Phenomenon createPhenomenon(ArgoNetCDFUtilities nc) {
        // More than one oceanic variable gives a composite phenomenon keyed by standard name. Its
        // dimension counts distinct standard names, e.g. three variables of which two share a
        // standard name give dimension 2.
        if (getOceanicCriteriasNameList(nc).size() > 1) {

            // creation of the composite phenomenon
        	//FIXME mettre des chaines en dur ...
            CompositePhenomenon compositePhenomenon = new CompositePhenomenon("", "", "", "", Integer.valueOf(0),null);
            Map<String, Phenomenon> phenomenonMap = new LinkedHashMap<String, Phenomenon>();

            // criteria loop
            for (String oceanicCriteriaName : getOceanicCriteriasNameList(nc)) {
                logger.debug(oceanicCriteriaName);
                // recherche du phénomen associé
                Phenomenon pheno = createPhenomenon(nc, oceanicCriteriaName);
                phenomenonMap.put(pheno.getStandardName(), pheno);
            }
            // Add to the composite phenomenon
            compositePhenomenon.setPhenomenons(phenomenonMap);
            compositePhenomenon.setDimension(phenomenonMap.size());
            return compositePhenomenon;
        }
        // sinon le premier dans la liste des mesures océaniques
        String oceanicCriteriaName = getOceanicCriteriasNameList(nc).get(0);
        return createPhenomenon(nc, oceanicCriteriaName);

    }

    /**
     * Create object Phenomenon from File (for one criteria variable)
     */
    private Phenomenon createPhenomenon(ArgoNetCDFUtilities nc, String oceanicCriteriaName) {
        String standardName = nc.getStandardName(oceanicCriteriaName);
        String shortname = nc.getShortName(oceanicCriteriaName);
        String description =  nc.getDescription(oceanicCriteriaName);
        // The authority comes from configuration, not from the file.
        String authority = getProperty("ArgoNetCDFToProfile.phenomenonAuthority");
        logger.debug("Création du phenomenon " + standardName + " : shortName="
                + shortname + ", description=" + description);
        return new Phenomenon(shortname, description, authority, standardName);
    }

    /**
     * Comparer les Metadonnees (récordMetadataVO)enregistré avec la donnee
     * entrante en parametre. Complete si necessaire la liste des metadonnees.
     * Metadonnees et unites doivent être identiques.
     *
     * @param currentMetaDataName
     * @param currentRecordMetadataVO
     * @param recordMetadataVOMap
     * @return
     */
    private Map<String, RecordMetadataVO> updateMetadata(String currentMetaDataName, RecordMetadataVO currentRecordMetadataVO, Map<String, RecordMetadataVO> recordMetadataVOMap) {
        if (recordMetadataVOMap.keySet().contains(currentMetaDataName)) {
            RecordMetadataVO recordMetadataVO = recordMetadataVOMap.get(currentMetaDataName);
            // The incoming unit replaces the stored one, with a warning. A different metadata name
            // list is only logged.
            if (!recordMetadataVO.getUnitsOfMeasure().equalsIgnoreCase(currentRecordMetadataVO.getUnitsOfMeasure())) {
                logger.warn(MessagesBU.getString("StorageUnitSession.unitUpdated",
                        currentMetaDataName, recordMetadataVO.getUnitsOfMeasure(), currentRecordMetadataVO.getUnitsOfMeasure()));
                recordMetadataVO.setUnitsOfMeasure(currentRecordMetadataVO.getUnitsOfMeasure());
            }
            // le verifie si la liste des métadonnées est identiques
            if (!recordMetadataVO.getMetadataNames().equals(currentRecordMetadataVO.getMetadataNames())) {
                logger.warn(MessagesBU.getString("StorageUnitSession.metadataList", currentMetaDataName));
            }
        } else {
            recordMetadataVOMap.put(currentMetaDataName, currentRecordMetadataVO);
        }
        return recordMetadataVOMap;
    }

    /**
     * Initialise l'objet SubsettedMetadataResult avec des ranges vides.
     *
     * @param nc
     */
    private void initSubsettedMetadata(ArgoNetCDFUtilities nc) {
        // init des object
        SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = new SubsettedFeatureCollectionMetadataVO();
        // This runs before the profile loop, so updateSubsettedMetadataRanges finds a result
        // object with counters at zero and one range per axis and phenomenon to widen.
        subsettedMetadataResult.setNumberOfFeatures(0);
        subsettedMetadataResult.setNumberOfFeaturesInPage(0);
        subsettedMetadataResult.setFirstFeaturetIdInPage(0);
        subsettedMetadataResult.setFeatureType(FEATURE_TYPE);
        subsettedMetadataResult.setExternalDocumentation(getParameter(EXTERNAL_DOCUMENTATION_PARAMETER));
        subsettedMetadataResult.setThesaurus(getProperty("ArgoNetCDFToProfile.thesaurus"));
        subsettedMetadataResult.setQualityProtocol(getProperty("ArgoNetCDFToProfile.qualityProtocol"));
        subsettedMetadataResult.setPhenomenons(createPhenomenon(nc));

        Map<String, Object> optionalMetadataMap = new LinkedHashMap<String, Object>();
        subsettedMetadataResult.setOptionalMetadataMap(optionalMetadataMap);
        // Creation of the ranges map
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            // Spatial axes start at NaN. Time starts with the minimum at the larger constant and
            // the maximum at the smaller one, as in getFeatureParameterRange, so the first kept
            // feature's date replaces both.
            if(axis != SpatioTemporalAxisNames.T){
                spatioTemporalRanges.put(axis, new ParameterRangeVO(Double.valueOf(Double.NaN), Double.valueOf(Double.NaN)));
            }else{
                spatioTemporalRanges.put(axis, new ParameterRangeVO(new DateTime(253370764800000L), new DateTime(-377705116800000L)));
            }
        }
        subsettedMetadataResult.setSpatioTemporalParameterRanges(spatioTemporalRanges);
        // preparing of the ranges map
        Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();
        // Ranges are keyed by nc.getStandardName, the key createPhenomenon uses, so
        // updateSubsettedMetadataRanges finds each range by phenomenon name. Depth is not
        // included.
        for (String criteriaName : getOceanicCriteriasNameList(nc)) {
            //Creating then measures objects
            oceanicRanges.put(nc.getStandardName(criteriaName), new ParameterRangeVO(Double.valueOf(Double.NaN), Double.valueOf(Double.NaN)));
        }
        subsettedMetadataResult.setOceanicParameterRanges(oceanicRanges);
        logger.debug("subsettedMetadataResult.getOceanicParameterRanges().size()) : " + subsettedMetadataResult.getOceanicParameterRanges().size());

        // FIXME inutile ici d'initialiser la crs
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        // Filled per kept feature by updateCRS.
        subsettedMetadataResult.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
        this.setSubsettedMetadataResult(subsettedMetadataResult);
    }

    /**
     * Mise à jour incrementale de l'objet SubsettedMetadataResult.
     *
     * @param feature
     * @throws Exception
     */
    private void updateSubsettedMetadataRanges(OceanotronProfileFeatureVO feature) throws Exception {
        // mise à jour du nombres de features au fur et à mesure des appels.
        getSubsettedMetadataResult().setNumberOfFeatures(getSubsettedMetadataResult().getNumberOfFeatures() + 1);
        // The total and page counts move together, so every kept feature also counts in the single
        // page.
        getSubsettedMetadataResult().setNumberOfFeaturesInPage(getSubsettedMetadataResult().getNumberOfFeaturesInPage() + 1);

        // update optionnal metadata
        Map<String, Object> optionalMetadataMap = getSubsettedMetadataResult().getOptionalMetadataMap();
        // The first value seen for a name is kept and later features do not overwrite it, unlike
        // in updateDataSetMetadata.
        for (String name : feature.getOptionalMetadataMap().keySet()) {
            if (!optionalMetadataMap.containsKey(name)) {
                // Put metadata if not already exists
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }
        getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);
        // spatiotemporalRanges update
        // Update longitude and latitude extects
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);
        double featureLon = ((LonLatPosition) feature.getLocation()).getLongitude();
        if (Comparator.isMin(featureLon, spatioTemporalRange.getMinValue())) {// Nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu 'ici
            logger.debug("spatioTemporalRange.x.minValue : " + spatioTemporalRange.getMinValue() + " -> " + featureLon);
            spatioTemporalRange.setMinValue(featureLon);
        }
        if (Comparator.isMax(featureLon, spatioTemporalRange.getMaxValue())) {// Nouvelle valeur trouvée est plus grande que la max trouvée jusqu 'ici
            logger.debug("spatioTemporalRange.x.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + featureLon);
            spatioTemporalRange.setMaxValue(featureLon);
        }

        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);
        double featureLat = ((LonLatPosition) feature.getLocation()).getLatitude();
        if (Comparator.isMin(featureLat, spatioTemporalRange.getMinValue())) {// Nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu 'ici
            logger.debug("spatioTemporalRange.y.minValue : " + spatioTemporalRange.getMinValue() + " -> " + featureLat);
            spatioTemporalRange.setMinValue(featureLat);
        }
        if (Comparator.isMax(featureLat, spatioTemporalRange.getMaxValue())) {// Nouvelle valeur trouvée est plus grande que la max trouvée jusqu 'ici
            logger.debug("spatioTemporalRange.y.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + featureLat);
            spatioTemporalRange.setMaxValue(featureLat);
        }

        // Update time extect
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);
        DateTime featureDateTime = feature.getTime();
        if (Comparator.isMinDate(featureDateTime, (DateTime) spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.t.minValue : " + spatioTemporalRange.getMinValue() + " -> " + featureDateTime);
            spatioTemporalRange.setMinValue(featureDateTime);
        }
        if (Comparator.isMaxDate(featureDateTime, (DateTime) spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.t.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + featureDateTime);
            spatioTemporalRange.setMaxValue(featureDateTime);
        }

        // Update Depth extect
        spatioTemporalRange = getSubsettedMetadataResult().getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        // The Z range is widened only from the feature's depth-valid levels, since fill levels
        // never reach the Z values.
        RecordVO record = feature.getZValues();
        if (Comparator.isMin(Comparator.minValue(record), spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.Z.minValue : " + spatioTemporalRange.getMinValue() + " -> " + Comparator.minValue(record));
            spatioTemporalRange.setMinValue(Comparator.minValue(record));
        }
        if (Comparator.isMax(Comparator.maxValue(record), spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.Z.maxValue : " + spatioTemporalRange.getMaxValue() + " -> " + Comparator.maxValue(record));
            spatioTemporalRange.setMaxValue(Comparator.maxValue(record));
        }

        // Update si necessaire
        logger.debug("Mise à jour des CRS");

        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = getSubsettedMetadataResult().getSpatioTemporalParameterCRSs();

        // Each axis CRS follows the last feature seen. updateCRS only warns about a change.
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.X, (SingleCRS) feature.getLocation().getCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Y, (SingleCRS) feature.getLocation().getCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.Z, feature.getZCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, SpatioTemporalAxisNames.T, OceanotronCRS.TEMPORAL());

        getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);

        // Update des ranges
        logger.debug("Mise à jour des oceanicRanges");
        Phenomenon phenomenon = feature.getPhenomenon();
        Map<String, ParameterRangeVO> oceanicParameterRanges = getSubsettedMetadataResult().getOceanicParameterRanges();

        logger.debug("phenomenon !=null : " + (phenomenon != null));
        if (phenomenon != null) {
	        logger.debug("phenomenon instanceof CompositePhenomenon : " + (phenomenon instanceof CompositePhenomenon));
	        if (phenomenon instanceof CompositePhenomenon) {
	            for (String phenomenonName : phenomenon.getPhenomenonsAsMap().keySet()) {
	                logger.debug(phenomenonName);
	                // Only phenomena already in the map from initSubsettedMetadata are widened;
	                // others are ignored.
	                ParameterRangeVO oceanicRange = oceanicParameterRanges.get(phenomenonName);
	                if (oceanicRange != null) {
	                	RecordVO oceanicRecord = feature.getMeasures(phenomenonName);
	                    logger.debug("oceanicParameterRange."+ phenomenonName+ ".minValue : "+ oceanicRange.getMinValue()	+ " -> "	+ Comparator.minValue(oceanicRecord));
	                    logger.debug("oceanicParameterRange."+ phenomenonName+ ".maxValue : "+ oceanicRange.getMaxValue()	+ " -> "	+ Comparator.maxValue(oceanicRecord));

	                    logger.debug(phenomenonName);
	                    if (Comparator.isMin(Comparator.minValue(oceanicRecord),
	                            oceanicRange.getMinValue())) {// Nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu 'ici
	                        logger.debug("oceanicParameterRange."+ phenomenonName+ ".minValue : "+ oceanicRange.getMinValue() + " -> "+ Comparator.minValue(oceanicRecord));
	                        oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
	                    }
	                    logger.debug(phenomenonName);
	                    if (Comparator.isMax(Comparator.maxValue(oceanicRecord),
	                            oceanicRange.getMaxValue())) {// Nouvelle valeur trouvée est plus grande que la max trouvée jusqu 'ici
	                        logger.debug("oceanicParameterRange."+ phenomenonName+ ".maxValue : "+ oceanicRange.getMaxValue() + " -> "+ Comparator.maxValue(oceanicRecord));
	                        oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
	                    }
	                    logger.debug(phenomenonName);
	                    oceanicParameterRanges.put(phenomenonName, oceanicRange);
	                    getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
	                }
	            }
	        } else {
	            logger.debug("Pas Composite");
	            ParameterRangeVO oceanicRange = oceanicParameterRanges.get(phenomenon.getStandardName());
	            if (oceanicRange != null) {
	            	RecordVO oceanicRecord = feature.getMeasures(phenomenon.getStandardName());
	
	                if (Comparator.isMin(Comparator.minValue(oceanicRecord),
	                		oceanicRange.getMinValue())) {// Nouvelle valeur trouvée est plus petite que la minimale trouvée jusqu 'ici
	                    logger.debug("oceanicParameterRange."+ phenomenon.getStandardName()	+ ".minValue : "	+ oceanicRange.getMinValue()	+ " -> " + Comparator.minValue(oceanicRecord));
	                    oceanicRange.setMinValue(Comparator.minValue(oceanicRecord));
	                }
	                if (Comparator.isMax(Comparator.maxValue(oceanicRecord),
	                		oceanicRange.getMaxValue())) {// Nouvelle valeur trouvée est plus grande que la max trouvée jusqu 'ici
	                    logger.debug("oceanicParameterRange."+ phenomenon.getStandardName()	+ ".maxValue : "	+ oceanicRange.getMaxValue()	+ " -> " + Comparator.maxValue(oceanicRecord));
	                    oceanicRange.setMaxValue(Comparator.maxValue(oceanicRecord));
	                }
	                oceanicParameterRanges.put(phenomenon.getStandardName(),oceanicRange);
	                getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
	            }
	        }
        }
    }

    /**
     * @param spatioTemporalCRSMap
     * @param axis
     * @param crs
     * @return
     */
    private Map<SpatioTemporalAxisNames, SingleCRS> updateCRS(Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap, SpatioTemporalAxisNames axis, SingleCRS crs) {
        // The new CRS always replaces the old one, and differing names only raise a warning. The
        // passed map is changed and returned.
        if (spatioTemporalCRSMap.get(axis) != null) {
            // la crs existe déjà...
            if (!spatioTemporalCRSMap.get(axis).getName().equals(crs.getName())) {
                // selon l'axe on le prend en metadunée ou on trace le conflit ?
                // TODO revoir la gestiondes metadonnes dans les métadonnées...
                logger.warn(MessagesBU.getString("StorageUnitSession.crsTypeChanged",
                        axis, spatioTemporalCRSMap.get(axis), crs));
            }
        }
        spatioTemporalCRSMap.put(axis, crs);
        return spatioTemporalCRSMap;
    }

    private boolean isDefaultValue(Object value) {
        Double doubleValue = null;
        try {
            // True for NaN and for the " " fill value. Any other value, numeric or text, counts as
            // real.
            doubleValue = Double.parseDouble(value.toString());
            if (!doubleValue.isNaN()) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            logger.error(MessagesBU.getString("CriteriaParser.notDoubleValues"));
            String stringValue = null;
            // test on string
            stringValue = value.toString();
            if(stringValue.equalsIgnoreCase(CHAR_FILL_VALUE)){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the value of the given parameter, or null if no parameters are set.
     */
    private String getParameter(String parameterName) {
        // Null when the session has no parameters or the name is absent.
        return getParameters() != null ? getParameters().get(parameterName) : null;
    }

    /**
     * Returns the given configuration property of the DataSetManager.
     */
    private String getProperty(String propertyName){
        try {
            // A configuration lookup failure is rethrown as StorageUnitSessionException.
            return DataSetManager.getInstance().getConfigProperty(propertyName);
        } catch (ManagerException e) {
            throw new StorageUnitSessionException(e);
        }
    }
}
