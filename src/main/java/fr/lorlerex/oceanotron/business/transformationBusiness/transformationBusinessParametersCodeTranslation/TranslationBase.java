/*
 * Skeleton for translation units in which each public operation delegates to a matching abstract
 * handle method. BusinessTransformationException is passed through unchanged, while any other
 * Throwable, including Errors, is wrapped in a TranslationException. The wrapper's message names
 * the operation and includes the original, which is kept as the cause. Subclasses supply only the
 * four handle methods, and the parameter map is plain shared state that they can read through
 * getParameters.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation;

import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * 
 * Translate a name in another one
 * 
 * 
 *
 */
public abstract class TranslationBase 
		extends
			StatefulTransformationUnitSessionImpl
		implements
			Translation {

	/**
	 * Holds the exact map passed to setParameters, so later changes by the caller are visible
	 * here; it is null until that setter is called.
	 */
	private Map<String, String> parameters;

	/**
	 * This narrows the interface signature by declaring no checked exception.
	 */
	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
	
	@Override
	public QueryVO initQuery(QueryVO simpleQuery) throws BusinessTransformationException {
		try {
			return this.handleInitQuery(simpleQuery);
		} catch (BusinessTransformationException ex) {
		    throw ex;
		} catch (java.lang.Throwable th) {
			// The original Throwable is both appended to the message and kept as the cause, so its
			// stack trace is preserved.
			throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.TranslationException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)' --> " + th, th);
		}
	}
	
	/**
	 * Performs the core logic for {@link #initQuery(QueryVO)}
	 */
	protected abstract QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception;
	
	@Override
	public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws BusinessTransformationException {
		try {
			return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
		} catch (BusinessTransformationException ex) {
		    throw ex;
		} catch (java.lang.Throwable th) {
			throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.TranslationException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)' --> " + th, th);
		}
	}

	/**
	 * Performs the core logic for {@link #getDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO)}
	 */
	protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception;

	@Override
	public FeatureResponseVO getNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws BusinessTransformationException {
		try {
			// Called once per feature; the response returned here replaces the one given, so a
			// handler must return a non-null response if later code uses it.
			return this.handleGetNextFeatureFromBusinessUnit(parameters, featureResponse);
		} catch (BusinessTransformationException ex) {
		    throw ex;
		} catch (java.lang.Throwable th) {
			throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.TranslationException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)' --> " + th, th);
		}
	}

	/**
	 * Performs the core logic for {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
	 */
	protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters, FeatureResponseVO featureResponse) throws Exception;
	
	@Override
	public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws BusinessTransformationException {
		try {
			// The subsetted-metadata handler follows the same error contract as the other three
			// operations.
			return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
		} catch (BusinessTransformationException ex) {
		    throw ex;
		} catch (java.lang.Throwable th) {
			throw new fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.TranslationException("Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessParametersCodeTranslation.Translation.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)' --> " + th, th);
		}
	}

	/**
	 * Performs the core logic for {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
	 */
	protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception;
}
