package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter;

import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.List;
import java.util.Map;

/**
 * Generic interface (see session bean pattern) to define the business methods for profile transformation units to be used in an XML pattern 
 * Note : implementing this class does nothing if not declared within a proper pattern. See XMLReportBU for an example of usage.
 * <BR> For more details about ValueObjects Query, Region, Metadata, Feature : @see fr.lorlerex.oceanotron.datasource
 * 
 */
public interface ProfileOutputFilter
    extends StatefulTransformationUnitSession
{

 // ----- MANDATORY METHODS FOR THE XMLREPORTBU CLASS --------------------

    /** Returns the value of parameters. */
    public Map<String, String> getParameters() throws Exception;

    /** Sets the value of parameters. */
    public void setParameters(Map<String, String> parameters) throws Exception;
    
    /** Returns the value of filterCriterias. */
    public List<CriteriaSetVO> getFilterCriterias() throws Exception;

    /** Sets the value of filterCriterias. */
    public void setFilterCriterias(List<CriteriaSetVO> filterCriterias) throws Exception;
    
    /**
     * Remark : this method is not implemented in the XMLPatternedReportBuildingUnit algorithm,
     * therefore, this unit <UL>
     * <LI> never receives the result of XMLPatternedReportBuildingUnit getNextFeatureFromBusinessUnit()
     * but the one before if it is the first of the pattern (see corresponding limitation for 
     * TO-IMPLEMENT methods of this class)
     * <LI> does NOT send its current method to the xmlreport building unit (implied in previous limitation)
     * <LI> MUST implement the default constructor
     * <LI> MUST use the method attribute otherwise it has no effect 
     * </UL>
     * Moreover, there is only one instance of the pattern managed by one user only (define pool = 1
     * to ensure that)
     */
    public SubsettedFeatureCollectionMetadataVO getSubsettedMetadataResult() throws Exception;

    /** Sets the value of subsettedMetadataResult. */
    public void setSubsettedMetadataResult(SubsettedFeatureCollectionMetadataVO subsettedMetadataResult) throws Exception;


 // ----- METHODS TO IMPLEMENT -------------------------------------------

    /**
     *  TO IMPLEMENT
     * Updates query to handle parameters & values
     */
    public QueryVO initQuery (QueryVO simpleQuery)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException,
               java.lang.Exception;

    /**
     *  TO IMPLEMENT
     * Updates the Metadata adding the parameters & values
     */
    public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas (DataSetFeatureCollectionMetadataVO dataSetMetadata)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException,
               java.lang.Exception;

    /**
     *  TO IMPLEMENT
     * Returns new feature according to all parameters and values
     */
    public FeatureResponseVO getNextFeatureFromBusinessUnit (java.util.Map parameters, FeatureResponseVO featureResponse)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException,
               java.lang.Exception;


    // optional : a implementer si methode intermediaire en une etape

    public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas (SubsettedFeatureCollectionMetadataVO subsettedMetadata)
        throws fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException,
               java.lang.Exception;

}
