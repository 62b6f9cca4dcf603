// Stand-in for the Flutter accessibility bridge's locale attribute: a range with its language tag.
package io.flutter.view;

public class LocaleStringAttribute extends StringAttribute {
    public final String locale;

    public LocaleStringAttribute(int start, int end, String locale) {
        super(start, end, StringAttributeType.LOCALE);
        this.locale = locale;
    }
}
