/*
 * Defines the contract for trajectory storage sessions: a StorageUnitSession configured through a
 * string map via getParameters and setParameters.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSession;

import java.util.Map;

public interface CORANetCDFToTrajectory extends StorageUnitSession{
    
    public Map<String, String> getParameters() throws Exception;
    public void setParameters(Map<String, String> parameters) throws Exception;
    
}
