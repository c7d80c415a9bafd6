package fr.lorlerex.oceanotron.valueObject.csml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A phenomenon made of several phenomena, kept by standard name in insertion order.
 */
public class CompositePhenomenon extends Phenomenon {

    private static final long serialVersionUID = 1L;

    private Map<String, Phenomenon> phenomenons = new LinkedHashMap<String, Phenomenon>();

    private int dimension;

    public CompositePhenomenon() {
    }

    /**
     * Holds a copy of the given map (standard name to phenomenon); the dimension is its size.
     */
    public CompositePhenomenon(Map<String, Phenomenon> phenomenons) {
        this(null, null, null, null, phenomenons.size(), phenomenons);
    }

    /**
     * @param phenomenons copied when not null
     */
    public CompositePhenomenon(String shortName, String description, String authority, String standardName,
            Integer dimension, Map<String, Phenomenon> phenomenons) {
        super(shortName, description, authority, standardName);
        this.dimension = dimension;
        if (phenomenons != null) {
            this.phenomenons.putAll(phenomenons);
        }
    }

    /**
     * Adds the phenomenon under its standard name, replacing one of the same name.
     */
    public void addPhenomenon(Phenomenon phenomenon) {
        phenomenons.put(phenomenon.getStandardName(), phenomenon);
    }

    public void addPhenomenons(Map<String, Phenomenon> phenomenons) {
        this.phenomenons.putAll(phenomenons);
    }

    public void setPhenomenons(Map<String, Phenomenon> phenomenons) {
        this.phenomenons = phenomenons;
    }

    /**
     * @return the map of the phenomena itself (not a copy)
     */
    @Override
    public Map<String, Phenomenon> getPhenomenonsAsMap() {
        return phenomenons;
    }

    /**
     * @return the standard names of the phenomena, in map order
     */
    public List<String> getPhenomenonsStandardName() {
        List<String> names = new ArrayList<String>();
        for (Phenomenon phenomenon : phenomenons.values()) {
            names.add(phenomenon.getStandardName());
        }
        return names;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }
}
