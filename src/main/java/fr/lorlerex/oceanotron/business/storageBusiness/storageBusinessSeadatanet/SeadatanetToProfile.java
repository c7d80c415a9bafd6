package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessSeadatanet;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;

import java.util.Map;

/**
 * Profile session whose parameters, including DATASET_ID, must be set before it is used.
 */
public interface SeadatanetToProfile extends StorageUnitSession {

    /**
     * @param parameters the parameters to set
     * @throws Exception 
     */
    public void setParameters(Map<String, String> parameters)
            throws Exception;
    
}
