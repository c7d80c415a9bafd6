package fr.lorlerex.oceanotron.util;

import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests longitudes against the longitude criteria of a list of spatio-temporal criteria.
 */
public class SpatioTemporalCriteriaParser {

    private final List<CriteriaSetVO> longitudeCriteria = new ArrayList<CriteriaSetVO>();

    /** Keeps the longitude criteria of the list; the other criteria are not tested here. */
    public SpatioTemporalCriteriaParser(List<CriteriaSetVO> spatiotemporalCriteria) {
        for (CriteriaSetVO criteria : spatiotemporalCriteria) {
            if (CodeVO.isLongitudeCriteriaName(criteria.getCriteriaName())) {
                longitudeCriteria.add(criteria);
            }
        }
    }

    /**
     * True when the longitude passes every longitude criterion (always, with none). Longitude and
     * bounds are compared in -180..180. A lower bound (&gt;, &gt;=) above an upper bound (&lt;, &lt;=) asks
     * for a box across the antimeridian: x &gt;= 170 and x &lt;= -170 (or 190) keeps 175 and -175,
     * so there the longitude passes when it satisfies either side.
     */
    public boolean evaluate(Double longitude) {
        Double lon = LonLatPositionConverter.convertTo180(longitude);
        boolean lower = true, upper = true, others = true;
        double maxLower = Double.NEGATIVE_INFINITY, minUpper = Double.POSITIVE_INFINITY;
        for (CriteriaSetVO criteria : longitudeCriteria) {
            Double bound = LonLatPositionConverter.convertTo180(Comparator.toDouble(criteria.getValue()));
            if (bound == null) {
                return false;
            }
            boolean passes = CriteriaParser.evaluate(lon, criteria.getOperator(), bound);
            switch (criteria.getOperator()) {
                case GREATER:
                case GREATER_EQUAL:
                    lower &= passes;
                    maxLower = Math.max(maxLower, bound);
                    break;
                case LESS:
                case LESS_EQUAL:
                    upper &= passes;
                    minUpper = Math.min(minUpper, bound);
                    break;
                default:
                    others &= passes;
            }
        }
        return others && (maxLower > minUpper ? lower || upper : lower && upper);
    }
}
