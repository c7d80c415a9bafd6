package fr.lorlerex.oceanotron.business.storageBusiness;

import java.util.Map;

import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * A storage unit: reads a data source and hands its features, one at a time, to the chain of its dataset.
 */
public interface StorageUnitSession {

    /** Takes the query of the chain and returns it, as the unit will answer it. */
    QueryVO initQuery(QueryVO simpleQuery) throws Exception;

    /** Returns the metadata of the whole dataset. */
    DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

    /** Fills the given response with the next feature of the query, or sets its status. */
    FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception;

    /** Returns the metadata of the features answered to the query. */
    SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception;

    /** Reloads the unit's caches; firstLaunch is true at the program's start. */
    void reload(boolean firstLaunch);

    void setParameters(Map<String, String> parameters) throws Exception;

    Map<String, String> getParameters() throws Exception;
}
