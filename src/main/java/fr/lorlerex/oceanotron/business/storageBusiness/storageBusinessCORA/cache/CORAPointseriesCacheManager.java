package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache;

import fr.lorlerex.oceanotron.business.storageBusiness.StorageUnitSessionException;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.CoraTools;
import fr.lorlerex.oceanotron.dataset.types.FeatureType;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ucar.nc2.Variable;

/**
 * Cache of a CORA point series dataset: one table row per time step listed in the *_TS.nc index
 * files. The rows of one platform form a group, whose id is the platform's first row ID; a group
 * gives one point series per Z level of its first data file.
 */
public class CORAPointseriesCacheManager extends CORACacheManager {

  /** A composed feature id is groupID * LEVELS_FACTOR + level index (levels count from 0). */
  private static final int LEVELS_FACTOR = 1000;

  public CORAPointseriesCacheManager(String datasetId, Map<String, String> parameters) throws Exception {
    super(datasetId, parameters, FeatureType.POINTSERIES);
  }

  /**
   * Returns {groupID, level}, e.g. 12003 gives {12, 3}.
   */
  public int[] getDecomposedId(int composedId) {
    return new int[] { composedId / LEVELS_FACTOR, composedId % LEVELS_FACTOR };
  }

  /**
   * Groups the rows that match the query by platform and returns one composed id per group and Z
   * level, in row ID order. A feature id criterion is written group_level.
   */
  @Override
  public List<Integer> getIDListFromQuery(List<String> idCriteria, List<String> selectedParametersCriteria,
      List<CriteriaSetVO> valuesMeasureCriteria, List<CriteriaSetVO> spatiotemporalCriteria) {
    Set<Integer> ids = new HashSet<Integer>(super.getIDListFromQuery(new ArrayList<String>(), selectedParametersCriteria,
        valuesMeasureCriteria, spatiotemporalCriteria));
    Map<Object, Map<String, Object>> groups = new HashMap<Object, Map<String, Object>>();
    Set<Object> served = new HashSet<Object>();
    List<Integer> composedIds = new ArrayList<Integer>();
    String sql = "SELECT " + METADATA_ID + "," + METADATA_PLATFORMCODE + "," + METADATA_FILENAME + "," + METADATA_ZREF
        + " FROM \"" + dataSetName + "\" ORDER BY " + METADATA_ID;
    for (Map<String, Object> row : CoraTools.executeQuery(sql, new ArrayList<Object>(), dbm.getIndexationConnection())) {
      Integer id = (Integer) row.get(METADATA_ID);
      groups.putIfAbsent(row.get(METADATA_PLATFORMCODE), row);
      if (!ids.contains(id) || !served.add(row.get(METADATA_PLATFORMCODE))) {
        continue;
      }
      Map<String, Object> first = groups.get(row.get(METADATA_PLATFORMCODE));
      int group = (Integer) first.get(METADATA_ID);
      Variable varZ = getNetcdfFile((String) first.get(METADATA_FILENAME)).findVariable((String) first.get(METADATA_ZREF));
      for (int level = 0; varZ != null && level < varZ.getShape()[1]; level++) {
        if (idCriteria.isEmpty() || idCriteria.contains(group + "_" + level)) {
          composedIds.add(group * LEVELS_FACTOR + level);
        }
      }
    }
    closeAllNetcdfFile();
    return composedIds;
  }

  /**
   * The statement selects every row of the group's platform, in time order.
   */
  @Override
  public PreparedStatement prepareStatementForQuery() {
    sqlIdQuery = "SELECT * FROM \"" + dataSetName + "\" WHERE " + METADATA_PLATFORMCODE + " = (SELECT "
        + METADATA_PLATFORMCODE + " FROM \"" + dataSetName + "\" WHERE " + METADATA_ID + " = ?) ORDER BY " + METADATA_T;
    try {
      stmt = dbm.getIndexationConnection().prepareStatement(sqlIdQuery);
    } catch (SQLException e) {
      e.printStackTrace();
      throw new StorageUnitSessionException("can not prepare " + sqlIdQuery);
    }
    return stmt;
  }

  @Override
  public void updateBaseMetadata(DataSetFeatureCollectionMetadataVO dataSetMetadata) {
    dataSetMetadata.setFeatureType(FeatureType.POINTSERIES.toString());
    dataSetMetadata.setNumberOfFeatures(getIDListFromQuery(new ArrayList<String>(), new ArrayList<String>(),
        new ArrayList<CriteriaSetVO>(), new ArrayList<CriteriaSetVO>()).size());
    super.updateBaseMetadata(dataSetMetadata);
  }
}
