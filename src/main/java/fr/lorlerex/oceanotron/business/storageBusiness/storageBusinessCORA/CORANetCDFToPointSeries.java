package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;

import java.util.Map;

/**
 * Point series session contract. Its parameter map carries the DATASET_ID read by the session.
 */
public interface CORANetCDFToPointSeries extends StorageUnitSession {

    public Map<String, String> getParameters() throws Exception;

    public void setParameters(Map<String, String> parameters) throws Exception;

}
