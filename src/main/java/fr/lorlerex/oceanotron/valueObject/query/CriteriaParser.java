package fr.lorlerex.oceanotron.valueObject.query;

import fr.lorlerex.oceanotron.util.CollectionUtil;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.utils.CodeVO;

import java.util.Collection;
import java.util.List;

/**
 * Evaluates query criteria on values.
 */
public class CriteriaParser {

    private CriteriaParser() {
    }

    /**
     * Tests "value operator criteriaValue". Numbers of any type, numeric text, Joda instants and
     * java.util.Date (as epoch milliseconds) compare by value, so 100d equals "100.0" and a
     * DateTime compares with its milliseconds; anything else compares as text. A null or NaN
     * value or criterion value never matches, whatever the operator.
     */
    public static boolean evaluate(Object value, Operator operator, Object criteriaValue) {
        if (isNaN(value) || isNaN(criteriaValue)) {
            return false;
        }
        int comparison = Comparator.compare(value, criteriaValue);
        switch (operator) {
            case EQUAL:
                return comparison == 0;
            case NOT_EQUAL:
                return comparison != 0;
            case GREATER:
                return comparison > 0;
            case GREATER_EQUAL:
                return comparison >= 0;
            case LESS:
                return comparison < 0;
            default:
                return comparison <= 0;
        }
    }

    /**
     * Applies every criterion named criteriaName to the measure; all must pass (true when none is
     * named so). A record metadata criterion (feature.record.z.quality_flag) tests the measure's
     * metadata of that name (z.quality_flag); any other criterion tests the measure's value.
     */
    public static boolean evaluate(MeasureVO measure, List<CriteriaSetVO> criterias, String criteriaName) {
        boolean metadata = CodeVO.isRecordType(criteriaName) && !CodeVO.isRecordValueType(criteriaName);
        for (CriteriaSetVO criteria : criterias) {
            if (criteria.getCriteriaName().equals(criteriaName) && !evaluate(
                    metadata ? measure.getMetadata(CodeVO.getMetadataShortNameAndFlag(criteriaName)) : measure.getValue(),
                    criteria.getOperator(), criteria.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests a list criterion (feature.phenomenon_list) whose value holds names joined by ";": true
     * when the values contain at least one of the names, or none of them for NOT_EQUAL.
     */
    public static boolean multiEvaluateContains(Collection<String> values, CriteriaSetVO criteria) {
        boolean found = false;
        for (String name : CollectionUtil.stringToList(String.valueOf(criteria.getValue()), "\\s*;\\s*")) {
            found |= values.contains(name);
        }
        return criteria.getOperator() == Operator.NOT_EQUAL ? !found : found;
    }

    private static boolean isNaN(Object value) {
        Double number = Comparator.toDouble(value);
        return value == null || number != null && number.isNaN();
    }
}
