package fr.lorlerex.oceanotron.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bushe.swing.event.EventBus;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.dataset.DefineDataSet;
import fr.lorlerex.oceanotron.dataset.DefineTransformationUnit;
import fr.lorlerex.oceanotron.events.OceanotronReloadEndedEvent;
import fr.lorlerex.oceanotron.events.OceanotronReloadEvent;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * Chains the units of one dataset for one query: the storage unit first, then the transformation units in the order
 * of the dataset's definition. Each query gets its own SessionManager and its own unit instances.
 */
public class SessionManager {

    /** The parameter that every unit receives: the id of the dataset it serves. */
    public static final String DATASET_ID = "DATASET_ID";

    private static final String BUSINESS = "fr.lorlerex.oceanotron.business.";
    private static final String STORAGE = BUSINESS + "storageBusiness.";
    private static final String TRANSFORMATION = BUSINESS + "transformationBusiness.";

    /** Bean name to implementation class. */
    private static final Map<String, String> BEANS = new HashMap<String, String>();
    static {
        BEANS.put("StorageUnitSessionTester", STORAGE + "test.StorageUnitSessionTesterImpl");
        BEANS.put("ArgoNetCDFToProfile", STORAGE + "storageBusinessArgo.ArgoNetCDFToProfileImpl");
        BEANS.put("ArgoNetCDFToTrajectory", STORAGE + "storageBusinessGOSUD.ArgoNetCDFToTrajectoryImpl");
        BEANS.put("CORANetCDFToProfile", STORAGE + "storageBusinessCORA.CORANetCDFToProfileSession");
        BEANS.put("CORANetCDFToPointSeries", STORAGE + "storageBusinessCORA.CORANetCDFToPointSeriesSession");
        BEANS.put("MyOceanNetCDFToProfile", STORAGE + "storageBusinessMyOcean.MyOceanNetCDFToProfileSession");
        BEANS.put("MyOceanNetCDFToTrajectory", STORAGE + "storageBusinessMyOcean.MyOceanNetCDFToTrajectorySession");
        BEANS.put("MyOceanNetCDFToPointSeries", STORAGE + "storageBusinessMyOcean.MyOceanNetCDFToPointSeriesSession");
        BEANS.put("OceansitesNetCDFToPointSeries", STORAGE + "storageBusinessOceansites.OceansitesNetCDFToPointSeriesSession");
        BEANS.put("SeadatanetToProfile", STORAGE + "storageBusinessSeadatanet.SeadatanetToProfileSession");
        BEANS.put("SeadatanetToPointSeries", STORAGE + "storageBusinessSeadatanet.SeadatanetToPointSeriesSession");
        BEANS.put("SurvalRDBMSToPointSeries", STORAGE + "storageBusinessSURVAL.SurvalRDBMSToPointSeriesSession");
        BEANS.put("TransformationUnitSessionTester", TRANSFORMATION + "test.TransformationUnitSessionTesterImpl");
        BEANS.put("PointSeriesToPoint", TRANSFORMATION + "transformationBusinessComplexFeature2pointFeature.PointSeriesToPointImpl");
        BEANS.put("ProfileToPoint", TRANSFORMATION + "transformationBusinessComplexFeature2pointFeature.ProfileToPointImpl");
        BEANS.put("ProfileOutputFilter", TRANSFORMATION + "transformationBusinessProfileOutputFilter.ProfileOutputFilterImpl");
        BEANS.put("ProfilePressionToMetreConversion", TRANSFORMATION
                + "transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface.ProfilePressionToMetreConversionImpl");
        BEANS.put("Translation", TRANSFORMATION + "transformationBusinessParametersCodeTranslation.TranslationImpl");
        BEANS.put("HashCodeGeneration", TRANSFORMATION + "transformationBusinessHashCodeComputation.HashCodeGenerationImpl");
    }

    private StorageUnitSession storage;
    private List<StatefulTransformationUnitSession> transformations;
    private Map<String, Object> callParameters;
    private boolean storageEnded;

    /** Creates the unit of a bean and gives it its parameters, with DATASET_ID. */
    private static Object createUnit(String bean, Map<String, String> parameters, String dataSetId) throws Exception {
        String className = BEANS.get(bean);
        if (className == null) {
            throw new ManagerException("Unknown bean: " + bean);
        }
        Object unit = Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, String> unitParameters = new HashMap<String, String>(parameters);
        unitParameters.put(DATASET_ID, dataSetId);
        if (unit instanceof StorageUnitSession) {
            ((StorageUnitSession) unit).setParameters(unitParameters);
        } else {
            ((StatefulTransformationUnitSession) unit).setParameters(unitParameters);
        }
        return unit;
    }

    /** Creates the units of a dataset: the storage unit first, then its transformation units in order. */
    private static List<Object> createUnits(DefineDataSet dataSet) throws Exception {
        List<Object> units = new ArrayList<Object>();
        units.add(createUnit(dataSet.getBean(), dataSet.getParameters(), dataSet.getId()));
        for (int i = 0; i < dataSet.getUseTransformationUnitCount(); i++) {
            String ref = dataSet.getUseTransformationUnit(i).getRef();
            DefineTransformationUnit definition = DataSetManager.getInstance().getTranformUnitsDefinition(ref);
            if (definition == null) {
                throw new ManagerException("Unknown transformation unit: " + ref);
            }
            units.add(createUnit(definition.getBean(), definition.getParameters(), dataSet.getId()));
        }
        return units;
    }

    /**
     * Creates the units of every dataset and reloads them, then publishes OceanotronReloadEvent and
     * OceanotronReloadEndedEvent.
     */
    public static void reload(boolean firstLaunch) throws Exception {
        for (DefineDataSet dataSet : DataSetManager.getInstance().getAllDataSetsDefinition().values()) {
            for (Object unit : createUnits(dataSet)) {
                if (unit instanceof StorageUnitSession) {
                    ((StorageUnitSession) unit).reload(firstLaunch);
                } else {
                    ((StatefulTransformationUnitSession) unit).reload(firstLaunch);
                }
            }
        }
        EventBus.publish(new OceanotronReloadEvent());
        EventBus.publish(new OceanotronReloadEndedEvent());
    }

    /** Creates the units of the dataset and hands the query through them, from the last unit to the storage unit. */
    public void init(QueryVO query, String dataSetId) throws Exception {
        DefineDataSet dataSet = DataSetManager.getInstance().getAllDataSetsDefinition().get(dataSetId);
        if (dataSet == null) {
            throw new ManagerException("Unknown dataset: " + dataSetId);
        }
        List<Object> units = createUnits(dataSet);
        this.storage = (StorageUnitSession) units.get(0);
        this.transformations = new ArrayList<StatefulTransformationUnitSession>();
        for (Object unit : units.subList(1, units.size())) {
            this.transformations.add((StatefulTransformationUnitSession) unit);
        }
        this.callParameters = new HashMap<String, Object>();
        this.callParameters.put("dataset", dataSet);
        this.storageEnded = false;
        QueryVO current = query;
        for (int i = transformations.size() - 1; i >= 0; i--) {
            current = transformations.get(i).initQuery(current);
        }
        storage.initQuery(current);
    }

    /** The dataset metadata, from the storage unit and then through each transformation unit. */
    public DataSetFeatureCollectionMetadataVO getDataSetMetadata() throws Exception {
        DataSetFeatureCollectionMetadataVO metadata = storage.getDataSetFeaturesCollectionMetadatas(null);
        for (StatefulTransformationUnitSession unit : transformations) {
            metadata = unit.getDataSetFeaturesCollectionMetadatas(metadata);
        }
        return metadata;
    }

    /** The metadata of the answered features, from the storage unit and then through each transformation unit. */
    public SubsettedFeatureCollectionMetadataVO getSubsettedMetadata() throws Exception {
        SubsettedFeatureCollectionMetadataVO metadata = storage.getSubsettedFeaturesCollectionMetadatas(null);
        for (StatefulTransformationUnitSession unit : transformations) {
            metadata = unit.getSubsettedFeaturesCollectionMetadatas(metadata);
        }
        return metadata;
    }

    /** The next feature out of the last unit (status OK), or status COMPLETED once the stream has ended. */
    public FeatureResponseVO getNextFeatureFromChainProcess() throws Exception {
        return pull(transformations.size());
    }

    /** Pulls the next feature out of the unit at the given stage: 0 is the storage unit. */
    private FeatureResponseVO pull(int stage) throws Exception {
        if (stage == 0) {
            while (!storageEnded) {
                FeatureResponseVO response = storage.getNextFeatureFromBusinessUnit(callParameters, new FeatureResponseVO());
                if (response.getStatus() == Status.OK && response.getFeature() != null) {
                    return response;
                }
                // WAITING: the unit dropped a feature; COMPLETED, or OK without a feature: the end of the stream.
                storageEnded = response.getStatus() != Status.WAITING;
            }
            return new FeatureResponseVO(Status.COMPLETED, null);
        }
        StatefulTransformationUnitSession unit = transformations.get(stage - 1);
        // Asked first without a feature, a unit gives what it still holds, or answers WAITING.
        FeatureResponseVO response = unit.getNextFeatureFromBusinessUnit(callParameters, new FeatureResponseVO());
        while (response.getStatus() != Status.OK || response.getFeature() == null) {
            FeatureResponseVO upstream = pull(stage - 1);
            if (upstream.getStatus() == Status.COMPLETED) {
                return upstream;
            }
            response = unit.getNextFeatureFromBusinessUnit(callParameters, upstream);
        }
        return response;
    }
}
