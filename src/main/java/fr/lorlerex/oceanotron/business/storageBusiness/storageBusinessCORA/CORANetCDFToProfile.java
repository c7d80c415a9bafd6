/*
 * Defines the contract for profile storage sessions: a StorageUnitSession whose configuration is a
 * string map, read through getParameters and replaced through setParameters.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;

import java.util.Map;

public interface CORANetCDFToProfile  extends StorageUnitSession{

    public Map<String, String> getParameters() throws Exception;

    /**
     * 
     * Set Parameters associated with storage unit session.
     */
    public void setParameters(Map<String, String> parameters) throws Exception;

}
