package fr.lorlerex.oceanotron.business.transformationBusiness;

import java.util.Map;

import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

/**
 * A transformation unit: reworks the query on its way in, and the metadata and the features on their way out.
 */
public interface StatefulTransformationUnitSession {

    /** Takes the query of the chain and returns it, as the unit will answer it. */
    QueryVO initQuery(QueryVO simpleQuery) throws Exception;

    /** Returns the metadata of the whole dataset. */
    DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

    /** Reworks the feature of the response that the previous unit of the chain gave, or sets its status. */
    FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception;

    /** Returns the metadata of the features answered to the query, as reworked by the unit. */
    SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception;

    /** Reloads the unit's caches; firstLaunch is true at the program's start. */
    void reload(boolean firstLaunch);

    void setParameters(Map<String, String> parameters) throws Exception;

    Map<String, String> getParameters() throws Exception;
}
