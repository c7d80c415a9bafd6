package fr.lorlerex.oceanotron.business.transformationBusiness.test;

import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;

import java.util.Map;

/**
 * <p>
 * This layer can be used to test a DataManagerBusiness bean. It is recommended
 * to test TransformationUnitSession beans in order to add your own BusinessUnit
 * to Oceanotron and integrate it as well as possible into Oceanotron.
 * </p>
 * 
 */
public interface TransformationUnitSessionTester extends StatefulTransformationUnitSession{

    /**
     * <p>
     * This method is a part of initializing driver of the
     * DataManagerInitializer. It has been introduced in order to permit any
     * DataManagerBusiness bean to use any DataManagerInitializer importing the
     * same QueryVO instance as the QueryVO easily manipulated by a given
     * DataManagerBusiness bean.
     * </p>
     * 
     * <p>
     * Thereby, a DataManagerBusiness bean can centralize the initialization of
     * its QueryVO internal object and every DataManagerInitializer that uses
     * this DataManagerBusiness bean have to use this method in order to ensure
     * that this DataManagerBusiness bean has been initialized in a standard and
     * recognized way.
     * </p>
     * 
     * <p>
     * It is recommended that DataManagerInitializer will be developed the less
     * "specific" it could be.
     * </p>
     * 
     * @param simpleQuery
     *            Nullable Simple query value object used (if not null) in order
     *            to conceive a more valued query computed in this method and
     *            allocated to the DataManagerBusiness bean.
     * 
     * @return Not null Instance of QueryVO usable by the DataManagerBusiness
     *         bean, even if simpleQuery is null.
     * 
     * @throws Exception
     *             if any problem occurs.
     */
    public fr.lorlerex.oceanotron.valueObject.query.QueryVO initQuery(
            fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)
            throws Exception;

    /**
     * <p>
     * Permits to add or overload DatasetMetadata informations computed by the
     * DataManagerBusiness bean and contained in its internal
     * DataSetFeaturesMetadata object return after initialization of a query by
     * the DataManagerInitializer. DatasetMetadata informations are used by a
     * TransfomationUnit and a ExporterUnit for example.
     * </p>
     * 
     * @param dataSetMetadata
     *            Not null DataSetMetadata holded and computed by the
     *            DataManagerBusiness bean and retrieved from
     *            DataManagerInitializer in order to give it to
     *            TransformationUnit and ExporterUnit.
     * 
     * @return Not null OutputDatasetMetadata built from dataSetMetadata
     *         and containing additional information about DataSet necessary to
     *         reach additional and lower-level TransformationUnit and
     *         ExporterUnit. It can be the same than dataSetMetadata
     *         provided if nothing has been updated.
     * 
     * @throws Exception
     *             if any problem occurs.
     */
    public
        fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO
        getDataSetFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)
                throws Exception;

    /**
     * <p>
     * This method is another part of driver. It permits to retrieve the next
     * AbstractFeature in the DataSource defined during initialization in the
     * DataManagerInitializer directly from the DataManagerBusiness bean. This
     * method call retrieves the AbstractFeature object in the
     * AbstractFeatureCollection in aggregating it. Then it sets the StatusUnit
     * to OK.
     * </p>
     * 
     * @param parameters
     *            Request parameters.
     * @param inputFeature
     *            Not null AbstractFeature, retrieved previously by the
     *            DataManagerBusiness bean from its DataSource to be input of
     *            this call. The object is aggregated during call and returned
     *            filled.
     * 
     * @return Not null FeatureResponseVO, updated by the BusinessUnit :
     *         StatusUnit<=>OK, AbstractFeature returned in a call and null
     *         otherwise, if the end of the DataSource has been reached.
     *         Unchanged and NoRemainingAbstractFeature if the Connection with
     *         the DataSource can not be opened.
     * 
     * @throws Exception
     *             if any problem occurs.
     */
    public
        fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO
        getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO inputFeature)
                throws Exception;

    /**
     * <p>
     * Permits to add or overload informations computed by the
     * DataManagerBusiness bean and contained in the its internal
     * SubsettedFeaturesMetadata object returned after initialization of a
     * query. SubsettedFeaturesMetadata informations are used by
     * TransformationUnit and ExporterUnit for example.
     * </p>
     * 
     * @param inputSubsettedMetadata
     *            Not null SubsettedMetadata holded and computed by the
     *            DataManagerBusiness bean and retrieved from
     *            DataManagerInitializer in order to give it to
     *            TransformationUnit and ExporterUnit.
     * 
     * @return Not null outputSubsettedMetadata built from
     *         inputSubsettedMetadata and containing additional information
     *         about the subset necessary to reach additional and lower-level
     *         TransformationUnit and ExporterUnit. It can be the same than
     *         inputSubsettedMetadata provided if nothing has been updated.
     * 
     * @throws Exception
     *             if any problem occurs.
     */
    public
        fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO
        getSubsettedFeaturesCollectionMetadatas(
                fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO inputSubsettedMetadata)
                throws Exception;
}
