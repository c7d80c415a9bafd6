package fr.lorlerex.oceanotron.util;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.manager.DataSetManager;
import fr.lorlerex.oceanotron.manager.ManagerException;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class to switch between different variable names representation
 */
public class Transcoder {

	/** Logger. */
	private static Log logger = LogFactory.getLog(Transcoder.class);

	/**
	 * Constructor
	 *
	 */
	private Transcoder() {
	}
	
	/**
	 * Transcode a criteria into variable names, by analyzing the suffix of a criteria. Suffix is found with properties
	 *
	 * @param criteriaName the criteria to transcode in string.
	 * @return the variable name in string.
	 */
	public static String transcodeToVariable(String criteriaName, String flagsProperty, String voFlagsProperty){
		
		// flags and voFlags are parallel lists: flags.get(i) is the variable suffix for
		// voFlags.get(i). Entries past the shorter list are ignored. With a pair
		// "_QC"/"quality_flag", "feature.record.TEMP.quality_flag" gives "feature.record.TEMP_QC",
		// then "TEMP_QC".
		String variableName = criteriaName;
		try {
		List<String> flags = DataSetManager.getInstance().getConfigPropertyAsList(flagsProperty);
		List<String> voFlags = DataSetManager.getInstance().getConfigPropertyAsList(voFlagsProperty);
		// ok, in the long term, a nice algorithm would be really be better
		String flag = null;
		String voFlag = null;
		for (int i=0; i < flags.size(); i++) {
			if(i < voFlags.size() && variableName.endsWith(voFlags.get(i))){
				// A later match replaces the chosen one only when it is longer, so a longer suffix
				// is preferred over a shorter one it ends with.
				if (voFlag==null || voFlags.get(i).length() + 1 > voFlag.length()) {
					flag = flags.get(i);
					voFlag = "."+voFlags.get(i);
				}
			}
		}
		// replace() rewrites every occurrence of ".<voFlag>", not only the trailing one.
		if (voFlag!=null) variableName = variableName.replace(voFlag, flag);
		variableName = variableName.replace(".value", "");
		// Keeps the text after the last dot. With no dot, lastIndexOf gives -1 and the whole
		// string is kept.
		variableName = variableName.substring(variableName.lastIndexOf(".")+1);
		} catch (ManagerException e) {
			// Configuration lookup failures are rethrown unchecked, since this method declares no
			// exceptions.
			throw new StorageUnitSessionException(e);
		}
		
		return variableName;
	}
	
	/**
	 * Transcode a criteria into variable names, by analyzing the suffix of a criteria. Suffix is found in the given map
	 *
	 * @param criteriaName the criteria to transcode in string.
	 * @return the variable name in string.
	 */
	public static String transcodeToVariable(String criteriaName, Map<CodeVO.recordMetadata, String> recordsMetadataMap){
			
			// Same algorithm as the property-based version. The enum constant names are the
			// criteria suffixes and the map values are the variable suffixes. HashMap key order
			// decides between equally long matches.
			String variableName = criteriaName;
			// ok, in the long term, a nice algorithm would be really be better
			String flag = null;
			String voFlag = null;
			for (CodeVO.recordMetadata voRMFlag : recordsMetadataMap.keySet()) {
				if(variableName.endsWith(voRMFlag.name())){
					if (voFlag==null || voRMFlag.name().length() + 1 > voFlag.length()) {
						flag = recordsMetadataMap.get(voRMFlag);
						voFlag = "."+voRMFlag.name();
					}
				}
			}
			if (voFlag!=null) variableName = variableName.replace(voFlag, flag);
			variableName = variableName.replace(".value", "");
			variableName = variableName.substring(variableName.lastIndexOf(".")+1);
			return variableName;
		}
	
	/**
	 * Transcode a variable name into criteriaName names, by analyzing the suffix of a criteria. Suffix is found with properties
	 *
	 * @param variableName the variable name in  string.
	 * @return the criteriaName in string.
	 */
	public static String transcodeSuffixeToCriteria(String variableName, String flagsProperty, String voFlagsProperty){
		// Reverse direction: for "TEMP_QC" and the pair "_QC"/"quality_flag", this gives
		// "TEMP.quality_flag". No "feature.record." prefix or ".value" is added. With no match,
		// the name is returned unchanged.
		String criteriaName = new String(variableName);
		try {
			List<String> flags = DataSetManager.getInstance().getConfigPropertyAsList(flagsProperty);
			List<String> voFlags = DataSetManager.getInstance().getConfigPropertyAsList(voFlagsProperty);
			// ok, in the long term, a nice algorithm would be really be better
			String flag = null;
			String voFlag = null;
			for (int i=0; i < flags.size(); i++) {
				if(i < voFlags.size() && variableName.endsWith(flags.get(i))){
					if (flag==null  || flags.get(i).length() > flag.length()) {
						flag = flags.get(i);
						voFlag = "."+voFlags.get(i);
					}
				}
			}
			if (flag!=null) {
				// Every occurrence of the flag in the name is replaced, not only the suffix.
				criteriaName = variableName.replace(flag, voFlag);
			}
		} catch (ManagerException e) {
			throw new StorageUnitSessionException(e);
		}
		return criteriaName;
	}
	
	/**
	 * Transcode a variable name into criteriaName names, by analyzing the suffix of a criteria. Suffix is found in the given map
	 *
	 * @param variableName the variable name in  string.
	 * @return the criteriaName in string.
	 */
	public static String transcodeSuffixeToCriteria(String variableName, Map<CodeVO.recordMetadata, String> recordsMetadataMap){
		// Same as the property-based version, with map values as variable suffixes and enum
		// constant names as criteria suffixes.
		String criteriaName = new String(variableName);		
				// ok, in the long term, a nice algorithm would be really be better
				String flag = null;
				String voFlag = null;
				for (CodeVO.recordMetadata voRMFlag : recordsMetadataMap.keySet()) {
					if(variableName.endsWith(recordsMetadataMap.get(voRMFlag))){
						if (flag==null  || recordsMetadataMap.get(voRMFlag).length() > flag.length()) {
							flag = recordsMetadataMap.get(voRMFlag);
							voFlag = "."+voRMFlag.name();
						}
					}
				}
				if (flag!=null) {
					criteriaName = variableName.replace(flag, voFlag);
				}
		return criteriaName;
	}
}
