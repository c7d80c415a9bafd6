/*
 * Carries a client query between layers as four mutable lists: feature ids, selected parameter
 * names, spatio-temporal criteria and value criteria. The no-argument constructor delegates to the
 * full one, so every field starts as its own modifiable ArrayList. Getters hand out the live
 * lists, so adding a criterion to a returned list changes the query itself. Setters and the full
 * constructor store whatever they are given, null included.
 */
package fr.lorlerex.oceanotron.valueObject.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A client query: feature ids, selected parameters (criteria names) and the spatio-temporal and
 * value criteria. The lists given are kept as they are (no copies): units change them in place.
 */
public class QueryVO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> idCriteria;
    private List<String> selectedParametersCriteria;
    /**
     * Kept apart from the value criteria; tests put criteria such as feature.t >= an instant in
     * milliseconds, or feature.record.z.value <= 60.0, here.
     */
    private List<CriteriaSetVO> spatiotemporalCriteria;
    private List<CriteriaSetVO> valuesMeasuresCriteria;

    /** An empty query: four empty lists. */
    public QueryVO() {
        // These are growable lists rather than Collections.emptyList(), because callers add and
        // remove elements in place, and an immutable list would throw on the first add.
        this(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<CriteriaSetVO>(),
                new ArrayList<CriteriaSetVO>());
    }

    public QueryVO(List<String> idCriteria, List<String> selectedParametersCriteria,
            List<CriteriaSetVO> spatiotemporalCriteria, List<CriteriaSetVO> valuesMeasuresCriteria) {
        this.idCriteria = idCriteria;
        this.selectedParametersCriteria = selectedParametersCriteria;
        this.spatiotemporalCriteria = spatiotemporalCriteria;
        this.valuesMeasuresCriteria = valuesMeasuresCriteria;
    }

    public List<String> getIdCriteria() {
        return idCriteria;
    }

    public void setIdCriteria(List<String> idCriteria) {
        this.idCriteria = idCriteria;
    }

    public List<String> getSelectedParametersCriteria() {
        return selectedParametersCriteria;
    }

    public void setSelectedParametersCriteria(List<String> selectedParametersCriteria) {
        this.selectedParametersCriteria = selectedParametersCriteria;
    }

    public List<CriteriaSetVO> getSpatiotemporalCriteria() {
        return spatiotemporalCriteria;
    }

    public void setSpatiotemporalCriteria(List<CriteriaSetVO> spatiotemporalCriteria) {
        this.spatiotemporalCriteria = spatiotemporalCriteria;
    }

    public List<CriteriaSetVO> getValuesMeasuresCriteria() {
        return valuesMeasuresCriteria;
    }

    public void setValuesMeasuresCriteria(List<CriteriaSetVO> valuesMeasuresCriteria) {
        this.valuesMeasuresCriteria = valuesMeasuresCriteria;
    }
}
