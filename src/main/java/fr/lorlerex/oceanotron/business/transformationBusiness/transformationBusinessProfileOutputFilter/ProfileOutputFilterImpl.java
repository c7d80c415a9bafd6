/*
 * Filters the depth levels of profile features against named query criteria and keeps the paging
 * metadata consistent with what was dropped. handleInitQuery reads the comma-separated criterion
 * names from the parameters map. It moves the matching criteria out of the query's spatiotemporal
 * list and stores them as filter criteria. Each profile then passes through
 * handleGetNextFeatureFromBusinessUnit, which deletes every depth that fails a named criterion,
 * records range changes and excluded-feature counts in the shared subsetted-metadata result, and
 * drops profiles left with no depth. handleGetSubsettedFeaturesCollectionMetadatas merges that
 * local result into the upstream metadata and clears it; initQuery must run before any feature is
 * processed.
 */
package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessProfileOutputFilter;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.util.Comparator;
import fr.lorlerex.oceanotron.valueObject.csml.AbstractFeature;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaParser;
import fr.lorlerex.oceanotron.valueObject.query.CriteriaSetVO;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileOutputFilterImpl extends ProfileOutputFilterBase
{

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory
            .getLog(ProfileOutputFilterImpl.class);

    /**
     * Key in the parameters map whose value lists the criterion names this filter applies.
     */
    private static final String CRITERIA_PARAMETER = "CRITERIA_NAMES";

    private static final String CRITERIA_SEPARATOR = ",";

    /**
     * Criterion names from the last initQuery, read for every depth of every profile; it stays
     * null until initQuery has run.
     */
    private List<String> criteriaNames = null;

    @Override
    protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception
    {
        if (simpleQuery == null)
        {
            throw new BusinessTransformationException(MessagesBU
                    .getString("ProfileOutputFilterImpl.nullQuery"));
        }

        // A missing parameters map and a missing CRITERIA_NAMES entry are both rejected before any
        // parsing.
        if (getParameters() == null || getParameters().get(CRITERIA_PARAMETER) == null)
        {
            throw new BusinessTransformationException(MessagesBU
                    .getString("ProfileOutputFilterImpl.noParameter",
                            CRITERIA_PARAMETER));
        }

        // All whitespace is stripped before splitting, so a value such as " PRES , TEMP " gives
        // the two names PRES and TEMP.
        String criteriaValue = getParameters().get(CRITERIA_PARAMETER).replaceAll(
                "\\s", "");
        // Arrays.asList returns a fixed-size list; it is only read afterwards.
        criteriaNames = Arrays.asList(criteriaValue.split(CRITERIA_SEPARATOR));

        if (logger.isDebugEnabled())
        {
            logger.debug("criteriaNames = " + criteriaNames);
        }

        List<CriteriaSetVO> filterCriterias = new ArrayList<CriteriaSetVO>();

        // Isolement des criteres pour eliminer des mesures
        List<CriteriaSetVO> criterias = simpleQuery.getSpatiotemporalCriteria();

        // Criteria whose name is listed are moved, not copied: they are removed through the
        // iterator, so the query handed on no longer restricts by them and they are applied depth
        // by depth instead. This needs the list returned by getSpatiotemporalCriteria to support
        // removal.
        for (Iterator<CriteriaSetVO> itCriterias = criterias.iterator(); itCriterias
                .hasNext();)
        {
            CriteriaSetVO criteria = itCriterias.next();

            if (criteriaNames.contains(criteria.getCriteriaName()))
            {
                filterCriterias.add(criteria);
                itCriterias.remove();
            }
        }

        // Stored for CriteriaParser.evaluate in handleGetNextFeatureFromBusinessUnit; the list is
        // empty when no criterion name matches.
        setFilterCriterias(filterCriterias);

        // The same query object is returned, changed in place.
        return simpleQuery;
    }

    @Override
    protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
            DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception
    {
        // Data set metadata passes through unchanged; only the subsetted metadata is adjusted by
        // this filter.
        return dataSetMetadata;
    }

    public void reload(boolean firstLaunch)
    {
        // nothing to do
    }

    @Override
    protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
            SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception
    {
        // Cas aucune mesure n'a ete supprimee
        if (getSubsettedMetadataResult() == null)
        {
            // A null local result means no depth was removed since the last merge, so the upstream
            // metadata needs no change.
            return subsettedMetadata;
        }

        // Maj des plages partiellement
        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult()
                .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);

        // Only the Z axis range is replaced and the other axes keep their upstream values, while
        // the whole oceanic range map is swapped for the local one.
        subsettedMetadata.getSpatioTemporalParameterRanges().put(
                SpatioTemporalAxisNames.Z, spatioTemporalRange);

        subsettedMetadata.setOceanicParameterRanges(getSubsettedMetadataResult()
                .getOceanicParameterRanges());

        if (logger.isDebugEnabled())
        {
            logger.debug("localNumberOfFeatures : "
                    + getSubsettedMetadataResult().getNumberOfFeatures()
                    + ", numberOfFeatures : "
                    + subsettedMetadata.getNumberOfFeatures());

            logger.debug("localNumberOfFeaturesInPage : "
                    + getSubsettedMetadataResult().getNumberOfFeaturesInPage()
                    + ", numberOfFeaturesInPage : "
                    + subsettedMetadata.getNumberOfFeaturesInPage());
        }

        // Maj des compteurs
        int numberOfFeatures = subsettedMetadata.getNumberOfFeatures()
                - getSubsettedMetadataResult().getNumberOfFeatures();

        // Excluded features are subtracted from both counters, e.g. 20 features with 3 excluded
        // gives 20 - 3 = 17; the page counter is reduced the same way.
        int numberOfFeaturesInPage = subsettedMetadata.getNumberOfFeaturesInPage()
                - getSubsettedMetadataResult().getNumberOfFeaturesInPage();

        subsettedMetadata.setNumberOfFeatures(numberOfFeatures);
        subsettedMetadata.setNumberOfFeaturesInPage(numberOfFeaturesInPage);

        // Reset des metadonnees locales
        setSubsettedMetadataResult(null);

        // The local result was cleared just above, so the next batch of features starts tracking
        // ranges and exclusions from scratch.
        return subsettedMetadata;
    }

    /**
     * Filters one profile in place and returns the same response object; a null feature with
     * status OK tells the caller the profile was dropped.
     */
    @Override
    protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters,
            FeatureResponseVO featureResponse) throws Exception
    {
        // Cas fin de resultats
        if (featureResponse.getFeature() == null)
        {
            // No feature means the upstream results are exhausted; the response goes back with
            // status WAITING and no feature.
            featureResponse.setStatus(Status.WAITING);
            featureResponse.setFeature(null);
            return featureResponse;
        }

        OceanotronProfileFeatureVO profile = null;
        RecordVO zValues = null;

        if (featureResponse.getFeature() instanceof OceanotronProfileFeatureVO)
        {
            profile = (OceanotronProfileFeatureVO) featureResponse.getFeature();
            zValues = profile.getZValues();
            // A profile without a depth record has nothing to filter and is dropped like an
            // emptied profile, but is not counted in the local metadata.
            if (zValues == null)
            {
                featureResponse.setStatus(Status.OK);
                featureResponse.setFeature(null);
                return featureResponse;
            }

            // A set, because each depth is tested against every named criterion and may fail
            // several; it is filled completely before any removal so the depth list is not changed
            // while being iterated.
            Set<MeasureVO> zToRemove = new HashSet<MeasureVO>();

            // Identification des mesures sur z a supprimer
            for (MeasureVO z : zValues.getMeasureVOs())
            {
                for (String criteriaName : criteriaNames)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Evaluation des critères '" + criteriaName
                                + "' pour z = " + z.getValue());
                    }
                    // A depth is marked as soon as any one named criterion evaluates false for it;
                    // evaluate receives the full filter list plus the name to check.
                    if (!CriteriaParser.evaluate(z, getFilterCriterias(), criteriaName))
                    {
                        zToRemove.add(z);
                    }
                }
            }

            // Suppression
            for (MeasureVO z : zToRemove)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Suppression des mesures pour z = " + z.getValue());
                }
                // Depth values are cast to Double; a value of another type makes this cast throw.
                Double zVal = (Double) z.getValue();
                // The measures at this depth are read before removal, since the range update needs
                // their values and they are gone from the profile afterwards.
                Map<String, MeasureVO> measures = profile.getMeasuresByZValue(zVal);
                // Removal comes before the range update so that any recomputed bound is taken from
                // the depths and measures still in the profile.
                profile.removeMeasuresByZValue(zVal);

                // Maj eventuelle des plages
                updateSubsettedMetadataRanges(profile, zVal, measures);
            }

            // Maj metadata eventuelle pour les features qui n'ont plus de d'autres profondeurs
            if (profile.getZValues().getMeasureVOs().size() == 0)
            {
                // The excluded-feature counters are only raised when local metadata exists, which
                // holds once any depth has been removed since the last merge.
                if (getSubsettedMetadataResult() != null)
                {
                    updateSubsettedMetadata();
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("Exclusion de la feature "
                            + featureResponse.getFeature().getId());
                }

                // Exclusion de la feature
                featureResponse.setStatus(Status.OK);
                // A null feature with status OK marks the profile as excluded rather than the end
                // of results.
                featureResponse.setFeature(null);
                return featureResponse;
            }

            featureResponse.setStatus(Status.OK);
            return featureResponse;
        }
        else
        {
            // Only profile features can be filtered; any other feature type aborts the step with
            // an error.
            throw new BusinessTransformationException(MessagesBU
                    .getString("ProfileOutputFilterImpl.notProfile"));
        }
    }

    /**
     * Creation du {@link #getSubsettedMetadataResult} en fonction des dimension de base de
     * la feature profil
     * 
     * @param feature
     */
    @SuppressWarnings("unchecked")
    private void initSubsettedMetadata(AbstractFeature feature)
    {
        // Each range starts with minimum +infinity and maximum -infinity, for every spatiotemporal
        // axis and for every record key of the given feature; parameters that only appear in later
        // profiles are added by updateSubsettedMetadataRanges.
        SubsettedFeatureCollectionMetadataVO subsettedMetadataResult = new SubsettedFeatureCollectionMetadataVO();

        // Initialisation des plages des variables spatio-temporelles
        Map<SpatioTemporalAxisNames, ParameterRangeVO> spatioTemporalRanges = new HashMap<SpatioTemporalAxisNames, ParameterRangeVO>();
        for (SpatioTemporalAxisNames axis : SpatioTemporalAxisNames.values())
        {
            spatioTemporalRanges.put(axis, new ParameterRangeVO(
                    Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY));
        }
        subsettedMetadataResult.setSpatioTemporalParameterRanges(spatioTemporalRanges);

        // Initialisation des plages des variables oceanique
        Map<String, ParameterRangeVO> oceanicRanges = new HashMap<String, ParameterRangeVO>();
        for (String standardName : feature.getRecordVOs().keySet())
        {
            oceanicRanges.put(standardName, new ParameterRangeVO(Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY));
        }
        subsettedMetadataResult.setOceanicParameterRanges(oceanicRanges);

        // Initialisation des compteurs
        subsettedMetadataResult.setNumberOfFeatures(0);
        subsettedMetadataResult.setNumberOfFeaturesInPage(0);

        setSubsettedMetadataResult(subsettedMetadataResult);
    }

    /**
     * Mis a jour des plages partiellement retournees dans la metadonnee
     * 
     * @param profile
     * @param zValue
     * @param measures
     * 
     * @see SubsettedFeatureCollectionMetadataVO
     */
    @SuppressWarnings("unchecked")
    private void updateSubsettedMetadataRanges(OceanotronProfileFeatureVO profile,
            Double zValue, Map<String, MeasureVO> measures)
    {
        // init metadata qu'a la premiere utilisation
        if (getSubsettedMetadataResult() == null)
        {
            // Created lazily from the first profile that loses a depth, so a null result keeps
            // meaning that nothing was removed.
            initSubsettedMetadata(profile);
        }

        ParameterRangeVO spatioTemporalRange = getSubsettedMetadataResult()
                .getSpatioTemporalParameterRanges().get(SpatioTemporalAxisNames.Z);

        RecordVO<? extends Number> record = profile.getZValues();

        // A bound is recomputed only when the removed depth may have been that bound: if comparing
        // the stored minimum with the removed depth gives zero or more, the minimum is reset from
        // the depths left in the profile.
        if (Comparator.compare(spatioTemporalRange.getMinValue(), zValue) >= 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("spatioTemporalRange.Z.minValue : "
                        + spatioTemporalRange.getMinValue() + " -> "
                        + Comparator.minValue((RecordVO) record));
            }

            spatioTemporalRange.setMinValue(Comparator.minValue((RecordVO) record));
        }

        // Same rule for the maximum: a comparison result of zero or less resets it to
        // Comparator.maxValue of the remaining depths.
        if (Comparator.compare(spatioTemporalRange.getMaxValue(), zValue) <= 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("spatioTemporalRange.Z.maxValue : "
                        + spatioTemporalRange.getMaxValue() + " -> "
                        + Comparator.maxValue((RecordVO) record));
            }

            spatioTemporalRange.setMaxValue(Comparator.maxValue((RecordVO) record));
        }

        // Each oceanic parameter measured at the removed depth gets the same treatment, compared
        // with the removed measure value and recomputed from that parameter's remaining record.
        for (Map.Entry<String, MeasureVO> entry : measures.entrySet())
        {
            ParameterRangeVO oceanicRange = getSubsettedMetadataResult()
                    .getOceanicParameterRanges().get(entry.getKey());
            // A parameter missing from the first profile's records gets a fresh range here, with
            // minimum +infinity and maximum -infinity.
            if (oceanicRange == null)
            {
                oceanicRange = new ParameterRangeVO(Double.POSITIVE_INFINITY,
                        Double.NEGATIVE_INFINITY);
                getSubsettedMetadataResult().getOceanicParameterRanges().put(entry.getKey(),
                        oceanicRange);
            }

            // record is reused for the parameter's measures, which no longer include the removed
            // depth.
            record = profile.getMeasures(entry.getKey());

            Object measure = entry.getValue().getValue();

            if (Comparator.compare(oceanicRange.getMinValue(), measure) >= 0)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("oceanicRange." + entry.getKey() + ".minValue : "
                            + oceanicRange.getMinValue() + " -> "
                            + Comparator.minValue((RecordVO) record));
                }

                oceanicRange.setMinValue(Comparator.minValue((RecordVO) record));
            }

            if (Comparator.compare(oceanicRange.getMaxValue(), measure) <= 0)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("oceanicRange." + entry.getKey() + ".maxValue : "
                            + oceanicRange.getMaxValue() + " -> "
                            + Comparator.maxValue((RecordVO) record));
                }

                oceanicRange.setMaxValue(Comparator.maxValue((RecordVO) record));
            }
        }
    }

    /**
     * Mis a jour des metadonnee de page et subsetting pour une feature exclue
     * 
     * @see SubsettedFeatureCollectionMetadataVO
     */
    private void updateSubsettedMetadata()
    {
        // Called once per excluded profile; both counters grow by one and are later subtracted
        // from the upstream counts.
        getSubsettedMetadataResult().setNumberOfFeatures(
                getSubsettedMetadataResult().getNumberOfFeatures() + 1);

        getSubsettedMetadataResult().setNumberOfFeaturesInPage(
                getSubsettedMetadataResult().getNumberOfFeaturesInPage() + 1);
    }
}
