/*
 * Base reader for one NetCDF file. The constructor opens the file, loadPhenomenons resolves the
 * selected parameters into data and _QC Variables with their Phenomenon descriptions, and
 * subclasses build features from them through getRecordFeature, reading single values with
 * getnetCDFValue. The data and QC maps share the parameter short name as key, while phenomenons is
 * keyed by standard name. reloadVariables rebinds the cached Variables to another opened file by
 * name. The file stays open until close is called.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CoraTools;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public abstract class CORANetcdfReader {

	protected static Log logger = LogFactory.getLog(CORANetcdfReader.class);

	protected FeatureType featureType;
	
	protected CORACacheManager coraCacheManager;

	protected String netcdfFileName;
	protected NetcdfFile netcdfFile;
	protected boolean listPhenoInitialized = false;
	/**
	 * Data variables keyed by parameter short name. listVarPheno_qc uses the same short name as
	 * key, not the name ending in _QC, so createRecord and reloadVariables can pair the two maps.
	 */
	protected Map<String, Variable> listVarPheno;
	protected Map<String, Variable> listVarPheno_qc;
	protected Map<String, Phenomenon> phenomenons;
	protected SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata;

	/**
	 * Opens the file at once, so every reader holds an open NetcdfFile from creation. An
	 * IOException is logged and rethrown as StorageUnitSessionException, and no reader is built.
	 */
	public CORANetcdfReader(String netcdfFileName,
			CORACacheManager coraCacheManager,
			SubsettedFeatureCollectionMetadataVO subsettedDataSetMetadata) {
		super();
		this.netcdfFileName = netcdfFileName;
		this.coraCacheManager = coraCacheManager;
		this.subsettedDataSetMetadata = subsettedDataSetMetadata;
		listPhenoInitialized = false;
		listVarPheno = new HashMap<String, Variable>();
		listVarPheno_qc = new HashMap<String, Variable>();
		phenomenons = new HashMap<String, Phenomenon>(); 
		try {
			netcdfFile = NetcdfFile.open(netcdfFileName);
		} catch (IOException e) {
			logger.error("error opening file " + netcdfFileName);
			throw new StorageUnitSessionException("error opening file "
					+ netcdfFileName);
		}
	}

	public Map<String, Phenomenon> getPhenomenons() {
		return phenomenons;
	}

	public abstract AbstractFeature getRecordFeature(
			AbstractFeature profileFeatureVO, Map<String, Object> dbFeature,
			List<CriteriaSetVO> spatiotemporalCriteria,
			List<String> selectedParametersCriteria,
			Map<String, List<CriteriaSetVO>> valuesMeasuresCriteriaMap);

	public void close() {
		try {
			netcdfFile.close();
		} catch (IOException e) {
			logger.error("error closing file " + netcdfFileName);
		}
	}

	public Map<String, Variable> getlistVarPheno() {
		return listVarPheno;
	}

	/**
	 * The guard checks the contents of listVarPheno, so a call that found no variable leaves it
	 * empty and a later call scans again. Each phenomenon parameter adds its variable, its
	 * Phenomenon from the cache's parameters configuration, and its _QC companion when one exists.
	 * A missing variable is logged and skipped.
	 */
	public void loadPhenomenons(List<String> selectedParametersCriteria) {
		if (!listVarPheno.isEmpty()) {
			return;
		}
		for (String selectParameterName : selectedParametersCriteria) {
			String shortName = CodeVO.getCriteriaShortName(selectParameterName);

			if (CoraTools.isPhenomenon(selectParameterName)) {
				 Variable var = netcdfFile.findVariable(shortName);
				if (var == null) {
					logger.error("variable " + shortName
							+ " not found in file  " + netcdfFileName);
				} else {
					listVarPheno.put(shortName, var);
					Phenomenon pheno = 
							coraCacheManager.getParametersConfig().getParameterFromShortName(shortName).getPhenomenon();
					phenomenons.put(pheno.getStandardName(),pheno);
				}
				var = netcdfFile.findVariable(shortName
						+ "_QC");
				if (var == null) {
					logger.error("variable " + shortName
							+ " not found in file  " + netcdfFileName);
				} else {
					listVarPheno_qc.put(shortName, var);
				}
			} else if (CodeVO.isRecordQC(selectParameterName)) {
				// A record-QC parameter whose short name a phenomenon parameter already loaded is
				// skipped. Otherwise it adds the same entries, and a missing _QC variable is left
				// out without logging.
				if (listVarPheno.containsKey(shortName)) {
					continue;
				}
				Variable var = netcdfFile.findVariable(shortName);
				if (var == null) {
					logger.error("variable " + shortName
							+ " not found in file  " + netcdfFileName);
				} else {
					listVarPheno.put(shortName, var);
					Phenomenon pheno = 
							coraCacheManager.getParametersConfig().getParameterFromShortName(shortName).getPhenomenon();
					phenomenons.put(pheno.getStandardName(),pheno);
				}
				var = netcdfFile.findVariable(shortName + "_QC");
				if (var != null) {
					listVarPheno_qc.put(shortName, var);
				}
			}
			listPhenoInitialized = true;
		}
		listPhenoInitialized = true;
	}

	/**
	 * Takes the smaller value but ignores a NaN second argument, so a running minimum survives
	 * missing data: getMinDouble(5, NaN) gives 5, and getMinDouble(5, 3) gives 3.
	 */
	protected double getMinDouble(double dA, double dB) {
		if (Double.isNaN(dB)) {
			return dA;
		} else if (dA < dB) {
			return dA;
		} else {
			return dB;
		}
	}

	/**
	 * Mirror of getMinDouble: a NaN second argument returns the first, so getMaxDouble(5, NaN)
	 * gives 5 and getMaxDouble(5, 8) gives 8.
	 */
	protected double getMaxDouble(double dA, double dB) {

		if (Double.isNaN(dB)) {
			return dA;
		} else if (dA > dB) {
			return dA;
		} else {
			return dB;
		}
	}

	/**
	 * Builds an empty record for one parameter. A quality_flag metadata name, built from the short
	 * name and CodeVO.recordMetadata.quality_flag, is declared only when loadPhenomenons mapped a
	 * _QC variable for it. Units come from the parameters configuration.
	 */
	public RecordVO createRecord(String shortName) {

		RecordVO record = new RecordVO();
		RecordMetadataVO recordMetadataVO = new RecordMetadataVO();

		List<String> metadataNames = new ArrayList<String>();
		Variable associatedQc = listVarPheno_qc.get(shortName);
		if (associatedQc != null) {
			metadataNames.add(shortName + "."
					+ CodeVO.recordMetadata.quality_flag);
		}
		recordMetadataVO.setMetadataNames(metadataNames);
		recordMetadataVO.setUnitsOfMeasure(coraCacheManager.getParametersConfig()
				.getParameterFromShortName(shortName).getUnit());
		record.setRecordMetadataVO(recordMetadataVO);
		return record;
	}

	/**
	 * Fill values are detected by comparing the string form of the read array with the attribute's
	 * string, and become NaN; without a _FillValue attribute no value is a fill value. Any exception
	 * is rethrown as StorageUnitSessionException. The debug output assumes two-element origin and shape
	 * arrays.
	 */
	protected double getnetCDFValue(Variable var, int[] origin2D, int[] shapeZ) throws StorageUnitSessionException {

		double value;
		try {
			Attribute fillValue = var.findAttribute("_FillValue");
			if (fillValue != null && var.read(origin2D, shapeZ).toString().trim()
					.equals(fillValue.getValue(0).toString().trim())) {
				value = Double.NaN;
			} else {
				// This branch is also taken when there is no _FillValue attribute. The origin and
				// shape must select a single element so that the array text parses as one double;
				// otherwise parsing fails into the catch below.
				value = Double.parseDouble(var.read(origin2D, shapeZ)
						.toString());
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			logger.error("error while reading data for variable "
					+ var.getFullName() + " in file " + netcdfFileName);
			if (logger.isDebugEnabled()) {
				logger.debug(var);
				logger.debug("origin: [" + origin2D[0] + ":" + origin2D[1] + "]");
				logger.debug("shape: [" + shapeZ[0] + ":" + shapeZ[1] + "]");
			}
			throw new StorageUnitSessionException(
					"error while reading data for variable " + var.getFullName());
		}
		return value;
	}

	/**
	 * Points the cached Variables at another opened file and keeps the same keys. Data variables
	 * are found by short name, and for the z key a missing name falls back to zShortName. A key
	 * with no match keeps its old Variable.
	 */
	protected void reloadVariables(NetcdfFile netcdfFile, String zShortName) {
		for(String shortName : listVarPheno.keySet()) {
			Variable var = null;
			var = netcdfFile.findVariable(shortName);
			if (var != null) {
				listVarPheno.put(shortName, var);
			} else {
				if (shortName.equals(CodeVO.spatioTempCode.z.name())) {
					var = netcdfFile.findVariable(zShortName);
					if (var != null) {
						listVarPheno.put(shortName, var);
					}
				}
			}
		}
		for(String shortName : listVarPheno_qc.keySet()) {
			Variable var = null;
			// QC variables are looked up by the full name of the Variable already cached. For z,
			// zShortName plus _QC is the fallback.
			var = netcdfFile.findVariable(listVarPheno_qc.get(shortName).getFullName());
			if (var != null) {
				listVarPheno_qc.put(shortName, var);
			} else {
				if (shortName.equals(CodeVO.spatioTempCode.z.name())) {
					var = netcdfFile.findVariable(zShortName + "_QC");
					if (var != null) {
						listVarPheno_qc.put(shortName, var);
					}
				}
			}
		}		
	}

	public String getNetcdfFileName() {
		return netcdfFileName;
	}

}
