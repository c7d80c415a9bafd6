/*
 * Defines a template for hash-code generation units: each public operation of HashCodeGeneration
 * hands its argument to a protected abstract handle method, and a concrete subclass supplies the
 * actual work. The public wrappers share one error policy: a BusinessTransformationException
 * passes through unchanged, while any other Throwable is wrapped with the operation's qualified
 * name and the original as its cause. Three wrappers wrap into an unchecked RuntimeException, and
 * the subsetted-metadata wrapper wraps into a checked Exception instead. No state is kept here,
 * and reload is an empty override.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation;

import fr.lorlerex.oceanotron.business.storageBusiness.BusinessStorageException;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSessionImpl;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

/**
 * Abstract, so it cannot be instantiated; a concrete subclass has to implement all four handle
 * methods before any wrapper here can run.
 */
public abstract class HashCodeGenerationBase extends
		StatefulTransformationUnitSessionImpl implements HashCodeGeneration {

	/**
	 * Serialization version identifier; changing it makes instances serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see fr.lorlerex.oceanotron.business.transformationBusiness.StatefulTransformationUnitSession#reload(boolean)
	 */
	public void reload(boolean firstLaunch) {
	}

	/**
	 * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.HashCodeGeneration#initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO)
	 */
	public QueryVO initQuery(QueryVO simpleQuery)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception {
		try {
			// The subclass result is returned as is, with no checks or changes added by the
			// wrapper.
			return this.handleInitQuery(simpleQuery);
		} catch (BusinessTransformationException ex) {
			// Rethrown untouched so callers can still catch the business exception by its own type
			// rather than digging it out of a wrapper.
			throw ex;
		} catch (Throwable th) {
			// Because Throwable is caught, Errors and every checked exception other than
			// BusinessTransformationException come out as a RuntimeException; the original stays
			// reachable through getCause().
			throw new RuntimeException(
					"Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCode"
							+ "computation.HashCodeGenerationBase.initQuery(fr.lorlerex.oceanotron.valueObject.query.QueryVO simpleQuery)'"
							+ " --> " + th, th);
		}
	}

	/**
	 * Performs the core implementation of {@link #initQuery(QueryVO)}
	 * 
	 * @param simpleQuery
	 * @return
	 * @throws Exception
	 */
	protected abstract QueryVO handleInitQuery(QueryVO simpleQuery)
			throws Exception;

	/**
	 * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.HashCodeGeneration#getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO)
	 */
	public DataSetFeatureCollectionMetadataVO getDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO dataSetMetadata)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception {
		try {
			// Same delegation pattern as initQuery: the subclass handler's metadata is returned
			// unchanged.
			return this.handleGetDataSetFeaturesCollectionMetadatas(dataSetMetadata);
		} catch (BusinessTransformationException ex) {
			// Business exceptions keep their type here as in the other wrappers.
			throw ex;
		} catch (Throwable th) {
			// Every other failure becomes unchecked, with the operation name in the message for
			// tracing.
			throw new RuntimeException(
					"Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCode"
							+ "computation.HashCodeGenerationBase.getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)'"
							+ " --> " + th, th);
		}
	}

	/**
	 * Performs the core implementation of
	 * {@link #getDataSetFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO dataSetMetadata)}
	 * 
	 * @param dataSetMetadata
	 * @return
	 * @throws Exception
	 */
	protected abstract DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO dataSetMetadata)
			throws Exception;

	/**
	 * @see fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCodeComputation.HashCodeGeneration#getNextFeatureFromBusinessUnit(java.util.Map,
	 *      fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO)
	 */
	public FeatureResponseVO getNextFeatureFromBusinessUnit(
			Map parameters,
			FeatureResponseVO featureResponse)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception {
		try {
			// Both the parameter map and the response object go to the subclass handler exactly as
			// received.
			return this.handleGetNextFeatureFromBusinessUnit(parameters,
					featureResponse);
		} catch (BusinessTransformationException ex) {
			throw ex;
		} catch (Throwable th) {
			// Wrapped like the other unchecked cases, so the handler's checked exceptions need not
			// be caught by callers.
			throw new RuntimeException(
					"Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCode"
							+ "computation.HashCodeGenerationBase.getNextFeatureFromBusinessUnit(java.util.Map parameters, fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature feature)'"
							+ " --> " + th, th);
		}
	}

	/**
	 * Performs the core implementation of
	 * {@link #getNextFeatureFromBusinessUnit(Map, FeatureResponseVO)}
	 * 
	 * @param parameters
	 * @param featureResponseVO
	 * @return
	 * @throws Exception
	 */
	protected abstract FeatureResponseVO handleGetNextFeatureFromBusinessUnit(
			java.util.Map parameters,
			FeatureResponseVO featureResponseVO) throws Exception;

	public SubsettedFeatureCollectionMetadataVO getSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedMetadata)
			throws BusinessTransformationException, BusinessStorageException,
			Exception, Exception {
		try {
			// Delegates to the subclass handler for subsetted collection metadata.
			return this.handleGetSubsettedFeaturesCollectionMetadatas(subsettedMetadata);
		} catch (BusinessTransformationException ex) {
			throw ex;
		} catch (Throwable th) {
			// Unlike the other three wrappers, this one wraps into a checked Exception, so a
			// caller that only catches RuntimeException will not intercept failures from this
			// operation.
			throw new Exception(
					"Error performing 'fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessHashCode"
							+ "computation.HashCodeGenerationBase.getSubsettedFeaturesCollectionMetadatas(fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO subsettedMetadata)'"
							+ " --> " + th, th);
		}
	}

	/**
	 * Performs the core implementation of
	 * {@link #getSubsettedFeaturesCollectionMetadatas(SubsettedFeatureCollectionMetadataVO)}
	 * 
	 * @param subsettedMetadata
	 * @return
	 * @throws Exception
	 */
	protected abstract SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedMetadata)
			throws Exception;

}
