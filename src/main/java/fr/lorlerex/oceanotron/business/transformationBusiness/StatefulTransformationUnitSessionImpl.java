package fr.lorlerex.oceanotron.business.transformationBusiness;

import java.util.Map;

/**
 * Base of the transformation units: keeps the parameters. A unit keeps its state for the query it serves.
 */
public abstract class StatefulTransformationUnitSessionImpl implements StatefulTransformationUnitSession, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> params;

    public void setParameters(Map<String, String> parameters) throws Exception {
        this.params = parameters;
    }

    public Map<String, String> getParameters() {
        return this.params;
    }
}
