/*
 * Serves an Argo trajectory NetCDF file as trajectory features, one per trajectory found in the
 * file, filtered by a query and handed out one at a time. handleInitQuery must run first: it
 * stores the query's criteria, opens the file, builds the trajectory map from the configured TIME
 * and DISTANCE_ORTHO values and prepares an empty subsetted metadata summary.
 * handleGetNextFeatureFromBusinessUnit then resumes at trajectoryNumber, tests each trajectory
 * against identifier, feature, spatiotemporal and measure criteria, fills a feature with records,
 * and folds each returned feature into that summary. The handle nc, the trajectory map and the
 * cursor are instance state shared by these calls, and the handle is closed after the last
 * trajectory. The two metadata handlers build summaries from the file and merge them into metadata
 * passed in by the caller, widening ranges and adding feature counts.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessGOSUD;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.ArgoNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetCDFFileType;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.util.SpatioTemporalCriteriaParser;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.csml.PhenomenonHelper;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronTrajectoryFeatureVO;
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
import org.geotoolkit.referencing.crs.DefaultTemporalCRS;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.opengis.referencing.crs.SingleCRS;

/**
 * Implementation of ArgoNetCDFToTrajectory Business Code
 *
 */
public class ArgoNetCDFToTrajectoryImpl extends
        ArgoNetCDFToTrajectoryBase {

    /**
     * Loggeur spécifique lié à la classe
     */
    private Log logger = LogFactory.getLog(ArgoNetCDFToTrajectoryImpl.class);

	/**
     * Serial number
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Nom du type de feature manipulée par la BU
	 */
    private static final String FEATURE_TYPE = "trajectory";

    /**
	 * Nom générique d'une feature
	 */
    private static final String FEATURE_NAME = "feature";

    /**
	 * Nom de la valeur de position
	 */
    private static final String POSITION_NAME = "position";

    /**
	 * Séparateur des noms de critères
	 */
    private static final String CRITERIA_SEPARATOR = ".";

    /**
	 * Début de suffixe d'un nom de feature
	 */
    private static final String FEATURE_SUFFIXE = "feature" + CRITERIA_SEPARATOR;

    /**
	 * Début de suffixe d'un attribut de feature
	 */
    private static final String FEATURE_ATTRIBUTE_SUFFIXE = "feature" + CRITERIA_SEPARATOR + "attribute" + CRITERIA_SEPARATOR;

    /**
	 * Début de suffixe d'un attribut de record
	 */
    private static final String FEATURE_RECORD_SUFFIXE = "feature" + CRITERIA_SEPARATOR + "record" + CRITERIA_SEPARATOR;

    /**
	 * Nom de la métadonnée contenant les valeurs numériques dans un record
	 */
    private static final String VALUE_FLAG = "value";

    /**
	 * Nom de l'axe de longitude dans un record
	 */
    private static final String X_NAME = "x";

    /**
	 * Nom de l'axe de latitude dans un record
	 */
    private static final String Y_NAME = "y";

    /**
	 * Nom de l'axe de profondeur dans un record
	 */
    private static final String Z_NAME = "z";

    /**
	 * Nom de l'axe de temps dans un record
	 */
    private static final String T_NAME = "t";

    /**
	 * Nom de la valeur de latitude
	 */
    private static final String LATITUDE_NAME = FEATURE_RECORD_SUFFIXE + Y_NAME + CRITERIA_SEPARATOR + VALUE_FLAG;

    /**
	 * Nom de la valeur de longitude
	 */
    private static final String LONGITUDE_NAME = FEATURE_RECORD_SUFFIXE + X_NAME + CRITERIA_SEPARATOR + VALUE_FLAG;

    /**
	 * Nom de la valeur de temps
	 */
    private static final String TIME_NAME = FEATURE_RECORD_SUFFIXE + T_NAME + CRITERIA_SEPARATOR + VALUE_FLAG;

    /**
	 * Nom de la valeur de profondeur
	 */
    private static final String DEPTH_NAME = FEATURE_RECORD_SUFFIXE + Z_NAME + CRITERIA_SEPARATOR + VALUE_FLAG;

    /**
	 * Nom de la métadonnée contenant les valeurs de position dans un record
	 */
    private static final String POSITION_RECORD_PREFIXE = FEATURE_RECORD_SUFFIXE + POSITION_NAME;

    /**
	 * Valeur par défaut pour les champs chaine de caractères
	 */
    private static final String STRING_FILL_VALUE = " ";
    
    /**
	 * Valeur par défaut pour les CHAR
	 */
    private static final String CHAR_FILL_VALUE = " ";
    
    /**
	 * Valeur par défaut pour les valeurs numériques
	 */
    private static final Double NUMERIC_FILL_VALUE = Double.NaN;

    /**
	 * Nom du fichier NetCDF manipulé par la BU
	 */
    private String fileName = null;

    /**
	 * Valeur de la profondeur définie dans la requete
	 */
    private Double depth = null;

    /**
	 * Valeur de l'intervalle de temps définie dans la requete
	 */
    private String deltaTime = null;

    /**
	 * Valeur de la distance de recherche définie dans la requete
	 */
    private String distanceOrtho = null;

    /**
	 * Liste des ids criteres de la requete
	 */
    private List<String> idCriteria = null;

    /**
	 * Liste des paramètres à récuperer
	 */
    private List<String> selectedParametersCriteria = null;

    /**
	 * Liste des criteres spatio temporels de la requete
	 */
    private List<CriteriaSetVO> spatiotemporalCriteria = null;

    /**
	 * Liste des criteres de mesure de la requete
	 */
    private List<CriteriaSetVO> valuesMeasuresCriteria = null;

    /**
	 * Compteur de trajectoires du fichier lues
	 */
    private int trajectoryNumber = 0;

    /**
	 * Classe utilitaire de lecture des fichiers NetCDF
	 */
    private ArgoNetCDFUtilities nc = null;

    /**
	 * Liste contenant les informations liées aux trajectoires
	 * d'un fichier NetCDF de mesures in situ
	 * Map(NumberProfile,TrajectoryInformation)
	 *             |              |
	 *     Identifiant de      Information
	 *      trajectoire      relative à la
	 *         dans           trajectoire
	 *     le fichier      correspondante
	 */
    private Map<Integer, ArgoNetCDFUtilities.TrajectoryInformation> trajectoriesInformationMap = null;

    /**
	 * Nom de la métadonnée nom du dataset
	 * de la BU ArgoNetCDFToTrajectory
	 */
    private static final String DATASET_ID_PARAMETER = "DATASET_ID";

    /**
	 * Nom du fichier NetCDF
	 */
    private static final String FILE_NAME_PARAMETER = "FILE_NAME";

    /**
	 * Nom de la métadonnée profondeur
	 * de la BU ArgoNetCDFToTrajectory
	 */
    private static final String DEPTH_PARAMETER = "DEPTH";

    /**
	 * Nom de la métadonnée intervalle de temps
	 * de la BU ArgoNetCDFToTrajectory
	 */
    private static final String TIME_PARAMETER = "TIME";

    /**
	 * Nom de la métadonnée distance de recherche
	 * de la BU ArgoNetCDFToTrajectory
	 */
    private static final String DISTANCE_ORTHO_PARAMETER = "DISTANCE_ORTHO";

    /**
	 * Nom de la métadonnée URL de la documentation externe du fichier
	 * de la BU ArgoNetCDFToTrajectory
	 */
    private static final String EXTERNAL_DOCUMENTATION_PARAMETER = "EXTERNAL_DOCUMENTATION";

    /**
	 * Liste des attributs globaux des fichiers
	 */
    protected String[] featureMetadata_2 = {
    	CodeVO.featureMetadata.position_quality_flag.name(),
    	CodeVO.featureMetadata.z_quality_flag.name(),
		CodeVO.featureMetadata.t_quality_flag.name(),
		CodeVO.featureMetadataDeprecated.juld_location.name(),
		CodeVO.featureMetadata.project_name.name(),
		CodeVO.featureMetadata.pi_name.name(),
		CodeVO.featureMetadata.direction.name(),
		CodeVO.featureMetadata.data_centre.name(),
		CodeVO.featureMetadata.inst_reference.name(),
		CodeVO.featureMetadata.date_creation.name(),
		CodeVO.featureMetadata.date_update.name(),
		CodeVO.featureMetadata.wmo_inst_type.name(),
    	CodeVO.featureMetadataDeprecated.wmo_platform_code.name(),
    	CodeVO.featureMetadataDeprecated.cycle_number.name(),
    	CodeVO.featureMetadataDeprecated.data_state_indicator.name(),
    	CodeVO.featureMetadataDeprecated.positioning_system.name(),
    	CodeVO.featureMetadataDeprecated.data_type.name(),
    	CodeVO.featureMetadataDeprecated.institution.name(),
    	CodeVO.featureMetadataDeprecated.site_code.name(),
    	CodeVO.featureMetadataDeprecated.source.name(),
    	CodeVO.featureMetadataDeprecated.history.name(),
    	CodeVO.featureMetadataDeprecated.data_mode.name(),
    	CodeVO.featureMetadataDeprecated.quality_control_indicator.name(),
    	CodeVO.featureMetadataDeprecated.quality_index.name(),
    	CodeVO.featureMetadataDeprecated.references.name(),
    	CodeVO.featureMetadataDeprecated.comment.name(),
    	CodeVO.featureMetadataDeprecated.conventions.name(),
    	CodeVO.featureMetadataDeprecated.title.name(),
    	CodeVO.featureMetadataDeprecated.naming_authority.name(),
    	CodeVO.featureMetadataDeprecated.cdm_data_type.name(),
    	CodeVO.featureMetadataDeprecated.area.name(),
    	CodeVO.featureMetadataDeprecated.institution_reference.name(),
    	CodeVO.featureMetadataDeprecated.contact.name(),
    	CodeVO.featureMetadataDeprecated.author.name(),
    	CodeVO.featureMetadataDeprecated.data_assembly_center.name(),
    	CodeVO.featureMetadataDeprecated.distribution_statement.name(),
    	CodeVO.featureMetadataDeprecated.citation.name(),
    	CodeVO.featureMetadataDeprecated.update_interval.name(),
    	CodeVO.featureMetadataDeprecated.qc_manual.name()
	};

    /**
     * Initialisation du traitement de la requete
     */
    @Override
    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception {
        // Récuperation des critères de la requête
        try {
            this.idCriteria = simpleQuery.getIdCriteria();
            // An empty projection means every variable of the Argo trajectory format. The names
            // are copied into a new ArrayList, so the four coordinate names added further down can
            // be appended to it.
            if (simpleQuery.getSelectedParametersCriteria().size() == 0)
                this.selectedParametersCriteria = new ArrayList<String>(
                		NetCDFFileType.ARGO_TRAJECTORY.getVariableNames());
            else
                this.selectedParametersCriteria = simpleQuery
                        .getSelectedParametersCriteria();
            this.spatiotemporalCriteria = simpleQuery.getSpatiotemporalCriteria();
            this.valuesMeasuresCriteria = simpleQuery.getValuesMeasuresCriteria();
        } catch (Exception e) {
            // Any failure in the block above is rethrown with the nullQuery message. A null query
            // or a null selected-parameters list are examples, since size() or a getter is then
            // called on null.
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.nullQuery"), e);
        }
             
        // Ajout des critères latitude, longitude, z et t à la sélection si ils n'y sont pas
        if (!this.selectedParametersCriteria.contains(LATITUDE_NAME)) {
        	// Records and positions are later built from these four names, so they are always
        	// projected. A query selecting only feature.record.TEMP.value ends up with that name
        	// followed by feature.record.y.value, feature.record.x.value, feature.record.z.value
        	// and feature.record.t.value, each added only when it is absent.
        	this.selectedParametersCriteria.add(LATITUDE_NAME);
        	logger.debug("Latitude non projetée, ajout du critère de projection " + LATITUDE_NAME);
        }
        if (!this.selectedParametersCriteria.contains(LONGITUDE_NAME)) {
        	this.selectedParametersCriteria.add(LONGITUDE_NAME);
        	logger.debug("Longitude non projetée, ajout du critère de projection " + LONGITUDE_NAME);
        }
        if (!this.selectedParametersCriteria.contains(DEPTH_NAME)) {
        	this.selectedParametersCriteria.add(DEPTH_NAME);
        	logger.debug("Profondeur non projetée, ajout du critère de projection " + DEPTH_NAME);
        }
        if (!this.selectedParametersCriteria.contains(TIME_NAME)) {
        	this.selectedParametersCriteria.add(TIME_NAME);
        	logger.debug("Date non projetée, ajout du critère de projection " + TIME_NAME);
        }

        // Suppression des critères ne faisant pas partie des variables paramètres du format
        Iterator<CriteriaSetVO> itCriteria = this.spatiotemporalCriteria.iterator();
        // Criteria on names the format cannot filter are removed here, so they never reject or
        // keep anything later. Removal goes through the iterator, which lets the list shrink while
        // it is being walked.
        while (itCriteria.hasNext()) {
            String criteriaName = itCriteria.next().getCriteriaName();
            if (!NetCDFFileType.ARGO_TRAJECTORY.isFilterVariable(criteriaName)) {
                itCriteria.remove();
                logger.debug("Suppression du critère spatiotemporel non filtrable " + criteriaName);
            }
        }
        // Measure criteria get the same pruning. What remains is tested on feature variables, on
        // record variables and on feature.phenomenon_list in handleGetNextFeatureFromBusinessUnit.
        itCriteria = this.valuesMeasuresCriteria.iterator();
        while (itCriteria.hasNext()) {
            String criteriaName = itCriteria.next().getCriteriaName();
            if (!NetCDFFileType.ARGO_TRAJECTORY.isFilterVariable(criteriaName)) {
                itCriteria.remove();
                logger.debug("Suppression du critère de mesure non filtrable " + criteriaName);
            }
        }

        // Récupération des métadonnées de la BU
        this.fileName = getParameter(FILE_NAME_PARAMETER);
        // DEPTH must be present and numeric. A missing parameter makes parseDouble throw
        // NullPointerException and a malformed one throws NumberFormatException, both before the
        // file is opened. Every measure later gets this value as its depth.
        this.depth = Double.parseDouble(getParameter(DEPTH_PARAMETER));
        // TIME and DISTANCE_ORTHO stay strings and are handed unchanged to
        // getTrajectoriesInformation when the trajectory map is built below.
        this.deltaTime = getParameter(TIME_PARAMETER);
        this.distanceOrtho = getParameter(DISTANCE_ORTHO_PARAMETER);

        // Récupération du fichier NetCDF à lire
        try {
            // A handle left open by an earlier query or metadata call is closed first, so it is
            // not lost when the field is overwritten.
            if (this.nc != null)
                this.nc.close();
            // A file that cannot be opened raises IOException, which is reported with the file
            // name in a StorageUnitSessionException.
            this.nc = new ArgoNetCDFUtilities(this.fileName);
        } catch (IOException e1) {
            throw new StorageUnitSessionException(MessagesBU.getString(
                    "StorageUnitSession.fileNotFound", this.fileName), e1);
        }
        
        // Prémachage du fichier NetCDF pour avoir la liste des numéros de trajectoires
        this.trajectoriesInformationMap = nc.getTrajectoriesInformation(this.deltaTime,this.distanceOrtho);

        // Initialise la variable subsettedMetadataResult
        initSubsettedMetadata(nc);

        // The same query object is returned. Everything the feature loop needs now lives in the
        // fields set above: criteria lists, file handle, trajectory map and subsetted summary.
        return simpleQuery;
    }

    /**
     * Récuperation de la prochaine feature de la requete
     */
    @SuppressWarnings("unchecked")
    @Override
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception {
        // Boucle de lecture des trajectoires du fichier
        for (int trajectory = 
        	trajectoryNumber; 
        	trajectory < this.trajectoriesInformationMap.size(); 
        	trajectory++) {
        	// La trajectoire actuellement parsée
            ArgoNetCDFUtilities.TrajectoryInformation trajectoryInformation = 
                this.trajectoriesInformationMap.get(trajectory);
            // Booléen indiquant si les critères de projection de la trajectoire est atteint
            boolean compliantsCriteriasFeature = true;
            // Booléen indiquant si les records de la trajectoire vérifient les critères
            boolean isCompliantRecords = false;
            // Construction de l'identifiant de la trajectoire
            String featureId = 
                String.valueOf(trajectoryInformation.getPlatformNumber()+1) +
                String.valueOf(trajectoryInformation.getFirstMeasureNumber());
            // Trajectories are visited by map key from trajectoryNumber up to the map size, so
            // keys are read as 0 to size minus one. The identifier built just above joins
            // platformNumber+1 and firstMeasureNumber as decimal text: platform index 0 with first
            // measure 15 gives 115.
            if (logger.isDebugEnabled()) 
                logger.debug("featureId "+featureId+", idCriteria = "+this.idCriteria);
            // A non-empty id list keeps only trajectories whose identifier is listed, and an empty
            // list accepts every trajectory. The compliance flag only ever turns false from here
            // on, so a later passing test never restores it.
            if (this.idCriteria.size() > 0 && !this.idCriteria.contains(featureId))
                compliantsCriteriasFeature = false;
            // Test des critères de la feature
            if (logger.isDebugEnabled()) 
                logger.debug("valuesMeasuresCriteria.size() = "+this.valuesMeasuresCriteria.size());
            // Only criteria on feature-level variables are tested here. Record criteria wait for
            // the measure filter, and feature.phenomenon_list is tested once the records exist. A
            // failing criterion does not end the loop, so the remaining ones are still evaluated
            // and logged.
            LOOP_VALUES : 
            for (CriteriaSetVO criteria : this.valuesMeasuresCriteria) {
                String criteriaName = criteria.getCriteriaName();
                if (logger.isDebugEnabled()) 
                    logger.debug(criteriaName);
                // Si le critère est un critère de feature autre que record et différent de "variable mesurée"
                if (criteriaName.startsWith(FEATURE_SUFFIXE) // Si c'est un critère sur une valeur de feature
                        && !criteriaName.startsWith(FEATURE_RECORD_SUFFIXE) 
                        && !criteriaName.equals("feature.phenomenon_list")) {
                    // Si le critère n'est pas un critère sur l'ID ou le nom
                    if (!criteriaName.equalsIgnoreCase("feature.id")
                            && !criteriaName.equalsIgnoreCase("feature.name")) {
                        try {
                            // Feature-level variables are read at the trajectory's first measure
                            // index and its platform index. A trajectory is therefore judged by
                            // the value stored for its first measure.
                            Object netCDFValue = this.nc.get2DArrayValueFromNetCDFArray(
                                    criteriaName, trajectoryInformation.getFirstMeasureNumber(),
                                    trajectoryInformation.getPlatformNumber());
                            if (CriteriaParser.evaluate(netCDFValue, criteria.getOperator(),
                                    criteria.getValue())) {
                                if (logger.isDebugEnabled()) 
                                    logger.debug("le test passe");
                            } else {
                                if (logger.isDebugEnabled()) 
                                    logger.debug("le test ne passe pas");
                                compliantsCriteriasFeature = false;
                                continue LOOP_VALUES;
                            }
                        } catch (IllegalArgumentException e) {
                            // IllegalArgumentException from the reader means the variable is
                            // missing from the file. The trajectory is rejected with a warning
                            // instead of failing the whole request.
                            logger.warn(MessagesBU.getString(
                                    "StorageUnitSession.varNotFound", criteriaName));
                            compliantsCriteriasFeature = false;
                            continue LOOP_VALUES;
                        } catch (Exception e) {
                            // Any other read or evaluation failure aborts the request with the
                            // variableNotAvailable message.
                            throw new StorageUnitSessionException(MessagesBU.getString(
                                    "StorageUnitSession.variableNotAvailable", criteriaName),
                                    e);
                        }
                    } else {
                        // L'ID et le nom sont tous deux construits à partir de l'identifiant de la trajectoire
                        String value = 
                            String.valueOf(trajectoryInformation.getPlatformNumber()+1) +
                            String.valueOf(trajectoryInformation.getFirstMeasureNumber());
                        // feature.id and feature.name are not file variables. Both are tested
                        // against the computed identifier, so feature.id equal to 115 passes for
                        // platform index 0 with first measure 15.
                        if (CriteriaParser.evaluate(value, criteria.getOperator(),
                                criteria.getValue())) {
                            if (logger.isDebugEnabled()) 
                                logger.debug("le test passe");
                        } else {
                            if (logger.isDebugEnabled()) 
                                logger.debug("le test ne passe pas");
                            compliantsCriteriasFeature = false;
                        } 
                    }
                }
            }
            // Instanciation de la trajectoire à remplir
            OceanotronTrajectoryFeatureVO currentFeature = null;
            // Initialisation de la feature et de la liste des indices de mesures conformes
            List<Integer> compliantLevelList = null;
            // Nothing more is read for a trajectory already rejected. currentFeature stays null
            // and isCompliantRecords stays false, so the trajectory falls through to the cursor
            // increment.
            if (compliantsCriteriasFeature) {
                if (logger.isDebugEnabled()) 
                	logger.debug("je remplis la feature");
                currentFeature = new OceanotronTrajectoryFeatureVO();
                // Populates the feature
                for (String criteriaName : this.selectedParametersCriteria) {
                    if (logger.isDebugEnabled()) 
                    	logger.debug("je remplis le critère : " + criteriaName);
                    // Each projected name fills one part of the feature. Names matching none of
                    // these branches, the record variables among them, are handled later when the
                    // records are built.
                    if (criteriaName.equals("feature.id")) {
                        String value = 
	                        String.valueOf(trajectoryInformation.getPlatformNumber()+1) +
	                        String.valueOf(trajectoryInformation.getFirstMeasureNumber());
                        currentFeature.setId(value);
                        if (logger.isDebugEnabled()) 
                        	logger.debug("id : " + currentFeature.getId());
                    } else if (criteriaName.equals("feature.name")) {
                        String value =
                        	String.valueOf(trajectoryInformation.getPlatformNumber()+1) +
	                        String.valueOf(trajectoryInformation.getFirstMeasureNumber());
                        currentFeature.setName(value);
                        if (logger.isDebugEnabled()) 
                        	logger.debug("name : " + currentFeature.getName());
                    } else if (criteriaName.equals("feature.description")) {
                        try {
                            // The description is fixed text followed by the one-dimensional value
                            // stored for feature.description at the platform index.
                            currentFeature.setDescription("Trajectory of Argo float "+this.nc.get1DArrayValueFromNetCDFArray(criteriaName,trajectoryInformation.getPlatformNumber()).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString(
                                    "StorageUnitSession.varNotFound", criteriaName));
                            // A missing variable leaves a single space, the string fill value that
                            // isDefaultValue and removeMetadataDefaultValue treat as empty.
                            currentFeature.setDescription(STRING_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(MessagesBU
                                    .getString(
                                            "StorageUnitSession.variableWriteError",
                                            criteriaName), e);
                        }
                        if (logger.isDebugEnabled()) 
                        	logger.debug("description : " + currentFeature.getDescription());
                    } else if (criteriaName.equals("feature.platform_number")) {
                        try {
                            // The platform code is the one-dimensional value at the platform index
                            // converted with toString. A missing variable gives the single-space
                            // fill value.
                            currentFeature.setPlatformCode(this.nc.get1DArrayValueFromNetCDFArray(criteriaName,trajectoryInformation.getPlatformNumber()).toString());
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString(
                                    "StorageUnitSession.varNotFound", criteriaName));
                            currentFeature.setPlatformCode(STRING_FILL_VALUE);
                        } catch (Exception e) {
                            throw new StorageUnitSessionException(MessagesBU
                                    .getString(
                                            "StorageUnitSession.variableWriteError",
                                            criteriaName), e);
                        }
                        if (logger.isDebugEnabled()) 
                        	logger.debug("description : " + currentFeature.getDescription());
                    } else if (criteriaName.startsWith(FEATURE_ATTRIBUTE_SUFFIXE)) {
                    	try {
                    		logger.debug("optionalMetadataMap : " + criteriaName + " présent : " +
                                		this.nc.isParameterInFile(criteriaName));
                            // Attributes that isParameterInFile reports absent are skipped without
                            // a key. Present ones are stored under the text after the last
                            // separator, so feature.attribute.project_name is stored as
                            // project_name.
                            if (this.nc.isParameterInFile(criteriaName)) {
                                // Names starting with feature.attribute.date are read as a compact
                                // date string and reformatted. All other attributes are stored as
                                // read at the platform index.
                                if (!criteriaName.startsWith(FEATURE_ATTRIBUTE_SUFFIXE+"date")) {
                                    currentFeature.addToOptionalMetadataMap(criteriaName
                                            .substring(criteriaName
                                            .lastIndexOf(CRITERIA_SEPARATOR) + 1),
                                        this.nc.get1DArrayValueFromNetCDFArray(criteriaName,
                                            trajectoryInformation.getPlatformNumber()).toString());
                                } else {//Cas d'un attribut date formaté en DateTime
                                    // The parser expects a four-digit year, then two digits each
                                    // for month, day, hour, minute and second, with no separators,
                                    // read in UTC.
                                    DateTimeFormatter inputFormatter = 
                                    	new DateTimeFormatterBuilder()
                                            .appendYear(4, 4).appendMonthOfYear(2)
                                            .appendDayOfMonth(2).appendHourOfDay(2)
                                            .appendMinuteOfHour(2).appendSecondOfMinute(2)
                                            .toFormatter();
                                    // getSingleValueFromNetCDF takes no index, so every trajectory
                                    // of the file receives the same date value. A value that is
                                    // not a char array fails the cast and aborts the request
                                    // through the generic catch.
                                    DateTime time = 
                                    	inputFormatter.withZone(DateTimeZone.UTC).parseDateTime(
                                    		new String((char[])this.nc.getSingleValueFromNetCDF(criteriaName)));
                                    // The stored text uses the ISO basic form yyyyMMdd'T'HHmmss
                                    // followed by the UTC offset.
                                    DateTimeFormatter fmt = 
                                    	ISODateTimeFormat.basicDateTimeNoMillis();
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("DateTime : "+ time.toString());
                                	    logger.debug("DateTime formatté : "+ time.toString(fmt));
                                    }
                                    currentFeature.addToOptionalMetadataMap(criteriaName
                                            .substring(criteriaName
                                            .lastIndexOf(CRITERIA_SEPARATOR) + 1),
                                            time.toString(fmt));
                                }
                                logger.debug("taille : " + currentFeature.getOptionalMetadataMap().size());
                                logger.debug("métadonnées optionnelles : "
                                    + criteriaName.substring(criteriaName
                                    .lastIndexOf(CRITERIA_SEPARATOR) + 1)
                                    + " = "
                                    + this.nc.get1DArrayValueFromNetCDFArray(criteriaName, trajectoryInformation.getPlatformNumber()).toString());
                            }
                        } catch (IllegalArgumentException e) {
                            logger.warn(MessagesBU.getString(
                                    "StorageUnitSession.varNotFound", criteriaName));
                            // When isParameterInFile answered yes but the read reports the
                            // variable missing, the short name still gets the single-space fill
                            // value.
                            currentFeature.getOptionalMetadataMap().put(
                                    criteriaName.substring(criteriaName.lastIndexOf(CRITERIA_SEPARATOR) + 1),
                                    STRING_FILL_VALUE);
                        } catch (Exception e) {
                            // Any other failure while filling attributes, a failed date parse
                            // included, aborts the request with variableWriteError.
                            throw new StorageUnitSessionException(MessagesBU
                                    .getString(
                                            "StorageUnitSession.variableWriteError",
                                            criteriaName), e);
                        }
                    }
                }
                // Initialisation de la liste des mesures
                compliantLevelList = new ArrayList<Integer>();
                // Ajout des indices de mesures compris entre la première et la dernière mesure
				for(int index = trajectoryInformation.getFirstMeasureNumber();
						index <= trajectoryInformation.getLastMeasureNumber();
						index++){
					// Every measure from first to last inclusive starts as a candidate: first 10
					// and last 14 give indices 10, 11, 12, 13 and 14. The spatiotemporal filters
					// below only remove indices from this list.
					compliantLevelList.add(index);
				}
				// Test du critère de longitude pour démarrer 
				boolean lonAsCriteria = false;
				// A longitude criterion gets its own pass through SpatioTemporalCriteriaParser,
				// which is built from the whole spatiotemporal list.
				for(CriteriaSetVO criteria : this.spatiotemporalCriteria) {
					if (LONGITUDE_NAME.equals(criteria.getCriteriaName()))
						lonAsCriteria = true;
				}
				// Parcours des records de la trajectoire afin de construire la liste d'indices des records correspodant au filtre
				Iterator<Integer> iterator = compliantLevelList.iterator();
				if(lonAsCriteria) { // Recherche efficace des mesures en fonction du critère de longitude
			    	// Each candidate's longitude is read with the warning-free reader. The measure
			    	// is removed unless the parser accepts the value and it is neither NaN nor the
			    	// string fill value.
			    	SpatioTemporalCriteriaParser lonCriteriaParser = 
			    		new SpatioTemporalCriteriaParser(this.spatiotemporalCriteria);
			    	Double LatitudeNetCDFValue = null;
			    	int levelIndex = 0;
			    	while (iterator.hasNext()) { 
			    		levelIndex = iterator.next();
						LatitudeNetCDFValue = (Double) getNumericValue(LONGITUDE_NAME, levelIndex,
	            			trajectoryInformation.getPlatformNumber(), this.nc);
						if (lonCriteriaParser.evaluate(LatitudeNetCDFValue) && !isDefaultValue(LatitudeNetCDFValue)){
			            	if (logger.isDebugEnabled()) 
			            		logger.debug("le test passe");
			            } else {
			                if (logger.isDebugEnabled()) 
			                	logger.debug("le test ne passe pas");
			                iterator.remove();
			            }
			    	}
			    }
				// Recherche des mesures en fonction des autres critères spatio-temporels
				for (CriteriaSetVO criteria : this.spatiotemporalCriteria) {
					// Each remaining criterion names an axis. For y the value of the measure is
					// read, for t its date as epoch milliseconds. For z the configured DEPTH is used
					// for every measure. Any other name, the longitude criterion included, leaves
					// indexValue null, and every measure is kept for that criterion.
					String criteriaName = criteria.getCriteriaName();
					// Parcours des records de la trajectoire afin de construire la liste d'indices des records correspodant au filtre
					iterator = compliantLevelList.iterator();
					while(iterator.hasNext()) {
						int interatorIndex = iterator.next();
						Object indexValue = null;
						if (LATITUDE_NAME.equals(criteriaName)) {
							indexValue = getNumericValue(criteriaName, interatorIndex,
                            	trajectoryInformation.getPlatformNumber(), this.nc);
						} else if (DEPTH_NAME.equals(criteriaName)) {
							// With one constant depth, a depth criterion keeps every remaining
							// measure or removes them all. A DEPTH of 1000 tested against an upper
							// bound of 500 empties the list.
							indexValue = this.depth;
						} else if (TIME_NAME.equals(criteriaName)) {
							// getTrajectoryDate is called here without the missing-variable
							// fallback used elsewhere, so any exception it throws leaves this
							// method.
							indexValue = (double) this.nc.getTrajectoryDate(criteriaName, interatorIndex,
                                trajectoryInformation.getPlatformNumber()).getMillis();
						}
						if(indexValue != null) {
							if(logger.isDebugEnabled())
								logger.debug("Evaluation du critère " + criteriaName);
							// A measure is dropped when the criterion fails or its value is NaN or
							// the string fill value. Iterator removal hides it from later
							// criteria, so the criteria combine as a logical AND.
							if (CriteriaParser.evaluate(indexValue, criteria.getOperator(),
	                            criteria.getValue()) && !isDefaultValue(indexValue)) {
								if(logger.isDebugEnabled())
									logger.debug("le test passe");
							}
							else {
								if (logger.isDebugEnabled()) 
									logger.debug("le test de la valeur ne passe pas");
								iterator.remove();
							}
						}
					}
				}
            	// Measure criteria filter a copy, but the records below are filled from
            	// compliantLevelList. The copy only decides, by being empty or not, whether the
            	// trajectory is kept. Five candidates of which one passes a TEMP criterion still
            	// produce five measures in the output.
            	List<Integer> oceanicCompliantLevelList = new ArrayList<Integer>(compliantLevelList);
            	// Parcours des records de la trajectoire afin de construire la liste d'indices des records correspodant au filtre
				try {
					for (CriteriaSetVO criteria : this.valuesMeasuresCriteria) {
						String criteriaName = criteria.getCriteriaName();
						// Filtre sur les variables paramètres
						if (criteriaName.startsWith(FEATURE_RECORD_SUFFIXE)) {
							if(logger.isDebugEnabled())
								logger.debug("Variable testée : " + criteriaName);
							// Parcours des niveaux pour récupérer ceux correspondant
							// aux critères de la requête
							Iterator<Integer> ocenicIterator = oceanicCompliantLevelList.iterator();
							while(ocenicIterator.hasNext()) {
								int index = ocenicIterator.next();
								// Record criteria are read at each measure index and the platform
								// index. A failing value removes only that index from the copy.
								Object netCDFValue = this.nc.get2DArrayValueFromNetCDFArray(criteria.getCriteriaName(),index, trajectoryInformation.getPlatformNumber());
								if (CriteriaParser.evaluate(netCDFValue, criteria.getOperator(),
		                            criteria.getValue())) {
		                            if (logger.isDebugEnabled()) 
		                                logger.debug("le test passe");
		                        } else {
		                            if (logger.isDebugEnabled()) 
		                                logger.debug("le test ne passe pas");
		                            ocenicIterator.remove();
		                        }
							}
						}
					}
				} catch (IllegalArgumentException e) {
				    // A criterion whose variable is missing rejects the trajectory with a
				    // warning. Other read failures abort the request.
				    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFoundRejected"), e);
				    // Clearing the copy makes isCompliantRecords false. The trajectory is rejected
				    // while the cursor still moves past it.
				    oceanicCompliantLevelList.clear();
				} catch (Exception e) {
				    throw new StorageUnitSessionException(MessagesBU.getString(
				            "StorageUnitSession.variableReadError"), e);
				}
                
                // At least one measure must pass every spatiotemporal and measure criterion.
                // Otherwise no record is built and the trajectory is not returned.
                if(!oceanicCompliantLevelList.isEmpty())
                	isCompliantRecords = true;
                
                // Populates the records of each variable
				Map<String, RecordVO> recordVOs = new LinkedHashMap<String, RecordVO>();
				if (isCompliantRecords) {
					// Only projected names of the form feature.record.<name>.value produce
					// records. Projected names that share the prefix but lack the value suffix
					// become metadata of that record.
					for (String criteriaName : this.selectedParametersCriteria) {
						// Filtre sur les variables paramètres
						if (criteriaName.startsWith(FEATURE_RECORD_SUFFIXE) && criteriaName.endsWith(VALUE_FLAG)) {
							// Latitude and longitude get no record of their own. They are combined
							// into a single position record in the else branch.
							if((!criteriaName.equalsIgnoreCase(LATITUDE_NAME))
									&& (!criteriaName.equalsIgnoreCase(LONGITUDE_NAME))
							) {
								List<MeasureVO> measureVOsList = new ArrayList<MeasureVO>();
								List<String> metadatasNameList = new ArrayList<String>();
								List<String> standardMetadatasNameList = new ArrayList<String>();
								// Construction de la liste de nom des métadonnées correspondant au paramètre courant
								// Préfixe précédant les noms des métadonnées du paramètre
								String startName = criteriaName.replace(CRITERIA_SEPARATOR + VALUE_FLAG, "");
								// For feature.record.TEMP.value the prefix is feature.record.TEMP,
								// so a projected feature.record.TEMP.qc becomes metadata named
								// TEMP.qc, its name without feature.record.
								for(String name : this.selectedParametersCriteria) {
									// Métadonnée correspondant au paramètre courant
									if (name.startsWith(startName) && !name.endsWith(
											VALUE_FLAG)) {
										metadatasNameList.add(name);
										standardMetadatasNameList.add(
												name.substring(FEATURE_RECORD_SUFFIXE.length()));
										if (logger.isDebugEnabled()) 
										    logger.debug("Nom de la métadonnée : " + name);
									}
								}
								// One RecordVO is shared by every measure of the variable, and
								// each MeasureVO also points back to it through setRecordVO.
								RecordVO recordVO = new RecordVO();
								RecordMetadataVO recordMetadataVO = new RecordMetadataVO();
								recordMetadataVO.setMetadataNames(standardMetadatasNameList);
								// Unité de mesure, sauf pour la profondeur
								if (!criteriaName.equalsIgnoreCase(DEPTH_NAME)) { 
									// Depth takes no unit from the file because its values come
									// from the DEPTH parameter.
									String unitOfMeasure = this.nc.getUnitOfMeasure(criteriaName);
									recordMetadataVO.setUnitsOfMeasure(unitOfMeasure);
								}
								// Parcours des niveaux pour récupérer ceux correspondant
								// aux critères de la requête
								for (Integer index : compliantLevelList) {
									MeasureVO measureVO = new MeasureVO();
									// Time values are DateTime objects. A missing time variable
									// gives the fixed fill instant, the same instant used by
									// getTimeParameterRange and initSubsettedMetadata.
									if (criteriaName.equalsIgnoreCase(TIME_NAME)) {
										try {
								            DateTime date = this.nc.getTrajectoryDate(criteriaName,index, trajectoryInformation.getPlatformNumber());
								            measureVO.setValue(date);
										} catch (IllegalArgumentException e) {
								            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
								            measureVO.setValue(new DateTime(253370764800000L));
								        } catch (Exception e) {
								            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", criteriaName), e);
								        }
									} else if (criteriaName.equalsIgnoreCase(DEPTH_NAME)) {
										measureVO.setValue(this.depth);
									} else {
										// Other variables are read at each kept index. A variable
										// missing from the file gives NaN and logs a warning for
										// every measure.
										Object netCDFValue = getNumericValue(this.nc,criteriaName,
												trajectoryInformation.getPlatformNumber(),index);
										measureVO.setValue(netCDFValue);
									}
									List<Object> metadataValuesList = new ArrayList<Object>();
									for (String metadataName : metadatasNameList) { 
										// Metadata values are listed in the order of
										// metadatasNameList. removeMetadataDefaultValue relies on
										// that order to match each value with its name.
										Object metadataValues = getNumericValue(this.nc,metadataName,
				                        	trajectoryInformation.getPlatformNumber(),index);
										metadataValuesList.add(metadataValues);
				                    }
									measureVO.setMetadataValues(metadataValuesList);
									measureVO.setRecordVO(recordVO);
									measureVOsList.add(measureVO);
								}
								recordVO.setMeasureVOs(measureVOsList);
								recordVO.setRecordMetadataVO(recordMetadataVO);
								// Gestion des RecordsVO
								if (criteriaName.equalsIgnoreCase(DEPTH_NAME)) { 
									// Populates the feature
									currentFeature.setZValues(removeMetadataDefaultValue(recordVO));
									// Depth values become the feature's Z record, not a
									// phenomenon. z.valid_min and z.valid_max are stored as text
									// and both come from a record whose values all equal DEPTH.
									currentFeature.addToOptionalMetadataMap("z.valid_min", 
											String.valueOf(Comparator.minValue(currentFeature.getZValues())));
									currentFeature.addToOptionalMetadataMap("z.valid_max",
										String.valueOf(Comparator.maxValue(currentFeature.getZValues())));
								} else if (criteriaName.equalsIgnoreCase(TIME_NAME)) { 
									// Time extremes are stored as epoch milliseconds in text form
									// under t.valid_min and t.valid_max.
									currentFeature.setTimeValues(removeMetadataDefaultValue(recordVO));
									currentFeature.addToOptionalMetadataMap("t.valid_min", 
										String.valueOf(Comparator.minDateValue(currentFeature.getTimeValues()).getMillis()));
									currentFeature.addToOptionalMetadataMap("t.valid_max", 
										String.valueOf(Comparator.maxDateValue(currentFeature.getTimeValues()).getMillis()));
								} else {
									// Every other variable becomes a phenomenon record keyed by
									// its standard name. The feature's phenomenon is merged with
									// the new one through PhenomenonHelper.updatePhenomenon,
									// starting from null for the first variable.
									Phenomenon phenomenon = createPhenomenon(this.nc, criteriaName);
									recordVOs.put(phenomenon.getStandardName(),removeMetadataDefaultValue(recordVO));
									currentFeature.setPhenomenon(
											PhenomenonHelper.updatePhenomenon(
													currentFeature.getPhenomenon(), 
													phenomenon));
									if (logger.isDebugEnabled())
								        logger.debug(currentFeature.getPhenomenon().getStandardName());
								}
							} else if (currentFeature.getLocationValues() == null) {
								// make values and metadata collections
								List<MeasureVO> measureVOsList = new ArrayList<MeasureVO>();
								// Reached for whichever of latitude and longitude comes first in
								// the selection. The null check makes the second one skip, so one
								// position record holds both coordinates.
								List<String> metadatasNameList = new ArrayList<String>();
								List<String> standardMetadatasNameList = new ArrayList<String>();
								// Construction de la liste de nom des métadonnées correspondant à la position
								for(String name : this.selectedParametersCriteria) {
									// Métadonnée correspondant au position
									if (name.startsWith(POSITION_RECORD_PREFIXE)) {
										metadatasNameList.add(name);
										// Position metadata keep the text from the last occurrence
										// of position, so feature.record.position.qc becomes
										// position.qc.
										standardMetadatasNameList.add(name.substring(name.lastIndexOf(POSITION_NAME)));
										if (logger.isDebugEnabled()) 
											logger.debug("Nom de la métadonnée : " + name);
									}
								}
								RecordVO recordVO = new RecordVO();
								RecordMetadataVO recordMetadataVO = new RecordMetadataVO();
								recordMetadataVO.setMetadataNames(standardMetadatasNameList);
								// The position record takes the unit of whichever coordinate name
								// came first in the selection.
								String unitOfMeasure = this.nc.getUnitOfMeasure(criteriaName);
								recordMetadataVO.setUnitsOfMeasure(unitOfMeasure);
								// Parcours des niveaux pour récupérer ceux correspondant
								// aux critères de la requête
								for (Integer index : compliantLevelList) {
									MeasureVO measureVO = new MeasureVO();
									// Each kept index yields a LonLatPosition built from latitude
									// and longitude through their string form. A missing
									// coordinate variable gives NaN with a warning.
									Double latitude = Double.parseDouble(
											getNumericValue(this.nc, LATITUDE_NAME,
											trajectoryInformation.getPlatformNumber(),
				                        	index).toString());
									Double longitude = Double.parseDouble(
											getNumericValue(this.nc, LONGITUDE_NAME,
				                        	trajectoryInformation.getPlatformNumber(),
				                        	index).toString());
									LonLatPosition location = new LonLatPositionImpl(longitude, latitude);
									measureVO.setValue(location);
									List<Object> metadataValuesList = new ArrayList<Object>();
									for (String metadataName : metadatasNameList) {
										Object metadataValues = getNumericValue(this.nc,metadataName,
				                        	trajectoryInformation.getPlatformNumber(),index);
										metadataValuesList.add(metadataValues);
				                    }
									measureVO.setMetadataValues(metadataValuesList);
									measureVO.setRecordVO(recordVO);
									measureVOsList.add(measureVO);
								}
								recordVO.setMeasureVOs(measureVOsList);
								recordVO.setRecordMetadataVO(recordMetadataVO);
								// Populates the feature
								currentFeature.setLocationValues(removeMetadataDefaultValue(recordVO));
								// Longitude and latitude extremes of the position record are
								// stored as text under x.valid_min, x.valid_max, y.valid_min and
								// y.valid_max.
								currentFeature.addToOptionalMetadataMap("x.valid_min",
		                        	String.valueOf(
		                        		Comparator.minLonValue(
		                        			currentFeature.getLocationValues())));
		                        currentFeature.addToOptionalMetadataMap("x.valid_max",
		                        	String.valueOf(
		                        		Comparator.maxLonValue(
		                        			currentFeature.getLocationValues())));
		                        currentFeature.addToOptionalMetadataMap("y.valid_min",
		                        	String.valueOf(
		                        		Comparator.minLatValue(
		                        			currentFeature.getLocationValues())));
		                        currentFeature.addToOptionalMetadataMap("y.valid_max",
		                        	String.valueOf(
		                        		Comparator.maxLatValue(
		                        			currentFeature.getLocationValues())));
							}
						}
		            }
			        // recordVOs holds only phenomenon records, in selection order; depth, time and
			        // position live in separate fields of the feature. A compliant feature with no
			        // oceanic variable selected gets an empty map.
			        currentFeature.setRecordVOs(recordVOs);
			        // Populates the coordinateReferenceSystem
			        DefaultVerticalCRS defaultVerticalCRS =
			            (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();
			        // These feature CRSs are the ones updateSubsettedMetadataRanges copies into
			        // the subsetted metadata. Features carry VERTICAL_DEPTH for Z.
			        currentFeature.setZCoordinateReferenceSystem(defaultVerticalCRS);
			        DefaultTemporalCRS defaultTemporalCRS =
			            (DefaultTemporalCRS) OceanotronCRS.TEMPORAL();
			        currentFeature.setTimeCoordinateReferenceSystem(defaultTemporalCRS);
			        DefaultGeographicCRS defaultGeographicCRS =
				        (DefaultGeographicCRS) OceanotronCRS.HORIZONTAL();
			        currentFeature.setLocationCoordinateReferenceSystem(defaultGeographicCRS);
                }
			}
			// The cursor advances for every trajectory examined, accepted or not, and the for loop
			// starts from it on each call. The next call therefore resumes just after the
			// trajectory returned here.
			trajectoryNumber++;
			// The phenomenon list criterion needs the built feature, so it is tested only for
			// trajectories that already passed every other test.
			if (compliantsCriteriasFeature && isCompliantRecords) {
				// Boolean indiquant si la trajectoire remplit les filtres sur les listes d'objets
	            boolean isCompliantListParam = false, hasListParamCriteria = false;
	            // Filtre sur les listes de phénomènes
	            for (CriteriaSetVO criteria : this.valuesMeasuresCriteria) {
	            	String criteriaName = criteria.getCriteriaName();
	            	// Test des critères sur les listes de métadonnées
	            	if (criteriaName.equals("feature.phenomenon_list")) {
	            	    // One passing feature.phenomenon_list criterion is enough, so several of
	            	    // them combine as a logical OR over the names of the feature's phenomena.
	            	    hasListParamCriteria = true;
	            	    logger.debug("feature.phenomenon_list : " + hasListParamCriteria);
	                    Map<String,Phenomenon> phenomenons = currentFeature.getPhenomenonsAsMap();
	                    // Construction de la liste
	                    List<String> names = new ArrayList<String>();
	                    names.addAll(phenomenons.keySet());
	                    // Evaluation du critère sur la liste
	                    if (CriteriaParser.multiEvaluateContains(names, criteria))
	                        isCompliantListParam = true;
	            	}
	            }
	            // Without any phenomenon list criterion this test passes. A single failing one
	            // rejects a trajectory that passed everything else.
	            isCompliantListParam = isCompliantListParam || !hasListParamCriteria;
	            // Effectue un ET logique sur le booléen de satisfation des critères du profil et
	            // sur le booléen de satisfation des critères des listes
	            compliantsCriteriasFeature = compliantsCriteriasFeature && isCompliantListParam;
			}
			// Si la trajectoire vérifie tous les critères du profil,
			if (compliantsCriteriasFeature && isCompliantRecords) {// Push the trajectory to the top layer
				// The feature's counts, ranges, CRSs and optional metadata are folded into the
				// subsetted summary before the feature is returned.
				updateSubsettedMetadataRanges(currentFeature);
				return new FeatureResponseVO(Status.OK, currentFeature);
			} else {
		        if (logger.isDebugEnabled())
		          logger.debug("fin getNext : "+trajectoryNumber);
		    }
		}
        // Ferme le fichier NetCDF lorsque toutes les trajectoires ont été parsées
        if (this.nc != null) {
            // After the loop passes the last trajectory the handle is closed and cleared. Every
            // later call then skips the loop and returns COMPLETED at once, because the cursor
            // already equals the map size.
            this.nc.close();
            this.nc = null;
        }
        // Notifies this to the top layer
		return new FeatureResponseVO(Status.COMPLETED, null);
    }

    /**
     * Recharge les métadonnées
     */
    public void reload(boolean firstLaunch) {

    }

    /**
     * Récupère les métadonnées globales du dataset
     */
    @Override
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {
        // The dataset summary is built anew from the file on each call, and the stored result is
        // set to null first.
        setDataSetMetadataResult(null);
        // Récupération des métadonnées de la BU
        this.fileName = getParameter(FILE_NAME_PARAMETER);
        this.depth = Double.parseDouble(getParameter(DEPTH_PARAMETER));
        this.deltaTime = getParameter(TIME_PARAMETER);
        this.distanceOrtho = getParameter(DISTANCE_ORTHO_PARAMETER);
        // openedHere records whether this call owns the handle, which decides whether it is closed
        // at the end.
        boolean openedHere = this.nc == null;
        if (openedHere) {
            try {
                // Récupération du fichier NetCDF
                this.nc = new ArgoNetCDFUtilities(this.fileName);
            } catch (IOException e1) {
                throw new StorageUnitSessionException(MessagesBU
                        .getString("StorageUnitSession.fileNotFound", this.fileName), e1);
            }
        }
        // A trajectory map from an earlier call is reused as is, so the file is scanned for
        // trajectories only once per instance.
        if (this.trajectoriesInformationMap == null)
        	// Prémachage du fichier NetCDF pour avoir la liste des numéros de trajectoires
        	this.trajectoriesInformationMap = nc.getTrajectoriesInformation(deltaTime, distanceOrtho);
        // Création des métadonnées du jeu de données
        DataSetFeatureCollectionMetadataVO newDataSetMetadata = createDataSetMetadata(nc);
        // When the caller passes metadata, the file's summary is merged into that object and it is
        // returned. Otherwise the new summary is returned alone.
        if (dataSetMetadata != null) {
            if (logger.isDebugEnabled()) 
                logger.debug("L'objet DataSetFeatureCollectionMetadataVO transmit n'est pas null");
            newDataSetMetadata = (DataSetFeatureCollectionMetadataVO) updateDataSetMetadata(
                    newDataSetMetadata, dataSetMetadata);
        } else
            if (logger.isDebugEnabled()) 
                logger.debug("L'objet DataSetFeatureCollectionMetadataVO transmit est null");

        // The file is closed before returning when opened here; a file opened by
        // handleInitQuery stays open for the features.
        if (openedHere) {
            nc.close();
            this.nc = null;
        }
        return newDataSetMetadata;
    }

    /**
     * Récupère les métadonnées du dataset sous-échantillonné
     */
    @Override
    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception {
        // Without a prior handleInitQuery there is no subsetted result, and the caller's object
        // comes back unchanged, null included.
        if (getSubsettedMetadataResult() != null) {
            // While trajectories remain unread the total is unknown, so the count is set to
            // Integer.MAX_VALUE. updateDataSetMetadata keeps that value when merging.
            if (this.trajectoryNumber < this.trajectoriesInformationMap.size())
                getSubsettedMetadataResult().setNumberOfFeatures(Integer.MAX_VALUE);
            // Création des métadonnées du sous jeu de données
            if (subsettedMetadata == null) {
                if (logger.isDebugEnabled()) 
                    logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit est null");
                return getSubsettedMetadataResult();
            } else {
                if (logger.isDebugEnabled()) 
                    logger.debug("L'objet SubsettedFeatureCollectionMetadataVO transmit n'est pas null");
                
                // The running result is merged into the caller's object, which is returned. Counts
                // are added unless either side is Integer.MAX_VALUE.
                return (SubsettedFeatureCollectionMetadataVO) updateDataSetMetadata(
                        getSubsettedMetadataResult(), subsettedMetadata);
            }
        } else
            return subsettedMetadata;

    }

    /**
     * Création des métadonnées du jeu de données
     * @param nc fichier NetCDF lu
     * @return les métadonnées du jeu de données
     * @throws ManagerException
     */
    private DataSetFeatureCollectionMetadataVO createDataSetMetadata(ArgoNetCDFUtilities nc) throws ManagerException {
        DataSetFeatureCollectionMetadataVO dataSetMetadataResult = new DataSetFeatureCollectionMetadataVO();
        try {
            // The feature count comes from the reader with the same TIME and DISTANCE_ORTHO values
            // as the trajectory map. Any failure is reported as nbProfilesNotFound.
            dataSetMetadataResult.setNumberOfFeatures(nc.getNumberOfFeatures
            		(this.deltaTime, this.distanceOrtho));
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU
                    .getString("StorageUnitSession.nbProfilesNotFound"), e);
        }
        dataSetMetadataResult.setFeatureType(FEATURE_TYPE);
        // Récupération des métadonnées de la base de données
        dataSetMetadataResult.setExternalDocumentation(getParameter(EXTERNAL_DOCUMENTATION_PARAMETER));
        // Thesaurus and quality protocol are configuration properties, not file content.
        // updateDataSetMetadata warns when a caller's values differ from them.
        dataSetMetadataResult.setThesaurus(getProperty("ArgoNetCDFToTrajectory.thesaurus"));
        dataSetMetadataResult.setQualityProtocol(getProperty("ArgoNetCDFToTrajectory.qualityProtocol"));
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            // Each axis gets a range from the file: X and Y are scanned over the coordinate
            // variables, T over the dates, and Z uses the DEPTH parameter for both bounds.
            spatioTemporalRanges.put(axis, getFeatureParameterRange(nc, axis));
        }
        dataSetMetadataResult.setSpatioTemporalParameterRanges(spatioTemporalRanges);
        Map<String, ParameterRangeVO> oceanicRanges = new LinkedHashMap<String, ParameterRangeVO>();
        //Map(standardName - criteria name)
        Map<String, String> oceanicNameAssociatedMap = getOceanicNameAssociatedMap(nc);
        // Oceanic ranges are keyed by the name returned by nc.getName. Each one is scanned over
        // every measure of every trajectory.
        for (String standardName : oceanicNameAssociatedMap.keySet()) {
            oceanicRanges.put(standardName, getOceanicParameterRange(nc,
            		oceanicNameAssociatedMap.get(standardName)));
        }
        dataSetMetadataResult.setOceanicParameterRanges(oceanicRanges);
        Map<String, Object> optionnalMetadataMap = new LinkedHashMap<String, Object>();
        dataSetMetadataResult.setOptionalMetadataMap(optionnalMetadataMap);

        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        for(SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()){
            switch(axis){
            case X:
                // Dataset CRSs are fixed per axis: WGS84 for X and Y, the vertical depth CRS for Z
                // and the temporal CRS for T.
                spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
                break;
            case Y:
                spatioTemporalCRSMap.put(axis, DefaultGeographicCRS.WGS84);
                break;
            case Z:
                spatioTemporalCRSMap.put(axis, OceanotronCRS.VERTICAL_DEPTH());
                break;
            case T:
                spatioTemporalCRSMap.put(axis, OceanotronCRS.TEMPORAL());
                break;  
            default:
                break;
            }

        }
        dataSetMetadataResult.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
        Map<String, RecordMetadataVO> recordMetadataMap = new LinkedHashMap<String, RecordMetadataVO>();
        for (String standardName : oceanicNameAssociatedMap.keySet()) {
            // Record metadata summaries use the same keys as the oceanic ranges. Their metadata
            // names come from the full format variable list.
            RecordMetadataVO recordMetadata = new RecordMetadataVO();
            recordMetadata.setMetadataNames(getMetadatasNamelist(oceanicNameAssociatedMap.get(standardName), new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())));
            String unitOfMeasure = nc.getUnitOfMeasure(oceanicNameAssociatedMap.get(standardName));
            recordMetadata.setUnitsOfMeasure(unitOfMeasure);
            recordMetadataMap.put(standardName, recordMetadata);
        }
        // Time and position get their own summaries under the keys t and position, stored next to
        // the oceanic names, and position gets an empty unit string.
        RecordMetadataVO recordMetadata = new RecordMetadataVO();
        recordMetadata.setMetadataNames(getMetadatasNamelist(TIME_NAME, new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())));
        String unitOfMeasure = nc.getUnitOfMeasure(TIME_NAME);
        recordMetadata.setUnitsOfMeasure(unitOfMeasure);
        recordMetadataMap.put(T_NAME, recordMetadata);
        recordMetadata = new RecordMetadataVO();
        recordMetadata.setMetadataNames(getMetadatasNamelist(POSITION_RECORD_PREFIXE, new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())));
        recordMetadata.setUnitsOfMeasure("");
        recordMetadataMap.put(POSITION_NAME, recordMetadata);
        dataSetMetadataResult.setRecordMetadatas(recordMetadataMap);
        // Création de l'objet phénomène, contenant les paramètres mesurés
        dataSetMetadataResult.setPhenomenons(createPhenomenon(nc));
        // Liste des métadonnées des trajectoires
        List<String> featureMetadataList = new ArrayList<String>();
        // The supported feature metadata default to featureMetadata_2 when none were set. Only
        // names present in the file as feature.attribute.<name> are announced.
        if (getSupportedMetadataList() == null)
        	setSupportedMetadataList(Arrays.asList(this.featureMetadata_2));
        for (String name : getSupportedMetadataList()) {
            if (nc.isParameterInFile(FEATURE_ATTRIBUTE_SUFFIXE + name)) {
                featureMetadataList.add(name);
            }
        }
        dataSetMetadataResult.setFeatureMetadatas(featureMetadataList);
        return dataSetMetadataResult;
    }

    /**
     * Lecture d'une valeur numérique, remplacée par la valeur par défaut si la variable est absente
     * @param nc 
     * @param variableName
     * @param platformNumber
     * @param index index du record à lire
     * @return la valeur recherchée
     */
    private Object getNumericValue(ArgoNetCDFUtilities nc, String variableName, int platformNumber, int index) {
        // Reads one cell at the measure index and the platform index; note that the arguments
        // arrive platform first. A missing variable gives NaN with a warning, and other failures
        // become variableReadError.
        Object value = null;
        try {
            value = nc.get2DArrayValueFromNetCDFArray(variableName, index, platformNumber);
        } catch (IllegalArgumentException e) {
            logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", variableName));
            value = NUMERIC_FILL_VALUE;
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableReadError", variableName), e);
        }
        return value;
    }

    /**
     * Supprime les métadonnées qui ne contiennent que des valeurs par défaut
     * @param recordVO
     * @return
     */
    private RecordVO removeMetadataDefaultValue(RecordVO recordVO) {
        // A metadata name is dropped from a record only when every measure holds a default: NaN, a
        // single space, or a value whose reading throws something other than
        // NumberFormatException, null included. Values NaN and NaN drop the name, while NaN and
        // 1.0 keep it and the scan stops at 1.0.
        List<String> metadataNameList = recordVO.getRecordMetadataVO().getMetadataNames();    
        List<String> removedMetadataNameList = new ArrayList<String>();
        // Réalise un AND étendu de !isNan(value) sur tous les records
        // équivalent à un !OU de isNan(value) sur tous les records
        for(String metadataName : metadataNameList) {
            // Par défaut, considère la métadonnée par défaut
            boolean isAlwaysNan = true;
            // Boucle sur les records, teste la valeur du record de la métadonnée
            for(MeasureVO measure : recordVO.getMeasureVOs()) {
                List<Object> metadatas = measure.getMetadataValues();
                // Values are found by position in the record's name list. That list stays fixed
                // during the scan because removal waits until the end.
                Object metadataValue = metadatas.get(metadataNameList.indexOf(metadataName));
                try {
                    if (logger.isDebugEnabled())
                        logger.debug(metadataName + " valeur : " + metadataValue.toString());
                    if (Double.isNaN(Double.parseDouble(metadataValue.toString()))){
                        // continue
                    } else {
                    	if (logger.isDebugEnabled())
                    		logger.debug("parsage en double");
                        isAlwaysNan = false;
                        // Valeur non Nan pour la métadonnée et le record
                        break;
                    }

                } catch (NumberFormatException e) {
                	// Non-numeric text counts as a real value unless it equals the single-space
                	// fill value, ignoring case.
                	if (metadataValue.toString().equalsIgnoreCase(STRING_FILL_VALUE)){
                		// continue
                    } else {
                    	if (logger.isDebugEnabled())
                    		logger.debug("parsage en string");
                    	isAlwaysNan = false;
                    	// Valeur non Nan pour la métadonnée et le record
                    	break;
                    }
                } catch (Exception e) {
                	logger.error(e);
                    // continue
                }
            }
            if(logger.isDebugEnabled())
                logger.debug("etat metadonnée : "+metadataName+" ne contient que des valeurs par défaut : "+isAlwaysNan);
            if (isAlwaysNan) {
                if(logger.isDebugEnabled())
                    logger.debug("retrait metadonnée : "+metadataName);
                removedMetadataNameList.add(metadataName);
            }
        }
        // Retrait de toutes les métadonnées n'ayant que des valeurs par défaut de la liste des métadonnées
        for (String removedMetadataName : removedMetadataNameList) {
            // Removal happens only after every name has been scanned, so the positions used to
            // read the values stay valid while scanning.
            recordVO.removeMetadata(removedMetadataName);
        }
        return recordVO;
    }
    
    /**
     * Indique si le record contient uniquement la valeur par défaut
     * @param recordVO
     * @return
     */
    private boolean onlyDefaultValue(RecordVO recordVO) {
        // Réalise un AND étendu de !isNan(value) sur tous les records
        // équivalent à un !OU de isNan(value) sur tous les records
        // Par défaut, considère la valeur par défaut
        boolean isAlwaysNan = true;
        // Boucle sur les records, teste la valeur du record
        for(MeasureVO measure : recordVO.getMeasureVOs()) {
            // Applies the same test as removeMetadataDefaultValue to the measure values
            // themselves. It returns true when every value is NaN, a single space or unreadable,
            // and also for a record with no measures.
            Object value = measure.getValue();
            try {
                if (Double.isNaN(Double.parseDouble(value.toString()))){
                    // continue
                } else {
                	if (logger.isDebugEnabled()) 
                		logger.debug("parsage en double");
                    isAlwaysNan = false;
                    // Valeur non Nan pour le record
                    break;
                }
            } catch (NumberFormatException e) {
            	if (value.toString().equalsIgnoreCase(STRING_FILL_VALUE)){
            		// continue
                } else {
                	if (logger.isDebugEnabled()) 
                		logger.debug("parsage en string");
                	isAlwaysNan = false;
                	// Valeur non Nan pour le record
                	break;
                }
            } catch (Exception e) {
            	logger.error(e);
                // continue
            }
        }
        return isAlwaysNan;
    }

    /**
     * Liste des critères des paramètres océaniques
     * 
     * @return la liste des paramètres océaniques du fichier NetCDF
     */
    private List<String> getOceanicCriteriasNameList(ArgoNetCDFUtilities nc) {
        // Keeps the format's record value names that the file reports as oceanic, in the format's
        // order. createPhenomenon and initSubsettedMetadata build on this list.
        List<String> oceanicCriteriaNameList = new ArrayList<String>();
        for (String parameterName : new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())) {
            if (parameterName.startsWith(FEATURE_RECORD_SUFFIXE) && parameterName.endsWith(VALUE_FLAG)) {
            	if (logger.isDebugEnabled())
            		logger.debug("getOceanicCriteriasNameList -> nom : " + parameterName);
                if (nc.isOceanicVariable(parameterName)) {
                	oceanicCriteriaNameList.add(parameterName);
                }
            }
        }
        return oceanicCriteriaNameList;
    }

    /**
     * Map des paramètres océaniques du fichier (standard name-critère)
     * 
     * @param nc
     * @return
     */
    private Map<String, String> getOceanicNameAssociatedMap(ArgoNetCDFUtilities nc) {
        // Maps nc.getName of each oceanic record value name to that name. When two variables share
        // a name, the later one replaces the earlier value but keeps the first key's position.
        Map<String, String> oceanicStandardNameList = new LinkedHashMap<String, String>();
        for (String parameterName : new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())) {
            if (parameterName.startsWith(FEATURE_RECORD_SUFFIXE) && parameterName.endsWith(VALUE_FLAG)) {
                if (nc.isOceanicVariable(parameterName)) {
                    try {
                    	// Stockage dans la carte du nom standard de la variable et de son attribut
                        oceanicStandardNameList.put(nc.getName(parameterName), parameterName);
                    } catch (Exception e) {
                        throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", parameterName), e);
                    }
                }
            }
        }
        return oceanicStandardNameList;
    }

    /**
     * Map des paramètres non-océaniques du fichier (standard name - critère)
     * 
     * @param nc
     * @return
     */
    private Map<String, String> getSpatioTemporalNameAssociatedMap(ArgoNetCDFUtilities nc) {
        // The complement of getOceanicNameAssociatedMap: it maps the record value names the file
        // does not report as oceanic.
        Map<String, String> spatioTemporalStandardNameList = new LinkedHashMap<String, String>();
        for (String parameterName : new ArrayList<String>(NetCDFFileType.ARGO_TRAJECTORY.getVariableNames())) {
            if (parameterName.startsWith(FEATURE_RECORD_SUFFIXE) && parameterName.endsWith(VALUE_FLAG)) {
                if (!nc.isOceanicVariable(parameterName)) {
                    try {
                    	// Stockage dans la carte du nom standard de la variable et de son attribut
                        spatioTemporalStandardNameList.put(nc.getName(parameterName), parameterName);
                    } catch (Exception e) {
                        throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", parameterName), e);
                    }
                }
            }
        }
        return spatioTemporalStandardNameList;
    }

    /**
     * Retourne la liste des noms des métadonnées du critère dans la liste de noms de variables à considérer
     * @param criteriaName
     * @param criteriaNameList liste de noms de variables
     * @return
     */
    private List<String> getMetadatasNamelist(String criteriaName, List<String> criteriaNameList) {
        // Strips .value to get the prefix, then keeps listed names that share it and do not end in
        // value, without the feature.record. part. For feature.record.t.value with
        // feature.record.t.qc listed, the result is t.qc.
        List<String> metadatasList = new ArrayList<String>();
        // Préfixe précédant les noms des métadonnées du paramètre
        String startName = criteriaName.replace(CRITERIA_SEPARATOR + VALUE_FLAG, "");
        for(String parameterName : criteriaNameList){
            // Métadonnée correspondant au paramètre courant
            if(parameterName.startsWith(startName)
               && !parameterName.endsWith(VALUE_FLAG)){
                // Skip "feature.record."
                metadatasList.add(parameterName.substring(FEATURE_RECORD_SUFFIXE.length()));
                if(logger.isDebugEnabled())
                    logger.debug("Nom de la métadonnée : " + parameterName);
            }
        }
        return metadatasList;
    }

    /**
     * Retourne la plage de valeurs d'un axe spatio-temporel
     * @param nc
     * @param axis nom de l'axe
     * @return la plage de valeurs de l'axe
     */
    private ParameterRangeVO getFeatureParameterRange(ArgoNetCDFUtilities nc, SpatioTemporalAxisNames axis) {
        // X and Y ranges are scanned like oceanic variables and T by date. Z uses the DEPTH
        // parameter for both bounds.
        String criteriaName = null;
        ParameterRangeVO parameterRange = null;
        switch(axis){
            case X :
                criteriaName = LONGITUDE_NAME;
                break;
            case Y :
                criteriaName = LATITUDE_NAME;
                break;
            case Z :
                criteriaName = DEPTH_NAME;
                break;
            case T :
                criteriaName = TIME_NAME;
                break;
            default :
                break;
        }
        if (criteriaName.equalsIgnoreCase(TIME_NAME)) {
            parameterRange = getTimeParameterRange(nc, criteriaName);
        } else if (criteriaName.equalsIgnoreCase(DEPTH_NAME)) {
            parameterRange = new ParameterRangeVO(this.depth, this.depth);
        } else
            parameterRange = getOceanicParameterRange(nc, criteriaName);
        return parameterRange;
    }

    /**
     * Retourne la plage de valeurs d'un paramètre
     * @param nc
     * @param criteriaName nom du critère
     * @return la plage de valeurs du paramètre
     */
    private ParameterRangeVO getOceanicParameterRange(ArgoNetCDFUtilities nc, String criteriaName) {
        Object tempValue = null;
        Object minValue = null;
        Object maxValue = null;
        // The minimum starts at positive infinity and the maximum at negative infinity. With no
        // trajectory at all, the range comes back as positive infinity to negative infinity.
        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        // Valeurs des trajectoires
        for (Integer integer : this.trajectoriesInformationMap.keySet()) {
	        int trajectoriesNumber = integer;
			ArgoNetCDFUtilities.TrajectoryInformation
					trajectoryInformation = this.trajectoriesInformationMap.get(trajectoriesNumber);
			int platformNumber = trajectoryInformation.getPlatformNumber();
			// Valeurs de la trajectoire
			for (int measureIndex = trajectoryInformation.getFirstMeasureNumber();
			     measureIndex <= trajectoryInformation.getLastMeasureNumber();
			     measureIndex++) {
			    try {
				    // Each measure of each trajectory is read at its platform index. A missing
				    // variable counts as NaN for that measure, and other failures abort with
				    // variableWriteError.
				    tempValue = nc.get2DArrayValueFromNetCDFArray(criteriaName, measureIndex, platformNumber);
				} catch (IllegalArgumentException e) {
				    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
				    tempValue = Double.NaN;
				} catch (Exception e) {
				    throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", criteriaName), e);
				}
			    if (Comparator.isMin(tempValue, minValue))
			        minValue = tempValue;
				if (Comparator.isMax(tempValue, maxValue))
				    maxValue = tempValue;
			}
		}
        if (logger.isDebugEnabled()) 
        	logger.debug(criteriaName+" | min value : "+minValue+" max value : "+maxValue);
        return new ParameterRangeVO(minValue, maxValue);
    }

    /**
     * Retourne la plage de valeur de temps
     * @param nc
     * @param criteriaName nom du critère
     * @return la plage de valeur de temps
     */
    private ParameterRangeVO getTimeParameterRange(ArgoNetCDFUtilities nc, String criteriaName) {
        // The minimum starts at the fixed instant used as the time fill value and the maximum at
        // the earliest one, so the first date replaces both.
        DateTime tempTimeValue = null;
        DateTime minTimeValue = null;
        DateTime maxTimeValue = null;
        minTimeValue = new DateTime(253370764800000L);
        maxTimeValue = new DateTime(-377705116800000L);
        
        // Valeurs du record
        for (Integer integer : this.trajectoriesInformationMap.keySet()) {
	        int trajectoriesNumber = integer;
			ArgoNetCDFUtilities.TrajectoryInformation trajectoryInformation = this.trajectoriesInformationMap.get(trajectoriesNumber);
			int platformNumber = trajectoryInformation.getPlatformNumber();
			// Valeurs de la trajectoire
			for (int measureIndex = trajectoryInformation.getFirstMeasureNumber();
			     measureIndex <= trajectoryInformation.getLastMeasureNumber();
			     measureIndex++){
			    try {
				    // A missing time variable gives the fill instant for that measure. Other
				    // failures abort with variableWriteError.
				    tempTimeValue = nc.getTrajectoryDate(criteriaName, measureIndex, platformNumber);
				} catch (IllegalArgumentException e) {
				    logger.warn(MessagesBU.getString("StorageUnitSession.varNotFound", criteriaName));
				    tempTimeValue = new DateTime(253370764800000L);
				} catch (Exception e) {
				    throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableWriteError", criteriaName), e);
				}
				if (Comparator.isMinDate(tempTimeValue, minTimeValue))
				    minTimeValue = tempTimeValue;
				if (Comparator.isMaxDate(tempTimeValue, maxTimeValue))
				    maxTimeValue = tempTimeValue;
			}
		}
        if (logger.isDebugEnabled()) 
        	logger.debug(criteriaName+" | min value : "+minTimeValue+" max value : "+maxTimeValue);
        // With no trajectory the two starting instants are returned unchanged, the minimum later
        // than the maximum.
        return new ParameterRangeVO(minTimeValue, maxTimeValue);
    }

    /**
     * Mise à jour des métadonnées du jeu de données
     * @param currentDataSetFeatureCollectionMetadata métadonnées établies avec le fichier netCDF lu
     * @param dataSetMetadata métadonnées transmises
     * @return l'objet FeatureCollectionMetadataVO mis à jour
     */
    @SuppressWarnings("unchecked")
	private FeatureCollectionMetadataVO updateDataSetMetadata(
    		FeatureCollectionMetadataVO currentDataSetFeatureCollectionMetadata,
    		FeatureCollectionMetadataVO dataSetMetadata) {
        // The caller's object is updated in place and returned. File values win for name,
        // documentation, thesaurus, quality protocol and feature type, with a warning when one of
        // the last three differs ignoring case.
        dataSetMetadata.setDataSetName(currentDataSetFeatureCollectionMetadata.getDataSetName());
        dataSetMetadata.setExternalDocumentation(
            	currentDataSetFeatureCollectionMetadata.getExternalDocumentation());

        // Integer.MAX_VALUE on either side marks an unknown total and wins. Otherwise the counts
        // add, so 3 and 4 give 7.
        if (Integer.MAX_VALUE == currentDataSetFeatureCollectionMetadata.getNumberOfFeatures()
                .intValue() || Integer.MAX_VALUE == dataSetMetadata
                .getNumberOfFeatures().intValue())
            dataSetMetadata.setNumberOfFeatures(Integer.MAX_VALUE);
        else
            dataSetMetadata.setNumberOfFeatures(
            	currentDataSetFeatureCollectionMetadata.getNumberOfFeatures()
                    .intValue()
                    + 
                dataSetMetadata.getNumberOfFeatures().intValue());
        
        String currentThesaurus = currentDataSetFeatureCollectionMetadata.getThesaurus();
        String thesaurus = dataSetMetadata.getThesaurus();
        if (!thesaurus.equalsIgnoreCase(currentThesaurus))
            logger.warn(MessagesBU.getString("StorageUnitSession.thesaurus", currentThesaurus,
                thesaurus));
        dataSetMetadata.setThesaurus(currentThesaurus);

        String currentQualityProtocol = 
        	currentDataSetFeatureCollectionMetadata.getQualityProtocol();
        String qualityProtocol = dataSetMetadata.getQualityProtocol();
        if (!qualityProtocol.equalsIgnoreCase(currentQualityProtocol))
            logger.warn(MessagesBU.getString("StorageUnitSession.qualityProtocol",
                    currentQualityProtocol, qualityProtocol));
        dataSetMetadata.setQualityProtocol(currentQualityProtocol);

        String currentFeatureType = currentDataSetFeatureCollectionMetadata.getFeatureType();
        String featureType = dataSetMetadata.getFeatureType();
        if (!featureType.equalsIgnoreCase(currentFeatureType))
            logger.warn(MessagesBU.getString("StorageUnitSession.featureTypeChanged",
                    featureType, currentFeatureType));
        dataSetMetadata.setFeatureType(currentFeatureType);
        logger.info("//Mise à jour des ranges");
        // Ranges are widened only for axes the caller already has. Each entry is replaced by the
        // result of updateRange, which is the same object changed in place.
        for (SpatioTemporalAxisNames spatioTemporalAxisName : 
        		dataSetMetadata.getSpatioTemporalParameterRanges().keySet()){
            ParameterRangeVO range = dataSetMetadata.getSpatioTemporalParameterRanges()
        		.get(spatioTemporalAxisName);
            dataSetMetadata.getSpatioTemporalParameterRanges().put(
            		spatioTemporalAxisName,
            		updateRange(range,currentDataSetFeatureCollectionMetadata
                    .getSpatioTemporalParameterRanges().get(spatioTemporalAxisName)));
        }
        
		// Oceanic ranges known to both sides are widened. Ranges known only from the file are
		// added as the same objects.
		for (String currentOceanicRangeName : 
			currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges().keySet()){
			logger.info("currentOceanicRangeName : " + currentOceanicRangeName);
			if (dataSetMetadata.getOceanicParameterRanges()
					.containsKey(currentOceanicRangeName)) {
				logger.debug("test dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName) true");
				ParameterRangeVO range = dataSetMetadata
						.getOceanicParameterRanges().get(currentOceanicRangeName);
				dataSetMetadata
						.getOceanicParameterRanges()
						.put(
								currentOceanicRangeName,
								updateRange(
										range,
										currentDataSetFeatureCollectionMetadata
												.getOceanicParameterRanges().get(
														currentOceanicRangeName)));
			} else {
				logger.debug("test dataSetMetadata.getOceanicParameterRanges().containsKey(currentOceanicRangeName) false");
				dataSetMetadata.getOceanicParameterRanges().put(currentOceanicRangeName, 
						currentDataSetFeatureCollectionMetadata.getOceanicParameterRanges()
							.get(currentOceanicRangeName));
			}
		}

		// Each file CRS replaces the caller's CRS for the same axis, and updateCRS logs a warning
		// when the names differ.
		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = 
        	dataSetMetadata.getSpatioTemporalParameterCRSs();
        for (SpatioTemporalAxisNames spatioTemporalAxisName : 
        	currentDataSetFeatureCollectionMetadata.getSpatioTemporalParameterCRSs().keySet()) {
            SingleCRS currentCrs = currentDataSetFeatureCollectionMetadata
            	.getSpatioTemporalParameterCRSs().get(spatioTemporalAxisName);
            spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, 
                    spatioTemporalAxisName, currentCrs);
        }
        dataSetMetadata.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
        for (String metaDataName : 
        	currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap().keySet()) {
            // Optional metadata from the file overwrite the caller's. A key already present logs a
            // warning naming its old and new values.
            if (dataSetMetadata.getOptionalMetadataMap().containsKey(metaDataName))
                logger.warn(MessagesBU.getString("StorageUnitSession.metadataUpdated",
                        metaDataName,
                        dataSetMetadata.getOptionalMetadataMap().get(metaDataName),
                        currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap()
                        .get(metaDataName)));
            dataSetMetadata.getOptionalMetadataMap().put(
        		metaDataName, 
        		currentDataSetFeatureCollectionMetadata.getOptionalMetadataMap()
        			.get(metaDataName));
        }
        Map<String, Phenomenon> currentPhenomenonMap = 
        	currentDataSetFeatureCollectionMetadata.getPhenomenonsAsMap();
        Phenomenon phenomenon = dataSetMetadata.getPhenomenons();
        // Each phenomenon of the file is merged into the caller's phenomenon, one at a time,
        // through PhenomenonHelper.updatePhenomenon.
        for (String currentPhenomenonName : currentPhenomenonMap.keySet()) {
            phenomenon = PhenomenonHelper.updatePhenomenon(phenomenon,
            		currentPhenomenonMap.get(currentPhenomenonName));
        }
        dataSetMetadata.setPhenomenons(phenomenon);
            
        // Dataset summaries also merge record metadata and feature metadata names, the names as a
        // list union without duplicates. Subsetted summaries instead add their page counts, so 2
        // and 5 give 7.
        if (dataSetMetadata instanceof DataSetFeatureCollectionMetadataVO) {
            Map<String, RecordMetadataVO> currentRecordMetadataVOMap = 
                ((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
                .getRecordMetadatas();
            Map<String, RecordMetadataVO> recordMetadataVOMap = 
                ((DataSetFeatureCollectionMetadataVO) dataSetMetadata).getRecordMetadatas();
            for (String currentMetaDataName : currentRecordMetadataVOMap.keySet()) {
                recordMetadataVOMap = updateMetadata(
                        currentMetaDataName, 
                        currentRecordMetadataVOMap.get(currentMetaDataName), 
                        recordMetadataVOMap);
            }
            ((DataSetFeatureCollectionMetadataVO) dataSetMetadata)
                .setRecordMetadatas(recordMetadataVOMap);
            for (String currentMetaDataName : 
            			((DataSetFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
            			.getFeatureMetadatas()) {
                if(!((DataSetFeatureCollectionMetadataVO) dataSetMetadata)
                	.getFeatureMetadatas().contains(currentMetaDataName))
                	((DataSetFeatureCollectionMetadataVO) dataSetMetadata)
                	.getFeatureMetadatas().add(currentMetaDataName);
            }
        } else if (dataSetMetadata instanceof SubsettedFeatureCollectionMetadataVO) {
            int numberOfFeaturesInPage = 
                ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata)
                .getNumberOfFeaturesInPage();
            numberOfFeaturesInPage += 
                ((SubsettedFeatureCollectionMetadataVO) currentDataSetFeatureCollectionMetadata)
                .getNumberOfFeaturesInPage().intValue();
            ((SubsettedFeatureCollectionMetadataVO) dataSetMetadata)
                .setNumberOfFeaturesInPage(numberOfFeaturesInPage);
        }
        return dataSetMetadata;
	}

    /**
     * Mise à jour de la plage de valeur
     * @param spatioTemporalRange plage de valeurs à mettre à jour
     * @param currentSpatioTemporalRange plage de valeurs établie à la lecture du fichier NetCDF
     * @return
     */
    private ParameterRangeVO updateRange(ParameterRangeVO spatioTemporalRange,
	        ParameterRangeVO currentSpatioTemporalRange) {
	    // Widens spatioTemporalRange in place with the file's bounds. Dates are compared when all
	    // four bounds are DateTime, and other values go through Comparator.isMin and isMax. Bounds
	    // 2 to 5 with file bounds 1 to 4 become 1 to 5.
	    Object currentMinValue = currentSpatioTemporalRange.getMinValue();
	    Object currentMaxValue = currentSpatioTemporalRange.getMaxValue();
	    Object minValue = spatioTemporalRange.getMinValue();
	    Object maxValue = spatioTemporalRange.getMaxValue();
	    if (currentMinValue instanceof DateTime 
	    		&& currentMaxValue instanceof DateTime 
	    		&& minValue instanceof DateTime 
	    		&& maxValue instanceof DateTime) {
	        if (Comparator.isMinDate((DateTime)currentMinValue, 
	        		((DateTime) minValue))) {
	            logger.debug("range.minValue : "+minValue+" -> "+currentMinValue);
	            spatioTemporalRange.setMinValue(currentMinValue);
	        }
	        if (Comparator.isMaxDate(((DateTime) currentMaxValue),
	                ((DateTime) maxValue))){
	            logger.debug("range.maxValue : "+maxValue+" -> "+currentMaxValue);
	            spatioTemporalRange.setMaxValue(currentMaxValue);
	        }
	    } else {
	    	if (Comparator.isMin(currentMinValue, 
	    			(minValue))){
	    		logger.debug("range.minValue : "+minValue+" -> "+currentMinValue);
	    		spatioTemporalRange.setMinValue(currentMinValue);
	    	}
	    	if (Comparator.isMax(currentMaxValue,
	    			(maxValue))){
	    		logger.debug("range.maxValue : "+maxValue+" -> "+currentMaxValue);
	    		spatioTemporalRange.setMaxValue(currentMaxValue);
	    	}
	    }
	    return spatioTemporalRange;
	}

    /**
     * Mise à jour du résumé des métadonnées
     * @param currentMetaDataName
     * @param currentRecordMetadataVO
     * @param recordMetadataVOMap
     * @return
     */
    private Map<String, RecordMetadataVO> updateMetadata(
            String currentMetaDataName,
            RecordMetadataVO currentRecordMetadataVO,
            Map<String, RecordMetadataVO> recordMetadataVOMap) {
        // If the metadata name is known
        if (recordMetadataVOMap.keySet().contains(currentMetaDataName)) {
            // For a known name, the file's unit replaces the caller's when they differ ignoring
            // case, with a warning. A differing metadata name list only logs a warning and the
            // caller's list is kept.
            RecordMetadataVO recordMetadataVO = recordMetadataVOMap.get(currentMetaDataName); 
            // Variable UNITS update
            if (!recordMetadataVO.getUnitsOfMeasure()
                    .equalsIgnoreCase(currentRecordMetadataVO.getUnitsOfMeasure())) {
                logger.warn(MessagesBU.getString("StorageUnitSession.unitUpdated",
                        currentMetaDataName,
                        recordMetadataVO.getUnitsOfMeasure(),
                        currentRecordMetadataVO.getUnitsOfMeasure()));
                recordMetadataVO.setUnitsOfMeasure(currentRecordMetadataVO.getUnitsOfMeasure());
            }
            // Variable metadata list update
            if (!recordMetadataVO.getMetadataNames()
                    .equals(currentRecordMetadataVO.getMetadataNames())) {
                logger.warn(MessagesBU.getString(
                        "StorageUnitSession.metadataList", currentMetaDataName));
            }
        } else
            recordMetadataVOMap.put(currentMetaDataName, currentRecordMetadataVO);
        return recordMetadataVOMap;
    }

    /**
     * Initialisation des métadonnées du dataset sous-échantillonné
     * @param nc
     */
    private void initSubsettedMetadata(ArgoNetCDFUtilities nc) {
        // Creation des metadonnees du sous jeu de donnees
        SubsettedFeatureCollectionMetadataVO subsettedMetadataResult =
                 new SubsettedFeatureCollectionMetadataVO();
        // Counts start at zero and are incremented by updateSubsettedMetadataRanges for each
        // returned feature.
        subsettedMetadataResult.setNumberOfFeatures(0);
        subsettedMetadataResult.setNumberOfFeaturesInPage(0);
        subsettedMetadataResult.setFirstFeaturetIdInPage(0);
        subsettedMetadataResult.setFeatureType(FEATURE_TYPE);
        // Recuperation des metadonnees de la base de donnees
        subsettedMetadataResult.setExternalDocumentation(getParameter(
                 EXTERNAL_DOCUMENTATION_PARAMETER));
        subsettedMetadataResult.setThesaurus(getProperty(
                 "ArgoNetCDFToTrajectory.thesaurus"));
        subsettedMetadataResult.setQualityProtocol(getProperty(
                "ArgoNetCDFToTrajectory.qualityProtocol"));
        try {
            // A failing phenomenon creation, such as a file without any oceanic variable, is
            // logged at debug level only and leaves the phenomenon unset.
            subsettedMetadataResult.setPhenomenons(createPhenomenon(nc));
        } catch (Exception e) {
            if (logger.isDebugEnabled()) 
                logger.debug(e);
        }
        Map<String, Object> optionalMetadataMap = new LinkedHashMap<String, Object>();
        subsettedMetadataResult.setOptionalMetadataMap(optionalMetadataMap);
    
        // Creation des metadonnees de dimensions
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges =
            new LinkedHashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values()) {
            // X, Y and Z bounds start as NaN. T starts with its minimum at the fill instant and
            // its maximum at the early instant, the same pair getTimeParameterRange begins with.
            if(axis!=SpatioTemporalAxisNames.T)
                spatioTemporalRanges.put(axis, new ParameterRangeVO(
                    Double.valueOf(Double.NaN),
                    Double.valueOf(Double.NaN)));
            else
                spatioTemporalRanges.put(axis, new ParameterRangeVO(
                    new DateTime(253370764800000L),
                    new DateTime(-377705116800000L)));
        }
        subsettedMetadataResult.setSpatioTemporalParameterRanges(
                spatioTemporalRanges);
        Map<String, ParameterRangeVO> oceanicRanges = 
            new LinkedHashMap<String, ParameterRangeVO>();
        for (String criteriaName : getOceanicCriteriasNameList(nc)) {
            // Oceanic ranges are keyed by nc.getStandardName, the value createPhenomenon uses as
            // standard name. updateSubsettedMetadataRanges looks ranges up by the names of the
            // feature's phenomena.
            oceanicRanges.put(nc.getStandardName(criteriaName),
                    new ParameterRangeVO(Double.valueOf(Double.NaN),
                    		Double.valueOf(Double.NaN)));
        }
        subsettedMetadataResult.setOceanicParameterRanges(oceanicRanges);
        if (logger.isDebugEnabled()) 
        	logger.debug("subsettedMetadataResult." +
        		"getOceanicParameterRanges().size()) : " + 
        		subsettedMetadataResult.getOceanicParameterRanges().size());
        
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap = 
                new LinkedHashMap<SpatioTemporalAxisNames, SingleCRS>();
        // The CRS map starts empty and is filled by updateCRS as features are returned.
        subsettedMetadataResult.setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
        
        setSubsettedMetadataResult(subsettedMetadataResult);
    
    }

    /**
     * Création d'un objet phénomène simple ou composé suivant le nombre de variables
     * @param nc
     * @return 
     */
    private Phenomenon createPhenomenon(ArgoNetCDFUtilities nc) {
        // More than one oceanic variable gives a composite phenomenon whose map is keyed by
        // standard name. Its dimension is the map size, so variables sharing a standard name count
        // once. Exactly one variable gives a simple phenomenon, and with none, get(0) throws
        // IndexOutOfBoundsException.
        if(getOceanicCriteriasNameList(nc).size()>1) {
            CompositePhenomenon compositePhenomenon = 
            	new CompositePhenomenon("", "", "", "", Integer.valueOf(0), null);
            Map<String, Phenomenon> phenomenonMap = new LinkedHashMap<String, Phenomenon>();
            for (String oceanicCriteriaName : getOceanicCriteriasNameList(nc)) {
            	Phenomenon pheno = createPhenomenon(nc, oceanicCriteriaName);
            	phenomenonMap.put(pheno.getStandardName(), pheno); 
            }
            compositePhenomenon.setPhenomenons(phenomenonMap);
            compositePhenomenon.setDimension(phenomenonMap.size());
            return compositePhenomenon;
        } else {
            String oceanicCriteriaName = getOceanicCriteriasNameList(nc).get(0);
            return createPhenomenon(nc, oceanicCriteriaName);
        } 
    }

    /**
     * Création d'un objet phénomène simple
     * @param nc 
     * @param oceanicCriteriaName nom du paramètre
     * @return
     */
    private Phenomenon createPhenomenon(ArgoNetCDFUtilities nc, String oceanicCriteriaName) {
        // Standard name, short name and description come from the file's attributes for the
        // variable. The authority is the configured ArgoNetCDFToTrajectory.phenomenonAuthority
        // property.
        String standardName = nc.getStandardName(oceanicCriteriaName); 
        String shortname = nc.getShortName(oceanicCriteriaName);
        String description = nc.getDescription(oceanicCriteriaName);
        String authority = getProperty("ArgoNetCDFToTrajectory.phenomenonAuthority");
        if (logger.isDebugEnabled()) 
        	logger.debug("Création du phenomenon " +
        		"" + standardName + " : shortName=" + shortname + 
        		", description=" + description);
        return new Phenomenon(shortname, description, authority, standardName);
    }

    /**
     * Mise à jour des résumés d'une trajectoire
     * @param feature
     * @throws Exception 
     */
    private void updateSubsettedMetadataRanges(OceanotronTrajectoryFeatureVO feature) throws Exception {
        // Both the total and the page count grow by one for each returned feature.
        getSubsettedMetadataResult().setNumberOfFeatures(
        	getSubsettedMetadataResult().getNumberOfFeatures().intValue() + 1);
        getSubsettedMetadataResult().setNumberOfFeaturesInPage(
        	getSubsettedMetadataResult().getNumberOfFeaturesInPage().intValue() + 1);
        Map<String,Object> optionalMetadataMap = 
        	getSubsettedMetadataResult().getOptionalMetadataMap();
        // An optional metadata key keeps the value from the first feature that had it, because
        // later features never overwrite it. x.valid_min in the summary is therefore the first
        // such feature's value.
        for (String name : feature.getOptionalMetadataMap().keySet()) {
            if (!optionalMetadataMap.containsKey(name)){
                optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
            }
        }
        getSubsettedMetadataResult().setOptionalMetadataMap(optionalMetadataMap);
        // Position extremes skip NaN coordinates. A record with no valid coordinate on an axis
        // yields NaN for that axis.
        LonLatPosition minPosition = minDirectPositionRecordVO(feature.getLocationValues());
        LonLatPosition maxPosition = maxDirectPositionRecordVO(feature.getLocationValues());
        
        // x
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult()
                    .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.X);  
        // X and Y bounds widen with the feature's smallest and largest longitude and latitude,
        // compared through Comparator.isMin and isMax.
        if (Comparator.isMin(minPosition.getLongitude(), spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.x.minValue : " 
                +spatioTemporalRange.getMinValue()+" -> "+minPosition
                .getLongitude());
            spatioTemporalRange.setMinValue(minPosition.getLongitude());
        }
        if (Comparator.isMax(maxPosition.getLongitude(), spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.x.maxValue : " 
                +spatioTemporalRange.getMaxValue()+" -> "+maxPosition
                .getLongitude());
            spatioTemporalRange.setMaxValue(maxPosition.getLongitude());
        }
        // y
        spatioTemporalRange = getSubsettedMetadataResult().
            getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Y);  
        if (Comparator.isMin(minPosition.getLatitude(), 
        		spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.y.minValue : " 
                +spatioTemporalRange.getMinValue()+" -> "
                +minPosition.getLatitude());
            spatioTemporalRange.setMinValue(
                minPosition.getLatitude());
        }
        if (Comparator.isMax(maxPosition.getLatitude(), spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.y.maxValue : " 
                +spatioTemporalRange.getMaxValue()+" -> "
                +maxPosition.getLatitude());
            spatioTemporalRange.setMaxValue(maxPosition.getLatitude());
        }
        // t
        spatioTemporalRange = getSubsettedMetadataResult()
            .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.T);
        // T widens with the earliest and latest dates of the time record, cast from the DateTime
        // bounds set in initSubsettedMetadata. Z then widens with the extremes of the depth
        // record.
        RecordVO record = feature.getTimeValues();
        if (Comparator.isMinDate(Comparator.minDateValue(record), 
                (DateTime) spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.t.minValue : " 
                +spatioTemporalRange.getMinValue()+" -> "
                +Comparator.minDateValue(record));
            spatioTemporalRange.setMinValue(Comparator.minDateValue(record));
        }
        if (Comparator.isMaxDate(Comparator.maxDateValue(record),
                (DateTime) spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.t.maxValue : " 
                +spatioTemporalRange.getMaxValue()+" -> "
                +Comparator.maxDateValue(record));
            spatioTemporalRange.setMaxValue(Comparator.maxDateValue(record));
        }
        // z
        spatioTemporalRange = getSubsettedMetadataResult()
            .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);
        record = feature.getZValues();
        if (Comparator.isMin(
                Comparator.minValue(record), 
                spatioTemporalRange.getMinValue())) {
            logger.debug("spatioTemporalRange.Z.minValue : " 
                +spatioTemporalRange.getMinValue()+" -> "
                +Comparator.minValue(record));
            spatioTemporalRange.setMinValue(Comparator.minValue(record));
        }
        if (Comparator.isMax(
                Comparator.maxValue(record),
                spatioTemporalRange.getMaxValue())) {
            logger.debug("spatioTemporalRange.Z.maxValue : " 
                +spatioTemporalRange.getMaxValue()+" -> "
                +Comparator.maxValue(record));
            spatioTemporalRange
                .setMaxValue(Comparator.maxValue(record));
        }
        logger.debug("Mise à jour des CRS");
        Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap =
            getSubsettedMetadataResult().getSpatioTemporalParameterCRSs();
        // X and Y both take the feature's horizontal CRS. A CRS whose name differs from the one
        // stored earlier is logged and then replaces it.
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap,
            SpatioTemporalAxisNames.X, feature.getLocationCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap,
            SpatioTemporalAxisNames.Y, feature.getLocationCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap, 
            SpatioTemporalAxisNames.Z, feature.getZCoordinateReferenceSystem());
        spatioTemporalCRSMap = updateCRS(spatioTemporalCRSMap,
            SpatioTemporalAxisNames.T, feature.getTimeCoordinateReferenceSystem());
        getSubsettedMetadataResult().setSpatioTemporalParameterCRSs(spatioTemporalCRSMap);
    
        // Mise à jour des phénomènes
        logger.debug("Mise à jour des oceanicRanges");
        Phenomenon phenomenon = feature.getPhenomenon();
        Map<String, ParameterRangeVO> oceanicParameterRanges = getSubsettedMetadataResult()
            .getOceanicParameterRanges();
        logger.debug("phenomenon !=null : " + (phenomenon!=null));
        // Each phenomenon name with a range entry widens that range with the extremes of the
        // feature's record fetched under the same name. Names without an entry are skipped.
        if (phenomenon!=null) {
            for (String phenomenonName : phenomenon.getPhenomenonsAsMap().keySet()) {
                logger.debug(phenomenonName);
                ParameterRangeVO oceanicRange = oceanicParameterRanges.get(phenomenonName);
                if (oceanicRange!=null) {
                    RecordVO oceanicRecord = feature.getMeasures(phenomenonName);
                    logger.debug("oceanicParameterRange."
                        + phenomenonName + ".minValue : " 
                        +oceanicRange.getMinValue()+" -> "
                        +Comparator.minValue(oceanicRecord));
                    logger.debug("oceanicParameterRange."
                        + phenomenonName + ".maxValue : " 
                        +oceanicRange.getMaxValue()+" -> "
                        +Comparator.maxValue(oceanicRecord));
                    logger.debug(phenomenonName);
                    
                    if (Comparator.isMin(
                    		Comparator.minValue(oceanicRecord), oceanicRange.getMinValue())) {
                        logger.debug("oceanicParameterRange."
                            + phenomenonName + ".minValue : " 
                            +oceanicRange.getMinValue()+" -> "
                            +Comparator.minValue(oceanicRecord));
                        oceanicRange.setMinValue(
                            Comparator.minValue(oceanicRecord));
                    }
                    
                    logger.debug(phenomenonName);
                    if (Comparator.isMax(
                    		Comparator.maxValue(oceanicRecord), oceanicRange.getMaxValue())) {
                        logger.debug("oceanicParameterRange." + phenomenonName + ".maxValue : " 
                            +oceanicRange.getMaxValue()+" -> "
                            +Comparator.maxValue(oceanicRecord));
                        oceanicRange
                            .setMaxValue(Comparator.maxValue(oceanicRecord));
                    }
                    logger.debug(phenomenonName);
                    // The range object has already been changed in place. Putting it back and
                    // setting the map again keeps the summary holding this same map.
                    oceanicParameterRanges.put(phenomenonName, oceanicRange);
                    getSubsettedMetadataResult().setOceanicParameterRanges(oceanicParameterRanges);
                }
            }
        }
    }
    
    /**
     * Mise à jour de la carte des SpatioTemporalAxisNames, SingleCRS
     * @param spatioTemporalCRSMap
     * @param axis
     * @param crs
     * @return
     */
    private Map<SpatioTemporalAxisNames, SingleCRS> updateCRS(
    		Map<SpatioTemporalAxisNames, SingleCRS> spatioTemporalCRSMap,
    		SpatioTemporalAxisNames axis, 
    		SingleCRS crs) {
        // The map is changed in place and returned. A warning is logged only when the axis already
        // holds a CRS with a different name, and the new CRS is stored in every case.
        if(spatioTemporalCRSMap.get(axis)!=null&&
        		!spatioTemporalCRSMap.get(axis).getName().equals(crs.getName()))
            logger.warn(MessagesBU.getString("StorageUnitSession.crsTypeChanged", axis, 
                    spatioTemporalCRSMap.get(axis), 
                    crs));
        spatioTemporalCRSMap.put(axis, crs);
        return spatioTemporalCRSMap;
    }

    /**
     * Vérifie que la valeur correspond à la valeur par défaut d'un champ double (NaN)
     * ou d'un champ chaîne de caractères
     * @param value
     * @return
     */
    private boolean isDefaultValue(Object value) {
    	// NaN counts as a default and any other number does not. Text that is not a number logs an
    	// error, then counts as a default only when it equals a single space, ignoring case.
    	try {
    		Double doubleValue = null;
        	doubleValue = Double.parseDouble(value.toString());
            if (!doubleValue.isNaN())
            	return false;
            return true;
        } catch (NumberFormatException e) {
        	logger.error(MessagesBU.getString("CriteriaParser.notDoubleValues"));
        	String stringValue = null;
        	stringValue = value.toString();
            if (stringValue.equalsIgnoreCase(STRING_FILL_VALUE))
            	return true;
            return false;
        }
    }

    /**
     * Recherche la plus grande position dans une liste de positions
     * 
     * @param record
     * @return
     */
    private LonLatPosition maxDirectPositionRecordVO(RecordVO record) {
        // Finds the largest latitude and the largest longitude separately, skipping NaN, so the
        // result may pair coordinates from different measures. An axis with no valid value gives
        // NaN.
        LonLatPosition maxDirectPosition = null;
        Double maxLat = null;
        Double maxLon = null;
        for (MeasureVO measure : record.getMeasureVOs()) {
            // Recherche de la valeur max de latitude
            if (!((Double.isNaN(((LonLatPosition) measure
                .getValue()).getLatitude())))&&
            	    (maxLat == null ||
            	    	Comparator.compare(((LonLatPosition) measure.getValue()).getLatitude(), maxLat) > 0)){
                maxLat = ((LonLatPosition) measure.getValue()).getLatitude();
            }
            // Recherche de la valeur max de longitude
            if ((!(Double.isNaN(
            		((LonLatPosition) measure.getValue()).getLongitude()
            		)))&&
            	    (maxLon == null ||
            	    	Comparator.compare(((LonLatPosition) measure.getValue()).getLongitude(), maxLon) > 0)) {
                maxLon = ((LonLatPosition) measure.getValue()).getLongitude();
            }
        }
        if (maxLat == null)
            maxLat = Double.NaN;
        if (maxLon == null)
            maxLon = Double.NaN;
        maxDirectPosition = 
            new LonLatPositionImpl(maxLon, maxLat);
        return maxDirectPosition;
    }
    
    /**
     * Recherche la plus petite position dans une liste de positions
     * 
     * @param record
     * @return
     */
    private LonLatPosition minDirectPositionRecordVO(RecordVO record) {
        // Mirrors maxDirectPositionRecordVO with smallest values: NaN is skipped, each axis is
        // handled on its own, and an axis with no valid value gives NaN.
        LonLatPosition minDirectPosition = null;
        Double minLat = null;
        Double minLon = null;
        for (MeasureVO measure : record.getMeasureVOs()) {
            // Recherche de la valeur min de latitude
            if (!((Double.isNaN(((LonLatPosition) measure
                .getValue()).getLatitude())))&&
            	    (minLat == null ||
            	    	Comparator.compare(((LonLatPosition) measure.getValue()).getLatitude(), minLat) < 0)){
                minLat = ((LonLatPosition) measure.getValue()).getLatitude();
            }
            // Recherche de la valeur min de longitude
            if ((!(Double.isNaN(
            		((LonLatPosition) measure.getValue()).getLongitude()
            		)))&&
            	    (minLon == null ||
            	    	Comparator.compare(((LonLatPosition) measure.getValue()).getLongitude(), minLon) < 0)) {
                minLon = ((LonLatPosition) measure.getValue()).getLongitude();
            }
        }
        if (minLat == null)
            minLat = Double.NaN;
        if (minLon == null)
            minLon = Double.NaN;
        minDirectPosition = 
            new LonLatPositionImpl(minLon, minLat);
        return minDirectPosition;
    }
    
    /**
     * Lecture d'un paramètre de la BU
     * @param parameterName
     * @return
     */
    private String getParameter(String parameterName) {
        // Returns null when the unit has no parameter map. Otherwise it returns the map's value
        // for the name, which is null when the name is absent.
        return getParameters() != null ? getParameters().get(parameterName) : null;
    }

    /**
     * Lecture d'une proprieté du dataSetManager
     * @param propertyName
     * @return
     */
    private String getProperty(String propertyName) {
        try {
            // Reads from the DataSetManager configuration and wraps a ManagerException in a
            // StorageUnitSessionException.
            return DataSetManager.getInstance().getConfigProperty(propertyName);
        } catch (ManagerException e) {
            throw new StorageUnitSessionException(e);
        }
    }

    /**
     * Lecture d'une valeur numérique sans trace d'avertissement si la variable est absente
     */
    private Object getNumericValue(String variableName, int featureIndex,
            int index, ArgoNetCDFUtilities nc) {
        // Same fallback as the other getNumericValue but without the warning: a missing variable
        // gives NaN silently. Callers pass the measure index first and the platform index second.
        Object value = null;
        try {
            value = nc.get2DArrayValueFromNetCDFArray(variableName, featureIndex, index);
        } catch (IllegalArgumentException e) {
            value = NUMERIC_FILL_VALUE;
        } catch (Exception e) {
            throw new StorageUnitSessionException(MessagesBU.getString("StorageUnitSession.variableReadError", variableName), e);
        }
        return value;
    }
    
}
