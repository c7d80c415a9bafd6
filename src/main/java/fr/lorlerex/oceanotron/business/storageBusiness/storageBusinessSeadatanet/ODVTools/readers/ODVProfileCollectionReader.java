/*
 * Reader for profile ODV collections. It accepts only the PROFILE feature type, requires the depth
 * variable to exist, and widens the depth range from every sample of each station. It also adds
 * record metadata for the z coordinate: the unit of zVar and the z quality-flag name.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.ODVTools.readers;

import de.selnerix.odv.ODVStation;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet.SeadatanetException;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class ODVProfileCollectionReader extends ODVCollectionReader
{
    private static Log logger = LogFactory.getLog(ODVProfileCollectionReader.class);

    public ODVProfileCollectionReader(String odvCollecFile, String disseminatedQcFlags) throws SeadatanetException
    {
        super(odvCollecFile, disseminatedQcFlags);
    }

    @Override
    protected boolean checkDatasetType(FeatureType featureType)
    {
        return featureType == FeatureType.PROFILE; 
    }

    @Override
    protected void checkReferenceVarWasFound() throws SeadatanetException 
    {
        if (zVar==null)
        {
            throw new SeadatanetException("z var not found");
        }
    }

    /**
     * Feeds each sample's depth into updateDatasetDepthRanges, which turns missing values into NaN
     * and clamps negative depths to zero.
     */
    @Override
    protected void updateStationVarRanges(ODVStation station)
    {
        for (int smpl = 0; smpl < station.sampleCount(); smpl++)
        {
            updateDatasetDepthRanges(station.value(zVar, smpl));
        }
    }

    /**
     * Adds or replaces the entry under the z coordinate code, pairing zVar's unit with a single
     * quality-flag name, and returns the same map it was given.
     */
    @Override
    public Map<String, RecordMetadataVO> addCoordinatesRecordMetadata(Map<String, RecordMetadataVO> recordMetadatas)
    {
        logger.debug("add z QC to dataset record metadata: "+getZQCName());
        RecordMetadataVO recordMetadata = new RecordMetadataVO(getVarUnit(zVar),
                Arrays.asList(getZQCName()));
        recordMetadatas.put(
                CodeVO.spatioTempCode.z.toString(),
                recordMetadata);
        return recordMetadatas;
    }

    public String getZQCName()
    {
        return CodeVO.spatioTempCode.z+"."+CodeVO.recordMetadata.quality_flag.name();
    }
    
}
