// Stand-in for the Flutter accessibility bridge's locale attribute: a range with the language tag d.
package io.flutter.view;

public class l_2 extends n_2 {
    public final String d;

    public l_2(int a, int b, String d) {
        super(a, b, Kind.LOCALE);
        this.d = d;
    }
}
