/*
 * Serves CORA profiles one database row per call. getNext looks the feature id up with the
 * session's prepared statement, copies the row into a column-name map, and passes it with the
 * query criteria to a profile reader. That reader builds the feature or returns null. Unlike the
 * point-series session, only one reader is kept in coraReader; it is closed and replaced whenever
 * the requested file changes. reload registers the profile cache manager that new readers take
 * from myCacheRack.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA;

import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORACacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache.CORAProfileCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers.CORANetcdfProfileReader;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.readers.CORANetcdfReader;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CORANetCDFToProfileSession extends CORANetCDFSession implements CORANetCDFToProfile {

    private static final long serialVersionUID = 1L;

    private Log logger = LogFactory.getLog(CORANetCDFToProfileSession.class);

    /**
     * Criteria names of x, y, z and t as resolved for the PROFILE feature type.
     */
    public static final String X_NAME = CodeVO.spatioTempCode.x.getCriteriaName(FeatureType.PROFILE);
    public static final String Y_NAME = CodeVO.spatioTempCode.y.getCriteriaName(FeatureType.PROFILE);
    public static final String Z_NAME = CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE);
    public static final String T_NAME = CodeVO.spatioTempCode.t.getCriteriaName(FeatureType.PROFILE);

    /**
     * The put comes after init, so a failing init is only logged and leaves any earlier rack entry
     * in place.
     */
    public void reload(boolean firstLaunch) {
        logger.debug("reload CORA Profiles");
        try {
            CORACacheManager myCacheManager = new CORAProfileCacheManager(getParameter("DATASET_ID").toString(),
                    getParameters());
            myCacheManager.init(firstLaunch);
            // put it on myCacheRack
            myCacheRack.put(getParameter("DATASET_ID"), myCacheManager);
        } catch (Exception e) {
            logger.error("error on loading CORA dataset " + getParameter("DATASET_ID").toString());
            e.printStackTrace();
        }
    }

    @Override
    public void computeIfIsNetcdfNeeded(CORACacheManager storageUnit) {
        // Value criteria alone force NetCDF, so the early return skips the per-parameter checks.
        isNetcdfNeeded = false;
        if (!valuesMeasuresCriteria.isEmpty()) {
            isNetcdfNeeded = true;
            return;
        }
        
        for (String criteriaName : selectedParametersCriteria) {
            if (!storageUnit.getColumnsMap().containsKey(criteriaName)) {
                isNetcdfNeeded = true;
            }
            // Selecting the profile Z criterion forces NetCDF even when a Z column exists in the
            // columns map.
            if (criteriaName.equals(CodeVO.spatioTempCode.z.getCriteriaName(FeatureType.PROFILE))) {
                isNetcdfNeeded = true;
            }
        }
    }

    @Override
    protected CORANetcdfReader getCoraReader(String netcdfFilename) {
        // ***********************************
        // case : current reader bound to another file
        // ***********************************
        if (coraReader != null && !netcdfFilename.endsWith(coraReader.getNetcdfFileName())) {
            // feature may belong to an other netcdf file
            coraReader.close();
            coraReader = null;
        }

        // ***********************************
        // case : new reader creation
        // ***********************************
        if (coraReader == null || !netcdfFilename.endsWith(coraReader.getNetcdfFileName())) {
            coraReader = new CORANetcdfProfileReader(netcdfFilename, myCacheRack.get(getParameter("DATASET_ID")),
                    subsettedDataSetMetadata);
        }

        return coraReader;
    }

    @Override
    protected FeatureType getFeatureType() {
        return FeatureType.PROFILE;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, String> parameters) throws Exception {
        this.parameters = parameters;
    }

    @Override
    public FeatureResponseVO getNext(FeatureResponseVO featureResponse, int featureID) throws Exception {

        AbstractFeature featureTmp = null;
        if (featureResponse == null) {
            featureResponse = new FeatureResponseVO();
        }

        Map<String, Object> dbFeature = new HashMap<>();
        try {
        	stmt.setInt(1, featureID);            
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read; an id with no row raises SQLException, which is printed
            // and rethrown.
            if (!rs.next())
                throw new SQLException("no row for feature id " + featureID);

            int columnCount = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                String name = rs.getMetaData().getColumnName(i);
                dbFeature.put(name, rs.getObject(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

        String netcdfFilename = ((String) dbFeature.get("FILENAME"));

        coraReader = getCoraReader(netcdfFilename);
        // The reader applies the spatio-temporal, parameter and value criteria and returns null
        // when the row does not fit.
        featureTmp = ((CORANetcdfProfileReader) coraReader).getFeature(dbFeature, spatiotemporalCriteria, selectedParametersCriteria,
                valuesMeasuresCriteriaMap, isNetcdfNeeded);

        if (featureTmp == null)
            featureResponse.setStatus(Status.WAITING);
        else
            featureResponse.setStatus(Status.OK);
        // On WAITING the feature is set to null, which also clears any feature left in a reused
        // response.
        featureResponse.setFeature(featureTmp);

        return featureResponse;
    }
}
