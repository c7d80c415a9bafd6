/*
 * Point series session for the MyOcean storage unit. It reuses the whole OceanSITES point series
 * flow and replaces only three things: how the storage unit is rebuilt, which configuration
 * property names the phenomenon authority, and how a data file is opened.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean;

import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.NetcdfFileException;
import fr.lorlerex.oceanotron.business.storageBusiness.commons.utilities.netcdf.OceanSiteNetCDFUtilities;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessMyOcean.cache.MyOceanNetCDFToPointSeriesStorageUnit;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessNetCDFWithIndexFile.cache.StorageUnitCacheManager;
import fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessOceansites.OceansitesNetCDFToPointSeriesSession;

import java.io.IOException;

/**
 * Session of bean MyOceanNetCDFToPointSeries: the OceanSITES point series session on the MyOcean
 * storage unit, file type and phenomenon authority.
 */
public class MyOceanNetCDFToPointSeriesSession extends OceansitesNetCDFToPointSeriesSession implements MyOceanNetCDFToPointSeries {

	private static final long serialVersionUID = 1L;

	@Override
	public void reload(boolean firstLaunch) {
		// The unit is built from this session's DATASET_ID and parameter map.
		StorageUnitCacheManager storageUnit = new MyOceanNetCDFToPointSeriesStorageUnit(getParameter("DATASET_ID"), getParameters());
		storageUnit.init(firstLaunch);
		// The unit is initialised before it is put in the rack, so the rack only receives a unit
		// whose init has run; it replaces any unit held under the same DATASET_ID.
		suRack.put(getParameter("DATASET_ID"), storageUnit);
	}

	@Override
	protected String getPhenomenonAuthorityProperty() {
		// Read through myStorageUnit, which therefore must be set before a phenomenon is created.
		return myStorageUnit.PHENOMENON_AUTHORITY_PROPERTY;
	}

	@Override
	protected OceanSiteNetCDFUtilities getNewOceanSiteNetCDFUtilities(String fileName) throws IOException, NetcdfFileException {
		// Each opened file gets the storage unit's record metadata map and its disseminated QC
		// flags, along with the fixed file description.
		return new OceanSiteNetCDFUtilities(fileName, "myOcean time-series data", myStorageUnit.getRecordsMetadataMap(), myStorageUnit.getDisseminatedQcFlags());
	}
}
