/*
 * Checks CodeVO's criteria-name helpers: building names such as feature.record.<name>.value and
 * cutting them back to a short name, telling criteria kinds apart by their path, choosing the
 * spatio-temporal criteria name by feature type, and replacing a short name inside a metadata
 * name.
 */
package fr.lorlerex.oceanotron.valueObject.utils;

import static fr.lorlerex.oceanotron.valueObject.utils.CodeVO.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlerex.oceanotron.dataset.types.FeatureType;

import org.junit.Test;

public class CodeVOTest {

    @Test
    public void namesAreBuiltAndCutAlongTheCriteriaPath() {
        // The short name is the part after record. or attribute., or after feature. for a core
        // attribute.
        assertEquals("TEMP", getCriteriaShortName("feature.record.TEMP.value"));
        assertEquals("TEMP", getCriteriaShortName("feature.record.TEMP.quality_flag"));
        assertEquals("pi_name", getCriteriaShortName("feature.attribute.pi_name"));
        assertEquals("id", getCriteriaShortName("feature.id"));
        // Unlike the short name, this keeps the flag part of a record name.
        assertEquals("TEMP.quality_flag", getMetadataShortNameAndFlag("feature.record.TEMP.quality_flag"));
        assertEquals("pi_name", getMetadataShortNameAndFlag("feature.attribute.pi_name"));
        assertEquals("feature.record.PSAL.value", getFeatureRecordValueCriteriaName("PSAL"));
        assertEquals("feature.record.PSAL.value", getRecordValueCriteriaName("PSAL"));
        assertEquals("feature.attribute.pi_name", getFeatureMetadataAttributeCriteriaName("pi_name"));
        assertEquals("feature.platform_number", getFeatureCoreAttributeCriteriaName("platform_number"));
    }

    @Test
    public void criteriaKinds() {
        assertTrue(isRecordValueType("feature.record.TEMP.value"));
        assertFalse(isRecordValueType("feature.record.TEMP.quality_flag"));
        assertTrue(isRecordType("feature.record.TEMP.quality_flag"));
        assertFalse(isRecordType("feature.attribute.pi_name"));
        assertTrue(isRecordQC("feature.record.TEMP.quality_flag"));
        // A name ending in quality_flag is not enough; adjusted_quality_flag is not a record QC
        // name.
        assertFalse(isRecordQC("feature.record.TEMP.adjusted_quality_flag"));
        assertTrue(isFeatureCoreAttributeType("feature.platform_number"));
        assertFalse(isFeatureCoreAttributeType("feature.record.TEMP.value"));
        // attribute. names are metadata attributes, not core attributes.
        assertFalse(isFeatureCoreAttributeType("feature.attribute.pi_name"));
        assertTrue(isFeatureMetadataAttributeType("feature.attribute.pi_name"));
        // The second name must be a metadata name of the first name's variable: TEMP's flag
        // counts, but TEMP's value itself and PSAL's flag do not.
        assertTrue(isMetadata("feature.record.TEMP.value", "feature.record.TEMP.quality_flag"));
        assertFalse(isMetadata("feature.record.TEMP.value", "feature.record.TEMP.value"));
        assertFalse(isMetadata("feature.record.TEMP.value", "feature.record.PSAL.quality_flag"));
    }

    @Test
    public void spatioTemporalNamesFollowTheFeatureType() {
        // For PROFILE, x is a feature-level name and z is a record value. For POINTSERIES, z is at
        // feature level and t at record level.
        assertEquals("feature.x", spatioTempCode.x.getCriteriaName(FeatureType.PROFILE));
        assertEquals("feature.record.z.value", spatioTempCode.z.getCriteriaName(FeatureType.PROFILE));
        assertEquals("feature.z", spatioTempCode.z.getCriteriaName(FeatureType.POINTSERIES));
        assertEquals("feature.record.t.value", spatioTempCode.t.getCriteriaName("POINTSERIES"));
        // The feature type is also accepted as text, here in lower case.
        assertEquals("feature.record.y.value", spatioTempCode.y.getCriteriaName("trajectory"));
        assertEquals("dataset.t_range", spatioTempCode.t.getDatasetRangeName());

        // Both the feature and the record-value forms count as longitude, but x's quality flag
        // does not.
        assertTrue(isLongitudeCriteriaName("feature.x") && isLongitudeCriteriaName("feature.record.x.value"));
        assertFalse(isLongitudeCriteriaName("feature.record.x.quality_flag"));
        assertTrue(isLatitudeCriteriaName("feature.y") && isZCriteriaName("feature.z") && isTimeCriteriaName("feature.record.t.value"));
        assertFalse(isTimeCriteriaName("feature.x"));
        assertTrue(isSpatioTemporalCriteriaName("feature.record.z.value"));
        assertFalse(isSpatioTemporalCriteriaName("feature.record.TEMP.value"));
    }

    @Test
    public void replaceShortNameReplacesWholePartsOnly() {
        assertEquals("DEPH.adjusted", replaceShortName("z.adjusted", "z", "DEPH"));
        assertEquals("TIME.quality_flag", replaceShortName("t.quality_flag", "t", "TIME"));
        // Only a whole dot-separated part is replaced: the "t" inside "quality" stays.
        assertEquals("TEMP.quality_flag", replaceShortName("TEMP.quality_flag", "t", "TIME"));
    }
}
