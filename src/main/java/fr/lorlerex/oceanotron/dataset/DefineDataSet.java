package fr.lorlerex.oceanotron.dataset;

import java.util.List;
import java.util.Map;

import fr.lorlerex.oceanotron.dataset.types.DataSetType;

/**
 * A dataset of the configuration: its storage unit's bean and parameters, and for a TRANSFORMED dataset the ordered
 * transformation units it uses.
 */
public class DefineDataSet {

    /** A reference to a transformation unit definition, by its id. */
    public static class UseTransformationUnit {

        private final String ref;

        public UseTransformationUnit(String ref) {
            this.ref = ref;
        }

        public String getRef() {
            return ref;
        }
    }

    private final String id;
    private final DataSetType type;
    private final String bean;
    private final Map<String, String> parameters;
    private final List<UseTransformationUnit> useTransformationUnits;

    public DefineDataSet(String id, DataSetType type, String bean, Map<String, String> parameters,
            List<UseTransformationUnit> useTransformationUnits) {
        this.id = id;
        this.type = type;
        this.bean = bean;
        this.parameters = parameters;
        this.useTransformationUnits = useTransformationUnits;
    }

    public String getId() {
        return id;
    }

    public DataSetType getType() {
        return type;
    }

    public String getBean() {
        return bean;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public int getUseTransformationUnitCount() {
        return useTransformationUnits.size();
    }

    public UseTransformationUnit getUseTransformationUnit(int index) {
        return useTransformationUnits.get(index);
    }
}
