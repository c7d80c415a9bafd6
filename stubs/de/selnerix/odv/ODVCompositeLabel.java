package de.selnerix.odv;

/** Stand-in for the ODV library's ODVCompositeLabel (not served): a label "Name [unit]" split in name and unit. */
public class ODVCompositeLabel {

    private final String label;

    public ODVCompositeLabel() {
        this("");
    }

    private ODVCompositeLabel(String label) {
        this.label = label;
    }

    public ODVCompositeLabel compositeLabel(ODVVariable var) {
        return new ODVCompositeLabel(var.label);
    }

    private int unitStart() {
        return label.endsWith("]") ? label.lastIndexOf('[') : -1;
    }

    /** The name without its unit; the flag is kept for the callers' signature. */
    public QString nameLabel(boolean withoutUnit) {
        return new QString(unitStart() < 0 ? label : label.substring(0, unitStart()).trim());
    }

    public QString unitLabel() {
        return new QString(unitStart() < 0 ? "" : label.substring(unitStart() + 1, label.length() - 1));
    }

    public QString toLatin1() {
        return new QString(label).toLatin1();
    }
}
