package fr.lorlerex.oceanotron.valueObject.utils;

import fr.lorlerex.oceanotron.dataset.types.FeatureType;

import java.util.Locale;

/**
 * Codes of the value objects and the criteria names built on them. A criteria name is a dotted
 * path: "feature.&lt;name&gt;" for a core attribute (feature.id, feature.platform_number, feature.x),
 * "feature.attribute.&lt;name&gt;" for a feature metadata attribute, "feature.record.&lt;short name&gt;.value"
 * for the values of a record and "feature.record.&lt;short name&gt;.&lt;record metadata&gt;" for their
 * metadata (feature.record.TEMP.quality_flag). Records name their metadata without the
 * "feature.record." start (TEMP.quality_flag).
 */
public class CodeVO {

    private static final String FEATURE = "feature.";
    private static final String ATTRIBUTE = FEATURE + "attribute.";
    private static final String RECORD = FEATURE + "record.";
    private static final String VALUE = ".value";

    private CodeVO() {
    }

    /** Feature metadata names (optional metadata of a feature). */
    public enum featureMetadata {
        data_centre, date_creation, date_update, direction, featureOfInterest_type_authority,
        featureOfInterest_type_code, featureOfInterest_type_description, inst_reference, pi_name,
        position_quality_flag, project_name, t_quality_flag, wmo_inst_type, z_quality_flag
    }

    /** Former feature metadata names, still read from the files. */
    public enum featureMetadataDeprecated {
        area, author, cdm_data_type, citation, comment, contact, conventions, cycle_number,
        data_assembly_center, data_mode, data_state_indicator, data_type, distribution_statement, history,
        institution, institution_reference, juld_location, naming_authority, positioning_system, qc_manual,
        quality_control_indicator, quality_index, references, site_code, source, title, update_interval,
        wmo_platform_code
    }

    /** Record metadata names: the last part of a record metadata criteria name. */
    public enum recordMetadata {
        accuracy, adjusted, adjusted_data_mode, adjusted_error, adjusted_error_data_mode,
        adjusted_error_quality_flag, adjusted_quality_flag, corrected, corrected_quality_flag, data_mode,
        quality_flag, source, uncertainty
    }

    /** Short names of the spatio-temporal axes: longitude, latitude, vertical, time. */
    public enum spatioTempCode {
        x, y, z, t;

        /**
         * The criteria name of this axis for a feature type: the axis along which the feature's
         * measures run is a record (z of a profile, t of a point series, all four for a
         * trajectory: feature.record.z.value), the others are feature attributes (feature.x).
         */
        public String getCriteriaName(FeatureType featureType) {
            boolean record = featureType == FeatureType.TRAJECTORY
                    || this == (featureType == FeatureType.PROFILE ? z : t);
            return record ? getFeatureRecordValueCriteriaName(name()) : getFeatureCoreAttributeCriteriaName(name());
        }

        /** Same, with the feature type given by its name in any case ("POINTSERIES", "trajectory"). */
        public String getCriteriaName(String featureType) {
            return getCriteriaName(FeatureType.valueOf(featureType.toUpperCase(Locale.ROOT)));
        }

        /** The selected parameter asking for the dataset range of this axis, e.g. "dataset.t_range". */
        public String getDatasetRangeName() {
            return "dataset." + name() + "_range";
        }
    }

    /**
     * The short name of a criteria name: the record's short name for a record criterion
     * (feature.record.TEMP.quality_flag gives TEMP), else the name without its "feature.",
     * "feature.attribute." start (feature.attribute.pi_name gives pi_name, feature.id gives id).
     * Another name is returned unchanged.
     */
    public static String getCriteriaShortName(String criteriaName) {
        String name = getMetadataShortNameAndFlag(criteriaName);
        return isRecordType(criteriaName) && name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** The name without its "feature.record.", "feature.attribute." or "feature." start: TEMP.quality_flag. */
    public static String getMetadataShortNameAndFlag(String criteriaName) {
        for (String start : new String[] {RECORD, ATTRIBUTE, FEATURE}) {
            if (criteriaName.startsWith(start)) {
                return criteriaName.substring(start.length());
            }
        }
        return criteriaName;
    }

    /** "feature.&lt;name&gt;". */
    public static String getFeatureCoreAttributeCriteriaName(String name) {
        return FEATURE + name;
    }

    /** "feature.attribute.&lt;name&gt;". */
    public static String getFeatureMetadataAttributeCriteriaName(String name) {
        return ATTRIBUTE + name;
    }

    /** "feature.record.&lt;shortName&gt;.value". */
    public static String getFeatureRecordValueCriteriaName(String shortName) {
        return RECORD + shortName + VALUE;
    }

    /** "feature.record.&lt;shortName&gt;.value", as {@link #getFeatureRecordValueCriteriaName}. */
    public static String getRecordValueCriteriaName(String shortName) {
        return getFeatureRecordValueCriteriaName(shortName);
    }

    /** A core attribute: "feature.&lt;name&gt;" with no further dot (feature.id, feature.x). */
    public static boolean isFeatureCoreAttributeType(String criteriaName) {
        return criteriaName.startsWith(FEATURE) && criteriaName.indexOf('.', FEATURE.length()) < 0;
    }

    public static boolean isFeatureMetadataAttributeType(String criteriaName) {
        return criteriaName.startsWith(ATTRIBUTE);
    }

    /** Any record criterion, value or metadata. */
    public static boolean isRecordType(String criteriaName) {
        return criteriaName.startsWith(RECORD);
    }

    /** A record value criterion: feature.record.&lt;short name&gt;.value. */
    public static boolean isRecordValueType(String criteriaName) {
        return isRecordType(criteriaName) && criteriaName.endsWith(VALUE);
    }

    /** A record quality flag criterion: feature.record.&lt;short name&gt;.quality_flag. */
    public static boolean isRecordQC(String criteriaName) {
        return isRecordType(criteriaName) && criteriaName.endsWith("." + recordMetadata.quality_flag);
    }

    /** True when name is a record metadata criterion of the record that criteriaName selects. */
    public static boolean isMetadata(String criteriaName, String name) {
        return isRecordType(name) && !isRecordValueType(name)
                && getCriteriaShortName(name).equals(getCriteriaShortName(criteriaName));
    }

    /** The longitude criterion, as a feature attribute or as a record, of any feature type. */
    public static boolean isLongitudeCriteriaName(String criteriaName) {
        return isAxis(spatioTempCode.x, criteriaName);
    }

    public static boolean isLatitudeCriteriaName(String criteriaName) {
        return isAxis(spatioTempCode.y, criteriaName);
    }

    public static boolean isZCriteriaName(String criteriaName) {
        return isAxis(spatioTempCode.z, criteriaName);
    }

    public static boolean isTimeCriteriaName(String criteriaName) {
        return isAxis(spatioTempCode.t, criteriaName);
    }

    public static boolean isSpatioTemporalCriteriaName(String criteriaName) {
        for (spatioTempCode code : spatioTempCode.values()) {
            if (isAxis(code, criteriaName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces shortName by newName where it is a whole dot-separated part of name:
     * ("z.adjusted", "z", "DEPH") gives "DEPH.adjusted"; ("t.quality_flag", "t", "TIME") gives
     * "TIME.quality_flag", leaving the "t" of "quality_flag".
     */
    public static String replaceShortName(String name, String shortName, String newName) {
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(shortName)) {
                parts[i] = newName;
            }
        }
        return String.join(".", parts);
    }

    private static boolean isAxis(spatioTempCode code, String criteriaName) {
        return criteriaName.equals(getFeatureCoreAttributeCriteriaName(code.name()))
                || criteriaName.equals(getFeatureRecordValueCriteriaName(code.name()));
    }
}
