package de.selnerix.odv;

/** Stand-in for the ODV library's QString (not served): a text value. */
public class QString {

    private final String text;

    public QString(String text) {
        this.text = text;
    }

    /** The text with every character outside Latin-1 replaced by '?'. */
    public QString toLatin1() {
        return new QString(text.replaceAll("[^\\x00-\\xFF]", "?"));
    }

    public String data() {
        return text;
    }
}
