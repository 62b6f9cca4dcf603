// Stand-in for the Flutter accessibility bridge's string attribute: the range [a, b) and its kind c.
package io.flutter.view;

public class n_2 {
    public enum Kind { SPELLOUT, LOCALE }

    public final int a;
    public final int b;
    public final Kind c;

    public n_2(int a, int b, Kind c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
