/*
 * Reader for point-series ODV collections. It accepts only the POINTSERIES feature type, requires
 * the time variable to exist, and widens the depth range from every sample of each station through
 * zVar. It also adds record metadata for the time coordinate: the unit of tVar and the time
 * quality-flag name.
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

public  class ODVPointSeriesCollectionReader extends ODVCollectionReader
{
    private static Log logger = LogFactory.getLog(ODVPointSeriesCollectionReader.class);
    
    public ODVPointSeriesCollectionReader(String odvCollecFile, String disseminatedQcFlags) throws SeadatanetException
    {
        super(odvCollecFile, disseminatedQcFlags);
    }
    
    @Override
    protected boolean checkDatasetType(FeatureType featureType)
    {
        return featureType == FeatureType.POINTSERIES; 
    }
    


    @Override
    protected void checkReferenceVarWasFound() throws SeadatanetException 
    {
        if (tVar==null)
        {
            throw new SeadatanetException("time var not found");
        }
        
    }
    
    @Override
    protected void updateStationVarRanges(ODVStation station)
    {
        for (int smpl = 0; smpl < station.sampleCount(); smpl++)
        {
            updateDatasetDepthRanges(station.value(zVar, smpl));
        }
    }

    /**
     * Adds or replaces the entry under the t coordinate code, pairing tVar's unit with a single
     * quality-flag name, and returns the same map it was given.
     */
    @Override
    public Map<String, RecordMetadataVO> addCoordinatesRecordMetadata(Map<String, RecordMetadataVO> recordMetadatas)
    {
        logger.debug("add t QC to dataset record metadata: "+getTQCName());
        
        RecordMetadataVO recordMetadata = new RecordMetadataVO(getVarUnit(tVar),
                Arrays.asList(getTQCName()));
        recordMetadatas.put(
                CodeVO.spatioTempCode.t.toString(),
                recordMetadata);
        
        return recordMetadatas;
    }

    /**
     * Joins the t coordinate code and the quality_flag name with a dot.
     */
    public String getTQCName()
    {
        return CodeVO.spatioTempCode.t+"."+CodeVO.recordMetadata.quality_flag.name();
    }
}
