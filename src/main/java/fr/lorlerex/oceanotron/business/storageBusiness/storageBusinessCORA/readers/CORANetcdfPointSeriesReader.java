package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reader for point-series features; it keeps one VarCache per variable name so that a file
 * variable is looked up once per reader.
 */
public class CORANetcdfPointSeriesReader extends CORANetcdfReader {

	protected static Log logger = LogFactory.getLog(CORANetcdfPointSeriesReader.class);
	
	private HashMap<String,VarCache> phenoVars;
	
	public CORANetcdfPointSeriesReader(String netcdfFileName,
			CORACacheManager coraCacheManager,
			SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata) {
		
		super(netcdfFileName, coraCacheManager, subsettedDataSetMetadata);

		featureType = FeatureType.POINTSERIES;
		
		phenoVars = new HashMap<String,VarCache>();
	}


	@Override
	public AbstractFeature getRecordFeature(
			AbstractFeature pointseriesFeatureVO,
			Map<String, Object> dbFeature,
			List<CriteriaSetVO> spatiotemporalCriteria,
			List<String> selectedParametersCriteria,
			Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap) {
		
		// Records are not read for point series, so the feature is returned exactly as it was
		// given.
		return pointseriesFeatureVO;
	}
	
	/**
	 * Get data at specified time step and depth for specified variable name
	 * @param varName
	 * @param numProf
	 * @param level
	 * @return The measure and its quality flag
	 */
	public double[] getData(String varName, int numProf, int level) {
		// Get variable if already known
		VarCache cache;
		// The first call for a variable name creates its cache, and later calls on this reader
		// reuse it.
		if (phenoVars.containsKey(varName)) {
			cache = phenoVars.get(varName);
		} else {
			// variable unknown: search it in the netcdf file and add to the list
			cache = new VarCache(netcdfFile, varName);
			phenoVars.put(varName, cache);
		}
		
		// result[0] is the measure and result[1] its QC flag. Both stay NaN unless the QC flag is
		// a disseminated one, so an undisseminated measure comes back as {NaN, NaN}.
		double [] result = new double[2];
		// default: no value, no QC flag
		result[0] = Double.NaN;
		result[1] = Double.NaN;
		double dval = cache.getData(numProf, level);
		double dqc = cache.getQC(numProf,level);
		/* Add it only if disseminated */
		if (coraCacheManager.isDISSEMINATED_QCFLAG(dqc)) {
			result[0] = dval;
			result[1] = dqc;
		}
		return result;
	}
}
