package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CoraTools;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.Parameter;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.LonLatPositionImpl;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.CompositePhenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.Operator;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;
import org.joda.time.DateTime;
import org.opengis.geometry.DirectPosition;

import ucar.nc2.Variable;

public class CORANetcdfProfileReader extends CORANetcdfReader {
	
	protected static Log logger = LogFactory
			.getLog(CORANetcdfProfileReader.class);
	
	public CORANetcdfProfileReader(String netcdfFileName,
			CORACacheManager coraCacheManager,
			SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata) {
		super(netcdfFileName, coraCacheManager, subsettedDataSetMetadata);
		
		featureType = FeatureType.PROFILE;
	}
	
	public AbstractFeature getFeature(
			Map<String, Object> dbFeature,
			List<CriteriaSetVO> spatiotemporalCriteria,
			List<String> selectedParametersCriteria,
			Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap,
			boolean isNetcdfNeeded) throws Exception {
		
		String zShortName = dbFeature.get("ZREF") == null ? null : dbFeature.get("ZREF").toString();
		if(zShortName==null){
			logger.debug("zRef null");
			return null;
		}
		// A feature with an empty ZREF is skipped, because no Z variable could be chosen for it.
		if(zShortName.isEmpty()){
			logger.debug("zRef empty");
			return null;
		}
		        
		// Get the profile cinematic variables (t,y,x,z) and create the profile instance:
		AbstractFeature featureVO = getLightFeature(dbFeature);
		
		// If NetCDF data is needed		
		if( isNetcdfNeeded ){
			// This returns null when the Z variable is missing or no level survives the filters,
			// and the metadata updates below are then skipped.
			featureVO = getRecordFeature (featureVO, dbFeature, spatiotemporalCriteria, selectedParametersCriteria, valuesMeasuresCriteriaMap);
		}
		
		Map<String, ParameterRangeVO> oceanicParameterRangesTmp = null;
		
		// The temporary ranges are computed before the criteria check. They reach
		// subsettedDataSetMetadata only if the feature is kept.
		if( featureVO != null ){
			// just before, we save the oceanic parameterRanges of the
			// metadata because we have to calculate a tmp one
			oceanicParameterRangesTmp = CoraTools.getTmpsubsettedDataSetMetadataOceanicRanges(
					featureVO, subsettedDataSetMetadata.getOceanicParameterRanges());
	
			// check valueMeasure criteria under phenomenon criteria
			boolean valueMeasureCriteriaOk = true;
			Map<String, ParameterRangeVO> featureRanges = CoraTools.getTmpsubsettedDataSetMetadataOceanicRanges(featureVO, new HashMap<String, ParameterRangeVO>());
	
			// Each value criterion whose short name is a configured parameter is checked against
			// this feature's range for the matching standard name. Short names that are not
			// configured are ignored. One failing criterion drops the feature, and featureVO stays
			// null for the rest of the loop.
			for (String shortName : valuesMeasuresCriteriaMap.keySet()) {
				
				Parameter param = coraCacheManager.getParametersConfig().getParameterFromShortName(shortName);
				if(param != null){
					//get standard name of current parameter 
					String stdName =coraCacheManager.getParametersConfig().getParameterFromShortName(shortName).getPhenomenon().getStandardName();
					valueMeasureCriteriaOk = CoraTools.isRangeFitsCriteria(shortName, featureRanges.get(stdName), valuesMeasuresCriteriaMap.get(shortName));
					if(!valueMeasureCriteriaOk) {
						featureVO = null;
					}
				}
			}
		}
		
		// update subsettedDataSetMetadata
		if (featureVO != null) {

			// The feature count goes first, then the spatio-temporal ranges, then the oceanic
			// ranges, which are replaced by the temporary map.
			updateSubsettedMetadata(featureVO);
			
			// update spatio-temporal parameterRanges
			subsettedDataSetMetadata = CoraTools.updateSpatioTemporalParameterRanges(featureVO, isNetcdfNeeded, subsettedDataSetMetadata);

			// update oceanic parameterRanges
			subsettedDataSetMetadata.setOceanicParameterRanges(oceanicParameterRangesTmp);
		}
		return featureVO;
	}
	
	/**
	 * Each kept feature adds one to both the total and the page count. The first feature id in the
	 * page is set only once, from the first kept feature, and it must parse as an integer. For
	 * each optional metadata name, the first feature's value wins.
	 */
	private void updateSubsettedMetadata(AbstractFeature feature) throws Exception{
		int currentNbOfFeatures = subsettedDataSetMetadata.getNumberOfFeatures()+1;
		subsettedDataSetMetadata.setNumberOfFeatures(currentNbOfFeatures);
		subsettedDataSetMetadata.setNumberOfFeaturesInPage(currentNbOfFeatures);
		if(subsettedDataSetMetadata.getFirstFeaturetIdInPage()==null) {
			subsettedDataSetMetadata.setFirstFeaturetIdInPage(Integer.valueOf(feature.getId()));
		} 

		Map<String, Object> optionalMetadataMap = subsettedDataSetMetadata.getOptionalMetadataMap();
		for(String name : feature.getOptionalMetadataMap().keySet()){
			if(!optionalMetadataMap.containsKey(name)) optionalMetadataMap.put(name, feature.getOptionalMetadataMap().get(name));
		}
		subsettedDataSetMetadata = CoraTools.updatesubsettedDataSetMetadataPhenomenons(subsettedDataSetMetadata, feature);
	}
	

	
	
	/**
	 * Builds the profile from the database row alone, without reading the netCDF file. The record
	 * map starts empty and is filled by getRecordFeature.
	 */
	protected AbstractFeature getLightFeature(Map<String, Object> dbFeature){
		// Get the profile cinematic variables (t,y,x,z) and create the profile instance:
		
		OceanotronProfileFeatureVO profileFeatureVO = new OceanotronProfileFeatureVO();

		/** Create first the featureVO */
		profileFeatureVO= new OceanotronProfileFeatureVO();
		profileFeatureVO.setId(dbFeature.get("ID").toString());
		

		profileFeatureVO.setPlatformCode(dbFeature.get("PLATFORMCODE").toString());
		
		
		
		//remplis les x, y et le temps:
		DateTime phenomenonTime = new DateTime(dbFeature.get("T"));
		profileFeatureVO.setTime(phenomenonTime);
		profileFeatureVO.setName("");
		profileFeatureVO.setDescription("");
		profileFeatureVO.setValueClass(OceanotronProfileFeatureVO.class);
		// X and Y must already be Double in the row map, or the cast fails.
		LonLatPosition location = new LonLatPositionImpl((Double) dbFeature.get("X"),(Double) dbFeature.get("Y"));
		profileFeatureVO.setLocation((DirectPosition) location);
		DefaultVerticalCRS verticalCRS;
		// A ZREF of "DEPH" selects the depth CRS, and any other value selects pressure.
		if("DEPH".equals(dbFeature.get("ZREF").toString())){
			verticalCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();}
		else{
			verticalCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_PRES();}
		
		profileFeatureVO.setZCoordinateReferenceSystem(verticalCRS);
		
		Map<String, String> optionalMetadata = new HashMap<String, String>();
		// These bounds come from the database row. getRecordFeature writes the same keys again
		// from the levels it keeps.
		optionalMetadata.put("z.valid_min", "0");
		optionalMetadata.put("z.valid_max", dbFeature.get("ZMAX").toString());
		profileFeatureVO.putAllToOptionalMetadataMap(optionalMetadata);
		
		Map<String, RecordVO> featureRecordVOs = new HashMap<String, RecordVO>();
		profileFeatureVO.setRecordVOs(featureRecordVOs);
		
		return profileFeatureVO;
	}
	
	
	/**
	 * @param profileFeatureVO The profile created before by getLightFeature.
	 * 
	 *   */
	@Override
	public AbstractFeature getRecordFeature (AbstractFeature profileFeatureVO,Map<String, Object> dbFeature,List<CriteriaSetVO> spatiotemporalCriteria,	List<String> selectedParametersCriteria, Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap){
		
		Variable var = null;
		
		RecordMetadataVO zRecordMetadata = null;
		RecordVO zRecordVO = new RecordVO();

		//initialisés à NaN pour l'instant
		double zValidMin = Double.NaN;
		double zValidMax = Double.NaN;

		String zShortName = dbFeature.get("ZREF").toString();
		//Get ZREF variable:
		Variable varZ = netcdfFile.findVariable(zShortName);
		Variable varZ_qc = netcdfFile.findVariable(zShortName+"_QC");

		// If a profile declares DEPH but the file has no such variable, PRES and its QC variable
		// are used instead.
		if( (varZ==null) && (zShortName.equals("DEPH")) ){// issue a weird case
			zShortName = "PRES";
			varZ = netcdfFile.findVariable(zShortName);
			varZ_qc = netcdfFile.findVariable(zShortName+"_QC");
		}
		
		// Without a Z variable, no level can be read, so the feature is dropped.
		if(varZ==null){
			logger.error("expected "+zShortName+" Z variable not found in the netCDF file - feature ignored");	
			return null;
		}
		
		//If phenomenons not loaded yet, do it :
		//voir comment le faire seulement s'il y a une requete sur les phenomenons...
		if(!listPhenoInitialized){
			// Loading the variables corresponding to the phenomenons of the selectedParametersCriteria parameter:
			loadPhenomenons(selectedParametersCriteria);
		}else{
			//sinon, on fait une requete sur la valeur de la variable a rechercher dans le netcdf!
			reloadVariables(netcdfFile, zShortName);
		}

		/*
		 * For each parameter from listVarPheno, we create a new
		 * measurement
		 */
		List<Double> valuePheno = new ArrayList<Double>();
		List<Double> valuePheno_qc = new ArrayList<Double>();

		boolean isOkToAdd = false; // indicates if the phenomenons contain a correct value, then it is ok to add this Z value to the featureVO
		
		//On cherche le index (y) du profile dans le fichier:
		String N_prof = dbFeature.get("NUM_PROF_IN_FILE").toString();
		//Attention si NUM_PROF_IN_FILE dépasse la dimension de Z, le tableau n'a pas autant de lignes
		if(Integer.parseInt(N_prof)>varZ.getDimension(0).getLength()){
			logger.debug("NUM_PROF_IN_FILE is greater the Z dimensions: "+Integer.parseInt(N_prof)+">"+varZ.getDimension(0).getLength());
		}
		//num du profile dans le tableau:
		//origin[0] = Index1
		//origin[1] = Index2
		int[] origin2D = new int[2];		
		// NUM_PROF_IN_FILE counts profiles from 1, while the netCDF row index counts from 0. For
		// example, "3" reads row 2. Together with shape {1,1}, each read returns one cell at
		// (profile, level).
		origin2D[0]=Integer.parseInt(N_prof)-1;	//String to int
		int[] shape = new int[2];
		shape[0] = 1;shape[1]=1;
		
		//aka Z values:
        List<MeasureVO> zMeasureVOsList = new ArrayList<MeasureVO>();
        
        
		int phenoCpt=0;
		double value_qc = Double.NaN;							//qc value at the same time those of the parameter
		double z_qc = Double.NaN;
		
		if (logger.isDebugEnabled()) {
			logger.debug("varZ: "+varZ);
			logger.debug("nb levels : "+varZ.getShape()[1]);
		}
		

		//For each level:
		for (int i = 0; i < varZ.getShape()[1]; i++) {
			
			valuePheno = new ArrayList<Double>();		//re-initialisé à chaque tour de boucle, car sinon ecrase celles du tour + on doit connaitre le nombre de variables

			isOkToAdd  =  false;		//re-initialisé à chaque tour
			
			origin2D[1]=i;		//dimension des mesures

			// qc filtering
			boolean qcTestOk;
			// if the QC variable exists in netCDF file
			if (varZ_qc != null) {
				// Without a Z QC variable, every level passes this test.
				z_qc = getnetCDFValue(varZ_qc, origin2D, shape);
				qcTestOk = coraCacheManager.isDISSEMINATED_QCFLAG(z_qc);
			}
			// else if qc variable does not exist we choose to disseminate these measurements
			else {
				qcTestOk = true;
			}
			//get the Z value of this measurement
			Double zValue = getnetCDFValue(varZ, origin2D, shape);

			//filtrer avant de remplir, car c'est le filtrage qui donne le nombre de points, pas après.
			if( qcTestOk && isZValueFilterOk(zValue,spatiotemporalCriteria) ) {

								
				//rechercher ds la configuration
				phenoCpt=0;
				// A phenomenon value is kept only when its QC flag is disseminated. If there is no
				// QC variable, the flag is NaN. A phenomenon that is missing from the file is
				// stored as NaN for both value and flag.
				for(String phenoShortName : listVarPheno.keySet()){
					if(netcdfFile.findVariable(phenoShortName)!=null){
							qcTestOk = false;
							if (listVarPheno_qc.get(phenoShortName) != null) { 
								value_qc = getnetCDFValue(listVarPheno_qc.get(phenoShortName),origin2D,shape);				//valeur du qc du phenomene
								valuePheno_qc.add(phenoCpt,value_qc);
							}
							else {
								valuePheno_qc.add(phenoCpt,Double.NaN);
							}
								qcTestOk = coraCacheManager.isDISSEMINATED_QCFLAG(valuePheno_qc.get(phenoCpt));
							
							if(qcTestOk){
								Double value = getnetCDFValue(listVarPheno.get(phenoShortName),origin2D,shape);			//value of the phenomenon
								valuePheno.add(phenoCpt,value);
								// isOkToAdd becomes true once any phenomenon that passes QC holds a
								// value, and then stays true for this level.
								isOkToAdd = isOkToAdd || !Double.isNaN(value);		//Si une valeur d'un phenomene est dispo, alors on peut ajouter cette mesure de Z. Sinon, NaN ...
							}else{
								valuePheno.add(phenoCpt,Double.NaN);					
							}
					}else{
						logger.warn("Variable "+phenoShortName+" does not exist in netcdf file ("+netcdfFileName+").");
						valuePheno.add(phenoCpt,Double.NaN);
						valuePheno_qc.add(phenoCpt,Double.NaN);
					}
					phenoCpt++;
				}
				
				// if phenomenons correct filter OK
				if ((listVarPheno.size() > 0 && isOkToAdd) || listVarPheno.size()==0) {
					
					zRecordMetadata=null;
					
					//CREATION ET REMPLISSAGE DE "Z" ( valeur, qc Z, record Metadata zrecord autre)
					if (zRecordMetadata == null) {
						((OceanotronProfileFeatureVO) profileFeatureVO).setZValues(zRecordVO);
							zRecordMetadata = new RecordMetadataVO();
							if(varZ_qc != null && varZ_qc.getFullName()!=null){
								List<String> metadataNames = new ArrayList<String>();
								metadataNames.add("z.quality_flag");
								zRecordMetadata.setMetadataNames(metadataNames);
							}
						// The Z variable must carry a "units" attribute.
						zRecordMetadata.setUnitsOfMeasure(varZ.findAttribute("units").getValue(0).toString());
						((OceanotronProfileFeatureVO) profileFeatureVO).getZValues().setRecordMetadataVO(zRecordMetadata);
						zRecordVO.setRecordMetadataVO(zRecordMetadata);
					}

					zValue = getnetCDFValue(varZ,origin2D,shape);
			
					List<Object> zMetadata = new ArrayList<Object>();
		            zMetadata.add(z_qc);
		            zMeasureVOsList.add(new MeasureVO(zValue,zMetadata,zRecordVO));
					
			          //we update the z height minimum and maximum range  values:
		            if (Double.isNaN(zValidMin)){
		            	zValidMin = getMinDouble(zValue, zValidMin);
		            	zValidMax = getMaxDouble(zValue, zValidMax);
		            } else {
			            zValidMin = getMinDouble (zValue, zValidMin);
			            zValidMax = getMaxDouble(zValue, zValidMax);
		            }
		            
		            //update records in profileVO by reading again valuePheno
		            int cpt=0;		            
		            // cpt pairs each value with its phenomenon by walking listVarPheno in the same
		            // order as the loop that filled valuePheno. Records are keyed by standard
		            // name, and the first kept level creates each record.
		            for(String phenoShortName : listVarPheno.keySet()){
		            	
			            Double phenoValue = valuePheno.get(cpt);		            
				        var = listVarPheno.get(phenoShortName);
						if(var!=null){

							RecordVO record = profileFeatureVO.getRecordVOs().get(coraCacheManager.getParametersConfig().getStandardName(phenoShortName));
							if(record!=null){
								//The record already exists, hence we create one more MeasureVo and fill it
								List<Object> phenoMetadata = new ArrayList<Object>();
								phenoMetadata.add(valuePheno_qc.get(cpt));
								record.getMeasureVOs().add(new MeasureVO(phenoValue,phenoMetadata,record));
							}else{
								//Creates the record with its metadata
								record = createRecord(phenoShortName);
								//Adds the record in the feature
								profileFeatureVO.getRecordVOs().put(coraCacheManager.getParametersConfig().getStandardName(phenoShortName), record);
								//creates a first measureVO and adds it in the record previously created -> avoids an useless conditionnal check
								List<MeasureVO> measures = new ArrayList<MeasureVO>();
								List<Object> phenoMetadata = new ArrayList<Object>();
								phenoMetadata.add(valuePheno_qc.get(cpt));
								measures.add(new MeasureVO(phenoValue,phenoMetadata,record));
								record.setMeasureVOs(measures);
						    }
						}
						cpt++;
		            }//end for
		        }//end ifZok
			}
		} // end For
        
		// If no level was kept, the feature is dropped.
		if( zMeasureVOsList.isEmpty() ) {
			return null;
		}
		
		//adds all z values
		zRecordVO.setMeasureVOs(zMeasureVOsList);
		((OceanotronProfileFeatureVO) profileFeatureVO).setZValues(zRecordVO);
		//TODO add records metadata
		profileFeatureVO.setPhenomenon(new CompositePhenomenon(phenomenons));
		
		//set opt metadata 
		Map<String, String> optionalMetadata = new HashMap<String, String>();
		// The list is not empty here, so both bounds come from at least one kept Z value.
		optionalMetadata.put("z.valid_min", String.valueOf(zValidMin));
		optionalMetadata.put("z.valid_max", String.valueOf(zValidMax));
		profileFeatureVO.putAllToOptionalMetadataMap(optionalMetadata);
		
		return profileFeatureVO;
	}
	
	
	/**
	 * Filter a Z value by checking the zValue against Z spatio temporal criteria. Return false if the z Filter is not ok .
	 * @return if false, the Z record should be deleted
	 */
	protected boolean isZValueFilterOk(Double zValue, List<CriteriaSetVO> spatiotemporalCriteria){
		// Returns false for a NaN Z. Every z criterion must hold, and a list with no z criterion
		// accepts the value.
		boolean critOk = true;
		
		if(Double.isNaN(zValue)) return false;
		
		for(CriteriaSetVO crit : spatiotemporalCriteria){
			if( crit.getCriteriaName().equals(CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE)) ){				
				
				if( crit.getOperator().equals(Operator.GREATER) ){ 
					critOk = zValue>(Double)crit.getValue(); 
					
				} else if( crit.getOperator().equals(Operator.GREATER_EQUAL) ){ 
					critOk = zValue>=(Double)crit.getValue();
					
				} else if( crit.getOperator().equals(Operator.LESS) ){ 
					critOk = zValue<(Double)crit.getValue();
					
				} else if( crit.getOperator().equals(Operator.LESS_EQUAL) ){ 
					critOk = zValue<=(Double)crit.getValue();
					
				} else if( crit.getOperator().equals(Operator.EQUAL) ){ 
					// EQUAL compares the doubles exactly, and a null criterion value fails.
					critOk = crit.getValue()!=null && zValue.doubleValue()==(Double)crit.getValue();
				}
				if(!critOk) return false;
			}	
		}
		
		return critOk;
	}	

	
	
	
	
}
