/*
 * Gives storage units a common base: it keeps the parameters map as it is handed over, and
 * forwards each of the four query operations unchanged to a matching protected handle method that
 * a subclass implements. Nothing is caught or wrapped here, so whatever a handle method throws
 * reaches the caller as is. reload is not implemented, so a concrete subclass must supply it along
 * with the four handle methods.
 */
package fr.lorlerex.oceanotron.business.storageBusiness;

import java.util.Map;

import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * Base of the storage units: keeps the parameters, and each public method delegates to its handle method.
 */
public abstract class AbstractStorageUnitSession implements StorageUnitSession, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the caller's map reference itself, so the caller's later changes show through
     * getParameters. It is null until setParameters is called.
     */
    private Map<String, String> params;

    public void setParameters(Map<String, String> parameters) throws Exception {
        this.params = parameters;
    }

    public Map<String, String> getParameters() {
        return this.params;
    }

    public QueryVO initQuery(QueryVO simpleQuery) throws Exception {
        return this.handleInitQuery(simpleQuery);
    }

    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception {
        return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
    }

    /**
     * The raw Map goes to the handler untouched; it is separate from the map stored by
     * setParameters.
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception {
        return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
    }

    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception {
        return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
    }

    protected abstract QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception;

    protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

    protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception;

    protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception;
}
