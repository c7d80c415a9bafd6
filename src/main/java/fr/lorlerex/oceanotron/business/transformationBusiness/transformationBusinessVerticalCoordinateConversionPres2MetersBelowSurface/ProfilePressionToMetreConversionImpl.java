package fr.lorlerex.oceanotron.business.transformationBusiness.transformationBusinessVerticalCoordinateConversionPres2MetersBelowSurface;

import fr.lorlerex.oceanotron.MessagesBU;
import fr.lorlerex.oceanotron.business.transformationBusiness.BusinessTransformationException;
import fr.lorlerex.oceanotron.util.LonLatPosition;
import fr.lorlerex.oceanotron.util.OceanotronCRS;
import fr.lorlerex.oceanotron.valueObject.metadata.DataSetFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.FeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;
import fr.lorlerex.oceanotron.valueObject.metadata.SpatioTemporalAxisNames;
import fr.lorlerex.oceanotron.valueObject.metadata.SubsettedFeatureCollectionMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.FeatureResponseVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.MeasureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.OceanotronProfileFeatureVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.RecordMetadataVO;
import fr.lorlerex.oceanotron.valueObject.ocsml.Status;
import fr.lorlerex.oceanotron.valueObject.query.QueryVO;

import java.util.Map;

import javax.measure.unit.Unit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotoolkit.referencing.crs.DefaultVerticalCRS;

/**
 * One implementation for the so-called transfometer class.<br />
 * <br />
 * This class ensures profile transformation from pressure to depth coordinates, altering
 * the relevant metadata accordingly (regarding depth ranges, units and coordinate reference system).
 * 
 */
public class ProfilePressionToMetreConversionImpl extends ProfilePressionToMetreConversionBase
{

	/**
	 * Serialization version identifier
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Local reference to the logging utility
     */
    private static Log logger = LogFactory.getLog(ProfilePressionToMetreConversionImpl.class);

	/**
	 * Vertical coordinate reference system ("PRES") name
	 */
    private static final String PRES_CRS_NAME = OceanotronCRS.VERTICAL_PRES_AXIS_NAME();

    /**
     * Vertical coordinate axis ("z") name for measure
     */
    private static final String Z_NAME = "z";

    /**
     * Adjusted metadata key reference
     */
    private static final String Z_ADJUSTED = "z.adjusted";

    /**
     * Default parameter key for minimum depth value
     */
	private static final String DEPTH_MIN_PARAMETER = "DEPTH_MIN";

	/**
	 * Default parameter key for maximum depth value
	 */
	private static final String DEPTH_MAX_PARAMETER = "DEPTH_MAX";


	/**
	 * Simply returns the query once initialized (will not filter out anything).
	 */
	@Override
	protected QueryVO handleInitQuery(QueryVO simpleQuery) throws Exception
	{
		// The query is passed through as is, since the conversion needs no filtering.
		return simpleQuery;
	}
	
	public void reload(boolean firstLaunch)
	{
		// nothing done here
	}
	
	/**
	 * Alters ranges and record metadata when the dataset contains features.
	 */
	@Override
	protected DataSetFeatureCollectionMetadataVO handleGetDataSetFeaturesCollectionMetadatas(
			DataSetFeatureCollectionMetadataVO dataSetMetadata) throws Exception
	{
		// An empty dataset keeps its pressure CRS, ranges and units untouched.
		if (dataSetMetadata.getNumberOfFeatures() != 0)
		{
			// Alter spatioTemporalRange to update unit
			this.alterRangesMetadata(dataSetMetadata);

			// Alter record metadata to update vertical unit
			this.alterRecordMetadata(dataSetMetadata);
		}

		return dataSetMetadata;
	}

	/**
	 * Alters ranges metadata of the subsetted collection.
	 */
	@Override
	protected SubsettedFeatureCollectionMetadataVO handleGetSubsettedFeaturesCollectionMetadatas(
			SubsettedFeatureCollectionMetadataVO subsettedMetadata) throws Exception
	{
		// Alter spatioTemporalRange to update unit
		this.alterRangesMetadata(subsettedMetadata);
		return subsettedMetadata;
	}

	/**
	 * Note that we only modify vertical values, latitude values remains the same.<br />
	 * <br />
	 * Whenever a pressure vertical coordinate axis is found, proceed with unit and values conversion based on latitude and pressure.<br />
	 * <br />
	 * Calls depthConv(pres, lat)<br />
	 * <br />
	 * Units are updated whenever necessary.<br />
	 * <br />
	 * Vertical coordinate reference system is altered, according to the new unit and axis direction (up, down?)<br />
	 * 
	 * @throws BusinessTransformationException
	 *      if the feature is not a profile
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected FeatureResponseVO handleGetNextFeatureFromBusinessUnit(Map parameters,
			FeatureResponseVO featureResponse) throws Exception
	{
		// With no feature available, the response is returned as WAITING and nothing is converted.
		if (featureResponse.getFeature() == null)
		{
			featureResponse.setStatus(Status.WAITING);
			featureResponse.setFeature(null);
			return featureResponse;
		}
		
		OceanotronProfileFeatureVO profile = null;

		if (featureResponse.getFeature() instanceof OceanotronProfileFeatureVO)
		{
			profile = (OceanotronProfileFeatureVO) featureResponse.getFeature();

			// for convenience ...
			this.setLat(((LonLatPosition) profile.getLocation()).getLatitude());

			DefaultVerticalCRS crs = profile
					.getZCoordinateReferenceSystem();
			// Only the first axis name is checked; profiles whose axis is not pressure pass
			// through unchanged but still get status OK.
			String name = crs.getCoordinateSystem().getAxis(0).getName().toString();

			// Verticale en pression :
			if (PRES_CRS_NAME.equals(name))
			{
				// La CRS du resultat est le mètre
				DefaultVerticalCRS newCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();

				if (logger.isDebugEnabled())
				{
					logger.debug("Conversion du CRS :");
					logger.debug("Old " + crs);
					logger.debug("New " + newCRS);
				}

				// Modification de la CRS
				profile.setZCoordinateReferenceSystem(newCRS);

				// Modification de l'units
				Unit<?> newUnit = newCRS.getCoordinateSystem().getAxis(0).getUnit();
				RecordMetadataVO recordMetadata = profile.getZValues().getRecordMetadataVO();

				if (logger.isDebugEnabled())
				{
					logger.debug("Conversion de l'unité : " + recordMetadata.getUnitsOfMeasure()
							+ " -> " + newUnit);
				}

				// The unit is switched before the values are converted; both changes edit the
				// profile in place.
				recordMetadata.setUnitsOfMeasure(newUnit.toString());


				for (MeasureVO z : profile.getZValues().getMeasureVOs())
				{
					// Each z value must be a non-null Double, or the cast or unboxing throws
					// before the value is replaced.
					Double newValue = depthConv((Double) z.getValue(), this.getLat());

					if (logger.isDebugEnabled())
						logger.debug("Conversion de la mesure : "
								+ z.getValue() + " -> "
								+ newValue);

					z.setValue(newValue);

					// Unites des metadonnees des mesures

					Object metaObject = z.getMetadata(Z_ADJUSTED);

					if (metaObject != null)
					{
						// The adjusted value is parsed from its string form, so it may be stored
						// as a number or a numeric string; anything else throws
						// NumberFormatException.
						Double metaValue = Double.parseDouble(metaObject.toString());
						Double newMetaValue = depthConv(metaValue, this.getLat());
                        if (logger.isDebugEnabled())
                            logger.debug("Conversion de la métadonnée : "
                                    + metaValue + " -> "
                                    + newMetaValue);

						// The adjusted pressure is replaced in place by its depth in meters,
						// stored as a Double.
						z.setMetadata(Z_ADJUSTED, newMetaValue);
					}
				}
				
			}

			featureResponse.setStatus(Status.OK);
			return featureResponse;
		} else
		{
			// Any feature that is not a profile stops the transformation with an exception.
			throw new BusinessTransformationException(
					MessagesBU.getString("ProfilePressionToMetreConversionImpl.notProfile"));
		}
	}

	/**
	 * Converts pressure expressed in dbar into depth expressed in meters.
	 * 
	 * @param p
	 *      Pressure expressed in decibar
	 * @param lat
	 *      Latitude expressed in °
	 * @return
	 *      Depth expressed in meters
	 */
    protected static double depthConv(double p, double lat)
    {
        // Compute gravitic acceleration (in m/s2),
        // adjusted for latitude and pressure

        double x = Math.sin(lat / 57.29578);
        x = x * x;
        // Gravity grows with latitude and slightly with pressure: at the equator with p = 1000
        // dbar, gr = 9.780318 + 0.001092 ≈ 9.78141 m/s².
        double gr = 9.780318 * (1.0 + (5.2788e-3 + 2.36e-5 * x) * x) + 1.092e-6 * p;

        // Compute depth (in m)
        double depthConv = ((((-1.82e-15 * p + 2.279e-10) * p - 2.2512e-5) * p + 9.72659) * p);
        // With the numbers above, 9704.31 / 9.78141 ≈ 992.1 m, so depth is slightly under the
        // pressure value in dbar.
        depthConv = depthConv / gr;
        return depthConv;
    }
	
	/**
	 * Updates depth unit in record metadata of a DataSetFeatureCollectionMetadata.
	 * 
	 * @param metadata
	 *            The metadata to edit
	 */
    private void alterRecordMetadata(DataSetFeatureCollectionMetadataVO metadata)
    {
        Map<String, RecordMetadataVO> recordMetadatas = metadata.getRecordMetadatas();
        // The unit changes only when a "z" record exists; other records keep their units.
        if (recordMetadatas.containsKey(Z_NAME))
        {
            RecordMetadataVO recordMetadata = recordMetadatas.get(Z_NAME);

            // La CRS du resultat est le mètre
            DefaultVerticalCRS newCRS = (DefaultVerticalCRS) OceanotronCRS.VERTICAL_DEPTH();

            // Modification de l'units
            Unit<?> newUnit = newCRS.getCoordinateSystem().getAxis(0).getUnit();

            if (logger.isDebugEnabled())
                logger.debug("Conversion de l'unité : "
                        + recordMetadata.getUnitsOfMeasure() + " -> " + newUnit);

            recordMetadata.setUnitsOfMeasure(newUnit.toString());
        }
    }

	/**
	 * Updates the vertical CRS, and min and max values of the vertical range.
	 * 
	 * For dataset metadata, if the DEPTH_MIN or DEPTH_MAX parameter is set,
	 * the matching range bound is set to the parameter's value.
	 * 
	 * @param metadata
	 *            The metadata to edit
	 */
	private void alterRangesMetadata(FeatureCollectionMetadataVO metadata)
	{
		// Modification de la CRS
		metadata.getSpatioTemporalParameterCRSs().put(SpatioTemporalAxisNames.Z,
				OceanotronCRS.VERTICAL_DEPTH());

		// Modification des ranges
		ParameterRangeVO range = metadata.getSpatioTemporalParameterRanges().get(
				SpatioTemporalAxisNames.Z);

		// Range bounds must be Doubles. For subsetted metadata they are kept as they are; only the
		// CRS changes.
		Double minValue = (Double) range.getMinValue();
		Double maxValue = (Double) range.getMaxValue();

		if (metadata instanceof DataSetFeatureCollectionMetadataVO)
		{
			// Parameter values are read as strings and parsed; a missing DEPTH_MIN only logs a
			// warning and keeps the existing bound.
			if (this.getParameters() != null
					&& this.getParameters().get(DEPTH_MIN_PARAMETER) != null)
				minValue = Double.parseDouble(this.getParameters().get(DEPTH_MIN_PARAMETER));
			else if (logger.isWarnEnabled())
				logger.warn(MessagesBU.getString("ProfilePressionToMetreConversionImpl.noParameter",
						DEPTH_MIN_PARAMETER));

			// Same rule as DEPTH_MIN: a missing DEPTH_MAX keeps the existing upper bound.
			if (this.getParameters() != null
					&& this.getParameters().get(DEPTH_MAX_PARAMETER) != null)
				maxValue = Double.parseDouble(this.getParameters().get(DEPTH_MAX_PARAMETER));
			else if (logger.isWarnEnabled())
				logger.warn(MessagesBU.getString("ProfilePressionToMetreConversionImpl.noParameter",
						DEPTH_MAX_PARAMETER));
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("spatioTemporalRange.Z.minValue : " + range.getMinValue() + " -> "
					+ minValue);
			logger.debug("spatioTemporalRange.Z.maxValue : " + range.getMaxValue() + " -> "
					+ maxValue);
		}

		// The range object is updated in place inside the metadata map.
		range.setMinValue(minValue);
		range.setMaxValue(maxValue);
	}
}
