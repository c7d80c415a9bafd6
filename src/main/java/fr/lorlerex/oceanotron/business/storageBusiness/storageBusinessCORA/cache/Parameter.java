/*
 * Plain holder for one configured parameter: it stores the phenomenon, unit and range set on it
 * without any check, and each value is null until its setter is called.
 */
package fr.lorlerex.oceanotron.business.storageBusiness.storageBusinessCORA.cache;

import fr.lorlerex.oceanotron.valueObject.csml.Phenomenon;
import fr.lorlerex.oceanotron.valueObject.metadata.ParameterRangeVO;

/**
 * One configured CORA parameter: its phenomenon, unit and valid range (see ParametersConfig).
 */
public class Parameter {

	private Phenomenon phenomenon;
	private String unit;
	/**
	 * Valid range, returned exactly as it was set.
	 */
	private ParameterRangeVO range;

	public Phenomenon getPhenomenon() {
		return phenomenon;
	}

	public void setPhenomenon(Phenomenon phenomenon) {
		this.phenomenon = phenomenon;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public ParameterRangeVO getRange() {
		return range;
	}

	public void setRange(ParameterRangeVO range) {
		this.range = range;
	}
}
