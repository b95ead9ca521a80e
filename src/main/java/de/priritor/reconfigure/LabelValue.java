package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One entry of a selection list in the UI: the label shown and the value selected.
 *
 * @param <T> the type of the value
 */
@JsonAutoDetect
public class LabelValue<T> {

    private final String label;
    private final T value;
    /**
     * True for the fixed entries that stand for a choice across all values ("Any", "None",
     * "All Users"), false for entries that stand for one value.
     */
    private final boolean fixed;

    public LabelValue(String label, T value) {
        // Plain entries stand for one value, so fixed defaults to false.
        this(label, value, false);
    }

    public LabelValue(String label, T value, boolean fixed) {
        this.label = label;
        this.value = value;
        this.fixed = fixed;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }

    public boolean isFixed() {
        return fixed;
    }
}
