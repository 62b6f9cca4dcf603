// Stand-in for the Flutter accessibility bridge's string attribute: the range [start, end) and its type.
package io.flutter.view;

public class StringAttribute {
    public enum StringAttributeType { SPELLOUT, LOCALE }

    public final int start;
    public final int end;
    public final StringAttributeType type;

    public StringAttribute(int start, int end, StringAttributeType type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
