/*
 * Reader for trajectory NetCDF files: construction opens the file through the base class and then
 * tags the reader with FeatureType.TRAJECTORY.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CORANetcdfTrajectoryReader extends CORANetcdfReader {

	/**
	 * Hides the base class logger, so inherited methods keep logging under CORANetcdfReader.
	 */
	protected static Log logger = LogFactory.getLog(CORANetcdfTrajectoryReader.class);

	
	public CORANetcdfTrajectoryReader(
			String netcdfFileName,
			CORACacheManager coraCacheManager, 
			SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata){
		
		super(netcdfFileName, coraCacheManager, subsettedDataSetMetadata);
		// Set after super returns, so the type is in place only once the file has opened
		// successfully.
		featureType = FeatureType.TRAJECTORY;
		
	}


	@Override
	public AbstractFeature getRecordFeature(AbstractFeature profileFeatureVO,
			Map<String, Object> dbFeature,
			List<CriteriaSetVO> spatiotemporalCriteria,
			List<String> selectedParametersCriteria,
			Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap) {
		return null;
	}
}
